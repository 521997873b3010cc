/*
 * Drives the social circle screens against the server that ServerTest supplies, then reads the
 * outcome back both from the views and from the server's API through call, so each test checks
 * that screen and stored state agree. circleTab builds a fresh MainActivity, opens the discover
 * tab and turns its pager to the wanted page, and the tests then reach into that page's child for
 * the feed, follow or nearby views. The shadow of the shared Application records each activity
 * start and broadcast, and the tests pop these in order to see where a tap leads. Most tests log
 * in first, and the guest test depends on not doing so.
 */
package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.ServerTest;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The circle's jobs through its screens: the feed and its list actions, publishing, a post's detail with its comments,
 * following from the follow tab, and the nearby schools' deck with its filters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp") // a tall screen: every row of the short lists is laid out
public class CircleJobsTest extends ServerTest {

    /**
     * Robolectric's shadow of this application queues every startActivity call;
     * getNextStartedActivity pops the oldest one, so each assertion consumes one start and a later
     * one sees only what followed it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The circle tab of the main screen, its pager on the page. */
    private ViewPager circleTab(int page) throws Exception {
        // setup drives the activity through create, start and resume, so its views and fragments
        // exist before the tab is tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_discover).performClick();
        // The tab's content arrives from the server asynchronously; settling lets those replies
        // reach the views before the pager is touched.
        settleAll();
        ViewPager pager = main.findViewById(R.id.pager);
        // Passing false turns the page without animation, so it is current at once; the second
        // settle then lets that page's own requests complete.
        pager.setCurrentItem(page, false);
        settleAll();
        return pager;
    }

    /**
     * Reads a post back as the server stores it, with the first ten of its comments; the tests
     * check its circle flags, comment array, ret and msg to confirm what a tap changed.
     */
    private static JSONObject post(String tid) throws Exception {
        return call("App.Circle.Show", "tid", tid, "page", "1", "perpage", "10");
    }

    @Test
    public void feedShowsThePostsAndOpensAPostOrItsComments() throws Exception {
        logIn("13800000001", "123456");
        // The feed page is the pager's first child, and its list holds one row per post.
        ViewGroup feed = circleTab(0).getChildAt(0).findViewById(R.id.rv_list);
        View pinned = row(feed, "初级会计考试报名开始了，大家抓紧时间！");
        assertNotNull(find(pinned, "李老师"));

        ((View) pinned.findViewById(R.id.tv_content).getParent()).performClick();
        // Tapping the post's text opens its detail with the post id and the comment flag off; the
        // comment icon below opens the same detail with the flag on.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", detail.getStringExtra("id"));
        assertFalse(detail.getBooleanExtra("comment", true));
        pinned.findViewById(R.id.iv_comment).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("comment", false));
        ((View) pinned.findViewById(R.id.iv_avatar).getParent()).performClick();
        // Tapping the avatar's parent opens the author's page, carrying the author's uid "2".
        assertEquals("2", shadowOf(app).getNextStartedActivity().getStringExtra("uid"));
    }

    @Test
    public void likeFollowAndDeleteFromTheFeed() throws Exception {
        logIn("13800000001", "123456");
        ViewGroup feed = circleTab(0).getChildAt(0).findViewById(R.id.rv_list);
        // Test user 1 wrote this post, so its row hides the follow icon, while another user's post
        // shows it.
        assertFalse("no follow icon on one's own post", row(feed, "今天完成了第三章的练习，继续加油。").findViewById(R.id.iv_follow).isShown());
        View post = row(feed, "有没有一起备考自考的同学？");
        assertTrue(post.findViewById(R.id.iv_follow).isShown());
        // Rows are looked up again after each settle because the list may bind a fresh view for
        // the updated post; the like count goes from nothing to "1" and the server records
        // isApplaud 1.
        post.findViewById(R.id.iv_like).performClick();
        settleAll();
        assertEquals("1", ((TextView) row(feed, "有没有一起备考自考的同学？").findViewById(R.id.tv_like)).getText().toString());
        assertEquals(1, post("103").getJSONObject("data").getJSONObject("circle").getInt("isApplaud"));

        // Following from the row sets isFans on post 103 as the server reports it for user 1.
        row(feed, "有没有一起备考自考的同学？").findViewById(R.id.iv_follow).performClick();
        settleAll();
        assertEquals(1, post("103").getJSONObject("data").getJSONObject("circle").getInt("isFans"));

        // Deleting asks for confirmation first, and only after confirm does the server drop post
        // 102, which afterwards answers with ret 400 while its row leaves the list.
        row(feed, "今天完成了第三章的练习，继续加油。").findViewById(R.id.tv_delete).performClick();
        confirm();
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(400, post("102").getInt("ret"));
        assertNull("the deleted post leaves the list", find(feed, "今天完成了第三章的练习，继续加油。"));
    }

    @Test
    public void guestTappingFollowInTheFeedIsSentToLogIn() throws Exception {
        // There is no logIn here, so as a guest every row shows the follow icon, including user
        // 1's own post, and tapping one starts the login screen instead of following.
        ViewGroup feed = circleTab(0).getChildAt(0).findViewById(R.id.rv_list);
        assertTrue(row(feed, "今天完成了第三章的练习，继续加油。").findViewById(R.id.iv_follow).isShown());
        row(feed, "有没有一起备考自考的同学？").findViewById(R.id.iv_follow).performClick();
        settleAll();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void publishesTextWithAPictureAndTellsTheApp() throws Exception {
        logIn("13800000001", "123456");
        ViewGroup feed = circleTab(0).getChildAt(0).findViewById(R.id.rv_list);
        // The publish button sits outside the feed list, so it is found from the root view of the
        // window that holds the feed.
        feed.getRootView().findViewById(R.id.iv_publish).performClick();
        PublishActivity publish = open(PublishActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) publish.findViewById(R.id.input)).setText("周末一起复习");
        // Six characters typed leave 394, so the counter counts down from a limit of 400 as text
        // is entered.
        assertEquals("还可以输入394字", ((TextView) publish.findViewById(R.id.count)).getText().toString());
        // The picture grid's first row holds the first add-picture cell; pick taps it and answers
        // the picker with the given file.
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) publish.findViewById(R.id.image_layout)).getChildAt(0);
        pick(publish, firstRow.getChildAt(0)::performClick, photo().getPath());
        // The toolbar's right title is the send action; the picture has to upload before the post
        // is stored.
        publish.findViewById(R.id.toolbar_right_title).performClick();
        settleAll();

        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertTrue(publish.isFinishing());
        // The feed found before publishing is reused, so the new post appears in it only because
        // publishing sent a broadcast that reloaded the feed.
        assertNotNull("the feed reloads on the broadcast", row(feed, "周末一起复习"));
        // MyWorld lists user 1's own posts newest first, so the new post is item 0, and its single
        // picture is stored under the server's upload path.
        JSONObject mine = call("App.User.MyWorld", "uid", "1", "page", "1", "perpage", "20").getJSONObject("data")
                .getJSONObject("circle").getJSONArray("items").getJSONObject(0);
        assertEquals("周末一起复习", mine.getString("content"));
        JSONArray imgs = mine.getJSONArray("imgs");
        assertEquals(1, imgs.length());
        assertTrue(imgs.getString(0), imgs.getString(0).startsWith(server.getBaseUrl() + "/upload/"));
    }

    @Test
    public void publishingNothingIsRefused() throws Exception {
        logIn("13800000001", "123456");
        // An empty Intent is enough here; text of only spaces counts as no content, and with no
        // picture the send is refused and the screen stays open.
        PublishActivity publish = open(PublishActivity.class, new Intent());
        ((EditText) publish.findViewById(R.id.input)).setText("   ");
        publish.findViewById(R.id.toolbar_right_title).performClick();
        settleAll();
        assertEquals("您填写发布内容或者上传图片", ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
    }

    @Test
    public void aPictureThatFailsToUploadStopsThePublishing() throws Exception {
        logIn("13800000001", "123456");
        PublishActivity publish = open(PublishActivity.class, new Intent());
        ((EditText) publish.findViewById(R.id.input)).setText("看图");
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) publish.findViewById(R.id.image_layout)).getChildAt(0);
        // The file is named in the cache directory but never written, so the upload fails and the
        // post is not sent at all; user 1 keeps the single post the seed gave.
        pick(publish, firstRow.getChildAt(0)::performClick, new File(app.getCacheDir(), "gone.png").getPath());
        publish.findViewById(R.id.toolbar_right_title).performClick();
        settleAll();
        assertEquals("上传图片失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
        assertEquals(1, call("App.User.MyWorld", "uid", "1", "page", "1", "perpage", "20").getJSONObject("data")
                .getJSONObject("circle").getJSONArray("items").length());
    }

    @Test
    public void commentsOnAPostAndRepliesToAComment() throws Exception {
        logIn("13800000001", "123456");
        // The comment flag opens the detail ready for writing a comment.
        CircleDetailActivity detail = open(CircleDetailActivity.class, new Intent().putExtra("id", "101").putExtra("comment", true));
        ViewGroup list = detail.findViewById(R.id.rv_list);
        EditText input = detail.findViewById(R.id.et_comment);
        input.setText("我也报名了");
        detail.findViewById(R.id.tv_send).performClick();
        settleAll();
        // Post 101 starts with two comments, so the header count shows "3" after this one is
        // added, and the input is cleared for the next.
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(row(list, "我也报名了"));
        assertEquals("3", ((TextView) list.findViewById(R.id.tv_comment)).getText().toString());
        assertEquals("", input.getText().toString());

        ((View) row(list, "在哪里报名？").findViewById(R.id.iv_comment_avatar).getParent()).performClick();
        // Tapping another user's comment row turns the next send into a reply, and the hint names
        // that user; the server keeps the name as returnUserName on the newest comment.
        assertEquals("回复王同学：", input.getHint().toString());
        input.setText("在官网报名");
        detail.findViewById(R.id.tv_send).performClick();
        settleAll();
        JSONArray comments = post("101").getJSONObject("data").getJSONArray("comment");
        JSONObject reply = comments.getJSONObject(comments.length() - 1);
        assertEquals("在官网报名", reply.getString("content"));
        assertEquals("王同学", reply.getString("returnUserName"));
        // A sent comment also ends with the publish-success broadcast, which is the last one
        // recorded.
        assertEquals("com.ralbetor.edu.android.publish_succ", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void anEmptyCommentIsRefused() throws Exception {
        logIn("13800000001", "123456");
        // Sending with nothing typed only shows a prompt, and post 101 keeps its two comments.
        CircleDetailActivity detail = open(CircleDetailActivity.class, new Intent().putExtra("id", "101"));
        detail.findViewById(R.id.tv_send).performClick();
        settleAll();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        assertEquals(2, post("101").getJSONObject("data").getJSONArray("comment").length());
    }

    @Test
    public void likesThePostAndAComment() throws Exception {
        logIn("13800000001", "123456");
        CircleDetailActivity detail = open(CircleDetailActivity.class, new Intent().putExtra("id", "101"));
        ViewGroup list = detail.findViewById(R.id.rv_list);
        TextView likes = list.findViewById(R.id.tv_like);
        // User 1 had already liked post 101, so its count starts at "2"; the tap takes that like
        // back, leaving "1" on screen and isApplaud 0 on the server.
        assertEquals("2", likes.getText().toString());
        list.findViewById(R.id.like_btn).performClick(); // liked before: this takes the like back
        settleAll();
        assertEquals("1", likes.getText().toString());
        assertEquals(0, post("101").getJSONObject("data").getJSONObject("circle").getInt("isApplaud"));

        ((View) row(list, "在哪里报名？").findViewById(R.id.iv_comment_like).getParent()).performClick();
        // The comment at index 1 of the server's array is the one whose like area was tapped, so
        // its count becomes "1" and its isApplaud becomes 1.
        settleAll();
        assertEquals("1", ((TextView) row(list, "在哪里报名？").findViewById(R.id.tv_comment_like_count)).getText().toString());
        assertEquals(1, post("101").getJSONObject("data").getJSONArray("comment").getJSONObject(1).getInt("isApplaud"));
    }

    @Test
    public void deletesOwnCommentThenOwnPost() throws Exception {
        logIn("13800000001", "123456");
        CircleDetailActivity detail = open(CircleDetailActivity.class, new Intent().putExtra("id", "101"));
        ViewGroup list = detail.findViewById(R.id.rv_list);
        // Post 101 is not user 1's, so its delete action is gone.
        assertEquals(View.GONE, list.findViewById(R.id.tv_delete).getVisibility()); // not own post
        ((View) row(list, "收到，谢谢老师！").findViewById(R.id.iv_comment_avatar).getParent()).performClick();
        // Tapping one's own comment, unlike another's, asks to delete it; once confirmed, the
        // count drops from 2 to "1" on screen and on the server.
        confirm();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertNull(find(list, "收到，谢谢老师！"));
        assertEquals("1", ((TextView) list.findViewById(R.id.tv_comment)).getText().toString());
        assertEquals(1, post("101").getJSONObject("data").getJSONArray("comment").length());

        // Post 102 is user 1's own, so its detail offers delete; deleting closes the screen, and
        // the server then reports the post missing.
        CircleDetailActivity own = open(CircleDetailActivity.class, new Intent().putExtra("id", "102"));
        own.findViewById(R.id.tv_delete).performClick();
        confirm();
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(own.isFinishing());
        assertEquals("动态不存在或已删除", post("102").getString("msg"));
    }

    @Test
    public void followTabRecommendsUsersAndFollowsTheMarkedOnes() throws Exception {
        // Because user 4 follows nobody, the follow page shows a panel of recommended users marked
        // for following instead of a feed.
        logIn("13800000004", "123456"); // follows nobody
        View page = circleTab(1).getChildAt(1);
        View panel = page.findViewById(R.id.full_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(find(panel, "张同学"));
        TextView teacher = find(panel, "李老师");
        // untick the teacher: the follow mark is the icon in the cell's avatar frame
        ((ViewGroup) ((ViewGroup) teacher.getParent()).getChildAt(0)).getChildAt(1).performClick();
        // The focus button follows every user still marked, so with the teacher unticked the
        // server lists two follows for user 4; the panel then hides and the list shows followed
        // users' posts.
        page.findViewById(R.id.focus).performClick();
        settleAll();

        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        JSONArray follows = call("App.Fans.FocusList", "type", "0", "page", "1", "perpage", "20").getJSONObject("data").getJSONArray("items");
        assertEquals(2, follows.length());
        assertNotNull(row(page.findViewById(R.id.rv_list), "有没有一起备考自考的同学？"));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void nearbyDeckShowsSchoolsAndFiltersByCityAndSchool() throws Exception {
        logIn("13800000001", "123456");
        // The nearby page is the pager's third child, and its deck holds one card per school.
        View page = circleTab(2).getChildAt(2);
        ViewGroup deck = page.findViewById(R.id.scv_container);
        assertNotNull(find(deck, "北京财经学院"));

        // The filter opens city tags and school tags; picking a city limits the school tags to
        // that city, and picking a school closes the panel and leaves only that school's cards.
        page.findViewById(R.id.iv_nearby_filter).performClick();
        settleAll();
        View filter = page.findViewById(R.id.fl_filter);
        assertEquals(View.VISIBLE, filter.getVisibility());
        find(filter.findViewById(R.id.tfl_locs), "上海").performClick();
        settleAll();
        assertNull(find(filter.findViewById(R.id.tfl_schs), "北京财经学院"));
        find(filter.findViewById(R.id.tfl_schs), "上海商学院").performClick();
        settleAll();
        assertEquals(View.GONE, filter.getVisibility());
        assertNotNull(find(deck, "上海商学院"));
        assertNull(find(deck, "北京财经学院"));
        // The deck's last child is the card used for the apply tap, which opens the apply screen
        // for school 903.
        deck.getChildAt(deck.getChildCount() - 1).findViewById(R.id.rl_apply).performClick();
        Intent apply = shadowOf(app).getNextStartedActivity();
        assertEquals(OnlineApplyActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals("903", apply.getStringExtra("sid"));

        // Tapping the picked city, then the picked school, takes each pick off.
        page.findViewById(R.id.iv_nearby_filter).performClick();
        // Reopening the filter and tapping the same tags again clears each pick, so the Beijing
        // school returns first to the tags and then to the deck.
        settleAll();
        find(filter.findViewById(R.id.tfl_locs), "上海").performClick();
        settleAll();
        assertNotNull(find(filter.findViewById(R.id.tfl_schs), "北京财经学院"));
        find(filter.findViewById(R.id.tfl_schs), "上海商学院").performClick();
        settleAll();
        assertNotNull(find(deck, "北京财经学院"));
    }

    @Test
    public void aLocationFixAfterTheDeckLoadedShowsTheShownSchoolsDistances() throws Exception {
        // After reseeding with this school, which lies in another city, the deck holds three
        // cards.
        reseed(new JSONObject().put("academies", new JSONArray().put(new JSONObject().put("academyId", "904")
                .put("academyName", "天津职业学院").put("position", "117.20,39.08").put("cityId", "120100"))));
        // Location permissions are granted so the app can receive a fix; until one arrives, the
        // cards show no distance.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ViewGroup deck = circleTab(2).getChildAt(2).findViewById(R.id.scv_container);
        assertEquals(3, deck.getChildCount());
        assertFalse(deck.getChildAt(2).findViewById(R.id.tv_distance).isShown());

        // The fix comes only after the deck has loaded, so distances must be filled into cards
        // already shown; with this fix the Beijing school measures 0.00km and the next card
        // 10.29km, both to two decimals.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.35);
        here.setLatitude(39.99);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        settleAll();
        assertEquals("北京财经学院", text(deck.getChildAt(2), R.id.tv_name));
        assertEquals("0.00km", text(deck.getChildAt(2), R.id.tv_distance));
        assertEquals("首都职业学院", text(deck.getChildAt(1), R.id.tv_name));
        assertEquals("10.29km", text(deck.getChildAt(1), R.id.tv_distance));
        assertTrue(deck.getChildAt(0).findViewById(R.id.tv_distance).isShown());
    }
}
