/*
 * Binds a list of circle posts to RecyclerView rows on top of LoadMoreAdapter, and wires each
 * row's avatar, body, like, comment, share, follow and delete controls. bindContent fills a
 * ContentHolder from the CircleBean at a position and stores that position as a tag on each
 * clickable view. The shared listener fields read the tag back to find the bean. Like, follow and
 * delete send a request through NetUtil on an AsyncTask, then on the main thread update the bean
 * or the list and notify the adapter. The constructor keeps the caller's beans list by reference,
 * so removals made here are visible to the caller.
 */
package com.ralbetor.edu.android.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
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
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.activity.CircleDetailActivity;
import com.ralbetor.edu.android.activity.LoginActivity;
import com.ralbetor.edu.android.activity.UserPageActivity;
import com.ralbetor.edu.android.beans.CircleBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.TimeAgo;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;
import com.lzy.ninegrid.preview.NineGridViewClickAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 动态流适配器
 */
public class CircleAdapter extends LoadMoreAdapter {
    private AccountManager accountManager;   //用户管理
    private TimeAgo timeAgo;
    /**
     * Positions stored as view tags index straight into this list, so a tag goes stale if the list
     * shifts before the rows are rebound.
     */
    private List<CircleBean> beans;
    private Context context;
    /**
     * Set only by hideActions and never cleared here; when true, bindContent hides the follow
     * button and does not attach the avatar click handler.
     */
    private boolean actionsHidden = false;
    /**
     * While true, getDataCount reports zero rows but beans keeps all of its contents.
     */
    private boolean hidden = false;  //是否隐藏列表

    public CircleAdapter(Context context, List<CircleBean> beans) {
        this.context = context;
        this.beans = beans;
        accountManager = AccountManager.getInstance(context);
        // TimeAgo gets the context and a minute-precision date pattern; bindContent passes it
        // Dates built from each post's time.
        timeAgo = new TimeAgo().setContext(context).setPattern(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
    }

    @Override
    public int getDataCount() {
        // Hiding works through the count alone: 12 beans with hidden set gives 0 rows, and
        // clearing the flag brings all 12 back.
        return hidden ? 0 : beans.size();
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because both holder factories below always build a ContentHolder.
        bindContent((ContentHolder) viewHolder, position); //传入viewHolder到子类的实现方法中
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        return createHolderFromView(view); //返回子view类继承的viewHolder
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        return createContentHolder(viewGroup, viewType);
    }

    //绑定数值到视图
    public void bindContent(ContentHolder holder, final int position) {
        // position is an index into beans, not an adapter position; the header offset is added
        // only when notifying changes.
        final CircleBean bean = beans.get(position);
        //显示头像
        if (TextUtils.isEmpty(bean.getUserAvatar())) {
            holder.avatarView.setImageResource(R.drawable.avatar);
        } else {
            // Glide loads the avatar with a circle crop and shows the default avatar while loading
            // and on error.
            Glide.with(context).load(bean.getUserAvatar())
                    .apply(RequestOptions.circleCropTransform()
                            .error(R.drawable.avatar)
                            .placeholder(R.drawable.avatar))
                    .into(holder.avatarView);
        }

        //未隐藏操作时点击头像进入个人页面
        if (!actionsHidden) {
            ((ViewGroup) holder.avatarView.getParent()).setOnClickListener(view -> openUserPage(bean, view));
        }

        //填充数据
        holder.nameText.setText(bean.getUserName());  //用户昵称
        holder.markText.setText(bean.getMyMarked());   //标签
        holder.contentText.setText(bean.getContent());   //发表内容
        holder.likeCountText.setText(String.valueOf(bean.getApplaud()));   //喜欢总数
        holder.commentCountText.setText(String.valueOf(bean.getComment()));  //评论数
        // The position tag lets the shared likeListener find this row's bean.
        holder.likeButton.setTag(Integer.valueOf(position));
        //点赞图标
        if (bean.isApplaud()) {
            // Icon and count colour are derived again from the bean on every bind, so the like
            // handler only has to flip the bean and notify the row.
            holder.likeButton.setImageResource(R.drawable.icon_liked);
            holder.likeCountText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.likeButton.setImageResource(R.drawable.icon_like);
            holder.likeCountText.setTextColor(context.getResources().getColor(R.color.like_count));
        }

        //点击事件
        View parent = (View) holder.contentText.getParent();
        // The parent of the content text is the tap target for opening details, so it also carries
        // the position tag.
        parent.setTag(Integer.valueOf(position));
        parent.setOnClickListener(detailListener);
        holder.likeButton.setOnClickListener(likeListener);
        holder.shareButton.setTag(Integer.valueOf(position));
        holder.shareButton.setOnClickListener(shareListener);
        holder.commentButton.setTag(Integer.valueOf(position));
        holder.commentButton.setOnClickListener(commentListener);

        //发表动态距今的时间
        String formatTimeAgo = "";
        // getTime holds epoch seconds as a string and is scaled to milliseconds, so "1500000000"
        // becomes 1500000000000. A null or non-numeric time is caught, and the time text stays
        // empty.
        try {
            Date date = new Date(Long.parseLong(bean.getTime()) * 1000);
            formatTimeAgo = timeAgo.formatTimeAgo(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.timeText.setText(formatTimeAgo);  //显示距今称呼

        // Login state decides the follow and delete controls: the author sees delete and no
        // follow, other logged-in users see follow, and guests see follow.
        Account account = accountManager.getAccount();   //用户登录情况
        if (account.isLoggedIn()) {
            if (account.getUid().equals(bean.getUid())) {
                holder.followButton.setVisibility(View.GONE); //动态所属本人则隐藏关注
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
                // followListener flips isFans after a successful follow or unfollow, and here it
                // picks the followed icon.
                if (bean.isFans()) {
                    holder.followButton.setImageResource(R.drawable.icon_followed);
                } else {
                    holder.followButton.setImageResource(R.drawable.icon_follow);
                }
            }
        } else {       //游客显示关注
            // Guests still see the follow button, because followListener sends them to login
            // instead of making a request.
            holder.followButton.setImageResource(R.drawable.icon_follow);
            holder.followButton.setVisibility(View.VISIBLE);
        }

        //点击关注
        if (actionsHidden) {
            // This check runs after the login branch, so hidden actions override any visibility
            // set above.
            holder.followButton.setVisibility(View.GONE);
        } else {
            holder.followButton.setTag(Integer.valueOf(position));
            holder.followButton.setOnClickListener(followListener);
        }

        //显示动态对应图片
        if (bean.getImgs() == null || bean.getImgs().size() == 0) {
            // A null or empty image list hides the grid and leaves its adapter and tag as they
            // were.
            holder.imageGrid.setVisibility(View.GONE);
        } else {
            //显示图片网格
            holder.imageGrid.setVisibility(View.VISIBLE);
            // bindImages skips the rebuild when the grid already shows the same URLs, which keeps
            // recycled rows from reloading.
            bindImages(context, holder.imageGrid, bean.getImgs());
        }

        //删除文字
        if (account.isLoggedIn()
                && account.getUid().equals(bean.getUid())) { //自己发的帖子才能删除
            // Delete is offered only when the logged-in uid equals the post's uid.
            holder.deleteText.setVisibility(View.VISIBLE);
            holder.deleteText.setTag(Integer.valueOf(position));
            holder.deleteText.setOnClickListener(deleteListener);
        } else {
            // Hidden for every other row, so a recycled holder does not keep a previous row's
            // delete link.
            holder.deleteText.setVisibility(View.GONE);
        }
    }

    /**
     * 点击头像跳到个人页面
     *
     * @param bean 动态数据
     * @param view 被点击的视图
     */
    private void openUserPage(CircleBean bean, View view) {
        // Opens UserPageActivity with the post author's uid in the "uid" extra.
        Intent intent = new Intent(context, UserPageActivity.class);
        intent.putExtra("uid", bean.getUid());
        context.startActivity(intent);
    }

    public ContentHolder createContentHolder(ViewGroup parent, int viewType) {
        // Each row is inflated from circle_item without being attached to the parent.
        return new ContentHolder(LayoutInflater.from(context).inflate(R.layout.circle_item, null));
    }

    /**
     * Wraps a view that already exists; createViewHolder delegates here.
     */
    public ContentHolder createHolderFromView(View view) {
        return new ContentHolder(view);
    }

    public void hideActions() {
        // Takes effect on each row's next bind; it does not trigger a refresh itself.
        this.actionsHidden = true;
    }

    public void setHidden(boolean hide) {
        // Setting the same value returns early and avoids a full refresh. A real change calls
        // notifyDataSetChanged, so the count from getDataCount is applied.
        if (hidden == hide)
            return;

        hidden = hide;
        notifyDataSetChanged();
    }

    /**
     * 判断前后两次数据源是否相等
     *
     * @param list1 更新数据源
     * @param list2 当前数据源
     * @return 是否相等
     */
    private static boolean sameItems(List list1, List list2) {
        // Sizes are compared first, then elements by equals in order, so [a, b] and [b, a] are not
        // the same.
        if (list1.size() != list2.size())
            return false;

        for (int i = 0; i < list1.size(); i++) {
            if (!list1.get(i).equals(list2.get(i)))
                return false;
        }

        return true;
    }

    /**
     * 绑定图片到gridView
     *
     * @param context 环境
     * @param grid    网格
     * @param images  图片集合
     */
    public static void bindImages(Context context, NineGridView grid, @NonNull List<String> images) {
        // The grid's tag holds the list it was last bound with. A matching list means the grid
        // already shows these images, so nothing is rebuilt.
        if (grid.getTag() != null && sameItems(images, (List) grid.getTag())) {
            return;   //数据源相等则不加载
        }

        // setTag keeps the list object itself, so the next comparison is made against this same
        // list instance.
        grid.setTag(images);

        List<ImageInfo> infos = new ArrayList<>();
        // Each URL serves as both the thumbnail and the full-size image.
        for (int i = 0; i < images.size(); i++) {
            ImageInfo info = new ImageInfo();
            info.setThumbnailUrl(images.get(i));
            info.setBigImageUrl(images.get(i));
            infos.add(info);
        }
        grid.setAdapter(new NineGridViewClickAdapter(context, infos));
    }

    //点赞监听
    View.OnClickListener likeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in bindContent indexes beans. The bean is captured here so the callbacks
            // below use it after the request returns.
            int position = (int) v.getTag();
            CircleBean bean = beans.get(position);

            // Runs on the thread-pool executor, so requests from separate taps are not queued
            // behind one another.
            new AsyncTask<String, Object, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                }

                @Override
                protected String doInBackground(String... params) {
                    Map<String, String> map = new HashMap<>();
                    // behavior is chosen from the bean's current state: "0" removes the like and
                    // "1" adds it.
                    map.put("behavior", bean.isApplaud() ? "0" : "1");
                    map.put("tid", bean.getTid());
                    return NetUtil.httpPost(context, "App.Circle.Applaud", map);
                }

                protected void handleResult(String result) {
                    super.onPostExecute(result);

                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            System.out.println(result);
                            // The bean changes only after the server returns SUCCESS_CODE. For
                            // example, a liked post with 5 likes becomes unliked with 4.
                            if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                                if (bean.isApplaud()) {
                                    bean.setIsApplaud(0);
                                    bean.setApplaud(bean.getApplaud() - 1);
                                } else {
                                    bean.setIsApplaud(1);
                                    bean.setApplaud(bean.getApplaud() + 1);
                                }

                                // getHeaderCount is added because position indexes beans, while
                                // the adapter counts the header rows first.
                                notifyItemChanged(getHeaderCount() + position);
                            } else {
                                // Any other ret shows the server's msg. An empty reply or bad JSON
                                // leaves the bean unchanged, and parse errors are only printed.
                                showToast(context, jsonObject.getString("msg"));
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

    //评论监听
    View.OnClickListener commentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            CircleBean bean = beans.get(position);
            // Opens the same detail screen as detailListener, but with comment set to true.
            Intent intent = new Intent(context, CircleDetailActivity.class);
            intent.putExtra("id", bean.getTid());  //帖子对应id
            intent.putExtra("comment", true);
            context.startActivity(intent);   //跳转到评论页面
        }
    };

    //详情监听
    View.OnClickListener detailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();  //position
            CircleBean bean = beans.get(position);  //当前点击对应bean
            Intent intent = new Intent(context, CircleDetailActivity.class);
            intent.putExtra("id", bean.getTid());  //帖子id
            intent.putExtra("comment", false);
            context.startActivity(intent);  //跳转到详情页面
        }
    };

    //关注监听
    View.OnClickListener followListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            CircleBean bean = beans.get(position);
            // Guests go to login before any request is built.
            if (!accountManager.getAccount().isLoggedIn()) {
                //游客不能关注
                context.startActivity(new Intent(context, LoginActivity.class)); //跳转登录
                return;
            }

            new AsyncTask<String, Object, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(String... params) {
                    Map<String, String> map = new HashMap<>();
                    map.put("behavior", bean.isFans() ? "0" : "1"); //关注为1 取消行为为0
                    map.put("focusUid", bean.getUid());
                    return NetUtil.httpPost(context, "App.Fans.Focus", map);  //发起关注请求
                }

                protected void handleResult(String result) {
                    super.onPostExecute(result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            System.out.println(result);
                            if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                                // Flips isFans only after success, from 0 to 1 or from 1 to 0; the
                                // row's rebind then swaps the icon.
                                bean.setIsFans(!bean.isFans() ? 1 : 0);
                                notifyItemChanged(getHeaderCount() + position);
                            } else {
                                showToast(context, jsonObject.getString("msg"));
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

    //分享监听
    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            CircleBean bean = beans.get(position);
            showToast(context, "share");
        }
    };

    //删除监听
    View.OnClickListener deleteListener = v -> confirmDelete(v);

    private void confirmDelete(View v) {
        // The tagged position goes to deletePost only if the positive button is chosen; cancel
        // does nothing.
        int position = (int) v.getTag();
        new AlertDialog.Builder(context)
                .setMessage("确定要删除此条内容吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialogInterface, i) -> deletePost(position, dialogInterface, i))
                .create()
                .show();
    }

    //删除帖子
    private void deletePost(int position, DialogInterface dialogInterface, int i) {
        CircleBean bean = beans.get(position);
        // The reply handler removes the post by object rather than by index, so the matching bean
        // is removed even if beans shifted while the request ran.
        new AsyncTask<String, Object, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected String doInBackground(String... strings) {
                Map<String, String> map = new HashMap<>();
                // The post was taken from the list when the dialog was confirmed.
                map.put("tid", bean.getTid());
                return NetUtil.httpPost(context, "App.Circle.Delete", map);
            }

            protected void handleResult(String result) {
                super.onPostExecute(result);

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            showToast(context, "删除成功！");
                            // The deleted post leaves beans, and the list is refreshed.
                            beans.remove(bean);
                            notifyDataSetChanged();  //刷新列表
                        } else {
                            showToast(context, jsonObject.getString("msg"));
                        }
                        // Returning here limits the network-failure toast to empty replies and
                        // replies that cannot be read.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the reply is empty or parsing it as JSON with a ret field throws.
                showToast(context, R.string.error_network_fail);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //内容持有者
    class ContentHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        ImageView likeButton;
        ImageView commentButton;
        ImageView shareButton;
        ImageView followButton;
        TextView nameText;
        TextView markText;
        TextView contentText;
        TextView timeText;
        TextView likeCountText;
        TextView commentCountText;
        TextView deleteText;
        NineGridView imageGrid;

        public ContentHolder(View itemView) {
            super(itemView);
            // Each child of circle_item is looked up once per holder, so binding does no view
            // searches.
            avatarView = itemView.findViewById(R.id.iv_avatar);
            followButton = itemView.findViewById(R.id.iv_follow);
            likeButton = itemView.findViewById(R.id.iv_like);
            commentButton = itemView.findViewById(R.id.iv_comment);
            shareButton = itemView.findViewById(R.id.iv_share);
            nameText = itemView.findViewById(R.id.tv_name);
            markText = itemView.findViewById(R.id.tv_marked);
            contentText = itemView.findViewById(R.id.tv_content);
            timeText = itemView.findViewById(R.id.tv_tag);
            likeCountText = itemView.findViewById(R.id.tv_like);
            deleteText = itemView.findViewById(R.id.tv_delete);
            commentCountText = itemView.findViewById(R.id.tv_comment);
            imageGrid = itemView.findViewById(R.id.ngv_container);
        }
    }
}
