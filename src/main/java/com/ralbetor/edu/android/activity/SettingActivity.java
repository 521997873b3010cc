/*
 * Settings screen that shows the app version and the combined cache size. It offers actions to
 * clear the cache, change the password, or log out. The logout button is shown only if the account
 * is logged in when the screen is created, and the password action sends signed-out users to login
 * instead.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.util.SystemUtil;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitleRes(R.string.setting);
        TextView version = findViewById(R.id.version);
        version.setText("当前版本" + getString(R.string.version_name));
        findViewById(R.id.logout).setOnClickListener(v -> onLogoutClick(v));
        refreshCacheSize();
        findViewById(R.id.rl_cache).setOnClickListener(v -> onClearCacheClick(v));
        findViewById(R.id.rl_modify_pwd).setOnClickListener(v -> onModifyPwdClick(v));
        if (AccountManager.getInstance(this).getAccount().isLoggedIn()) {
            findViewById(R.id.logout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.logout).setVisibility(View.GONE);
        }
    }

    private void refreshCacheSize() {
        // The size shown is the sum of the internal and external app cache directories, and it is
        // recomputed after each clear.
        long cacheSize = SystemUtil.getFolderSize(getCacheDir())
                + SystemUtil.getFolderSize(getExternalCacheDir());
        TextView tv_cache = findViewById(R.id.tv_cache);
        tv_cache.setText(SystemUtil.formatFileSize(cacheSize));
    }

    private void onLogoutClick(View view) {
        AccountManager.getInstance(this).logout();
        // Broadcasts a logout action so other registered components can react once the account is
        // cleared.
        sendBroadcast(new Intent("com.ralbetor.edu.android.user_logout"));
        finish();
    }

    private void onClearCacheClick(View view) {
        SystemUtil.clearCache(this);
        // Reads the sizes again so the label reflects what remains after clearing.
        refreshCacheSize();
        showToast("缓存已清除");
    }

    private void onModifyPwdClick(View view) {
        if (AccountManager.getInstance(this).getAccount().isLoggedIn()) {
            startActivity(new Intent(this, ModifyPwdActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
