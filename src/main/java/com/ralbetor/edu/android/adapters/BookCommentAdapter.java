/*
 * Binds a list of book comments for LoadMoreAdapter. getDataCount reports the list size,
 * createItemHolder builds a holder from book_comment_item, and bindItem fills in the content, the
 * nickname and a circle-cropped avatar. The list is kept as passed, not copied, so later changes
 * to it appear once the adapter is notified.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.beans.BookCommentBean;

import java.util.List;

public class BookCommentAdapter extends LoadMoreAdapter<BookCommentAdapter.ContentHolder> {

    private List<BookCommentBean> comments;

    private Context context;


    public BookCommentAdapter(Context context, List<BookCommentBean> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getDataCount() {
        return comments.size();
    }

    @Override
    public void bindItem(ContentHolder holder, int position) {
        BookCommentBean comment = comments.get(position);
        holder.contentView.setText(comment.getContent());
        holder.nickView.setText(comment.getNick());
        // CircleCrop runs as a Glide transform before display, so avatars show round whatever the
        // shape of the source image.
        GlideApp.with(context).load(comment.getAvatar()).transform(new CircleCrop()).into(holder.avatarView);
    }

    @Override
    public ContentHolder createItemHolder(ViewGroup view, int type) {
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.book_comment_item, null));
    }

    /**
     * Wraps a view supplied by the caller instead of inflating one.
     */
    @Override
    public ContentHolder createViewHolder(View view) {

        return new ContentHolder(view);
    }


    /**
     * Looks up the three views once per holder so bindItem can reuse them.
     */
    class ContentHolder extends RecyclerView.ViewHolder {

        TextView contentView;

        ImageView avatarView;

        TextView nickView;

        public ContentHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_content);
            nickView = itemView.findViewById(R.id.tv_nick);
            avatarView = itemView.findViewById(R.id.iv_avatar);
        }
    }
}
