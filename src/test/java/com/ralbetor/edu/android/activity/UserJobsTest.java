/*
 * Robolectric tests of the user page, follow and unfollow, the cover image, and the follow and
 * fans lists, run against the test server from ServerTest. Most tests log in as 13800000001, whose
 * own page is uid 1. Each test checks the screen and then asks the server, through call or
 * following, whether the change was stored. The tall-screen qualifier lets the short lists lay out
 * every row, so rows can be found by their text.
 */
package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.ServerTest;
import com.ralbetor.edu.android.account.AccountManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A user's page (someone else's: follow; one's own: the cover) and the follow and fans lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp") // a tall screen: every row of the short lists is laid out
public class UserJobsTest extends ServerTest {

    /**
     * Used to reach the popup window that the more button opens and the account the cover change
     * updates.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asks the server for page 1 of the logged-in user's follows, 20 per page, so length() is that
     * user's follow count. In the seed data that user follows 李老师 only, which is why the counts
     * below are 1 before and 0 after unfollowing 李老师.
     */
    private static JSONArray following() throws Exception {
        return call("App.Fans.FocusList", "type", "0", "page", "1", "perpage", "20").getJSONObject("data").getJSONArray("items");
    }

    @Test
    public void showsSomeonesPageAndFollowsAndUnfollows() throws Exception {
        logIn("13800000001", "123456");
        // uid 3 is another user, 王同学, so the page shows the follow button.
        UserPageActivity page = open(UserPageActivity.class, new Intent().putExtra("uid", "3"));
        ViewGroup list = page.findViewById(R.id.rv_list);
        assertNotNull(find(list, "王同学"));
        assertNotNull(find(list, "有没有一起备考自考的同学？"));
        // The profile tab shows the info block with the user's course.
        list.findViewById(R.id.ll_main).performClick(); // the profile tab
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_info).getVisibility());
        assertNotNull(find(list, "计算机科学与技术"));
        TextView follow = list.findViewById(R.id.tv_follow);
        assertEquals("+关注", follow.getText().toString());

        follow.performClick();
        settleAll();
        assertEquals("已关注", follow.getText().toString());
        // Following adds one: 1 becomes 2, and unfollowing takes it back to 1.
        assertEquals(2, following().length());
        follow.performClick();
        settleAll();
        assertEquals("+关注", follow.getText().toString());
        assertEquals(1, following().length());
    }

    @Test
    public void guestTappingFollowIsSentToLogIn() throws Exception {
        // No login here: the tap goes to LoginActivity and sends no request.
        UserPageActivity page = open(UserPageActivity.class, new Intent().putExtra("uid", "3"));
        page.findViewById(R.id.tv_follow).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void someonesPageShowsTheirCover() throws Exception {
        logIn("13800000001", "123456"); // who has no cover
        UserPageActivity page = open(UserPageActivity.class, new Intent().putExtra("uid", "2"));
        int colour;
        // Reads the cover straight from the server and takes its top-left pixel as the expected
        // colour. The view's pixel (10, 10) is compared with it, so the check holds only where the
        // image has the same colour at both points, as a plain fill does.
        try (InputStream in = new URL(server.getBaseUrl() + "/img/wall2.png").openStream()) {
            colour = BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
        ImageView cover = page.findViewById(R.id.iv_wall);
        // Polls up to 100 times, 100 ms apart, about 10 s in all, and stops early once the pixel
        // matches.
        for (int i = 0; i < 100 && ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(10, 10) != colour; i++) {
            Thread.sleep(100); // Glide decodes on threads of its own
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Repeats the check so that a timeout fails with both colours shown.
        assertEquals(colour, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(10, 10));
    }

    @Test
    public void changesTheCoverOfOwnPage() throws Exception {
        logIn("13800000001", "123456");
        // On one's own page the more button shows and follow is hidden.
        UserPageActivity page = open(UserPageActivity.class, new Intent().putExtra("uid", "1"));
        View more = page.findViewById(R.id.iv_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_follow).getVisibility());

        more.performClick();
        // The popup's content is a ListView; position 1 is the change-cover entry.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 1); // 更换封面
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // pick is handed the tap on the dialog's first item and the path of photo(), the image the
        // cover change works with.
        pick(page, () -> items.performItemClick(null, 0, 0), photo().getPath()); // its first item: 更改封面
        settleAll();

        // The account's background must be a url under the server's upload folder and equal to the
        // one App.User.MyWorld reports for uid 1. This shows the local account and the server
        // agree.
        String cover = AccountManager.getInstance(app).getAccount().getBackground();
        assertTrue(cover, cover.startsWith(server.getBaseUrl() + "/upload/"));
        assertEquals(cover, call("App.User.MyWorld", "uid", "1", "page", "1", "perpage", "20")
                .getJSONObject("data").getJSONObject("user").getString("background"));
    }

    @Test
    public void followListUnfollowsAndFansListShowsTheFans() throws Exception {
        logIn("13800000001", "123456");
        // Mode 0 is the follow list and mode 1 the fans list, both for uid 1.
        FansActivity follows = open(FansActivity.class, new Intent().putExtra("mode", 0).putExtra("uid", "1"));
        ViewGroup list = follows.findViewById(R.id.rv_list);
        row(list, "李老师").findViewById(R.id.iv_follow).performClick();
        settleAll();
        // 李老师 was the only follow, so the count drops to 0.
        assertEquals(0, following().length());

        FansActivity fans = open(FansActivity.class, new Intent().putExtra("mode", 1).putExtra("uid", "1"));
        assertNotNull(row(fans.findViewById(R.id.rv_list), "李老师"));
        // 李老师 and 王同学 follow user 1 in the seed data.
        assertNotNull(row(fans.findViewById(R.id.rv_list), "王同学"));
    }

    @Test
    public void fansListLoadsTheNextPageAtItsEndAlsoAfterAPullToRefresh() throws Exception {
        // Adds 22 fans, uids 122 down to 101, whose follow times fall by one at each step, so
        // names reads newest first: 粉丝22 … 粉丝1, then the two seeded fans. For i = 22 the phone is
        // 139000001 followed by 32, which is 13900000132.
        JSONArray users = new JSONArray(), follows = new JSONArray();
        List<String> names = new ArrayList<>();
        for (int i = 22; i >= 1; i--) {
            users.put(new JSONObject().put("uid", String.valueOf(100 + i)).put("phone", "139000001" + (10 + i)).put("userName", "粉丝" + i));
            follows.put(new JSONObject().put("uid", String.valueOf(100 + i)).put("focusUid", "1").put("time", 1720000000 + i));
            names.add("粉丝" + i);
        }
        names.addAll(List.of("王同学", "李老师"));
        // The expected list still ends with 王同学 and 李老师, so the seeded fans stay after reseeding.
        reseed(new JSONObject().put("users", users).put("follows", follows));
        logIn("13800000001", "123456");
        FansActivity fans = open(FansActivity.class, new Intent().putExtra("mode", 1).putExtra("uid", "1"));
        RecyclerView list = fans.findViewById(R.id.rv_list);
        // The first page holds 20 fans, 粉丝22 down to 粉丝3.
        assertEquals(names.subList(0, 20), texts(list, R.id.tv_name));

        // The support library keeps the refresh listener in the private field mListener. Reading
        // it by reflection triggers a refresh as a pull would; renaming that field breaks this
        // line.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fans.findViewById(R.id.srl_refresher))).onRefresh();
        settleAll();
        scrollToEnd(list);
        // All 24 names, in order and once each, show that the refresh reset paging: page 2 added
        // 粉丝2, 粉丝1 and the two seeded fans, with no repeats of page 1.
        assertEquals(names, texts(list, R.id.tv_name));
    }
}
