/*
 * Hosts a WebView for the URL in the "url" extra and finishes at once if it is empty. A
 * CustomWebViewClient subclass records page errors in loadFailed. When a page finishes it switches
 * between the WebView and noNetLayout, sets the toolbar title and shows the close button only
 * while the WebView can go back. The WebChromeClient passes titles and load progress to the
 * toolbar and progress bar. Back steps through WebView history before leaving, and both
 * pull-to-refresh and refresh() reload with a rebuilt user agent. onPause tears the WebView down
 * once the activity is finishing.
 */
package com.ralbetor.edu.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.CustomWebViewClient;
import com.ralbetor.edu.android.views.CustomWebView;

import java.util.ArrayList;

/**
 * 内置WebView页面
 */
public class WebActivity extends BaseActivity {

  private static final String TAG = "com.ralbetor.edu.android.activity.WebActivity";

  private String pageUrl;
  private String pageTitle;
  private TextView titleView;
  private View closeButton;
  private AccountManager accountManager;

  private boolean shareEnabled;
  private String shareTitle;
  private String shareDesc;
  private String shareLink;
  private String shareImage;
  private ProgressBar progressBar;
  private CustomWebView webView;
  private SwipeRefreshLayout refresher;
  private CustomWebViewClient webViewClient;
  private WebChromeClient chromeClient;
  /**
   * Set by onReceivedError and cleared by refresh(); onPageFinished and onReceivedTitle read it to
   * choose between the page and the failure view.
   */
  private boolean loadFailed;

  /**
   * Passes only the url, so pages opened this way have no preset title and sharing stays off.
   */
  public static void start(Context context, String url) {
    Intent intent = new Intent(context, WebActivity.class);
    intent.putExtra("url", url);
    context.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);
    enableTouch();
    accountManager = AccountManager.getInstance(this);
    titleView = findViewById(R.id.toolbar_center_title);
    // Share settings default to off and null when the extras are absent.
    shareEnabled = getIntent().getBooleanExtra("share", false);
    shareTitle = getIntent().getStringExtra("share_title");
    shareDesc = getIntent().getStringExtra("share_desc");
    shareLink = getIntent().getStringExtra("share_link");
    shareImage = getIntent().getStringExtra("share_image");
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.icon_back_w);
    toolbar.setNavigationOnClickListener(this::onNavigationClick);
    // The logo acts as the close control; its content description "关闭" is what findViewsWithText
    // uses just below to find the generated logo view.
    toolbar.setLogo(R.drawable.close_webview);
    toolbar.setLogoDescription("关闭");
    ArrayList<View> views = new ArrayList<>();
    toolbar.findViewsWithText(views, "关闭", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    if (views.size() > 0) {
      closeButton = views.get(0);
      closeButton.setVisibility(View.GONE);
      closeButton.setOnClickListener(this::onCloseClick);
      // Padding of 6dp and a 16dp shift to the left are both scaled by density: at 3.0 that is 18
      // px of padding and a translation of -48 px.
      int dp6 = (int) (getResources().getDisplayMetrics().density * 6);
      closeButton.setPadding(dp6, dp6, dp6, dp6);
      closeButton.setTranslationX(-16 * getResources().getDisplayMetrics().density);
    }
    progressBar = findViewById(R.id.webview_progressbar);
    progressBar.bringToFront();
    progressBar.setMax(100);
    progressBar.setProgress(0);
    progressBar.setIndeterminate(false);
    String title = getIntent().getStringExtra("title");
    String url = getIntent().getStringExtra("url");
    // Calling finish inside onCreate goes straight to onDestroy, so onResume and onPause never run
    // against the unset webView.
    if (TextUtils.isEmpty(url)) {
      finish();
      return;
    }
    // Without a title extra the toolbar stays blank until the page reports a title.
    if (!TextUtils.isEmpty(title)) {
      pageTitle = title;
      titleView.setText(title);
    }
    pageUrl = url;
    webView = findViewById(R.id.cw_webview);
    refresher = findViewById(R.id.srl_refresher);
    refresher.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
    refresher.setOnRefreshListener(this::onRefresh);
    webViewClient = new CustomWebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        refresher.setRefreshing(false);
        if (!loadFailed) {
          noNetLayout.setVisibility(View.GONE);
          loadFailed = false;
          webView.setVisibility(View.VISIBLE);
          // The page title replaces the toolbar text only when the URL does not end with it, the
          // same check onReceivedTitle makes.
          if (webView.getUrl() != null && !webView.getUrl().endsWith(webView.getTitle())) {
            titleView.setText(webView.getTitle());
          }
        } else {
          noNetLayout.setVisibility(View.VISIBLE);
          webView.setVisibility(View.GONE);
          titleView.setText("加载失败");
        }
        // Close shows only when the WebView has history; on the first page, back already leaves
        // the activity.
        closeButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
        super.onPageFinished(view, url);
      }

      // Called for the page itself only, not for the pictures and scripts it loads; tapping the
      // error layout then reloads through refresh().
      @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        loadFailed = true;
      }
    };

    webView.setWebViewClient(webViewClient);

    webView.setWebChromeClient(chromeClient = new WebChromeClient() {
      @Override public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // A title that the URL ends with is ignored, so any title from the extras stays in place.
        if (view.getUrl().endsWith(title)) {
          return;
        }
        if (loadFailed) {
          titleView.setText("加载失败");
        } else {
          titleView.setText(title);
        }
      }

      @Override public void onProgressChanged(WebView view, int newProgress) {
        updateProgress(newProgress);
      }
    });

    webView.loadUrl(pageUrl);
  }

  private void onNavigationClick(View view) {
    onBackPressed();
  }

  private void onCloseClick(View view) {
    finish();
  }


  /**
   * Pull-to-refresh path; onPageFinished turns the spinner off again.
   */
  private void onRefresh() {
    refresher.setRefreshing(true);
    reloadPage();
  }

  private void reloadPage() {
    // Before each reload the user agent is set to CustomWebView.USER_AGENT, then "|", then
    // NetUtil's user agent.
    webView.getSettings()
        .setUserAgentString(CustomWebView.USER_AGENT + "|" + NetUtil.getUserAgent(this));
    webView.reload();
  }

  /**
   * Updates the progress loading the current web page.
   */
  public void updateProgress(int progress) {
    // 0 and the maximum of 100 hide the bar, and values in between show it, so 45 shows a bar 45%
    // filled.
    if (progress == progressBar.getMax() || progress == 0) {
      progressBar.setVisibility(View.GONE);
    } else {
      progressBar.setVisibility(View.VISIBLE);
    }
    progressBar.setProgress(progress);
  }

  @Override protected void refresh() {
    // Clears the failure flag first so the next onPageFinished can show the page again; a new
    // error sets it back.
    loadFailed = false;
    reloadPage();
  }

  @Override public void onBackPressed() {
    // The null check covers calls made after onPause has destroyed the WebView while finishing.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    webView.onResume();
  }

  @Override protected void onPause() {
    super.onPause();
    webView.onPause();
    // Only when finishing: the WebView is detached from its parent before destroy() and the field
    // is set to null, which onBackPressed checks for.
    if (isFinishing()) {
      if (webView != null) {
        webView.removeAllViews();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;
      }
    }
  }

  /**
   * activity must be assigned before the dialog button is clicked, because onClick starts the
   * settings screen through it.
   */
  static class OpenSettingsListener implements DialogInterface.OnClickListener {
    // 跳转到系统的应用设置页面
    WebActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
      activity.startActivity(new Intent(
              android.provider.Settings.ACTION_APPLICATION_SETTINGS));
    }

  }

  /**
   * Takes no action when clicked.
   */
  static class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

  }

}
