/*
 * Shows the user's header (name, marked text, circle, follow and fan counts, avatar) and a grid of
 * entries fetched from the server, and sends taps to other screens. onViewCreated binds the views,
 * fills the header from the locally stored Account and starts loadItems. onResume, onHiddenChanged
 * and reloadData repeat these refreshes. loadItems fetches the entry list on a background
 * AsyncTask into the shared items list, renderItems lays it out in rows of three, and
 * bindItemClick maps each entry id to a handler. Most handlers check the login first; some also
 * need an OA token and use a request code that onActivityResult matches to resume the chosen
 * screen.
 */
package com.ralbetor.edu.android.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.AboutActivity;
import com.ralbetor.edu.android.activity.AdviceActivity;
import com.ralbetor.edu.android.activity.BaseActivity;
import com.ralbetor.edu.android.activity.CartActivity;
import com.ralbetor.edu.android.activity.CourseActivity;
import com.ralbetor.edu.android.activity.FansActivity;
import com.ralbetor.edu.android.activity.FeeActivity;
import com.ralbetor.edu.android.activity.GraduateActiviry;
import com.ralbetor.edu.android.activity.LoginActivity;
import com.ralbetor.edu.android.activity.MessageActivity;
import com.ralbetor.edu.android.activity.MyExamActivity;
import com.ralbetor.edu.android.activity.MyRewardActivity;
import com.ralbetor.edu.android.activity.MyStudentActivity;
import com.ralbetor.edu.android.activity.OrderListActivity;
import com.ralbetor.edu.android.activity.ProfileActivity;
import com.ralbetor.edu.android.activity.QueryFeeActivity;
import com.ralbetor.edu.android.activity.RegActivity;
import com.ralbetor.edu.android.activity.ScoreActivity;
import com.ralbetor.edu.android.activity.SettingActivity;
import com.ralbetor.edu.android.activity.StudyActivity;
import com.ralbetor.edu.android.activity.UserPageActivity;
import com.ralbetor.edu.android.activity.WalletActivity;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs a host activity that is a BaseActivity, since the loading dialog and the status bar colour
 * are reached by casting getActivity().
 */
public class AccountFragment extends BaseFragment {
    /**
     * Set in onCreateView and read by every handler and refresh, so all of them rely on
     * onCreateView having run first.
     */
    private AccountManager accountManager;
    private TextView markedView;

    private TextView nameView;

    private TextView circleCountView;

    private TextView followCountView;

    private TextView fansCountView;

    private ImageView avatarView;

    /**
     * Holds one account_row child per three entries; renderItems grows and shrinks it to match the
     * item count.
     */
    private LinearLayout itemContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, null);
        accountManager = AccountManager.getInstance(getActivity());


        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameView = view.findViewById(R.id.tv_name);
        markedView = view.findViewById(R.id.tv_marked);
        view.findViewById(R.id.iv_setting).setOnClickListener(this::openSettings);

        circleCountView = view.findViewById(R.id.tv_circle_count);
        followCountView = view.findViewById(R.id.tv_follow_count);
        fansCountView = view.findViewById(R.id.tv_fans_count);
        avatarView = view.findViewById(R.id.iv_avatar);

        ((View) circleCountView.getParent()).setOnClickListener(this::openUserPage);
        ((View) fansCountView.getParent()).setOnClickListener(this::openFansList);
        ((View) followCountView.getParent()).setOnClickListener(this::openFollowList);

        view.findViewById(R.id.iv_msg).setOnClickListener(this::openRegister);
        // The avatar block and avatar_foo share one listener, so either one opens the profile
        // screen, or the login screen when logged out.
        view.findViewById(R.id.ll_avatar).setOnClickListener(profileClickListener);
        view.findViewById(R.id.avatar_foo).setOnClickListener(profileClickListener);

        itemContainer = view.findViewById(R.id.item_container);

        view.findViewById(R.id.iv_msg).setOnClickListener(messageClickListener);

        // The header is filled from the stored Account before any network call, so cached values
        // show at once until refreshUserDetails brings newer ones.
        refreshAccountInfo();

        loadItems();
    }

    private void openSettings(View view) {
        startActivity(new Intent(getActivity(), SettingActivity.class));
    }

    /**
     * A tap on the circle count opens the user's own page keyed by uid; without a login it goes to
     * LoginActivity instead.
     */
    private void openUserPage(View view) {
        if (accountManager.getAccount().isLoggedIn()) {
            Intent intent = new Intent(getActivity(), UserPageActivity.class);
            intent.putExtra("uid", accountManager.getAccount().getUid());
            startActivity(intent);
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /**
     * Fans and follows share FansActivity; the mode extra picks the list, 1 here and 0 in
     * openFollowList.
     */
    private void openFansList(View view) {
        if (accountManager.getAccount().isLoggedIn()) {
            Intent intent = new Intent(getActivity(), FansActivity.class);
            intent.putExtra("mode", 1);
            intent.putExtra("uid", accountManager.getAccount().getUid());
            startActivity(intent);
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    private void openFollowList(View view) {
        if (accountManager.getAccount().isLoggedIn()) {
            Intent intent = new Intent(getActivity(), FansActivity.class);
            intent.putExtra("mode", 0);
            intent.putExtra("uid", accountManager.getAccount().getUid());
            startActivity(intent);
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    private void openRegister(View view) {
        startActivity(new Intent(getActivity(), RegActivity.class));
    }

    /**
     * Reads only the cached Account, with no network call. The logged-out branch resets every
     * counter to 0 and hides the marked line, so values from an earlier login do not stay on
     * screen.
     */
    private void refreshAccountInfo() {
        Account account = accountManager.getAccount();
        if (account.isLoggedIn()) {
            nameView.setText(account.getUserName());
            markedView.setText(account.getMyMarked());
            markedView.setVisibility(View.VISIBLE);

            circleCountView.setText(String.valueOf(account.getCircleSum()));
            followCountView.setText(String.valueOf(account.getFocusSum()));
            fansCountView.setText(String.valueOf(account.getFansSum()));
            // An empty avatar URL uses the bundled drawable directly; otherwise Glide loads the
            // URL cropped to a circle, showing the same drawable while loading and on error.
            if (TextUtils.isEmpty(account.getUserAvatar())) {
                avatarView.setImageResource(R.drawable.avatar);
            } else {
                RequestOptions requestOptions = RequestOptions.circleCropTransform()
                        .error(R.drawable.avatar)
                        .placeholder(R.drawable.avatar);

                Glide.with(getActivity())
                        .load(account.getUserAvatar())
                        .apply(requestOptions)
                        .into(avatarView);
            }
        } else {
            nameView.setText("未登录/注册");
            markedView.setText("");
            markedView.setVisibility(View.GONE);

            circleCountView.setText("0");
            followCountView.setText("0");
            fansCountView.setText("0");
            avatarView.setImageResource(R.drawable.avatar);
        }
    }

    /**
     * Login is checked at tap time, not at bind time, so a login that happens later is picked up
     * without rebinding the listener.
     */
    View.OnClickListener messageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (accountManager.getAccount().isLoggedIn()) {
                startActivity(new Intent(getActivity(), MessageActivity.class));
            } else {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        }
    };


    View.OnClickListener profileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (accountManager.getAccount().isLoggedIn()) {
                startActivity(new Intent(getActivity(), ProfileActivity.class));
            } else {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        }
    };

    /**
     * Shared between loadItems, which refills it, and renderItems, which reads it. It lives across
     * loads, so a failed request leaves the last grid on screen.
     */
    private List<MyItem> items = new ArrayList<>();

    private void loadItems() {
        // The loading dialog is shown only on the first load, when no entries exist yet; later
        // reloads update the grid without it.
        final boolean showProgress = items.size() <= 0;
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showProgress) {
                    ((BaseActivity) getActivity()).showLoading();
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                // Runs off the main thread. A null or empty reply skips parsing and falls through
                // to the render step with the existing items.
                return NetUtil.httpPost(getActivity(), "App.Config.My", null);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The screen may have gone while the request ran.
                if (getActivity() == null) {
                    return;
                }

                if (showProgress) {
                    ((BaseActivity) getActivity()).hideLoading();
                }

                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        // Only a ret equal to NetUtil.SUCCESS_CODE replaces the list; any other
                        // code, or a parse error caught below, keeps the previous entries.
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONArray data = json.optJSONArray("data");
                            // Cleared just before refilling, so the server's list replaces the old
                            // entries rather than being appended to them.
                            items.clear();
                            for (int i = 0; i < data.length(); i++) {
                                items.add(new MyItem(data.getJSONObject(i)));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // renderItems runs only when there is at least one entry, which its row-count
                // formula assumes.
                if (items.isEmpty()) {
                    onNoItems();
                } else {
                    renderItems();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Items are laid out three per row; surplus rows are removed and missing rows are added.
    private void renderItems() {
        // The row count is n divided by three, rounded up, using integer math: 7 entries give
        // (7-1)/3+1 = 3 rows, so a container holding 4 rows drops its last one.
        while (itemContainer.getChildCount() > (items.size() - 1) / 3 + 1) {
            itemContainer.removeViewAt(itemContainer.getChildCount() - 1);
        }

        int currentRowCount = itemContainer.getChildCount();
        for (int i = 0; i < items.size(); i += 3) {
            View row = null;
            // Existing rows are reused by index, and rows beyond the current count are inflated
            // and appended. For example, going from 3 to 5 entries keeps row 0 and adds row 1.
            if (i / 3 < currentRowCount) {
                row = itemContainer.getChildAt(i / 3);
            } else {
                row = createRow();
                itemContainer.addView(row);
            }

            for (int j = i; j < i + 3; j++) {
                View item = ((ViewGroup) row).getChildAt(j - i);
                // The old listener is cleared before rebinding, so a reused cell never keeps the
                // handler of a previous entry, and an entry with an unlisted id stays unclickable.
                item.setOnClickListener(null);
                if (j >= items.size()) {
                    // Slots past the last entry are made INVISIBLE rather than GONE, so they still
                    // take their share of the row and the visible cells keep their places; 7
                    // entries leave two blank slots in row 3.
                    item.setVisibility(View.INVISIBLE);
                    item.setTag(null);
                } else {
                    item.setVisibility(View.VISIBLE);
                    MyItem oldItem = (MyItem) item.getTag();
                    MyItem myItem = items.get(j);
                    if (!TextUtils.isEmpty(myItem.imageUrl)) {
                        if (oldItem == null || !myItem.imageUrl.equals(oldItem.imageUrl)) {
                            ImageView iv = item.findViewById(R.id.item_icon);
                            Glide.with(getActivity()).load(myItem.imageUrl).into(iv);
                        }
                    }
                    ((TextView) item.findViewById(R.id.item_title)).setText(myItem.title);
                    // A positive advices count shows the dot; 0, including a missing field, hides
                    // it.
                    if (myItem.adviceCount > 0) {
                        item.findViewById(R.id.item_dot).setVisibility(View.VISIBLE);
                    } else {
                        item.findViewById(R.id.item_dot).setVisibility(View.INVISIBLE);
                    }
                    bindItemClick(item, myItem);
                }
            }
        }
    }

    private void bindItemClick(View item, MyItem myItem) {
        // Matches the id string sent by the server; ids not listed here get no click handler.
        switch (myItem.id) {
            case "2":
                item.setOnClickListener(this::openCourse);
                break;

            case "3":
                item.setOnClickListener(this::openExam);
                break;

            case "4":
                item.setOnClickListener(this::openStudy);
                break;

            case "5":
                item.setOnClickListener(this::openWallet);
                break;

            case "6":
                item.setOnClickListener(this::openFee);
                break;

            case "7":
                item.setOnClickListener(this::openOrderList);
                break;

            case "8":
                item.setOnClickListener(this::openCart);
                break;

            case "9":
                item.setOnClickListener(this::openScore);
                break;

            case "10":
                item.setOnClickListener(this::openAdvice);
                break;

            case "11":
                item.setOnClickListener(this::openAbout);
                break;

            case "12":
                item.setOnClickListener(this::openMessage);

                break;

            case "20":
                item.setOnClickListener(this::openReward);
                break;

            case "21":
                item.setOnClickListener(this::openStudent);
                break;

            case "22":
                item.setOnClickListener(this::openQueryFee);
                break;

            case "23":
                item.setOnClickListener(this::openGraduate);
                break;
        }
    }

    /**
     * Like the course, study, wallet, fee, order, cart and score handlers, it needs only a login
     * and otherwise opens LoginActivity.
     */
    private void openCourse(View v) {
        if (accountManager.getAccount().isLoggedIn()) {
            startActivity(new Intent(getActivity(), CourseActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    private void openStudy(View v) {
        if (accountManager.getAccount().isLoggedIn()) {
            startActivity(new Intent(getActivity(), StudyActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    private void openWallet(View v) {
        if (accountManager.getAccount().isLoggedIn()) {
            startActivity(new Intent(getActivity(), WalletActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    private void openFee(View v) {
        if (accountManager.getAccount().isLoggedIn()) {
            startActivity(new Intent(getActivity(), FeeActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    private void openOrderList(View v) {
        if (accountManager.getAccount().isLoggedIn()) {
            startActivity(new Intent(getActivity(), OrderListActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    private void openCart(View v) {
        if (accountManager.getAccount().isLoggedIn()) {
            startActivity(new Intent(getActivity(), CartActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    private void openScore(View v) {
        if (accountManager.getAccount().isLoggedIn()) {
            startActivity(new Intent(getActivity(), ScoreActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /**
     * The advice, about and message entries open without any login check.
     */
    private void openAdvice(View v) {
        startActivity(new Intent(getActivity(), AdviceActivity.class));
    }

    private void openAbout(View v) {
        startActivity(new Intent(getActivity(), AboutActivity.class));
    }

    private void openMessage(View v) {
        startActivity(new Intent(getActivity(), MessageActivity.class));
    }

    /**
     * This is a three-way gate. With no login, it opens the plain login screen. With a login but
     * no OA token, it starts login for a result with code 620, so onActivityResult can go on to
     * MyRewardActivity. With both, it opens that screen directly.
     */
    private void openReward(View v) {
        Account account = accountManager.getAccount();
        if (!account.isLoggedIn()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else if (!account.hasOaToken()) {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 620);
        } else {
            startActivity(new Intent(getActivity(), MyRewardActivity.class));
        }
    }

    private void openExam(View v) {
        Account account = accountManager.getAccount();
        // Same gate as openReward, with code 603; the name and phone extras come from the Account
        // at tap time.
        if (!account.isLoggedIn()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else if (!account.hasOaToken()) {
            // 603 is matched in onActivityResult, which then starts MyExamActivity with the same name
            // and phone extras as below.
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 603);
        } else {
            Intent intent = new Intent(getActivity(), MyExamActivity.class);
            intent.putExtra("name", account.getUserName());
            intent.putExtra("phone", account.getPhone());
            startActivity(intent);
        }
    }

    /**
     * Same gate as openReward, using request code 623 and GraduateActiviry.
     */
    private void openGraduate(View v) {
        Account account = accountManager.getAccount();
        if (!account.isLoggedIn()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else if (!account.hasOaToken()) {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 623);
        } else {
            startActivity(new Intent(getActivity(), GraduateActiviry.class));
        }
    }

    /**
     * Same gate as openReward, using request code 621 and MyStudentActivity.
     */
    private void openStudent(View v) {
        Account account = accountManager.getAccount();
        if (!account.isLoggedIn()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else if (!account.hasOaToken()) {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 621);
        } else {
            startActivity(new Intent(getActivity(), MyStudentActivity.class));
        }
    }

    /**
     * resultCode and data are not read. Each branch checks the Account again, so the target opens
     * only if the user is now logged in with an OA token, and a cancelled login does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Account account = accountManager.getAccount();
        if (requestCode == 622 && account.isLoggedIn() && account.hasOaToken()) {
            startActivity(new Intent(getActivity(), QueryFeeActivity.class));
        } else if (requestCode == 621 && account.isLoggedIn() && account.hasOaToken()) {
            startActivity(new Intent(getActivity(), MyStudentActivity.class));
        } else if (requestCode == 623 && account.isLoggedIn() && account.hasOaToken()) {
            startActivity(new Intent(getActivity(), GraduateActiviry.class));
        } else if (requestCode == 603 && account.isLoggedIn() && account.hasOaToken()) {
            startActivity(new Intent(getActivity(), MyExamActivity.class).putExtra("name", account.getUserName()).putExtra("phone", account.getPhone()));
        } else if (requestCode == 620 && account.isLoggedIn() && account.hasOaToken()) {
            startActivity(new Intent(getActivity(), MyRewardActivity.class));
        }
    }

    /**
     * Same gate as openReward, using request code 622 and QueryFeeActivity.
     */
    private void openQueryFee(View v) {
        Account account = accountManager.getAccount();
        if (!account.isLoggedIn()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else if (!account.hasOaToken()) {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 622);
        } else {
            startActivity(new Intent(getActivity(), QueryFeeActivity.class));
        }
    }


    private void onNoItems() {

    }

    /**
     * Builds one row sized in dp: a height of 88 and a top margin of 12, times density. On a
     * 2.0-density screen that makes the row 176 px tall with a 24 px gap.
     */
    private View createRow() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.account_row, null);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (88f * density));
        params.topMargin = (int) (density * 12);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * One grid entry parsed from the server list. The opt getters give empty strings and 0 for
     * missing keys rather than throwing.
     */
    class MyItem {
        /**
         * Compared against the fixed string cases in bindItemClick to choose the tap handler.
         */
        String id;
        String status;
        String imageUrl;
        String title;
        int adviceCount;

        public MyItem(JSONObject obj) {
            id = obj.optString("id");
            status = obj.optString("status");
            imageUrl = obj.optString("img");
            title = obj.optString("title");
            adviceCount = obj.optInt("advices");
        }
    }

    /**
     * Called on this fragment through the BaseFragment hook; repeats both startup refreshes, the
     * header from the cache and the entry list from the server.
     */
    @Override
    public void reloadData() {
        refreshAccountInfo();
        loadItems();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only when the fragment becomes visible again does it refetch the entries and user
        // details and set the primary-colour status bar.
        if (!hidden) {
            loadItems();
            refreshUserDetails();
            ((BaseActivity) getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * onResume refreshes user details but not the entry grid; the grid reloads from onViewCreated,
     * onHiddenChanged and reloadData.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUserDetails();
        ((BaseActivity) getActivity()).clearLightStatusBar(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Skipped when logged out. On success, the server fields overwrite the Account, which is then
     * saved and redrawn; a failed request leaves the stored values as they were.
     */
    private void refreshUserDetails() {
        final Account account = accountManager.getAccount();
        if (!account.isLoggedIn()) return;

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... paths) {
                return NetUtil.httpPost(getActivity(), "App.User.Details", null);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            // Update, save and redraw run in this order so the header and the
                            // stored copy show the same values.
                            account.updateFromJson(json.getJSONObject("data"));
                            account.saveToPreferences(getActivity());
                            refreshAccountInfo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
