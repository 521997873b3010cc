/*
 * Shows the comments of one circle post on top of LoadMoreAdapter and handles liking, deleting and
 * replying to them. bindContent fills a ContentHolder from the CommentBean at a position and tags
 * the like area and the avatar's parent with that position. The shared listeners read that tag
 * back. Tapping the avatar's parent either offers to delete the viewer's own comment or asks
 * CircleDetailActivity to reply, and guests are sent to login. Like and delete requests run on an
 * AsyncTask through NetUtil. On success the bean or the list is updated and the adapter notified;
 * a delete also lowers the activity's comment count and sends a broadcast.
 */
package com.ralbetor.edu.android.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.CircleDetailActivity;
import com.ralbetor.edu.android.activity.LoginActivity;
import com.ralbetor.edu.android.activity.UserPageActivity;
import com.ralbetor.edu.android.beans.CommentBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.TimeAgo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class CommentAdapter extends LoadMoreAdapter {
    private AccountManager accountManager;   //用户管理
    private TimeAgo timeAgo;

    private List<CommentBean> comments;
    /**
     * The concrete activity type is needed for replyToComment and decrementCommentCount.
     */
    private CircleDetailActivity activity;

    public CommentAdapter(CircleDetailActivity activity, List<CommentBean> comments) {
        this.activity = activity;
        this.comments = comments;
        accountManager = AccountManager.getInstance(activity);
        timeAgo = new TimeAgo().setContext(activity).setPattern(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
    }

    @Override
    public int getDataCount() {
        // Every comment in the list becomes one data row.
        return comments.size();
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindContent((ContentHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        return createHolderFromView(view);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup viewGroup, int type) {
        return createContentHolder(viewGroup, type);
    }

    class ContentHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView nickText;
        TextView contentText;
        TextView timeText;
        ImageView likeButton;
        TextView likeCountText;

        public ContentHolder(View view) {
            super(view);
            avatarView = view.findViewById(R.id.iv_comment_avatar);   //头像
            likeButton = view.findViewById(R.id.iv_comment_like);    //点赞按钮
            likeCountText = view.findViewById(R.id.tv_comment_like_count); //点赞总数
            nickText = view.findViewById(R.id.tv_comment_nick);    //昵称
            contentText = view.findViewById(R.id.tv_comment_content);     //内容
            timeText = view.findViewById(R.id.tv_comment_time);    //发表相对时间
        }
    }

    public void bindContent(ContentHolder holder, int position) {
        // position is an index into comments; notifications add getHeaderCount to it.
        CommentBean bean = comments.get(position);
        if (TextUtils.isEmpty(bean.getAvatar())) {   //头像
            holder.avatarView.setImageResource(R.drawable.avatar);
        } else {
            // Loads the avatar with a circle crop; no placeholder or error image is set on this
            // path.
            GlideApp.with(activity)
                    .load(bean.getAvatar())
                    .transform(new CircleCrop())  //转换成圆形
                    .into(holder.avatarView);
        }

        // The avatar image opens the profile, while its parent, tagged below, handles delete or
        // reply, so taps on the image and on the area around it do different things.
        holder.avatarView.setOnClickListener(view -> openUserPage(bean, view));  //进入个人页面
        holder.nickText.setText(bean.getNickname());  //昵称
        holder.contentText.setText(bean.getContent());  //评论内容
        String formatTimeAgo = ""; //相对时间
        try {
            // The time is epoch seconds as a string, scaled to milliseconds. A null or non-numeric
            // value is caught and leaves the time text empty.
            Date date = new Date(Long.parseLong(bean.getTime()) * 1000);
            formatTimeAgo = timeAgo.formatTimeAgo(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.timeText.setText(formatTimeAgo);
        //设置点赞图标和文字颜色
        if (bean.isLiked()) {
            holder.likeButton.setImageResource(R.drawable.icon_liked);  //点赞图标（已点赞）
            holder.likeCountText.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.likeButton.setImageResource(R.drawable.icon_like);
            holder.likeCountText.setTextColor(activity.getResources().getColor(R.color.like_count));
        }
        // Count and icon come from the bean on every bind, so the like handler only flips the bean
        // and notifies the row.
        holder.likeCountText.setText(String.valueOf(bean.getLikeCount()));
        ((View) holder.likeButton.getParent()).setTag(Integer.valueOf(position));
        ((View) holder.likeButton.getParent()).setOnClickListener(likeClickListener);

        //删除评论事件
        ((View) holder.avatarView.getParent()).setTag(Integer.valueOf(position));
        ((View) holder.avatarView.getParent()).setOnClickListener(deleteClickListener);
    }

    /**
     *  进入个人页面
     */
    private void openUserPage(CommentBean bean, View view) {
        // Starts the profile page with the commenter's uid in the "uid" extra.
        Intent intent = new Intent(activity, UserPageActivity.class);
        intent.putExtra("uid", bean.getUid());
        activity.startActivity(intent);
    }

    /**
     * 点击评论：自己的评论弹出删除确认，否则回复该评论
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Declared final so the dialog callback can pass the same index to deleteComment
            // later.
            final int position = (int) v.getTag();
            if (!accountManager.getAccount().isLoggedIn()) {
                //游客不能回复评论
                activity.startActivity(new Intent(activity, LoginActivity.class)); //跳转登录
                return;
            }

            // An own comment is detected by uid equality with the logged-in account. Any other
            // comment becomes a reply, and its index is handed to the activity.
            if (comments.get(position).getUid().equals(accountManager.getAccount().getUid())) {
                new AlertDialog.Builder(activity)
                        .setMessage("确认删除自己发的评论吗？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // deleteComment reads the bean at this index when the dialog is
                                // confirmed, not when it was opened.
                                deleteComment(position);
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                activity.replyToComment(position);
            }
        }
    };

    /**
     * 删除评论
     */
    private void deleteComment(int position) {
        System.out.println("position = [" + position + "]");
        // The bean is captured now and removed itself later, as the list may shift while the
        // request runs.
        final CommentBean bean = comments.get(position);

        new AsyncTask<String, Object, String>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... strings) {
                // The request carries the post's tid and the comment's id.
                Map<String, String> map = new TreeMap<>();
                map.put("tid", bean.getTid());
                map.put("comment_id", bean.getCommentId());
                return NetUtil.httpPost(activity, "App.Circle.DelComment", map);
            }

            // A null or unreadable reply throws inside the try and is only printed, so the list
            // stays unchanged.
            protected void handleResult(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        // On success the activity's comment count drops, the bean is removed by
                        // identity, the list is redrawn, and the publish_succ broadcast is sent so
                        // receivers registered for that action can react.
                        activity.decrementCommentCount();
                        showToast(activity, "删除成功");
                        comments.remove(bean);

                        notifyDataSetChanged();
                        activity.sendBroadcast(new Intent("com.ralbetor.edu.android.publish_succ"));
                    } else {
                        showToast(activity, jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each row is inflated from comment_item without being attached to the parent.
     */
    public ContentHolder createContentHolder(ViewGroup viewGroup, int type) {
        return new ContentHolder(LayoutInflater.from(activity).inflate(R.layout.comment_item, null));
    }

    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    /**
     * 点赞点击事件
     */
    View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Login is checked before the tag is read, so a guest never reaches the request.
            if (!accountManager.getAccount().isLoggedIn()) {
                //游客不能点赞
                activity.startActivity(new Intent(activity, LoginActivity.class)); //跳转登录
                return;
            }

            int position = (int) v.getTag();
            final CommentBean bean = comments.get(position);

            new AsyncTask<String, Object, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                }

                @Override
                protected String doInBackground(String... params) {
                    Map<String, String> map = new HashMap<>();
                    // behavior is chosen from the bean's state when the request is built: "0"
                    // unlikes and "1" likes.
                    map.put("behavior", bean.isLiked() ? "0" : "1");
                    map.put("tid", bean.getTid());
                    map.put("comment_id", bean.getCommentId());
                    return NetUtil.httpPost(activity, "App.Circle.ApplaudComment", map);
                }

                protected void handleResult(String result) {
                    super.onPostExecute(result);

                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            System.out.println(result);
                            // Only a SUCCESS_CODE reply flips liked and moves the count by one.
                            // For example, a liked comment with 3 likes becomes unliked with 2.
                            if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                                if (bean.isLiked()) {
                                    bean.setLiked(false);
                                    bean.setLikeCount(bean.getLikeCount() - 1);
                                } else {
                                    bean.setLiked(true);
                                    bean.setLikeCount(bean.getLikeCount() + 1);
                                }
                                // The header rows come before the comments in adapter positions.
                                notifyItemChanged(getHeaderCount() + position);
                            } else {
                                showToast(activity, jsonObject.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    handleResult(result);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };
}
