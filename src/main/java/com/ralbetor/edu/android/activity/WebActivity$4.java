package com.ralbetor.edu.android.activity;

import android.content.DialogInterface;

/**
 * Dialog button that does nothing; the dialog just closes.
 */
class WebActivity$4 implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }

}
