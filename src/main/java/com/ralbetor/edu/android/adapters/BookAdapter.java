/*
 * Pages a list of books in a PagerAdapter. instantiateItem inflates a fresh book_item view for
 * each page and fills in the title, VIP price, original price and cover. It then adds the view to
 * the container and returns the view itself as the page key. isViewFromObject matches on that
 * identity and destroyItem removes the same view, so no views are reused.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.activity.MaterialActivity;
import com.ralbetor.edu.android.beans.BookBean;

import java.util.List;

public class BookAdapter extends PagerAdapter {
    private List<BookBean> books;

    private Context context;

    public BookAdapter(Context context, List<BookBean> books) {
        this.books = books;
        this.context = context;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.book_item, null);
        // The page must be attached to the container here, because the pager only keeps the
        // returned key.
        container.addView(view);

        BookBean book = books.get(position);
        ((TextView) view.findViewById(R.id.tv_book_title)).setText(book.getTitle());
        ((TextView) view.findViewById(R.id.tv_price)).setText("￥" + book.getVIPprice());
        TextView oldPriceView = view.findViewById(R.id.tv_old_price);
        oldPriceView.setText("￥" + book.getPrice());
        // Strike through the original price
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Glide loads the cover URL from getTubm asynchronously into the page's image view.
        GlideApp.with(context).load(book.getTubm()).into(((ImageView) view.findViewById(R.id.iv_book)));

        view.setOnClickListener(this::openMaterial);
        return view;
    }

    /**
     * Starts MaterialActivity with only the mode extra "1"; the intent carries no data about the
     * tapped book.
     */
    private void openMaterial(View v) {
        Intent intent = new Intent(context, MaterialActivity.class);
        intent.putExtra("mode", "1");
        context.startActivity(intent);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * A value of 1f makes each page fill the whole pager width.
     */
    @Override
    public float getPageWidth(int position) {
        return 1f;
    }
}
