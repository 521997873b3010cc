/*
 * Shows the user's wallet: a balance and a history grouped by date, both fetched from
 * App.User.DeLiAccount with no parameters. loadBalance runs the request on a pool thread. On
 * success it sets the balance and rebuilds the history as one collapsible group per "detail"
 * entry, each holding rows from that entry's "list". It runs with a loading indicator at creation
 * and after a result of RESULT_OK, and silently in onResume. The charge button opens PayActivity
 * in mode 1 without asking for a result.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletActivity extends BaseActivity {
  private TextView balanceView;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wallet);
    setTransparentStatusBar();
    // Below KitKat the place_holder view is set to GONE, so it takes no space in the layout.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      findViewById(R.id.place_holder).setVisibility(View.GONE);
    }
    ImageUtils.setHeightByDrawableRatio(this, (View) findViewById(R.id.iv_banner).getParent(),
        R.drawable.wallet_bg);
    initViews();
    loadBalance(true);
  }

  @Override protected void onResume() {
    super.onResume();
    // Runs on every return to the screen, and also right after onCreate, without the indicator; a
    // top-up made in PayActivity reaches the screen through this call.
    loadBalance(false);
  }

  private void initViews() {
    findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
    balanceView = (TextView) findViewById(R.id.tv_balance);
    findViewById(R.id.ll_withdraw).setOnClickListener(this::onWithdrawClick);
    findViewById(R.id.ll_charge).setOnClickListener(this::onChargeClick);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any RESULT_OK reloads with the indicator; only the withdraw screen is started for a result,
    // with request code 1.
    if (resultCode == RESULT_OK) {
      loadBalance(true);
    }
  }

  private void onBackClick(View view) {
    finish();
  }

  private void onWithdrawClick(View view) {
    Intent intent = new Intent(this, WithDrawActivity.class);
    startActivityForResult(intent, 1);
  }

  private void onChargeClick(View view) {
    Intent intent = new Intent(this, PayActivity.class);
    intent.putExtra("mode", 1);
    startActivity(intent);
  }

  /**
   * showProgress only decides whether showLoading and hideLoading wrap the request; parsing and
   * display are the same either way.
   */
  private void loadBalance(final boolean showProgress) {
    new AsyncTask<String, Void, String>() {
      @Override protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
          showLoading();
        }
      }

      @Override protected String doInBackground(String... strings) {
        return NetUtil.httpPost(WalletActivity.this, "App.User.DeLiAccount", null);
      }

      @Override protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (showProgress) {
          hideLoading();
        }
        try {
          JSONObject jsonObject = new JSONObject(s);
          if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
            JSONObject data = jsonObject.getJSONObject("data");
            String balance = data.optString("balance");
            balanceView.setText(balance);
            // A missing detail array gives null, so showDetails' length() call throws into the
            // catch after the balance text has already been set.
            JSONArray details = data.optJSONArray("detail");
            showDetails(details);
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
   * Clears ll_container before filling it, so repeated loads replace the history instead of
   * appending to it.
   */
  private void showDetails(JSONArray details) {
    LinearLayout layout = (LinearLayout) findViewById(R.id.ll_container);
    layout.removeAllViews();
    LayoutInflater inflater = LayoutInflater.from(this);
    for (int i = 0; i < details.length(); i++) {
      JSONObject item = details.optJSONObject(i);
      View group = inflater.inflate(R.layout.wallet_group, null);
      TextView dateView = (TextView) group.findViewById(R.id.tv_date);
      dateView.setText(item.optString("date"));
      TextView subSum = (TextView) group.findViewById(R.id.tv_sum);
      subSum.setText(item.optString("subtotal"));
      LinearLayout subcontainer = (LinearLayout) group.findViewById(R.id.ll_subcontainer);
      ImageView arrow = (ImageView) group.findViewById(R.id.iv_arrow);
      View header = group.findViewById(R.id.fl_header);
      // The lambda captures this group's own sub-container and arrow, so each header toggles only
      // its group.
      header.setOnClickListener(v -> toggleGroup(subcontainer, arrow, v));
      JSONArray list = item.optJSONArray("list");
      showSubItems(list, subcontainer);
      // Groups span the full width and wrap their height; without these params the null-parent
      // inflate would leave the container's defaults.
      layout.addView(group, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * The arrow is chosen from the state before the flip: collapsing a visible list shows up_arrow,
   * and expanding a hidden one shows down_arrow.
   */
  private static void toggleGroup(LinearLayout subcontainer, ImageView arrow, View v) {
    if (subcontainer.getVisibility() == View.VISIBLE) {
      arrow.setImageResource(R.drawable.up_arrow);
    } else {
      arrow.setImageResource(R.drawable.down_arrow);
    }
    subcontainer.setVisibility(subcontainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
  }

  private void showSubItems(JSONArray list, LinearLayout container) {
    container.removeAllViews();
    // One formatter per group in the default locale, printing month, day and 24-hour time.
    SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
    LayoutInflater inflater = LayoutInflater.from(this);
    for (int i = 0; i < list.length(); i++) {
      JSONObject item = list.optJSONObject(i);
      View subitem = inflater.inflate(R.layout.wallet_sub_item, null);
      TextView timeView = (TextView) subitem.findViewById(R.id.tv_time);
      // time is epoch seconds held as a string and multiplied by 1000 for Date's milliseconds; a
      // missing or non-numeric value throws NumberFormatException, which reaches loadBalance's
      // catch.
      timeView.setText(sdf.format(new Date(Long.parseLong(item.optString("time")) * 1000)));
      TextView accountView = (TextView) subitem.findViewById(R.id.tv_account);
      accountView.setText(item.optString("money"));
      TextView titleView = (TextView) subitem.findViewById(R.id.tv_title);
      titleView.setText(item.optString("particulars"));
      // Each row is a fixed 68dp tall, truncated to whole pixels: at density 3.0 that is 204 px.
      container.addView(subitem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().density * 68)));
    }
  }
}
