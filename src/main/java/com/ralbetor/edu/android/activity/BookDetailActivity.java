/*
 * Shows one book product fetched from "App.Book.Get" on start and again on each pull-to-refresh,
 * filling the price, title, detail lines and an inline comment list from the response. The load
 * result also stores the title, current price and picture in fields, which the buy button later
 * packs into a one-item order; before a successful load those fields are still unset. Adding to
 * the cart and buying both send a logged-out user to the login screen instead. Every request runs
 * as an AsyncTask on the thread pool and handles its result on the UI thread.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.beans.CartBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.SystemUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品详情
 * <p>
 * Shows one product, lets the user add it to the cart or buy it directly, and lists its
 * comments.
 */
public class BookDetailActivity extends BaseActivity {
  private SwipeRefreshLayout refreshLayout;
  /**
   * The "id" extra from the launching intent. It is sent as bookId to load details and as goodsId
   * when adding to the cart, and passed on to the all-comments screen.
   */
  private String bookId;
  private ImageView bannerView;
  private TextView priceView;
  private TextView originalPriceView;
  /**
   * Filled only by a successful detail load, and read by onBuyClick.
   */
  private String bookName;
  private String herePrice;
  private String goodsPic;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.bookId = this.getIntent().getStringExtra("id");
    this.setContentView(R.layout.book_detail);
    this.initToolbar("商品详情");
    initViews();
    loadBookDetail();
  }

  private void initViews() {
    this.findViewById(R.id.ll_custom).setOnClickListener(this::onCustomerServiceClick);
    this.bannerView = this.findViewById(R.id.iv_banner);
    this.refreshLayout = this.findViewById(R.id.srl_refresher);
    this.refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
    this.refreshLayout.setOnRefreshListener(this::refreshData);
    this.priceView = this.findViewById(R.id.tv_price);
    this.originalPriceView = this.findViewById(R.id.tv_ori_price);
    // The strike-through marks the market price as the old price next to the current one.
    this.originalPriceView.getPaint().setStrikeThruText(true);
    this.findViewById(R.id.tv_cart).setOnClickListener(this::onAddToCartClick);
    this.findViewById(R.id.tv_buy).setOnClickListener(this::onBuyClick);
  }

  private void onCustomerServiceClick(View view) {
    SystemUtil.dialPhone(this, "4000000000");
  }

  /**
   * Shows the spinner explicitly; the result handler in loadBookDetail turns it off again whether
   * the load succeeded or failed.
   */
  private void refreshData() {
    this.refreshLayout.setRefreshing(true);
    loadBookDetail();
  }

  /**
   * Buying directly skips the server cart. It sends a single book (type "1") with quantity "1", cart id
   * "1" and an empty attribute, under the "items" extra, to the order screen.
   */
  private void onBuyClick(View view) {
    if (!AccountManager.getInstance(this).getAccount().isLoggedIn()) {
      startActivity(new Intent(this, LoginActivity.class));
    } else {
      Intent i = new Intent(this, OrderActivity.class);
      CartBean cartBean = new CartBean();
      cartBean.setProductNum("1");
      cartBean.setType("1");
      cartBean.setUserCartId("1");
      cartBean.setGoodsId(bookId);
      cartBean.setGoodsAttr("");
      cartBean.setGoodsTitle(this.bookName);
      cartBean.setHerePrice(this.herePrice);
      cartBean.setGoodsPic(this.goodsPic);
      ArrayList<CartBean> beans = new ArrayList<>();
      beans.add(cartBean);
      // putParcelableArrayListExtra requires CartBean to be Parcelable.
      i.putParcelableArrayListExtra("items", beans);
      startActivity(i);
    }
  }

  /**
   * Each click posts one unit (productNum "1", type "1") of this book to the server cart. Success
   * shows add2cart_succ, and a rejected request shows the server's "msg".
   */
  private void onAddToCartClick(View view) {
    if (!AccountManager.getInstance(this).getAccount().isLoggedIn()) {
      this.startActivity(new Intent(this, LoginActivity.class));
    } else {
      new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... params) {
          return requestAddToCart(params);
        }

        @Override
        protected void onPostExecute(String s) {
          handleResult(s);
        }

        @Override
        protected void onPreExecute() {
          super.onPreExecute();
        }

        protected void handleResult(String s) {
          super.onPostExecute(s);
          // An unparsable response, or one without "ret", throws inside the try and ends in the
          // network-failure toast.
          try {
            JSONObject resp = new JSONObject(s);
            int ret = resp.getInt("ret");
            if (ret == NetUtil.SUCCESS_CODE) {
              showToastRes(R.string.add2cart_succ);
            } else {
              showToast(resp.getString("msg"));
            }
            return;
          } catch (Exception e) {
            e.printStackTrace();
          }
          showToastRes(R.string.error_network_fail);
        }

        protected String requestAddToCart(String... args) {
          Map<String, String> params = new HashMap<>();
          params.put("goodsId", bookId);
          params.put("productNum", "1");
          params.put("type", "1");
          return NetUtil.httpPost(BookDetailActivity.this, "App.Shop.AddToCart", params);
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Called from onCreate and refreshData; each call builds a new task that reads bookId when it
   * runs in the background.
   */
  private void loadBookDetail() {
    new AsyncTask<String, Void, String>() {
      @Override
      protected String doInBackground(String... params) {
        return requestBookDetail(params);
      }

      @Override
      protected void onPostExecute(String s) {
        handleResult(s);
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      protected void handleResult(String s) {
        super.onPostExecute(s);
        // The spinner is stopped first so it ends on every outcome, including the failure paths
        // below.
        refreshLayout.setRefreshing(false);
        try {
          JSONObject resp = new JSONObject(s);
          int ret = resp.getInt("ret");
          if (ret == NetUtil.SUCCESS_CODE) {
            JSONObject data = resp.getJSONObject("data");
            GlideApp.with(BookDetailActivity.this)
                    .load((goodsPic = data.optString("goods_pic")))
                    .into(bannerView);
            originalPriceView.setText("￥" + (data.optString("market_price")));
            priceView.setText(
                    (herePrice = data.optString("here_price"))
            );
            ((TextView) findViewById(R.id.tv_title))
                    .setText(bookName = data.optString("book_name"));
            ((TextView) findViewById(R.id.tv_count))
                    .setText("月销：" + data.optString("sale_number"));
            ((TextView) findViewById(R.id.tv_shipfee))
                    .setText("快递：0.00");
            ((TextView) findViewById(R.id.tv_info1))
                    .setText("品牌商标：" + data.optString(""));
            ((TextView) findViewById(R.id.tv_info2))
                    .setText("出厂时间：" + formatYear(data.optString("book_print_time")));
            ((TextView) findViewById(R.id.tv_info3))
                    .setText("商品单位：" + (data.optString("suit").equals("0") ? "单" : "套"));
            ((TextView) findViewById(R.id.tv_info4))
                    .setText("服务期限：");
            ((TextView) findViewById(R.id.tv_info5))
                    .setText("生产商家：" + data.optString("book_printer"));
            ((TextView) findViewById(R.id.tv_info6))
                    .setText("库存数量：" + data.optString("book_amount"));
            ((TextView) findViewById(R.id.tv_info7))
                    .setText("销售类型：");
            // optInt gives 0 when the count is missing, which hides the view-all link. A later
            // refresh with comments shows the link again and sets its listener.
            int commentTotal = data.optInt("book_comment_total");
            ((TextView) findViewById(R.id.tv_comment_total))
                    .setText("商品评论(" + commentTotal + ")");
            if (commentTotal == 0) {
              findViewById(R.id.ll_view_all).setVisibility(View.GONE);
            } else {
              findViewById(R.id.ll_view_all).setVisibility(View.VISIBLE);
              findViewById(R.id.ll_view_all).setOnClickListener(this::openAllComments);
            }
            JSONArray comments = data.optJSONArray("book_comment");
            showComments(comments);
          } else {
            showToast(resp.getString("msg"));
          }
          return;
        } catch (Exception e) {
          e.printStackTrace();
        }
        showToastRes(R.string.error_network_fail);
      }

      // Opens the full comment list for this book, passing bookId under "id".
      private void openAllComments(View view) {
        Intent i = new Intent(BookDetailActivity.this, AllCommentActivity.class);
        i.putExtra("id", bookId);
        startActivity(i);
      }

      protected String requestBookDetail(String... args) {
        Map<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        return NetUtil.httpPost(BookDetailActivity.this, "App.Book.Get", params);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * The container is emptied first, so a refresh replaces the list instead of appending to it. A
   * null or empty array shows the no_comment placeholder instead. Each entry gets its own inflated
   * row with a nickname, the comment text and a circle-cropped avatar loaded by Glide.
   */
  private void showComments(JSONArray comments) {
    LinearLayout container = this.findViewById(R.id.comment_container);
    container.removeAllViews();
    if (comments == null || comments.length() == 0) {
      this.findViewById(R.id.no_comment).setVisibility(View.VISIBLE);
    } else {
      this.findViewById(R.id.no_comment).setVisibility(View.GONE);
      LayoutInflater inflater = LayoutInflater.from(this);
      for (int i = 0; i < comments.length(); ++i) {
        JSONObject commentData = comments.optJSONObject(i);
        View view = inflater.inflate(R.layout.book_comment_item, null);
        ((TextView) view.findViewById(R.id.tv_nick)).setText(commentData.optString("userName"));
        ((TextView) view.findViewById(R.id.tv_content)).setText(commentData.optString("comment"));
        GlideApp.with(this)
                .load(commentData.optString("userAvatar"))
                .transform(new CircleCrop())
                .into((ImageView) view.findViewById(R.id.iv_avatar));
        container.addView(view);
      }
    }
  }

  /**
   * The timestamp is read as milliseconds since the epoch in the device's time zone, for example
   * 1262304000000 gives "2010年". An empty or non-numeric value gives an empty year.
   */
  private String formatYear(String timestamp) {
    Date date = new Date();
    try {
      date.setTime(Long.parseLong(timestamp));
    } catch (NumberFormatException e) {
      return "";
    }
    // Date.getYear() counts from 1900
    return (date.getYear() + 1900) + "年";
  }
}
