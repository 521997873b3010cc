/*
 * Hosts five bottom tabs, each bound to one fragment, plus a drawer whose menu is loaded from the
 * server with a built-in fallback list. onCreate builds the tabs, restores or creates the
 * fragments by tag, hides any already added ones, then selects the saved tab through onTabClick,
 * which adds a fragment on its first visit and afterwards only shows and hides. A receiver
 * registered in onCreate and removed in onDestroy reloads the circle and account fragments on
 * login, logout, profile and publish broadcasts. Back sends the task to the background instead of
 * closing.
 */
package com.ralbetor.edu.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.fragment.AccountFragment;
import com.ralbetor.edu.android.fragment.BaseFragment;
import com.ralbetor.edu.android.fragment.CircleFragment;
import com.ralbetor.edu.android.fragment.EventFragment;
import com.ralbetor.edu.android.fragment.IndexFragment;
import com.ralbetor.edu.android.fragment.NewsFragment;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    static int fragmentCount = 5;

    /**
     * Tags are the strings 1 to 5: index 0 gets 1 and index 4 gets 5; findFragmentByTag uses them
     * to recover fragments after recreation.
     */
    static String[] fragmentTags = new String[fragmentCount];

    static {
        for (int i = 1; i <= fragmentCount; i++) {
            fragmentTags[i - 1] = String.valueOf(i);
        }
    }

    /**
     * Filled in initTabs; each view's tag holds its own index, which onTabClick reads back.
     */
    View[] tabViews = new View[fragmentCount];

    /**
     * -1 means no tab selected yet, which forces the first onTabClick to run its transaction;
     * saved in onSaveInstanceState.
     */
    int currentTab = -1;

    BaseFragment[] fragments = new BaseFragment[fragmentCount];

    FragmentManager fragmentManager;

    private DrawerLayout drawerLayout;

    /**
     * Requests navType 4 from App.Nav.GetNav; an empty body, a non-success code or a parse error
     * falls back to loadDefaultNavigation.
     */
    private void loadNavigation() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> params = new HashMap<>();
                params.put("navType", "4");
                return NetUtil.httpPost(MainActivity.this, "App.Nav.GetNav", params);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject rootObj = new JSONObject(s);
                        if (rootObj.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject dataObj = rootObj.getJSONObject("data");
                            // optJSONArray returns null when nav is missing; renderNavMenu then
                            // throws on length() inside this try, which also leads to the default
                            // list.
                            JSONArray navArray = dataObj.optJSONArray("nav");
                            renderNavMenu(navArray);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                loadDefaultNavigation();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void renderNavMenu(JSONArray navArray) {
        LinearLayout menuContainer = findViewById(R.id.ll_menu_container);
        float density = getResources().getDisplayMetrics().density;
        // 48dp converted to pixels, rounded by adding 0.5 before truncating: at density 2.0 this
        // is 96.5, giving 96; at 1.5 it is 72.5, giving 72.
        int menuHeight = (int) (48 * density + 0.5f);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < navArray.length(); i++) {
            JSONObject itemObj = navArray.optJSONObject(i);
            // Inflated with no parent, so layout params are set explicitly when each row is added.
            View itemView = inflater.inflate(R.layout.menu_item, null);
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, menuHeight);
            menuContainer.addView(itemView, itemLp);

            String title = itemObj.optString("title");
            String navId = itemObj.optString("navId");
            ((TextView) itemView.findViewById(R.id.tv_menu_title)).setText(title);
            Glide.with(this).load(itemObj.optString("url"))
                    .into(((ImageView) itemView.findViewById(R.id.iv_menu_icon)));
            // title and navId are captured per row, so each click opens MenuContentActivity for
            // its own entry.
            itemView.setOnClickListener(v -> openMenuContent(title, navId, v));
        }
    }

    private void openMenuContent(String title, String navId, View v) {
        Intent intent = new Intent(this, MenuContentActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("id", navId);
        startActivity(intent);
    }

    private void loadDefaultNavigation() {
        try {
            // Fixed fallback with the same navId, title and url fields that renderNavMenu reads
            // from server data.
            JSONArray navJSONArray = new JSONArray("[{\"navId\":\"1\",\"title\":\"学历教育\",\"url\":\"http://cdn.example/config/Education.png\"},{\"navId\":\"2\",\"title\":\"财会培训\",\"url\":\"http://cdn.example/config/accounting.png\"},{\"navId\":\"15\",\"title\":\"互动美语\",\"url\":\"http://cdn.example/config/English1.png\"},{\"navId\":\"16\",\"title\":\"职业技能\",\"url\":\"http://cdn.example/config/Skill.png\"},{\"navId\":\"17\",\"title\":\"教师资格\",\"url\":\"http://cdn.example/config/Teacher.png\"},{\"navId\":\"18\",\"title\":\"执业药师\",\"url\":\"http://cdn.example/config/Doctor.png\"},{\"navId\":\"43\",\"title\":\"IT实训\",\"url\":\"http://cdn.example/config/ITTrain.png\"}]");
            renderNavMenu(navJSONArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The navigation request starts first, but its result is applied later on the UI thread.
        loadNavigation();
        setTransparentStatusBar();

        // initTabs must run before onTabClick, since it sets the tab tags and drawerLayout that
        // onTabClick uses.
        initTabs();
        fragmentManager = getSupportFragmentManager();
        int currentIndex = 0;
        // After recreation the saved tab index is restored and fragments the manager still holds
        // are found by tag; any not found stay null and are created below.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("currentTab");

            for (int i = 0; i < fragmentCount; i++) {
                fragments[i] = (BaseFragment) fragmentManager.findFragmentByTag(fragmentTags[i]);
            }
        }
        // 未恢复的fragment新建
        if (fragments[0] == null) {
            fragments[0] = new IndexFragment();
        }
        if (fragments[1] == null) {
            fragments[1] = new NewsFragment();
        }
        if (fragments[2] == null) {
            fragments[2] = new EventFragment();
        }
        if (fragments[3] == null) {
            fragments[3] = new CircleFragment();
        }
        if (fragments[4] == null) {
            fragments[4] = new AccountFragment();
        }
        // Restored fragments may still be visible, so each added one is hidden first; onTabClick
        // then shows only the selected one.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragments) {
            if (fragment.isAdded()) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();

        // currentTab is still -1 here, so this call adds or shows the chosen fragment.
        onTabClick(tabViews[currentIndex]);

        registerUserReceiver();
    }

    /**
     * Login, logout and profile change reload the account (index 4) and circle (index 3)
     * fragments; publish success reloads only the circle fragment. Fragments not yet added are
     * skipped, since they have no views to refresh.
     */
    private BroadcastReceiver userStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.ralbetor.edu.android.user_login":
                    if (fragments[4].isAdded()) {
                        fragments[4].reloadData();
                    }
                    if (fragments[3].isAdded()) {
                        fragments[3].reloadData();
                    }
                    break;
                case "com.ralbetor.edu.android.user_logout":
                    if (fragments[4].isAdded()) {
                        fragments[4].reloadData();
                    }
                    if (fragments[3].isAdded()) {
                        fragments[3].reloadData();
                    }
                    break;
                case "com.ralbetor.edu.android.profile_change":
                    if (fragments[4].isAdded()) {
                        fragments[4].reloadData();
                    }
                    if (fragments[3].isAdded()) {
                        fragments[3].reloadData();
                    }
                    break;
                case "com.ralbetor.edu.android.publish_succ":
                    if (fragments != null) {
                        if (fragments[3] != null) {
                            if (fragments[3].isAdded()) {
                                fragments[3].reloadData();
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as long
     * as this activity.
     */
    private void registerUserReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralbetor.edu.android.user_login");
        filter.addAction("com.ralbetor.edu.android.user_logout");
        filter.addAction("com.ralbetor.edu.android.profile_change");
        filter.addAction("com.ralbetor.edu.android.publish_succ");
        registerReceiver(userStateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(userStateReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentTab", currentTab);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back moves the whole task to the background and returns true, so this activity is
            // not finished and its fragments stay in memory.
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The drawer gesture is allowed only on tab 0. Tapping the current tab again changes nothing
     * beyond the lock mode; switching deselects and hides the old tab, then adds the new fragment
     * with its tag on first visit or shows it otherwise.
     */
    private void onTabClick(View v) {
        int newIndex = (int) v.getTag();
        if (newIndex != 0) {// 不是首页，禁止掉出手势
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (currentTab < 0 || newIndex != currentTab) {
            if (currentTab >= 0) {
                tabViews[currentTab].setSelected(false);
            }
            v.setSelected(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentTab >= 0) {
                transaction.hide(fragments[currentTab]);
            }
            if (!fragments[newIndex].isAdded()) {
                transaction.add(R.id.fragment_container, fragments[newIndex], fragmentTags[newIndex]);
                // 600 ms after a fragment's first add, the tab bar is invalidated so it redraws.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.tab_layout).invalidate();
                    }
                }, 600);
            } else {
                transaction.show(fragments[newIndex]);
            }
            transaction.commit();
            // Updated after commit so the next switch hides this fragment.
            currentTab = newIndex;
        }
    }

    private void initTabs() {
        tabViews[0] = findViewById(R.id.tab_index);
        tabViews[1] = findViewById(R.id.tab_info);
        tabViews[2] = findViewById(R.id.tab_event);
        tabViews[3] = findViewById(R.id.tab_discover);
        tabViews[4] = findViewById(R.id.tab_account);

        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(false);
            tabViews[i].setOnClickListener(this::onTabClick);
            // The tag is the loop index, matching the order of the fragments array.
            tabViews[i].setTag(i);
        }

        drawerLayout = findViewById(R.id.dl_drawer);
    }

    /**
     * Public so fragments can open the left drawer.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }
}
