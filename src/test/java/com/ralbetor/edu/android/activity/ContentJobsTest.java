/*
 * Exercises the content screens against the ServerTest server: the index tab with its banners and
 * its course and book cards, the drawer menu, news listing and search, events, course detail and
 * purchase, my courses and study, materials and exam papers, the showcase, the video screen and
 * the about page. Tests either build MainActivity and switch its tabs, or open a screen directly
 * with the Intent an earlier screen produced, so each hop is checked by the extras it carries.
 * Before a tap, dropStarted is called so that the start nextStarted returns belongs to that tap.
 * Several tests reseed the server first, or stop it, to see how the screens react to other data.
 */
package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.ServerTest;
import com.ralbetor.edu.android.beans.CartBean;
import com.ralbetor.edu.android.util.ThumbnailTransform;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The content jobs: the index tab, the drawer menu, news and search, events, courses and videos, materials, the school
 * showcase and the about page, done through the screens as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest extends ServerTest {

    /** The addresses that tapping each banner page opens in the web screen. */
    private List<String> bannerLinks(ViewPager banners) {
        // Taps every banner page the pager currently holds as a child and keeps the url of each
        // web screen started; a page without an address starts nothing, so the list can be shorter
        // than the number of pages.
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < banners.getChildCount(); i++) {
            // Clearing earlier starts first means a null from nextStarted reliably says this tap
            // opened nothing.
            dropStarted();
            banners.getChildAt(i).performClick();
            Intent started = nextStarted();
            if (started != null) {
                // Any start a banner makes must be the web screen, and its url extra is the
                // address collected.
                assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
                opened.add(started.getStringExtra("url"));
            }
        }
        return opened;
    }

    @Test
    public void indexShowsBannersCoursesAndBooksAndOpensItsEntries() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settleAll();
        ViewPager banners = main.findViewById(R.id.vp_banner);
        // The seed gives three banners, but only banner2 has an address, so bannerLinks returns a
        // single url.
        assertEquals(3, banners.getAdapter().getCount());
        List<String> shown = texts(main.findViewById(R.id.vp_video));
        assertTrue(shown.toString(), shown.contains("初级会计实务精讲"));
        assertTrue(texts(main.findViewById(R.id.vp_book)).contains("初级会计实务"));

        // Only the banner with an address opens it.
        assertEquals(List.of(server.getBaseUrl() + "/img/banner2.png"), bannerLinks(banners));

        // The course and book cards lead to their lists.
        assertEquals("2", tap(main.findViewById(R.id.vp_video), "初级会计实务精讲").getStringExtra("mode"));
        // Course cards open their list in mode "2" and book cards in mode "1", the same modes the
        // online and material entries below use.
        assertEquals("1", tap(main.findViewById(R.id.vp_book), "初级会计实务").getStringExtra("mode"));
        // The three arrays are parallel: entry i must start screens[i] with modes[i], where null
        // means no mode extra is sent; the three MaterialActivity entries differ only in mode.
        int[] entries = {R.id.ll_search, R.id.ll_school, R.id.ll_material, R.id.ll_online, R.id.ll_exam, R.id.iv_grid1};
        Class<?>[] screens = {SearchActivity.class, PartnerActivity.class, MaterialActivity.class, MaterialActivity.class,
                MaterialActivity.class, DeliShowActivity.class};
        String[] modes = {null, null, "1", "2", "3", null};
        for (int i = 0; i < entries.length; i++) {
            dropStarted();
            main.findViewById(entries[i]).performClick();
            Intent started = nextStarted();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(modes[i], started.getStringExtra("mode"));
        }
    }

    @Test
    public void courseAndBookThumbnailsOfOtherSizesAreCachedApart() throws Exception {
        // Glide keeps a load in its caches by its transformation: the index's course and book cards crop to other sizes.
        ThumbnailTransform course = new ThumbnailTransform(300, 200, 8);
        // The two transforms differ only in their first two arguments, swapped; both equality and
        // the disk cache key must tell them apart, since equal digests would mean a shared cache
        // entry.
        ThumbnailTransform book = new ThumbnailTransform(200, 300, 8);
        assertNotEquals(course, book);
        MessageDigest courseKey = MessageDigest.getInstance("SHA-256");
        MessageDigest bookKey = MessageDigest.getInstance("SHA-256");
        course.updateDiskCacheKey(courseKey);
        book.updateDiskCacheKey(bookKey);
        assertFalse(Arrays.equals(courseKey.digest(), bookKey.digest()));
    }

    @Test
    public void pullingTheIndexShowsTheServersNewBannersAndLinks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settleAll();
        // The reseed adds banner1 with an address, and {base} in the seed becomes the server's
        // address, as the expected urls show.
        reseed(new JSONObject("{\"banners\":[{\"tubm\":\"{base}/img/banner1.png\",\"url\":\"{base}/img/banner1.png\"}]}"));
        // SwipeRefreshLayout keeps its refresh listener in a private field; calling it directly
        // runs the same refresh that a pull would start.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.srl_refresher))).onRefresh();
        settleAll();
        List<String> opened = bannerLinks(main.findViewById(R.id.vp_banner));
        // Sorting removes any dependence on page order, and afterwards both banner1 and banner2
        // open their addresses.
        opened.sort(null);
        assertEquals(List.of(server.getBaseUrl() + "/img/banner1.png", server.getBaseUrl() + "/img/banner2.png"), opened);
    }

    @Test
    public void drawerMenuOpensItsCategoryWithSubTabsAndItems() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settleAll();
        main.findViewById(R.id.iv_menu).performClick();
        DrawerLayout drawer = main.findViewById(R.id.dl_drawer);
        // Fifty rounds of 20ms advance a second of looper time for the slide.
        for (int i = 0; i < 50; i++) { // the host draws no frames: drive the drawer's slide as frames would
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The drawer's category entry opens the category screen with id "1"; that screen shows the
        // category with its sub tabs, and an item in its pager opens the web page ending in item
        // 407.
        Intent menu = tap(main.findViewById(R.id.ll_menu_container), "学历教育");
        assertEquals(MenuContentActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("1", menu.getStringExtra("id"));

        Activity content = open(MenuContentActivity.class, menu);
        List<String> shown = texts(content(content));
        assertTrue(shown.toString(), shown.contains("学历教育") && shown.contains("成人高考") && shown.contains("自学考试"));
        Intent page = tap(content.findViewById(R.id.vp_pager), "成人高考复习计划");
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("/id/407"));
    }

    @Test
    public void newsTabListsNewsByNavAndOpensOne() throws Exception {
        // Adding ad 412 in nav 31 leaves the news list with two ad rows, the seed's and this one.
        reseed(new JSONObject().put("news", new JSONArray().put(new JSONObject().put("newsId", "412").put("navId", "31")
                .put("style", "ad").put("title", "会计考前冲刺班").put("time", 1714000000))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_info).performClick();
        settleAll();
        View pager = main.findViewById(R.id.vp_news);
        List<String> shown = texts(pager);
        // The nav title may sit in the pager or elsewhere on the screen, so either place is
        // accepted.
        assertTrue(shown.toString(), shown.contains("热点资讯") || texts(content(main)).contains("热点资讯"));
        assertTrue(shown.toString(), shown.contains("会计专业就业前景分析") && shown.contains("德立教育暑期课程优惠"));
        Intent item = tap(pager, "会计专业就业前景分析");
        assertEquals(WebActivity.class.getName(), item.getComponent().getClassName());
        assertTrue(item.getStringExtra("url").endsWith("/id/402"));

        // Each tap on the first visible dismiss icon removes that ad row; the second tap reaches
        // the added ad, while the ordinary news row stays.
        main.findViewById(R.id.iv_ads_delete).performClick(); // the ad row can be dismissed
        settleAll();
        assertFalse(texts(pager).contains("德立教育暑期课程优惠"));
        main.findViewById(R.id.iv_ads_delete).performClick(); // and the next ad further down
        settleAll();
        assertFalse(texts(pager).contains("会计考前冲刺班"));
        assertTrue(texts(pager).contains("会计专业就业前景分析"));
    }

    @Test
    public void newsTabSearchesByKeywordInTabsOfItsOwn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_info).performClick();
        settleAll();
        EditText field = main.findViewById(R.id.et_search);
        // Tapping the field shows the hot keywords; an empty keyword sends no search, and the
        // result panel stays hidden.
        field.performClick();
        settleAll();
        assertTrue(texts(main.findViewById(R.id.hot_tag_container)).contains("成人高考"));
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse("an empty keyword searches nothing", main.findViewById(R.id.ll_search_result).isShown());

        field.setText("会计");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settleAll();
        View results = main.findViewById(R.id.ll_search_result);
        // Results come in tabs of their own with an all tab, and the current tab lists the three
        // matching titles in this order.
        assertTrue(texts(results).contains("综合"));
        ViewPager tabs = main.findViewById(R.id.vp_search_news);
        assertEquals(List.of("初级会计备考指南", "会计专业就业前景分析", "2024年初级会计考试时间公布"),
                texts(tabs.getChildAt(tabs.getCurrentItem()), R.id.tv_news_title));
        // Cancel hides the results again.
        main.findViewById(R.id.tv_cancel_search).performClick();
        assertFalse(results.isShown());
    }

    @Test
    public void aNewsSearchSentBeforeTheTabsCameShowsItsResultsWhenTheyCome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settleAll();
        main.findViewById(R.id.tab_info).performClick();
        // executePendingTransactions attaches the news fragment so the search field exists, but
        // without settling its nav tabs have not arrived; the search sent now must still show once
        // they do.
        main.getSupportFragmentManager().executePendingTransactions();
        EditText field = main.findViewById(R.id.et_search);
        field.performClick();
        field.setText("会计");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settleAll();
        ViewPager tabs = main.findViewById(R.id.vp_search_news);
        assertEquals(List.of("初级会计备考指南", "会计专业就业前景分析", "2024年初级会计考试时间公布"),
                texts(tabs.getChildAt(tabs.getCurrentItem()), R.id.tv_news_title));
    }

    @Test
    public void searchShowsHotKeywordsFindsNewsKeepsHistoryAndCountsTheKeyword() throws Exception {
        Activity search = open(SearchActivity.class, new Intent());
        View hot = search.findViewById(R.id.hot_tag_container);
        // The hot keywords are on the screen as soon as it opens.
        assertTrue(texts(hot).toString(), texts(hot).containsAll(List.of("会计", "成人高考", "教师资格")));
        assertEquals("大家都在搜“会计”", ((EditText) search.findViewById(R.id.et_search)).getHint().toString());

        EditText field = search.findViewById(R.id.et_search);
        // This keyword matches exactly one news title.
        field.setText("备考");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settleAll();
        assertEquals(List.of("初级会计备考指南"), texts(search.findViewById(R.id.news_container), R.id.tv_news_title));

        // A new search screen shows the history and, from the server, the keyword among the hot ones.
        search.finish();
        // A new screen shows the history kept by the earlier one, and it shows the searched
        // keyword among the hot ones as the server now counts it.
        Activity again = open(SearchActivity.class, new Intent());
        assertTrue(texts(again.findViewById(R.id.his_tag_container)).contains("备考"));
        assertTrue(texts(again.findViewById(R.id.hot_tag_container)).contains("备考"));

        // A hot tag searches at once.
        tap(again.findViewById(R.id.hot_tag_container), "教师资格");
        // A hot tag also joins the history, so the third screen holds both keywords.
        assertEquals(List.of("教师资格笔试重点", "教师资格证考试改革解读"), texts(again.findViewById(R.id.news_container), R.id.tv_news_title));

        Activity third = open(SearchActivity.class, new Intent());
        assertTrue(texts(third.findViewById(R.id.his_tag_container)).containsAll(List.of("教师资格", "备考")));
        // Clearing empties the history on this screen and for any screen opened later.
        third.findViewById(R.id.clear).performClick();
        assertTrue(texts(third.findViewById(R.id.his_tag_container)).isEmpty());
        assertTrue(texts(open(SearchActivity.class, new Intent()).findViewById(R.id.his_tag_container)).isEmpty());
    }

    @Test
    public void searchListsAPageOfResultsOnceAndTheNextAtTheEnd() throws Exception {
        JSONArray news = new JSONArray();
        // Twenty-five items with rising times make item 25 the newest, and the list shows the
        // newest first.
        for (int i = 1; i <= 25; i++) {
            news.put(new JSONObject().put("newsId", String.valueOf(600 + i)).put("navId", "31").put("style", "news")
                    .put("title", "模拟题第" + i + "套").put("author", "题库").put("time", 1720000000 + i));
        }
        reseed(new JSONObject().put("news", news));
        Activity search = open(SearchActivity.class, new Intent());
        EditText field = search.findViewById(R.id.et_search);
        field.setText("模拟题");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settleAll();
        RecyclerView list = search.findViewById(R.id.news_container).findViewById(R.id.rv_list);
        List<String> titles = new ArrayList<>();
        // The first page holds 20 results, 25 down to 6; scrolling to the end fetches the
        // remaining five, 5 down to 1, which are appended below.
        for (int i = 25; i > 5; i--) {
            titles.add("模拟题第" + i + "套");
        }
        assertEquals(titles, texts(list, R.id.tv_news_title));

        scrollToEnd(list);
        titles.addAll(List.of("模拟题第5套", "模拟题第4套", "模拟题第3套", "模拟题第2套", "模拟题第1套"));
        assertEquals(titles, texts(list, R.id.tv_news_title));
    }

    @Test
    public void eventsTabListsGroupsByStationAndOpensOneOnlySignedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Events are listed with their status; a guest's tap leads to login, while a signed-in tap
        // opens the web page with the user token and group 601 in its query.
        main.findViewById(R.id.tab_event).performClick();
        settleAll();
        View events = main.findViewById(R.id.fragment_container);
        List<String> shown = texts(events);
        assertTrue(shown.toString(), shown.contains("初级会计周末冲刺营") && shown.contains("开团中"));
        Intent signedOut = tap(events, "初级会计周末冲刺营");
        assertEquals(LoginActivity.class.getName(), signedOut.getComponent().getClassName());

        logIn("13800000001", "123456");
        Intent signedIn = tap(events, "初级会计周末冲刺营");
        assertEquals(WebActivity.class.getName(), signedIn.getComponent().getClassName());
        assertTrue(signedIn.getStringExtra("url"), signedIn.getStringExtra("url").matches(".*uToken=\\w+&gid=601"));
    }

    @Test
    public void courseDetailShowsChaptersAndPlaysOnlyTheTrialClass() throws Exception {
        // Mode "2" lists online courses, and the card carries course id 2001.
        Activity online = open(MaterialActivity.class, new Intent().putExtra("mode", "2"));
        Intent detail = tap(online.findViewById(R.id.vp_pager), "初级会计实务精讲");
        assertEquals("2001", detail.getStringExtra("id"));

        Activity course = open(VideoDetailActivity.class, detail);
        assertEquals("299.00", ((TextView) course.findViewById(R.id.tv_price)).getText().toString());
        // The detail shows the price with two decimals and the counts of 2 chapters and 3 classes;
        // chapters start folded, so their classes are absent until the chapter row is tapped.
        assertEquals("课程共2章节，3课时", ((TextView) course.findViewById(R.id.tv_count)).getText().toString());
        assertNull(find(content(course), "1.1 会计概念")); // chapters start folded
        View chapter = (View) course.findViewById(R.id.iv_arrow).getParent();
        chapter.performClick();

        // The trial class plays video vid2001a without sign-in; the other class sends a guest to
        // login and, once signed in but not bought, starts nothing.
        Intent trial = tap(content(course), "1.1 会计概念");
        assertEquals(VideoActivity.class.getName(), trial.getComponent().getClassName());
        assertEquals("vid2001a", trial.getStringExtra("value"));
        Intent paidOnly = tap(content(course), "1.2 会计要素");
        assertEquals(LoginActivity.class.getName(), paidOnly.getComponent().getClassName());
        logIn("13800000001", "123456");
        assertNull("a class that is not a trial does not play before it is bought", tap(content(course), "1.2 会计要素"));
    }

    @Test
    public void buyingACourseOrdersItAndListsItInMyCoursesOncePaid() throws Exception {
        Activity course = open(VideoDetailActivity.class, new Intent().putExtra("id", "2001"));
        // Clearing earlier starts makes the buy tap's result the next one.
        dropStarted();
        course.findViewById(R.id.tv_buy).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        logIn("13800000001", "123456");
        // Once signed in, buy starts the order screen with one cart line of type "2" for goods
        // 2001.
        course.findViewById(R.id.tv_buy).performClick();
        Intent order = nextStarted();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        CartBean line = order.<CartBean>getParcelableArrayListExtra("items").get(0);
        assertEquals("2", line.getType());
        assertEquals("2001", line.getGoodsId());

        Activity orderScreen = open(OrderActivity.class, order);
        assertEquals("初级会计实务精讲", ((TextView) orderScreen.findViewById(R.id.tv_goods_title)).getText().toString());
        dropStarted();
        // Ordering starts the pay screen with the order id that reportPaid later uses.
        orderScreen.findViewById(R.id.tv_buy).performClick();
        settleAll();
        Intent pay = nextStarted();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());

        Activity mine = open(CourseActivity.class, new Intent());
        // Until the server is told the order is paid, the course is absent from my courses; after
        // reportPaid, a fresh screen lists it, and tapping it returns to the course detail.
        assertFalse("an unpaid course is not opened", texts(mine.findViewById(R.id.vp_course)).contains("初级会计实务精讲"));
        assertTrue(server.reportPaid(pay.getStringExtra("orderid")));
        Activity paid = open(CourseActivity.class, new Intent());
        Intent again = tap(paid.findViewById(R.id.vp_course), "初级会计实务精讲");
        assertEquals(VideoDetailActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("2001", again.getStringExtra("id"));
    }

    @Test
    public void myCoursesListBookedLiveClassesAndMyStudyTheExams() throws Exception {
        logIn("13800000001", "123456");
        Activity courses = open(CourseActivity.class, new Intent());
        ((ViewPager) courses.findViewById(R.id.vp_course)).setCurrentItem(1);
        settleAll();
        Intent booked = tap(courses.findViewById(R.id.vp_course), "专升本英语直播课");
        assertEquals(VideoDetailActivity.class.getName(), booked.getComponent().getClassName());
        assertEquals("2004", booked.getStringExtra("id"));

        Activity study = open(StudyActivity.class, new Intent());
        // The study screen's pager lists the exam papers shown for user 1.
        List<String> exams = texts(study.findViewById(R.id.vp_study));
        assertTrue(exams.toString(), exams.contains("初级会计实务模拟卷（一）") && exams.contains("2023年初级会计实务真题"));
    }

    @Test
    public void videoScreenPlaysItsAddressAndRefusesNone() throws Exception {
        // With a value the screen stays open and shows its title; without one it closes with an
        // address-error toast.
        Activity video = open(VideoActivity.class, new Intent().putExtra("title", "校园宣传片").putExtra("value", "vid801"));
        assertFalse(video.isFinishing());
        assertTrue(texts(content(video)).contains("校园宣传片"));

        Activity none = open(VideoActivity.class, new Intent().putExtra("title", "校园宣传片"));
        assertTrue(none.isFinishing());
        assertEquals("视频地址错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void materialsListBooksSortByPriceAndOpenABook() throws Exception {
        Activity materials = open(MaterialActivity.class, new Intent().putExtra("mode", "1"));
        View pager = materials.findViewById(R.id.vp_pager);
        List<String> shown = texts(pager);
        List<String> books = List.of("初级会计实务", "经济法基础", "中级财务管理");
        // retainAll keeps only the book titles in the order shown, so other text on the page does
        // not count.
        shown.retainAll(books);
        assertEquals(books, shown);
        materials.findViewById(R.id.tv_sort_price).performClick();
        settleAll();
        shown = texts(pager);
        shown.retainAll(books);
        // Sorting by price moves the second book ahead of the first.
        assertEquals(List.of("经济法基础", "初级会计实务", "中级财务管理"), shown);
        Intent book = tap(pager, "初级会计实务");
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        // A book card opens the book detail with id 1001.
        assertEquals("1001", book.getStringExtra("id"));
    }

    @Test
    public void materialsFilterByClass() throws Exception {
        Activity materials = open(MaterialActivity.class, new Intent().putExtra("mode", "1"));
        View pager = materials.findViewById(R.id.vp_pager);
        // The filter panel offers tags by class; picking one tag leaves only the one matching
        // book, and tapping it again restores all three.
        materials.findViewById(R.id.tv_filter).performClick();
        settleAll();
        List<String> filters = texts(pager);
        assertTrue(filters.toString(), filters.containsAll(List.of("初级会计", "中级会计", "平装", "精装")));
        tap(pager, "精装");
        List<String> books = List.of("初级会计实务", "经济法基础", "中级财务管理");
        List<String> shown = texts(pager);
        shown.retainAll(books);
        assertEquals(List.of("经济法基础"), shown);
        tap(pager, "精装"); // taps the pick off: every class again
        shown = texts(pager);
        shown.retainAll(books);
        assertEquals(3, shown.size());
    }

    @Test
    public void materialsTopButtonAfterTheTabsFailedToLoadKeepsTheScreen() throws Exception {
        // With the server stopped, the tab request fails and shows the network error toast, and
        // the top button must not then close the screen.
        server.stop(); // no network
        Activity materials = open(MaterialActivity.class, new Intent().putExtra("mode", "1"));
        assertEquals(materials.getString(R.string.error_network_fail), ShadowToast.getTextOfLatestToast());
        materials.findViewById(R.id.iv_top).performClick();
        assertFalse(materials.isFinishing());
    }

    @Test
    public void examPapersOpenOnlySignedIn() throws Exception {
        // Exam papers need sign-in: a guest is sent to login, and once signed in the same tap
        // opens the paper in the web screen.
        Activity exams = open(MaterialActivity.class, new Intent().putExtra("mode", "3"));
        View pager = exams.findViewById(R.id.vp_pager);
        Intent signedOut = tap(pager, "初级会计实务模拟卷（一）");
        assertEquals(LoginActivity.class.getName(), signedOut.getComponent().getClassName());
        logIn("13800000001", "123456");
        Intent paper = tap(pager, "初级会计实务模拟卷（一）");
        assertEquals(WebActivity.class.getName(), paper.getComponent().getClassName());
    }

    @Test
    public void showcaseShowsPicturesAndPlaysAVideo() throws Exception {
        Activity show = open(DeliShowActivity.class, new Intent());
        ViewPager pager = show.findViewById(R.id.vp_show);
        List<String> pictures = texts(pager);
        assertTrue(pictures.toString(), pictures.contains("2024届毕业典礼"));
        // The pictures are on the first page and the video on the second, whose tap opens the
        // video screen with value vid801.
        pager.setCurrentItem(1);
        settleAll();
        Intent video = tap(pager, "校园宣传片");
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("vid801", video.getStringExtra("value"));
    }

    /** The colour in the middle of the picture that the image view shows, or 0. */
    private static int middle(ImageView view) {
        // Anything other than a bitmap counts as 0, so the wait loop in the about test keeps
        // waiting.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /**
     * Native graphics decode real pixels, so the picture shown can be compared by colour with the
     * file the server serves.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutShowsTheServersPicture() throws Exception {
        Activity about = open(AboutActivity.class, new Intent());
        // The screen's first text is the about title.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_about), texts(content(about)).get(0));
        Bitmap served;
        // The picture is fetched directly from the server and decoded so its top-left colour can
        // be read.
        try (InputStream in = new URL(server.getBaseUrl() + "/img/about.png").openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        int colour = served.getPixel(0, 0);
        ImageView picture = about.findViewById(R.id.iv_bg);
        // The loop allows up to 100 rounds of 100ms, ten seconds, and idles the main looper each
        // time so Glide's result can reach the view.
        for (int i = 0; i < 100 && middle(picture) != colour; i++) { // Glide decodes on threads of its own
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(colour, middle(picture));
    }
}
