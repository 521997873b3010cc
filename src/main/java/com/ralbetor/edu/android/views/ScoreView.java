/*
 * Shows the user's score and task list with a sign-in button in a header. loadData fetches the
 * task list on the AsyncTask thread pool; the main-thread callback stores the score, refills tasks
 * with the everyday tasks followed by the new tasks, and sets the sign button from the first
 * task's done flag. The sign button's listener posts the sign-in request and, on success, marks
 * that first task done and shows a dialog that closes itself after three seconds. The adapter
 * renders tasks by reference and groups rows with sticky headers.
 */
package com.ralbetor.edu.android.views;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.adapters.TaskAdapter;
import com.ralbetor.edu.android.beans.TaskBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.ImageUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreView extends BaseView {
    private TaskAdapter adapter;
    /**
     * Last score read from the task list reply; shown in the header's score text.
     */
    private int integral;
    /**
     * Shared by reference with TaskAdapter; index 0 is treated as the sign-in task by both the
     * loader and the sign listener.
     */
    private List<TaskBean> tasks = new ArrayList<>();

    private View headerView;
    private TextView signButton;

    public ScoreView(Context context, String title) {
        super(context);
        setTitle(title);
        initView();
    }

    private void initView(){
        // initLayout and recyclerView come from BaseView; the sticky header decoration reads
        // header data from the same adapter.
        initLayout(R.layout.base_list, 1);
        adapter = new TaskAdapter(getContext(), tasks);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.task_header, null);
        // Sizes the header background to the drawable's aspect ratio, so the header height is
        // known only after layout.
        ImageUtils.setHeightByDrawableRatio(getContext(), headerView.findViewById(R.id.iv_bg), R.drawable.task_header);
        signButton = headerView.findViewById(R.id.tv_sign);
        // signClickListener is a field initializer, which runs before this constructor body, so it
        // is already set here.
        signButton.setOnClickListener(signClickListener);
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits for a measured header; the listener is removed only once the height is
                // positive, so earlier zero-height passes are skipped. Example: height 400 px at
                // density 2 gives 400 * 0.75 - 12 + 0.5 = 288 px.
                if(headerView.getHeight() > 0){
                    // 签到按钮放在头部高度的3/4处，再上移6dp
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) signButton.getLayoutParams();
                    params.topMargin = (int)(headerView.getHeight() * 0.75 - 6 * getContext().getResources().getDisplayMetrics().density + 0.5);
                    headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    signButton.requestLayout();
                }
            }
        });

        adapter.setHeaderView(headerView);
    }

    @Override
    public void loadData() {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return requestData(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected String requestData(String... strings) {
                // No parameters are sent; the reply covers all of the user's tasks.
                return NetUtil.httpPost(getContext(), "App.Standings.TaskList", null);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(!destroyed) {
                    showLoadingMessage(R.string.loading);
                }
            }

            protected void handleResult(String s) {
                super.onPostExecute(s);
                // Spinner and loading dialog are cleared on every reply, failures included.
                refresher.setRefreshing(false);
                if(!destroyed) {
                    dismissLoading();
                }
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            integral = data.optInt("integral");
                            tasks.clear();
                            JSONArray everyday = data.optJSONArray("everydayTask");
                            // Both arrays are read without null checks; a missing array throws
                            // inside the try and ends with the network-failure toast.
                            for(int i = 0; i < everyday.length(); i++){
                                tasks.add(new TaskBean(everyday.getJSONObject(i)));
                            }
                            JSONArray newTask = data.optJSONArray("newTask");
                            for(int i = 0; i < newTask.length(); i++){
                                tasks.add(new TaskBean(newTask.getJSONObject(i)));
                            }
                            TextView textView = headerView.findViewById(R.id.tv_score);
                            textView.setText(String.valueOf(integral));
                            // The first entry is the first everyday task, taken as the sign-in
                            // task; its done flag drives the button's enabled state, text and
                            // background.
                            if(tasks.get(0).isAccomplish()){
                                signButton.setEnabled(false);
                                signButton.setText("已签到");
                                signButton.setBackgroundResource(R.drawable.task_button_dis);
                            }else{
                                signButton.setEnabled(true);
                                signButton.setText("点击签到");
                                signButton.setBackgroundResource(R.drawable.sign_bg);
                            }
                            // One full refresh after all rows are replaced, since the list was
                            // cleared and refilled.
                            adapter.notifyDataSetChanged();
                            activate();
                        } else {
                           if(!destroyed) {
                               showToast(jsonObject.getString("msg"));
                           }
                        }
                        // Success and server-error replies both return here, so the
                        // network-failure toast below shows only for an empty reply or a parse
                        // error.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 数据出错
                if(!destroyed) {
                    showToastRes(R.string.error_network_fail);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the sign-in request without parameters; on success it updates state locally instead of
     * reloading the task list.
     */
    View.OnClickListener signClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AsyncTask<String, String, String>(){
                @Override
                protected String doInBackground(String... strings) {
                    return requestData(strings);
                }

                @Override
                protected void onPostExecute(String s) {
                    handleResult(s);
                }

                protected String requestData(String[] strings) {
                    return NetUtil.httpPost(getContext(), "App.Standings.SigninTask", null);
                }

                protected void handleResult(String s) {
                    super.onPostExecute(s);
                    if (!TextUtils.isEmpty(s)) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                                // The dialog shows the score of tasks.get(0), the same entry
                                // marked done on the next line.
                                showScoreDialog(tasks.get(0).getScore(), "签到成功");
                                tasks.get(0).setIsAccomplish(true);
                                // Disabling the button prevents a second sign-in request until the
                                // next load resets it.
                                signButton.setEnabled(false);
                                signButton.setText("已签到");
                                signButton.setBackgroundResource(R.drawable.task_button_dis);
                                // Refreshes the rows so the first task shows as done.
                                adapter.notifyDataSetChanged();
                            } else {
                                showToast(jsonObject.getString("msg"));
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // 数据出错
                    showToastRes(R.string.error_network_fail);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    protected void showScoreDialog(int score, String hint){
        final Dialog dialog = new Dialog(getContext(), R.style.custom_dialog);
        dialog.setContentView(R.layout.sign_alert);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // An empty or null hint hides the title and shows only the points line.
        if(!TextUtils.isEmpty(hint)){
            TextView textView = dialog.findViewById(R.id.title);
            textView.setText(hint);
            dialog.findViewById(R.id.title).setVisibility(View.VISIBLE);
        }else{
            dialog.findViewById(R.id.title).setVisibility(View.GONE);
        }
        TextView textView = dialog.findViewById(R.id.content);
        // Example: score 5 shows "+5积分".
        textView.setText("+" + String.valueOf(score) + "积分");
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        // The window wraps its content and is centred, overriding the dialog style's size.
        attr.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attr.gravity = Gravity.CENTER;
        window.setAttributes(attr);
        dialog.show();
        // 3秒后自动关闭
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checks isShowing because the user may already have closed the dialog by
                    // tapping outside or pressing back within the three seconds.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }
}
