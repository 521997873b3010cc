/*
 * Displays one school news item by wrapping a NewsView, built from the "id" intent extra and an
 * empty second argument, in the layout's frame container.
 */
package com.ralbetor.edu.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.views.NewsView;

public class SchoolNewsActivity extends BaseActivity {

    private String newsId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_news);
        setTitleRes(R.string.title_school_news);
        newsId = getIntent().getStringExtra("id");
        NewsView view = new NewsView(SchoolNewsActivity.this, newsId, "");
        FrameLayout container = (FrameLayout) findViewById(R.id.fl_container);
        container.addView(view.getRootView());
        // With no pager on this screen, the view is marked selected directly once it is attached.
        view.onSelectedChanged(true);
    }
}
