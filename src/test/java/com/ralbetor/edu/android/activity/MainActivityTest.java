/*
 * Runs MainActivity under Robolectric on the test server. The first test clicks each bottom tab in
 * turn and checks that the matching fragment is shown and the tab is selected. It then opens the
 * side drawer by stepping its slide animation by hand. The second test fires a refresh, switches
 * tabs and recreates the activity while loads are still pending. It also runs a PartnerActivity
 * through its whole lifecycle, then checks that the app still keeps the selected tab and fills the
 * index page with book data.
 */
package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;

import com.ralbetor.edu.android.DeliApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.ServerTest;
import com.ralbetor.edu.android.fragment.AccountFragment;
import com.ralbetor.edu.android.fragment.CircleFragment;
import com.ralbetor.edu.android.fragment.EventFragment;
import com.ralbetor.edu.android.fragment.IndexFragment;
import com.ralbetor.edu.android.fragment.NewsFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    @Test
    public void startsAndShowsEachTabWithTheDrawerOnTheFirst() throws Exception {
        // The Robolectric application must be the app's own class, because the screens rely on
        // what DeliApp sets up.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DeliApp);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] tabs = {R.id.tab_index, R.id.tab_info, R.id.tab_event, R.id.tab_discover, R.id.tab_account};
        // pages lines up index for index with tabs, so pages[i] is the fragment type tab i must
        // show.
        Class<?>[] pages = {IndexFragment.class, NewsFragment.class, EventFragment.class, CircleFragment.class,
                AccountFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            settle();
            // The activity tags each page fragment with its 1-based position. For example, the
            // third tab, tab_event, is looked up with the tag "3".
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(i + 1));
            assertTrue(pages[i].isInstance(shown));
            // Being of the right type is not enough: the fragment must also be visible, not added
            // but hidden behind another page.
            assertTrue(shown.isVisible());
            assertTrue(activity.findViewById(tabs[i]).isSelected());
        }

        // The drawer is checked from the first tab, where the menu button lives.
        activity.findViewById(R.id.tab_index).performClick();
        settle();
        DrawerLayout drawer = activity.findViewById(R.id.dl_drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        activity.findViewById(R.id.iv_menu).performClick();
        // The host draws no frames: drive the drawer's slide as frames would.
        for (int i = 0; i < 50; i++) {
            // Each computeScroll call advances the drawer's scroller by one frame's worth. Paired
            // with a 20 ms idle, 50 rounds give about one second of simulated time, long enough
            // for the slide to finish.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void turningOrLeavingTheScreensWhileTheyLoadKeepsTheAppRunning() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // SwipeRefreshLayout keeps its refresh listener in a private field. Reading it by
        // reflection lets the test fire a refresh with no swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.get().findViewById(R.id.srl_refresher))).onRefresh();
        // Each tab switch is committed at once with executePendingTransactions, but nothing is
        // settled. This way the earlier loads are still pending when the screen is recreated.
        for (int tab : new int[] {R.id.tab_info, R.id.tab_event, R.id.tab_account}) {
            main.get().findViewById(tab).performClick();
            main.get().getSupportFragmentManager().executePendingTransactions();
        }
        // recreate destroys the activity and builds a new one from its saved state while responses
        // for the old one are still in flight.
        main.recreate();
        // The PartnerActivity is created and destroyed before any of its loads can finish, so
        // their late replies arrive at a dead screen.
        Robolectric.buildActivity(PartnerActivity.class).create().start().stop().destroy();
        // settleAll then delivers every pending response. The test passes only if none of the late
        // replies makes the app crash.
        settleAll();
        assertTrue(main.get().findViewById(R.id.tab_account).isSelected()); // the turned screen keeps its tab
        main.get().findViewById(R.id.tab_index).performClick();
        settleAll();
        // Returning to the index page and settling must show a book title in the vp_book pager,
        // proving that loads after the stress still fill the page.
        assertTrue(texts(main.get().findViewById(R.id.vp_book)).contains("初级会计实务"));
    }
}
