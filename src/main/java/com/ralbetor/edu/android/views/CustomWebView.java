package com.ralbetor.edu.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralbetor.edu.android.network.NetUtil;

/**
 * The in-app browser view, with JavaScript and DOM storage on. Its user agent is a mobile browser
 * agent, USER_AGENT, followed by "|" and the app's own agent, the same form WebActivity sets
 * before a reload.
 */
public class CustomWebView extends WebView {

    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    public CustomWebView(Context context) {
        super(context);
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(USER_AGENT + "|" + NetUtil.getUserAgent(getContext()));
    }
}
