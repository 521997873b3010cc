/*
 * Shows one circle post with its paged comment list, and lets the user like the post, follow its
 * author, delete it when they own it, and post or reply to comments. onCreate reads the post id
 * and calls loadCircle, which posts App.Circle.Show on a background AsyncTask; the result rebuilds
 * the CircleBean and hands the comment array to showComments, which appends comments, inflates the
 * header on first use and calls bindCircle. Like, follow, delete and comment actions each run
 * their own AsyncTask, then either update the local CircleBean and rebind, or call refresh so the
 * next load restarts at page 1. The fields circle, page, comments and refreshFromStart are shared
 * by these callbacks, which all handle results on the main thread. Header views and their click
 * handlers exist only after the first successful load, so anything touching them depends on that
 * order.
 */
package com.ralbetor.edu.android.activity;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.adapters.CircleAdapter;
import com.ralbetor.edu.android.adapters.CommentAdapter;
import com.ralbetor.edu.android.adapters.LoadMoreAdapter;
import com.ralbetor.edu.android.beans.CircleBean;
import com.ralbetor.edu.android.beans.CommentBean;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.TimeAgo;
import com.ralbetor.edu.android.views.MyRecyclerView;
import com.lzy.ninegrid.NineGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleDetailActivity extends BaseActivity {

	/**
	 * Comments requested per page as "perpage"; a page that returns fewer items than this marks
	 * the list as fully loaded.
	 */
	private static int pageSize = 10;
	private String circleId;
	private View headerView;
	private CircleBean circle;
	private ImageView avatarView;
	private ImageView followIcon;
	private TextView nameView;
	private TextView markedView;
	private TextView contentView;
	private TextView likeCountView;
	private TextView commentCountView;
	private TextView timeView;
	private ImageView likeIcon;
	private ImageView shareIcon;
	private ImageView commentIcon;
	private TextView deleteView;
	private NineGridView imageGrid;
	private AccountManager accountManager;
	private EditText commentInput;
	private boolean showCommentOnOpen;
	private TimeAgo timeAgo;
	private SwipeRefreshLayout refresher;
	private MyRecyclerView recyclerView;
	/**
	 * When true, the next loadCircle asks for page 1 and showComments clears the list before
	 * appending; showComments sets it back to false.
	 */
	private boolean refreshFromStart = false;
	private CommentAdapter commentAdapter;
	/**
	 * Next comment page to request; starts at 1 and is advanced by showComments only after a full
	 * page arrives.
	 */
	private int page = 1;
	/**
	 * Passed to commentAdapter in initViews; it is changed in place and each change is followed by
	 * a notify call on the adapter.
	 */
	private List<CommentBean> comments = new ArrayList<>();
	private LinearLayout noDataLayout;
	private View likeButton;
	private TextView animText;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_detail);
		setTitleRes(R.string.title_circle_detail);
		timeAgo = new TimeAgo()
				.setContext(this)
				.setPattern(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
		// The post id is required; without it the activity closes before any view is set up or
		// request is made.
		circleId = getIntent().getStringExtra("id");
		if(TextUtils.isEmpty(circleId)) {
			finish();
			return;
		}
		// When the caller passes the "comment" extra as true, showComments opens the keyboard on
		// the comment input once, after the first load.
		showCommentOnOpen = getIntent().getBooleanExtra("comment",false);
		accountManager = AccountManager.getInstance(this);
		// initViews must run first because the load result uses refresher, recyclerView and
		// commentAdapter.
		initViews();
		loadCircle();
	}

	View.OnClickListener deleteClickListener = (v) -> {
		onDeleteClick(v);
	};

	/**
	 * Toggles the like on the server: behavior "0" is sent when the post is already liked and "1"
	 * otherwise. On success the local flag and count flip the same way, e.g. a liked post with 5
	 * likes becomes unliked with 4 and a floating "-1" is shown, then the header is rebound.
	 */
	View.OnClickListener likeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					return buildRequest(params);
				}
				@Override
				protected void onPostExecute(String result) {
					handleResult(result);
				}
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
				// An empty or unparsable response falls through to the network-failure toast; a
				// parsed response with a non-success ret shows the server's msg instead.
				protected void handleResult(String response) {
					super.onPostExecute(response);
					if(!TextUtils.isEmpty(response)) {
						try {
							JSONObject result = new JSONObject(response);
							System.out.println(response);
							if(result.getInt("ret") == NetUtil.SUCCESS_CODE) {
								// This still reads the state the request was built from, because
								// circle is only changed here, after success.
								if(circle.isApplaud()){
									showLikeFeedback(animText,-1);
									circle.setIsApplaud(0);
									circle.setApplaud(circle.getApplaud()-1);
								}else {
									showLikeFeedback(animText,+1);
									circle.setIsApplaud(1);
									circle.setApplaud(circle.getApplaud()+1);
								}
								bindCircle();
							}else{
								showToast(result.getString("msg"));
							}
							return;
						}catch (Exception e){
							e.printStackTrace();
						}
					}
					showToastRes(R.string.error_network_fail);
				}

				protected String buildRequest(String... params) {
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("behavior", circle.isApplaud() ? "0" : "1");
					paramsMap.put("tid",circle.getTid());
					return NetUtil.httpPost(CircleDetailActivity.this,"App.Circle.Applaud", paramsMap);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
	};

	View.OnClickListener commentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			commentInput.requestFocus();
			showInput(commentInput);
		}
	};

	/**
	 * Logged-out users are sent to the login screen. Otherwise behavior "0" unfollows when the
	 * viewer is already a fan and "1" follows; on success isFans flips and bindCircle swaps the
	 * follow icon.
	 */
	View.OnClickListener followClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!accountManager.getAccount().isLoggedIn()) {
				startActivity(new Intent(CircleDetailActivity.this, LoginActivity.class));
				return;
			}
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					return buildRequest(params);
				}
				@Override
				protected void onPostExecute(String result) {
					handleResult(result);
				}
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
				protected void handleResult(String response) {
					super.onPostExecute(response);
					if(!TextUtils.isEmpty(response)) {
						try {
							JSONObject result = new JSONObject(response);
							System.out.println(response);
							if(result.getInt("ret") == NetUtil.SUCCESS_CODE) {
								circle.setIsFans(circle.isFans() ? 0 : 1);
								bindCircle();
							}else{
								showToast(result.getString("msg"));
							}
							return;
						}catch (Exception e){
							e.printStackTrace();
						}
					}
					showToastRes(R.string.error_network_fail);
				}

				protected String buildRequest(String... params) {
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("behavior", circle.isFans() ? "0" : "1");
					paramsMap.put("focusUid",circle.getUid());
					return NetUtil.httpPost(CircleDetailActivity.this,"App.Fans.Focus", paramsMap);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
	};

	/**
	 * Attached to the share icon so taps on it do nothing.
	 */
	View.OnClickListener noopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) { }
	};

	private View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Trimmed first, so whitespace-only input counts as empty and shows a toast instead of
			// sending.
			String content = commentInput.getText().toString().trim();
			if(TextUtils.isEmpty(content)) {
				showToast("请输入评论内容");
				return;
			}
			sendComment(content);
		}
	};

	/**
	 * Called from bindHeaderViews, so listeners are attached only once the header exists. The
	 * avatar's parent gets the listener, so taps anywhere in that row open the author's page.
	 */
	private void bindClicks() {
		((ViewGroup) avatarView.getParent()).setOnClickListener((v)->{
			openUserPage(v);
		});

		likeButton.setOnClickListener(likeClickListener);
		shareIcon.setOnClickListener(noopClickListener);
		commentIcon.setOnClickListener(commentClickListener);
		followIcon.setOnClickListener(followClickListener);
		deleteView.setOnClickListener(deleteClickListener);
	}

	private void openUserPage(View v) {
		Intent intent = new Intent(CircleDetailActivity.this, UserPageActivity.class);
		intent.putExtra("uid", circle.getUid());
		startActivity(intent);
	}


	/**
	 * Only the positive button calls deleteCircle; the negative button just dismisses without a
	 * request.
	 */
	private void onDeleteClick(View v) {
		new AlertDialog.Builder(this)
				.setMessage("确定要删除此条内容吗？")
				.setNegativeButton("取消",null)
				.setPositiveButton("确定",(dialog, which) -> {
					deleteCircle(dialog,which);
				}).create().show();
	}

	/**
	 * Posts App.Circle.Delete with the post's tid. On success it sends the same publish_succ
	 * broadcast used after commenting and closes the activity.
	 */
	private void deleteCircle(DialogInterface dialog, int which) {
		new AsyncTask<String, Void, String>(){
			@Override
			protected String doInBackground(String... params) {
				return buildRequest(params);
			}
			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			protected void handleResult(String response) {
				super.onPostExecute(response);
				if(!TextUtils.isEmpty(response)) {
					try {
						JSONObject result = new JSONObject(response);
						if(result.getInt("ret") == NetUtil.SUCCESS_CODE) {
							showToast("删除成功！");
							CircleDetailActivity.this.sendBroadcast(new Intent("com.ralbetor.edu.android.publish_succ"));
							finish();
						}else{
							showToast(result.getString("msg"));
						}
						return;
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				showToastRes(R.string.error_network_fail);
			}

			protected String buildRequest(String... params) {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("tid",circle.getTid());
				return NetUtil.httpPost(CircleDetailActivity.this,"App.Circle.Delete", paramsMap);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	/**
	 * Looks up each header view once, right after showComments inflates headerView. It reads
	 * circle, so a loaded post is required; the delete label is visible only to a logged-in user
	 * whose uid equals the post's uid.
	 */
	private void bindHeaderViews() {
		avatarView = headerView.findViewById(R.id.iv_avatar);
		nameView = headerView.findViewById(R.id.tv_name);
		markedView = headerView.findViewById(R.id.tv_marked);
		contentView = headerView.findViewById(R.id.tv_content);
		likeCountView = headerView.findViewById(R.id.tv_like);
		commentCountView = headerView.findViewById(R.id.tv_comment);
		timeView = headerView.findViewById(R.id.tv_tag);
		likeIcon = headerView.findViewById(R.id.iv_like);
		shareIcon = headerView.findViewById(R.id.iv_share);
		commentIcon = headerView.findViewById(R.id.iv_comment);
		imageGrid = headerView.findViewById(R.id.ngv_container);
		followIcon = headerView.findViewById(R.id.iv_follow);
		noDataLayout = headerView.findViewById(R.id.ll_no_data);
		deleteView = headerView.findViewById(R.id.tv_delete);
		likeButton = headerView.findViewById(R.id.like_btn);
		animText = headerView.findViewById(R.id.anim_text);
		Account account = accountManager.getAccount();
		if(account.isLoggedIn() && account.getUid().equals(circle.getUid())){
			deleteView.setVisibility(View.VISIBLE);
		}else
			deleteView.setVisibility(View.GONE);

		bindClicks();
	}

	/**
	 * The footer is the load-more view; the header is added later by showComments after the first
	 * load.
	 */
	private void initViews() {
		findViewById(R.id.tv_send).setOnClickListener(sendClickListener);
		commentInput = findViewById(R.id.et_comment);
		refresher = findViewById(R.id.srl_refresher);
		refresher.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
		refresher.setOnRefreshListener(() -> refreshAndReload());
		commentAdapter = new CommentAdapter(this, comments);
		commentAdapter.setFooterView(LoadMoreAdapter.inflateLoadMoreView(this));
		recyclerView = findViewById(R.id.rv_list);
		GridLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(commentAdapter);
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				// Position 0 gets no gap; each later item gets a top gap of about one density
				// unit, rounded, e.g. density 2.0 gives (int) 2.5 = 2 px.
				int currentPosition = parent.getChildAdapterPosition(view);
				if(currentPosition > 0) {
					outRect.top = (int) (getResources().getDisplayMetrics().density + 0.5f);
				}
			}
		});
		// Load-more reuses loadCircle; refreshFromStart is false then, so the request carries the
		// current page.
		recyclerView.setOnLoadMore(() -> onLoadMore());
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
	}

	/**
	 * The spinner stays on until loadCircle's result handler turns it off.
	 */
	private void refreshAndReload() {
		refresher.setRefreshing(true);
		refresh();
	}

	private void onLoadMore() {
		loadCircle();
	}

	/**
	 * Fetches the post and one page of comments in one request. The result handler always hides
	 * loading, stops the refresh spinner and resets the list's loading state before parsing, so an
	 * empty response still leaves the list able to load again. A non-success ret shows msg and
	 * closes the activity, even during a refresh or load-more; parse errors are only logged.
	 */
	private void loadCircle() {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return buildRequest(params);
			}
			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			}
			protected void handleResult(String response) {
				super.onPostExecute(response);
				hideLoading();
				refresher.setRefreshing(false);
				recyclerView.resetLoading();
				if(!TextUtils.isEmpty(response)) {
					try {
						JSONObject result = new JSONObject(response);
						if(result.getInt("ret") != NetUtil.SUCCESS_CODE) {
							showToast(result.getString("msg"));
							finish();
							return;
						}
						JSONObject data = result.getJSONObject("data");
						// circle is replaced on each load, so local like and follow changes give
						// way to the server's state.
						circle = new CircleBean(data.getJSONObject("circle"));
						showComments(data.optJSONArray("comment"));
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}

			protected String buildRequest(String... params) {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("tid",circleId);
				// refreshFromStart forces page "1" whatever page holds; page itself is reset later
				// in showComments.
				paramsMap.put("page",refreshFromStart ? "1" : String.valueOf(page));
				paramsMap.put("perpage",String.valueOf(pageSize));
				return NetUtil.httpPost(CircleDetailActivity.this,"App.Circle.Show", paramsMap);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	/**
	 * Copies the current circle fields into the header views. It is called after each load and
	 * each local change and relies on bindHeaderViews having found the views.
	 */
	public void bindCircle() {
		if(TextUtils.isEmpty(circle.getUserAvatar()))
			avatarView.setImageResource(R.drawable.avatar);
		else
			Glide.with(this)
					.load(circle.getUserAvatar())
					.apply(RequestOptions.circleCropTransform().error(R.drawable.avatar).placeholder(R.drawable.avatar))
					.into(avatarView);
		nameView.setText(circle.getUserName());
		markedView.setText(circle.getMyMarked());
		contentView.setText(circle.getContent());
		likeCountView.setText(String.valueOf(circle.getApplaud()));
		commentCountView.setText(String.valueOf(circle.getComment()));

		String time = "";
		try {
			// getTime holds seconds as a decimal string, multiplied by 1000 for the millisecond
			// Date, e.g. "60" becomes 60000 ms. If parsing fails, time stays empty and the label
			// is cleared.
			Date date = new Date(Long.parseLong(circle.getTime()) * 1000);
			time = timeAgo.formatTimeAgo(date);
		}catch (Exception e){
			e.printStackTrace();
		}
		timeView.setText(time);
		if(circle.isApplaud()){
			likeIcon.setImageResource(R.drawable.icon_liked);
			likeCountView.setTextColor(getResources().getColor(R.color.colorPrimary));
		}else {
			likeIcon.setImageResource(R.drawable.icon_like);
			likeCountView.setTextColor(getResources().getColor(R.color.like_count));
		}
		// The follow icon is hidden on the viewer's own posts; logged-out users see the plain
		// follow icon, and tapping it leads to login.
		Account account = accountManager.getAccount();
		if(account.isLoggedIn()) {
			if(account.getUid().equals(circle.getUid())){
				followIcon.setVisibility(View.GONE);
			}else {
				followIcon.setVisibility(View.VISIBLE);
				if (circle.isFans())
					followIcon.setImageResource(R.drawable.icon_followed);
				else
					followIcon.setImageResource(R.drawable.icon_follow);
			}
		}else {
			followIcon.setImageResource(R.drawable.icon_follow);
			followIcon.setVisibility(View.VISIBLE);
		}
		// The grid is hidden when the image list is null or empty.
		if(circle.getImgs() == null || circle.getImgs().size() == 0){
            imageGrid.setVisibility(View.GONE);
        }else {
            imageGrid.setVisibility(View.VISIBLE);
            CircleAdapter.bindImages(this, imageGrid, circle.getImgs());
        }
	}

	/**
	 * Shows "+1" for a positive delta and "-1" otherwise, then floats the text up 30 px while
	 * fading it over 1200 ms. On end it clears the text, restores alpha and sets translationY to
	 * -20 density units (density 3 gives -60 px), not 0, so each run starts from that offset.
	 */
	private void showLikeFeedback(TextView view,int delta) {
		if(delta > 0){
			view.setText("+1");
			view.setTextColor(Color.parseColor("#00a0e9"));
		}else{
			view.setText("-1");
			view.setTextColor(Color.RED);
		}
		float offsetY = getResources().getDisplayMetrics().density * -20f;
		view.animate()
				.translationYBy(-30)
				.alpha(0).setDuration(1200)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) { }
					@Override
					public void onAnimationEnd(Animator animation) {
						view.setText("");
						view.setAlpha(1f);
						view.setTranslationY(offsetY);
					}
					@Override
					public void onAnimationCancel(Animator animation) { }
					@Override
					public void onAnimationRepeat(Animator animation) { }
				})
				.start();
	}

	private void showComments(JSONArray jsonArray) {
		// On a refresh the old list is cleared first, so page 1 replaces it rather than being
		// appended.
		if(refreshFromStart){
			refreshFromStart = false;
			page = 1;
			comments.clear();
			commentAdapter.notifyDataSetChanged();
		}
		if(jsonArray != null && jsonArray.length() != 0) {
			// `oldSize` is the size before appending. The two calls below pass the header count plus
			// `oldSize` and the number of new items. For example, with one header, 10 comments
			// already shown and 10 new ones, that gives 11 and 10.
			int oldSize = comments.size();
			for (int i = 0; i < jsonArray.length(); i++) {
				comments.add(new CommentBean(jsonArray.optJSONObject(i)));
			}
			if (oldSize == 0)
				commentAdapter.notifyDataSetChanged();
			else
				commentAdapter.notifyItemRangeInserted(commentAdapter.getHeaderCount() + oldSize, jsonArray.length());
			// A full page means more may exist: the footer is shown and page advances, e.g. 10
			// items move page from 1 to 2, while 7 items hide the footer and mark loading
			// complete.
			if (jsonArray.length() < pageSize) {
				commentAdapter.hideFooter();
				recyclerView.setLoadComplete(true);
			}else {
				recyclerView.setLoadComplete(false);
				commentAdapter.showFooter();
				page++;
			}
		}else {
			// A missing or empty array also marks the end of the list.
			commentAdapter.hideFooter();
			recyclerView.setLoadComplete(true);
		}
		// The header is inflated, attached and bound only on the first load that reaches here;
		// later loads reuse it.
		if(headerView == null) {
			headerView = LayoutInflater.from(this).inflate(R.layout.circle_detail, null);
			commentAdapter.setHeaderView(headerView);
			bindHeaderViews();
		}
		if(comments.size() == 0)
			noDataLayout.setVisibility(View.VISIBLE);
		else
			noDataLayout.setVisibility(View.GONE);

		// Set by a successful post; scrolling to comments.size() reaches the last comment when one
		// header comes before the comments.
		if(commentPosted){
			commentPosted = false;
			recyclerView.scrollToPosition(comments.size());
		}
		bindCircle();
		if(showCommentOnOpen){
			showCommentOnOpen = false;
			// Deferred to a later main-thread message so the input opens after the list and header
			// updates above.
			new Handler().post(()->showCommentInput());
		}
	}

	private void showCommentInput() {
		showInput(commentInput);
	}

	/**
	 * Uid of the comment author being replied to, set by replyToComment and cleared after a
	 * successful post; while empty, sendComment posts a top-level comment.
	 */
	private String replyUid = null;
	/**
	 * Makes the next showComments scroll to the end once after a comment is posted.
	 */
	private boolean commentPosted = false;

	/**
	 * Requires login, otherwise opens the login screen. On success it sets commentPosted, reloads
	 * from page 1, clears the reply target, the input and the keyboard, and sends the publish_succ
	 * broadcast.
	 */
	private void sendComment(final String content){
		if(!accountManager.getAccount().isLoggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return buildRequest(params);
			}
			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}
			protected void handleResult(String response) {
				hideLoading();
				try {
					JSONObject result = new JSONObject(response);
					if(result.getInt("ret") == NetUtil.SUCCESS_CODE) {
						commentPosted = true;
						refresh();
						showToast("操作成功");
						replyUid = null;
						hideKeyboard();
						commentInput.setText("");
						CircleDetailActivity.this.sendBroadcast(new Intent("com.ralbetor.edu.android.publish_succ"));
					}else{
						showToast(result.getString("msg"));
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}

			protected String buildRequest(String ...params) {
				Map<String, String> paramsMap = new TreeMap<>();
				paramsMap.put("tid", circle.getTid());
				// returnUid is sent only when replying to a comment.
				if(!TextUtils.isEmpty(replyUid))
						paramsMap.put("returnUid", replyUid);
				paramsMap.put("content", content);
				return NetUtil.httpPost(CircleDetailActivity.this,"App.Circle.Comment", paramsMap);
			}

			@Override
			protected void onPreExecute() {
				showLoading();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}


	@Override
	public void refresh() {
		refreshFromStart = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadCircle();
			}
		}, 10);
	}

	/**
	 * Lowers the shown comment count by one locally and rebinds the header; no request is made.
	 */
	public void decrementCommentCount() {
		circle.setComment(circle.getComment() -1);
		bindCircle();
	}

	/**
	 * position indexes the comments list directly. Sets the reply target and the input hint, then
	 * focuses the input and opens the keyboard.
	 */
	public void replyToComment(int position) {
		CommentBean comment = comments.get(position);
		replyUid = comment.getUid();
		commentInput.setHint("回复" + comment.getUserName() + "：");
		commentInput.requestFocus();
		showInput(commentInput);
	}
}
