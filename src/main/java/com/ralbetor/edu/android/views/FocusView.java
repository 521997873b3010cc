/*
 * Shows the followed-content feed through CircleView with the follow-list API, but only for a
 * logged-in user. When showEmpty(true) is called, it disables refreshing, hides the publish
 * button and requests recommended users. showRecommendList and fillGrid lay those users out in rows
 * of three once the panel has a height. Each cell keeps the uid in tags; tapping a follow icon
 * toggles a leading "-" on that icon's tag. The follow button posts every unmarked uid in one
 * request, and the change button fetches the next page of nine.
 */
package com.ralbetor.edu.android.views;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.LoginActivity;
import com.ralbetor.edu.android.activity.UserPageActivity;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusView extends CircleView {
    /**
     * Recommendation page, starting at 1 and raised only by the change button.
     */
    private int recommendPage = 1;
    /**
     * Recommendation panel, looked up in showRecommendList and then read by fillGrid and
     * followSelected.
     */
    private View fullLayout;

    public FocusView(Context context) {
        super(context);
        title = "关注";
        setApiName("App.Circle.FollowList");
    }

    @Override
    protected void loadData() {
        // A logged-out user gets no request; the held circles are cleared and the adapter, if
        // already created, redraws.
        if (AccountManager.getInstance(getContext()).getAccount().isLoggedIn()) {
            super.loadData();
        } else {
            circles.clear();
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showEmpty(boolean show) {
        refresher.setEnabled(!show);
        if (show) {
            loadRecommendList();
            findView(R.id.iv_publish).setVisibility(View.GONE);
        } else {
            findView(R.id.iv_publish).setVisibility(View.VISIBLE);
            findView(R.id.full_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Builds one cell of width itemWidth, with the avatar, a follow icon in its bottom-right
     * corner and a one-line nickname. An index past the end of users yields an empty, untagged
     * cell, so a short last row still keeps three slots.
     */
    private View createUserItem(JSONArray users, int userIndex, int avatarSize, int itemWidth) {
        Context ctx = getContext();
        LinearLayout userItem = new LinearLayout(ctx);
        userItem.setOrientation(LinearLayout.VERTICAL);
        userItem.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        userItem.setLayoutParams(lp);

        if (userIndex < users.length()) {
            JSONObject juser = users.optJSONObject(userIndex);

            ImageView avatarView = new ImageView(ctx);
            FrameLayout avatarLayout = new FrameLayout(ctx);
            FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
            avatarLayout.addView(avatarView, avatarParams);

            ImageView followView = new ImageView(ctx);
            // The icon area is 32 dp, truncated; padding of half that size on the top and left
            // leaves the image in the area's bottom-right quarter.
            int iconSize = (int) (32 * ctx.getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            followView.setImageResource(R.drawable.user_follow);
            followView.setPadding(iconSize / 2, iconSize / 2, 0, 0);
            iconParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            avatarLayout.addView(followView, iconParams);
            userItem.addView(avatarLayout, new LinearLayout.LayoutParams(avatarSize, avatarSize));

            String avatarUrl = juser.optString("userAvatar");
            if (TextUtils.isEmpty(avatarUrl)) {
                avatarView.setImageResource(R.drawable.avatar);
            } else {
                Glide.with(ctx).load(avatarUrl).apply(RequestOptions.circleCropTransform()).into(avatarView);
            }

            TextView nicknameView = new TextView(ctx);
            nicknameView.setText(juser.optString("userName"));
            nicknameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            nicknameView.setEllipsize(TextUtils.TruncateAt.END);
            nicknameView.setGravity(Gravity.CENTER);
            nicknameView.setLines(1);
            nicknameView.setTextColor(ctx.getResources().getColor(R.color.text_color));
            nicknameView.setPadding(10, (int) (2 * ctx.getResources().getDisplayMetrics().density), 10, 0);
            userItem.addView(nicknameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // The cell's tag marks it as a real user for followSelected and supplies openUserPage,
            // while the icon's tag carries the follow toggle.
            followView.setTag(juser.optString("uid"));
            userItem.setTag(juser.optString("uid"));
            userItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserPage(ctx, v);
                }
            });

            followView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFollow(followView, v);
                }
            });
        }

        return userItem;
    }

    /**
     * Opens the user page for the uid held in the tapped view's tag.
     */
    private static void openUserPage(Context ctx, View targetView) {
        Intent intent = new Intent(ctx, UserPageActivity.class);
        intent.putExtra("uid", (String) targetView.getTag());
        ctx.startActivity(intent);
    }

    // A leading "-" in the tag marks a user that will not be followed.
    private static void toggleFollow(ImageView targetView, View clickedView) {
        // For example, "42" becomes "-42" with the unfollow image, and a second tap restores "42"
        // with the follow image.
        String uid = (String) targetView.getTag();
        if (uid.startsWith("-")) {
            uid = uid.substring(1);
            targetView.setImageResource(R.drawable.user_follow);
        } else {
            uid = "-" + uid;
            targetView.setImageResource(R.drawable.user_unfollow);
        }
        targetView.setTag(uid);
    }

    /**
     * Shows the panel and clears old cells. fillGrid needs the parent's height, so while layout
     * has not measured it, a one-shot global-layout listener waits for a non-zero height, removes
     * itself and then fills the grid.
     */
    private void showRecommendList(JSONArray jusers) {
        fullLayout = findView(R.id.full_layout);
        fullLayout.setVisibility(View.VISIBLE);
        LinearLayout rcontainer = fullLayout.findViewById(R.id.rcontainer);
        rcontainer.removeAllViews();

        final View parent = (View) rcontainer.getParent();
        if (parent.getHeight() == 0) {
            parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (parent.getHeight() > 0) {
                        parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        fillGrid(jusers);
                    }
                }
            });
        } else {
            fillGrid(jusers);
        }
    }

    private void fillGrid(JSONArray jusers) {
        RelativeLayout row;
        View userItem;

        LinearLayout rcontainer = fullLayout.findViewById(R.id.rcontainer);
        rcontainer.removeAllViews();
        Context ctx = getContext();
        float density = ctx.getResources().getDisplayMetrics().density;
        // Usable width is the screen width less 60 dp; 1080 px at density 3.0 gives 900, and an
        // item width of 180.
        int screenWidth = (int) (ctx.getResources().getDisplayMetrics().widthPixels - 60 * density);
        int itemWidth = screenWidth / 5;
        // When the width left after three items is odd, the item shrinks by one pixel; with 900
        // and 180 the rest is 360, so it stays 180.
        if ((screenWidth - 3 * itemWidth) % 2 == 1) --itemWidth;
        int avatarSize = itemWidth;
        // Half the height left after three rows, each counted as 30 dp plus the avatar size, with
        // density first cut to an integer. A height of 1200 at density 3 with 180 items gives
        // (1200 - 3 * 270) / 2 = 195.
        int rowPadding = (((View) rcontainer.getParent()).getHeight() - 3 * (30 * (int) density + itemWidth)) / 2;
        // Each cell takes a third of the parent's width, while the avatar is sized by itemWidth.
        int cellWidth = ((View) rcontainer.getParent()).getWidth() / 3;
        // Builds one row per three users; 9 users give rows starting at indexes 0, 3 and 6.
        for (int i = 0; i < jusers.length(); i += 3) {
            row = new RelativeLayout(ctx);
            // Only the row starting at index 3 gets rowPadding as top and bottom padding, spreading
            // three rows over the height.
            int pad = (i == 3) ? rowPadding : 0;
            row.setPadding(0, pad, 0, pad);
            rcontainer.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            for (int j = i; j < i + 3; ++j) {
                userItem = createUserItem(jusers, j, avatarSize, cellWidth);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userItem.getLayoutParams();
                // Places cells at the left edge, centre and right edge of the row.
                if (j == i) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else if (j == i + 1) {
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                row.addView(userItem, lp);
            }
        }

        // The change and follow buttons are wired here, so they respond only after a grid has been
        // filled.
        fullLayout.findViewById(R.id.rchange).setOnClickListener(view -> onChangeClick(view));
        fullLayout.findViewById(R.id.focus).setOnClickListener(view -> onFocusClick(view));
    }

    private void onChangeClick(View targetView) {
        ++recommendPage;
        this.loadRecommendList();
    }

    private void onFocusClick(View targetView) {
        followSelected();
    }

    private void loadRecommendList() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                return requestRecommend(params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected void handleResult(String s) {
                super.onPostExecute(s);
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jresp = new JSONObject(s);
                        if (jresp.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject jdata = jresp.getJSONObject("data");
                            showRecommendList(jdata.optJSONArray("items"));
                        }
                        // A parsed reply returns here even when ret reports failure, leaving the
                        // panel unchanged.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Calls the base showEmpty(true) directly rather than this override, so a failed
                // request does not start another one.
                FocusView.super.showEmpty(true);
            }

            protected String requestRecommend(String... arg0) {
                Map<String, String> argMap = new HashMap<>();
                argMap.put("page", String.valueOf(recommendPage));
                // Nine per page, filling three rows of three.
                argMap.put("perpage", "9");
                return NetUtil.httpPost(getContext(), "App.Fans.TipFocusLists", argMap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void followSelected() {
        Context ctx = getContext();
        // A logged-out user is sent to the login screen and nothing is posted.
        if (!AccountManager.getInstance(ctx).getAccount().isLoggedIn()) {
            Intent intent = new Intent(ctx, LoginActivity.class);
            ctx.startActivity(intent);
            return;
        }

        LinearLayout rcontainer = fullLayout.findViewById(R.id.rcontainer);
        StringBuilder uids = new StringBuilder();

        for (int i = 0; i < rcontainer.getChildCount(); ++i) {
            ViewGroup row = (ViewGroup)rcontainer.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); ++j) {
                View userItem = row.getChildAt(j);
                // Empty filler cells carry no tag and are skipped.
                if (null == userItem.getTag()) continue;
                // The follow icon's tag carries the "-" mark of a deselected user.
                View followView = ((ViewGroup) ((ViewGroup) userItem).getChildAt(0)).getChildAt(1);
                String uid = (String)followView.getTag();
                // Only uids without the "-" mark are collected, each followed by a comma.
                if (TextUtils.isEmpty(uid) || uid.startsWith("-")) continue;
                uids.append(uid).append(",");
            }
        }

        // When every user has been unmarked, nothing is sent and a toast asks for at least one.
        if (uids.length() == 0) {
            showToast("请至少关注一个人~");
            return;
        }

        // Drops the trailing comma, so "5,9," becomes "5,9".
        final String ids = uids.deleteCharAt(uids.length() - 1).toString();
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                return requestFollow(params);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            protected String requestFollow(String... arg0) {
                Map<String, String> argMap = new TreeMap<>();
                argMap.put("uids", ids);
                return NetUtil.httpPost(ctx, "App.Fans.MultiFocus", argMap);
            }

            protected void handleResult(String s) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jresp = new JSONObject(s);
                        // On success, a toast confirms and refreshData(false) reloads the feed; a
                        // server failure shows its msg, and an empty or unparsable reply shows the
                        // network-failure toast.
                        if (jresp.getInt("ret") != NetUtil.SUCCESS_CODE) {
                            showToast(jresp.getString("msg"));
                        } else {
                            showToast("关注成功");
                            refreshData(false);
                        }

                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
}
