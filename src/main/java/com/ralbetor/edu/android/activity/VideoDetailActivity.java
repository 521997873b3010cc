/*
 * Shows one video course's detail page. The course id arrives as the "id" extra. loadData posts it
 * to App.Video.VideoParticulars on a pool thread and then, on the main thread, fills the banner,
 * title, price, lecturer and sales views and rebuilds the collapsible chapter list. The parsed
 * title, price and picture stay in fields so the buy button can hand them to OrderActivity as a
 * one-item CartBean list. Buying and adding to the cart both send logged-out users to
 * LoginActivity first, and pull-to-refresh repeats the same load.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.beans.CartBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoDetailActivity extends BaseActivity {
  private ImageView bannerView;
  private TextView titleView;
  private TextView priceView;
  private SwipeRefreshLayout refresher;
  private TextView authorView;
  private TextView countView;
  private TextView saleView;
  private LinearLayout courseContainer;

  private String videoId;
  /**
   * Filled only by loadData, which clears it before parsing so a refresh replaces the chapters
   * instead of appending; populateChapters builds the views from it.
   */
  private List<ChapterBean> chapters = new ArrayList<>();
  /**
   * courseTitle, coursePrice and coursePic stay null until a detail load succeeds, and onBuyClick
   * copies whatever they hold at tap time.
   */
  private String courseTitle;
  private String coursePrice;
  private String coursePic;

  /**
   * One entry of the class_schedule array, with its lessons kept in server order.
   */
  class ChapterBean {
    String title;
    List<ClassBean> classes = new ArrayList<>();
  }

  class ClassBean {
    String title;
    /**
     * Raw "audition" string: "0" lets onClassClick open the video at once, and populateClasses
     * hides the iv_try icon when it is "1".
     */
    String trial;
    String videoUrl;
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_detail);
    // Read once here and reused as video_id for every load and as goodsId for buy and cart
    // requests.
    videoId = getIntent().getStringExtra("id");
    initToolbar("视频详情");
    initViews();
    // The first fetch runs without the refresh spinner; pull-to-refresh goes through refreshData,
    // which turns it on.
    loadData();
  }

  private void initViews() {
    findViewById(R.id.ll_custom).setOnClickListener(this::onContactClick);
    bannerView = (ImageView) findViewById(R.id.iv_banner);
    titleView = (TextView) findViewById(R.id.tv_title);
    priceView = (TextView) findViewById(R.id.tv_price);
    authorView = (TextView) findViewById(R.id.tv_author);
    countView = (TextView) findViewById(R.id.tv_count);
    saleView = (TextView) findViewById(R.id.tv_sale);
    courseContainer = (LinearLayout) findViewById(R.id.ll_course);
    refresher = (SwipeRefreshLayout) findViewById(R.id.srl_refresher);
    refresher.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
    refresher.setOnRefreshListener(this::refreshData);
    // The contact row's first child is cast to ImageView and tinted with SRC_IN, so only the
    // icon's opaque shape takes the color.
    ImageView imageView = (ImageView) ((ViewGroup) findViewById(R.id.ll_custom)).getChildAt(0);
    imageView.getDrawable().setColorFilter(Color.parseColor("#00A0E9"), PorterDuff.Mode.SRC_IN);
    findViewById(R.id.tv_buy).setOnClickListener(this::onBuyClick);
    findViewById(R.id.tv_cart).setOnClickListener(this::onAddToCartClick);
  }

  private void onContactClick(View view) {
    SystemUtil.dialPhone(this, "4000000000");
  }

  private void refreshData() {
    // loadData's onPostExecute turns the spinner off again, on success and on failure alike.
    refresher.setRefreshing(true);
    loadData();
  }

  /**
   * Both purchase paths stop after opening LoginActivity when logged out, so the user has to tap
   * again after signing in.
   */
  private void onBuyClick(View view) {
    if (!AccountManager.getInstance(this).getAccount().isLoggedIn()) {
      startActivity(new Intent(this, LoginActivity.class));
      return;
    }
    Intent intent = new Intent(this, OrderActivity.class);
    CartBean bean = new CartBean();
    // Type "2" and count "1" are the same values onAddToCartClick posts to App.Shop.AddToCart.
    bean.setType("2");
    bean.setProductNum("1");
    bean.setGoodsId(videoId);
    bean.setCartId("");
    bean.setTitle(courseTitle);
    bean.setPrice(coursePrice);
    bean.setPic(coursePic);
    ArrayList<CartBean> beans = new ArrayList<>();
    beans.add(bean);
    // OrderActivity reads the list under "items"; putParcelableArrayListExtra needs CartBean to be
    // Parcelable.
    intent.putParcelableArrayListExtra("items", beans);
    startActivity(intent);
  }

  private void onAddToCartClick(View view) {
    if (!AccountManager.getInstance(this).getAccount().isLoggedIn()) {
      startActivity(new Intent(this, LoginActivity.class));
      return;
    }
    // THREAD_POOL_EXECUTOR lets this request run alongside a detail load instead of queuing behind
    // it on AsyncTask's default serial executor.
    new AsyncTask<String, Void, String>() {
      @Override protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override protected String doInBackground(String... strings) {
        Map<String, String> params = new HashMap<>();
        params.put("goodsId", videoId);
        params.put("productNum", "1");
        params.put("type", "2");
        return NetUtil.httpPost(VideoDetailActivity.this, "App.Shop.AddToCart", params);
      }

      @Override protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
          // A null or non-JSON response, or a missing "ret" or "msg" key, throws into the catch,
          // which shows the generic network-failure toast.
          JSONObject jsonObject = new JSONObject(s);
          if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
            showToastRes(R.string.add2cart_succ);
          } else {
            String msg = jsonObject.getString("msg");
            showToast(msg);
          }
        } catch (Exception e) {
          e.printStackTrace();
          showToastRes(R.string.error_network_fail);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Replaces the container's rows with one class_item per lesson, in list order; an empty list
   * leaves the container empty.
   */
  private void populateClasses(List<ClassBean> classes, LinearLayout container) {
    container.removeAllViews();
    LayoutInflater layoutInflater = LayoutInflater.from(this);
    for (int i = 0; i < classes.size(); i++) {
      // Inflating with a null parent drops the layout root's params, so addView gives the row the
      // LinearLayout's default params.
      View view = layoutInflater.inflate(R.layout.class_item, null);
      ClassBean bean = classes.get(i);
      TextView classNameView = (TextView) view.findViewById(R.id.tv_class);
      classNameView.setText(bean.title);
      container.addView(view);
      if (bean.trial.equals("1")) {
        view.findViewById(R.id.iv_try).setVisibility(View.GONE);
      } else {
        view.findViewById(R.id.iv_try).setVisibility(View.VISIBLE);
      }
      // The lambda captures this iteration's bean, so each row opens its own lesson.
      view.setOnClickListener(v -> onClassClick(bean, v));
    }
  }

  private void onClassClick(ClassBean bean, View v) {
    // Only the exact string "0" plays without a login check, passing the URL as "value" and the
    // lesson title as "title" to VideoActivity.
    if (bean.trial.equals("0")){
      Intent intent = new Intent(this, VideoActivity.class);
      intent.putExtra("value", bean.videoUrl);
      intent.putExtra("title", bean.title);
      startActivity(intent);
      return;
    }
    // check login state
    if (!AccountManager.getInstance(this).getAccount().isLoggedIn()){
      Intent intent = new Intent(this, LoginActivity.class);
      startActivity(intent);
      return;
    }
  }

  /**
   * Builds a 1dp gray line with a 16dp top margin, rounding by adding 0.5 before truncating: at
   * density 2.0 the height is (int) 2.5 = 2 px and the margin (int) 32.5 = 32 px.
   */
  private View createDivider() {
    View view = new View(this);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().density + .5f));
    params.topMargin = (int) (getResources().getDisplayMetrics().density * 16 + .5f);
    view.setLayoutParams(params);
    view.setBackgroundColor(Color.parseColor("#EFEFEF"));
    return view;
  }

  private void populateChapters() {
    courseContainer.removeAllViews();
    LayoutInflater layoutInflater = LayoutInflater.from(this);
    for (int i = 0; i < chapters.size(); i++) {
      // Dividers go only between chapters, so three chapters get two dividers.
      if (i > 0) {
        courseContainer.addView(createDivider());
      }
      View view = layoutInflater.inflate(R.layout.chapter_layout, null);
      ChapterBean chapterBean = chapters.get(i);
      TextView chapterNameView = (TextView) view.findViewById(R.id.tv_chapter_name);
      chapterNameView.setText(chapterBean.title);
      LinearLayout classesContainer = (LinearLayout) view.findViewById(R.id.ll_container);
      populateClasses(chapterBean.classes, classesContainer);
      // Each chapter starts collapsed; its lesson rows are already built and toggleChapter only
      // shows them.
      classesContainer.setVisibility(View.GONE);
      ImageView imageView = (ImageView) view.findViewById(R.id.iv_arrow);
      imageView.getDrawable().setColorFilter(Color.parseColor("#00A0E9"), PorterDuff.Mode.SRC_IN);
      // The listener sits on the arrow's parent, so a tap anywhere in that enclosing view toggles
      // the lessons.
      View arrow = (View) view.findViewById(R.id.iv_arrow).getParent();
      arrow.setOnClickListener(v -> toggleChapter(classesContainer, v));
      courseContainer.addView(view);
    }
  }

  /**
   * Switches between VISIBLE and GONE, so a collapsed chapter takes up no space.
   */
  private static void toggleChapter(LinearLayout classesContainer, View v) {
    if (classesContainer.getVisibility() == View.VISIBLE) {
      classesContainer.setVisibility(View.GONE);
    } else {
      classesContainer.setVisibility(View.VISIBLE);
    }
  }

  private void loadData() {
    new AsyncTask<String, Void, String>() {
      @Override protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override protected String doInBackground(String... strings) {
        Map<String, String> params = new HashMap<>();
        params.put("video_id", videoId);
        return NetUtil.httpPost(VideoDetailActivity.this, "App.Video.VideoParticulars", params);
      }

      @Override protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The spinner stops before parsing, so it ends even when the response cannot be parsed.
        refresher.setRefreshing(false);
        try {
          JSONObject jsonObject = new JSONObject(s);
          if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
            JSONObject data = jsonObject.getJSONObject("data");
            JSONObject intro = data.getJSONObject("intro");
            coursePic = intro.getString("pic");
            // An empty pic hides the banner; otherwise Glide loads the image asynchronously while
            // the view is shown right away.
            if (!TextUtils.isEmpty(coursePic)) {
              Glide.with(VideoDetailActivity.this)
                  .load(coursePic)
                  .into(bannerView);
              bannerView.setVisibility(View.VISIBLE);
            } else {
              bannerView.setVisibility(View.GONE);
            }
            courseTitle = intro.getString("title");
            titleView.setText(courseTitle);
            coursePrice = intro.getString("price");
            priceView.setText(coursePrice);
            String teacher = intro.getString("glls");
            authorView.setText("主讲老师：" + teacher);
            saleView.setText("月销：" + intro.getString("sales_volume"));
            // A missing class_schedule gives null, so the length() call in the loop throws and the
            // catch shows the network-failure toast.
            JSONArray class_schedule = data.optJSONArray("class_schedule");
            chapters.clear();
            int classCount = 0;
            for (int i = 0; i < class_schedule.length(); i++) {
              JSONObject chapter = class_schedule.getJSONObject(i);
              ChapterBean chapterBean = new ChapterBean();
              chapterBean.title = chapter.getString("title");
              JSONArray classArray = chapter.optJSONArray("list");
              for (int k = 0; k < classArray.length(); k++) {
                ClassBean classBean = new ClassBean();
                JSONObject classObject = classArray.getJSONObject(k);
                classBean.title = classObject.getString("title");
                classBean.trial = classObject.getString("audition");
                classBean.videoUrl = classObject.getString("spurl");
                chapterBean.classes.add(classBean);
              }
              // Lessons are summed over all chapters: chapters with 3 and 2 lessons give
              // "课程共2章节，5课时".
              classCount += classArray.length();
              chapters.add(chapterBean);
            }
            countView.setText("课程共" + chapters.size() + "章节，" + classCount + "课时");

            // Views are rebuilt only after every chapter has parsed, so a parse error part-way
            // leaves the old views on screen.
            populateChapters();
          } else {
            String msg = jsonObject.getString("msg");
            showToast(msg);
          }
        } catch (Exception e) {
          e.printStackTrace();
          showToastRes(R.string.error_network_fail);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
