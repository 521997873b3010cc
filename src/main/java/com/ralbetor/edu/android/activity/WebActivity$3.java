package com.ralbetor.edu.android.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog button that opens the system application settings screen.
 */
class WebActivity$3 implements DialogInterface.OnClickListener {
  // 跳转到系统的应用设置页面
  WebActivity activity;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.startActivity(new Intent(
            android.provider.Settings.ACTION_APPLICATION_SETTINGS));
  }

}
