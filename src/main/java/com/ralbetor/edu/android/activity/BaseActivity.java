package com.ralbetor.edu.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.util.SystemUtil;

/**
 * Shared screen helpers: the layout's toolbar with a back arrow, the empty and no-network views,
 * a modal loading dialog, toasts, the soft keyboard and status-bar styling. Every view it looks up
 * may be missing from a layout, and a screen may set no layout at all.
 */
public class BaseActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView centerTitle;
    private View emptyLayout;
    private ProgressDialog loadingDialog;
    protected View noNetLayout;
    protected View refreshText;
    protected TextView noDataText;
    protected ImageView noDataImage;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);
        centerTitle = findViewById(R.id.toolbar_center_title);
        emptyLayout = findViewById(R.id.ll_no_data);
        noDataText = findViewById(R.id.tv_no_data);
        noDataImage = findViewById(R.id.iv_no_data);
        refreshText = findViewById(R.id.tv_refresh);
        noNetLayout = findViewById(R.id.ll_no_net);
        // Both retry controls reload the screen through refresh.
        if (refreshText != null) {
            refreshText.setOnClickListener(v -> refresh());
        }
        if (noNetLayout != null) {
            noNetLayout.setOnClickListener(v -> refresh());
        }
    }

    /**
     * Reloads the screen's content; the retry controls call it. Empty by default.
     */
    protected void refresh() {
    }

    public void setTitleRes(int titleId) {
        initToolbar(getString(titleId));
    }

    /**
     * Sets up the toolbar with a back arrow that closes the screen; a null title leaves the
     * layout's own text.
     */
    public void initToolbar(String title) {
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.icon_back_w);
            toolbar.setNavigationOnClickListener(v -> finish());
        }
        if (centerTitle != null && title != null) {
            centerTitle.setText(title);
        }
    }

    protected void showEmptyView(boolean show) {
        if (emptyLayout != null) {
            emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showLoading() {
        showLoading(getString(R.string.loading));
    }

    public void showLoadingRes(int messageId) {
        showLoading(getString(messageId));
    }

    /**
     * Shows the modal loading dialog, or changes its message when it is already showing.
     */
    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.setMessage(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastRes(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    public void showPermissionDialog(String message, boolean finishOnCancel) {
        SystemUtil.showPermissionDialog(this, message, finishOnCancel);
    }

    /**
     * Lays the content out under a transparent status bar.
     */
    public void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Dark status-bar icons for a light page; Android 5, which has no dark icons, gives the bar the
     * colour instead so the white icons stay readable.
     */
    public void setLightStatusBar(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * White status-bar icons again, over a transparent bar.
     */
    public void clearLightStatusBar(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        View view = focus != null ? focus : getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showInput(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Lets the window take touches again.
     */
    public void enableTouch() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    protected void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }
}
