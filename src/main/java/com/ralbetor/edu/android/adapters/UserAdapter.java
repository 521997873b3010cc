/*
 * Lists users with an avatar, a name, a self-introduction and a follow icon, and lets a signed-in
 * user follow or unfollow from the row. A tap on the icon checks the account first and opens
 * LoginActivity if no one is signed in. Otherwise toggleFollow posts the change on a background
 * thread. On success it flips the bean's flag and refreshes the row, and bindUser redraws the icon
 * from the new state.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.LoginActivity;
import com.ralbetor.edu.android.beans.UserBean;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserAdapter extends LoadMoreAdapter {

    private Context context;
    private List<UserBean> users;

    public UserAdapter(Context context, List<UserBean> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getDataCount() {
        return users.size();
    }

    public void bindUser(ContentHolder holder, int position) {
        final UserBean bean = users.get(position);
        // An empty or null avatar URL shows the bundled avatar; otherwise Glide loads the URL
        // cropped to a circle.
        if (TextUtils.isEmpty(bean.getUserAvatar())) {
            holder.avatarView.setImageResource(R.drawable.avatar);
        } else {
            Glide.with(context)
                    .load(bean.getUserAvatar())
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.avatarView);
        }
        // An empty or null introduction is replaced by a fixed placeholder text.
        if (TextUtils.isEmpty(bean.getMyMarked())) {
            holder.markedView.setText("介绍空空如也");
        } else {
            holder.markedView.setText(bean.getMyMarked());
        }
        holder.nameView.setText(bean.getUserName());
        if (bean.isBehavior()) {
            holder.followIcon.setImageResource(R.drawable.icon_followed);
        } else {
            holder.followIcon.setImageResource(R.drawable.icon_follow);
        }
        // The listener captures the bean and its index in users at bind time. toggleFollow later
        // adds getHeaderCount() to that index to get the adapter position it refreshes.
        holder.followIcon.setOnClickListener(
                (View view) -> onFollowClicked(bean, position, view)
        );
    }

    private void onFollowClicked(UserBean bean, int pos, View view) {
        if (AccountManager.getInstance(context).getAccount().isLoggedIn()) {
            toggleFollow(bean, pos);
        } else {
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    /**
     * The request sends the opposite of the current state: a followed user (isBehavior true) sends
     * behavior "0". The local flag changes only after the server answers with
     * NetUtil.SUCCESS_CODE.
     */
    private void toggleFollow(UserBean user, int pos) {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // An empty response is ignored. A non-success ret shows the server's msg and
                // leaves the state unchanged, and a parse error is printed and also leaves it
                // unchanged.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject resp = new JSONObject(s);
                        if (resp.getInt("ret") != NetUtil.SUCCESS_CODE) {
                            showToast(context, resp.getString("msg"));
                            return;
                        }
                        // The flag is flipped only here, after the server has answered, so the
                        // icon stays in step with the server. bindUser then picks icon_followed or
                        // icon_follow from this flag.
                        user.setBehavior(user.isBehavior()?0:1);
                        notifyItemChanged(pos + getHeaderCount());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> params = new HashMap<>();
                                   params.put("behavior", user.isBehavior()?"0":"1");
                                   params.put("focusUid", user.getUid());
                return NetUtil.httpPost(context, "App.Fans.Focus", params);
            }
        };
        // Runs on the shared thread pool, so several follow requests can be in flight at once
        // instead of queuing on AsyncTask's serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public ContentHolder createUserHolder(ViewGroup parent, int viewType) {
        return createHolderFromView(LayoutInflater.from(context).inflate(R.layout.user_item, null));
    }

    @Override
    public ContentHolder createViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public ContentHolder createItemHolder(ViewGroup parent, int viewType) {
        return createUserHolder(parent, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindUser((ContentHolder)holder, position);
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    class ContentHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView markedView;
        ImageView followIcon;
        public ContentHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_avatar);
            followIcon = itemView.findViewById(R.id.iv_follow);
            markedView = itemView.findViewById(R.id.tv_marked);
            nameView = itemView.findViewById(R.id.tv_name);
        }
    }

}
