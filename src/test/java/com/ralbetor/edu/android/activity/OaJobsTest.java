/*
 * Robolectric tests for the staff-side screens and the member's tuition fees, run against the test
 * server that ServerTest provides. Most tests log the member in and then the staff account through
 * the same LoginActivity. The staff login adds an OA token while the member stays logged in.
 * Screens are opened from the intents that a tap started. A result that a started screen sets is
 * handed back to its caller with receiveResult, which then starts the next screen. Assertions read
 * the texts of lists and the latest toast or dialog.
 */
package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.ServerTest;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.network.NetUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The staff OA jobs (staff login, student lists, follow-ups, fees, exams, graduates, reward) and the member's tuition
 * fees.
 */
@RunWith(RobolectricTestRunner.class)
public class OaJobsTest extends ServerTest {

    /**
     * Its shadow queues the activities started during a test, and getNextStartedActivity takes
     * them off in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the activity so that callers can check whether it finished or which result it set.
     */
    private LoginActivity logIn(Intent intent, String user, String password) throws Exception {
        LoginActivity activity = open(LoginActivity.class, intent);
        type(activity, R.id.et_user_name, user);
        type(activity, R.id.et_user_pwd, password);
        activity.findViewById(R.id.btn_login).performClick();
        settle();
        return activity;
    }

    /**
     * Logs in the member first, then staff. The tests expect the staff login to add an OA token on
     * top of the member session, not to replace it.
     */
    private void logInStaff() throws Exception {
        logIn(new Intent(), "13800000001", "123456");
        logIn(new Intent(), "staff01", "123456");
    }

    /** The child of the group (a list's row, a menu cell) that shows the text. */
    private static View showing(ViewGroup group, String text) {
        texts(group);
        // Scans only the direct children and returns the first one whose subtree texts contain the
        // exact string. It returns null when none does, so a caller that chains findViewById fails
        // with a NullPointerException when the row is absent.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** The account tab's menu cell of the title. */
    private MainActivity accountTab() throws Exception {
        // Builds and sets up a fresh MainActivity on each call, then taps the account tab and
        // settles so the menu is laid out before it is searched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_account).performClick();
        settle();
        return main;
    }

    private static View menu(MainActivity main, String title) {
        // Works in two steps: first the child of the item container holding the title (a menu
        // group), then the cell within that group holding it, which is the view whose click starts
        // the screen.
        return showing((ViewGroup) showing(main.findViewById(R.id.item_container), title), title);
    }

    @Test
    public void staffLogsInFromTheMenuAndReachesTheirStudents() throws Exception {
        logIn(new Intent(), "13800000001", "123456");
        MainActivity main = accountTab();
        // With only the member logged in, the student menu entry starts the login screen instead
        // of the student list.
        Intent login = startedBy(menu(main, "我的学生"));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = open(LoginActivity.class, new Intent(login));
        // Opened from that menu intent, the login screen asks for a staff account, as its hint
        // shows.
        assertEquals("请输入员工账号", ((TextView) activity.findViewById(R.id.et_user_name)).getHint().toString());
        type(activity, R.id.et_user_name, "staff01");
        type(activity, R.id.et_user_pwd, "123456");
        activity.findViewById(R.id.btn_login).performClick();
        settle();

        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(account().hasOaToken());
        assertEquals("13800000001", account().getPhone()); // still the member
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The menu screen moves on only once the login's OK result is handed back to it, and then
        // it starts the student list.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(MyStudentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongStaffPasswordIsRefused() throws Exception {
        logIn(new Intent(), "13800000001", "123456");
        // A refused staff login must leave the member session and the open login screen as they
        // were.
        LoginActivity activity = logIn(new Intent(), "staff01", "wrong");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(account().hasOaToken());
        assertTrue(account().isLoggedIn());
        assertFalse(activity.isFinishing());
    }

    /** The texts of the student list page. */
    private static List<String> page(ViewPager pager, int index) {
        return texts(pager.getChildAt(index));
    }

    @Test
    public void listsTheThreeKindsOfStudents() throws Exception {
        logInStaff();
        ViewPager pager = open(MyStudentActivity.class, new Intent()).findViewById(R.id.vp_pager);
        // The pager is turned to its last page and settled, so the three lists are loaded before
        // they are read by child index.
        pager.setCurrentItem(2);
        settle();
        // Judging by the asserted texts, page 0 holds students with their latest follow-up note,
        // page 1 registered students with yes/no flags, and page 2 graduates with school and year.
        assertTrue(page(pager, 0).containsAll(List.of("刘一", "陈二", "张三", "电话沟通，意向专升本")));
        assertTrue(page(pager, 1).containsAll(List.of("刘一", "孙四", "专升本", "是", "否")));
        assertTrue(page(pager, 2).containsAll(List.of("刘一", "张同学", "首都职业学院", "2023")));
    }

    @Test
    public void filtersEachStudentListByTheQueriedName() throws Exception {
        logInStaff();
        // The name and an empty phone arrive as extras, and each of the three lists must be
        // filtered by them.
        MyStudentActivity students = open(MyStudentActivity.class, new Intent().putExtra("name", "刘一").putExtra("phone", ""));
        ViewPager pager = students.findViewById(R.id.vp_pager);
        pager.setCurrentItem(2);
        settle();
        // others[i] is a student that page i shows without the filter, so finding it means that
        // page ignored the query.
        String[] others = {"陈二", "孙四", "张同学"};
        for (int i = 0; i < 3; i++) {
            assertTrue(page(pager, i).contains("刘一"));
            assertFalse(others[i], page(pager, i).contains(others[i]));
        }
        // A filtered screen hides the toolbar's query entry.
        assertFalse(students.findViewById(R.id.toolbar_right_title).isShown());
    }

    @Test
    public void savesAFollowUpAndShowsItInTheDetail() throws Exception {
        logInStaff();
        MyStudentActivity students = open(MyStudentActivity.class, new Intent());
        ViewPager pager = students.findViewById(R.id.vp_pager);
        ViewGroup list = ((View) pager.getChildAt(0)).findViewById(R.id.rv_list);
        // The follow button on 陈二's row starts the follow-up screen with that student's id.
        Intent follow = startedBy(showing(list, "陈二").findViewById(R.id.tv_follow));
        assertEquals("5002", follow.getStringExtra("id"));

        OAFollowActivity activity = open(OAFollowActivity.class, follow);
        // An empty note is refused on the spot, since the toast is read without settling.
        activity.findViewById(R.id.tv_follow).performClick();
        assertEquals("请输入跟进内容", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_follow, "约好周六来校参观");
        activity.findViewById(R.id.tv_follow).performClick();
        settle();
        assertEquals("跟进成功！", ShadowToast.getTextOfLatestToast());
        // On success the follow-up screen finishes itself.
        assertTrue(activity.isFinishing());

        // follow_update reloads the list, which shows the new follow-up on its row
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        // The row is searched afresh because a reload can rebind or replace the views found
        // before.
        View row = showing(list, "陈二");
        assertTrue(texts(row).contains("约好周六来校参观"));
        // The detail screen is started by the container of the follow-up text, not by the text
        // view itself.
        Intent detail = startedBy((View) row.findViewById(R.id.tv_stu_fcontent).getParent());
        FollowDetailActiviry details = open(FollowDetailActiviry.class, detail);
        List<String> shown = texts(details.findViewById(R.id.rv_list));
        assertTrue(shown.toString(), shown.containsAll(List.of("约好周六来校参观", "赵老师")));
    }

    @Test
    public void aRefusedFollowUpSaysWhyAndCanBeTriedAgain() throws Exception {
        logInStaff();
        Account account = account();
        // A token the server refuses, saved to preferences so that screens opened afterwards read
        // it.
        account.setOaToken("expired");
        account.saveToPreferences(app);
        OAFollowActivity activity = open(OAFollowActivity.class, new Intent().putExtra("id", "5002"));
        type(activity, R.id.et_follow, "电话未接通");
        activity.findViewById(R.id.tv_follow).performClick();
        settle();
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // After the refusal the screen stays open, so the note can be sent again.
        assertFalse(activity.isFinishing());
        // The loading dialog shown during the request must be dismissed when the request fails.
        assertFalse("the loading dialog is left up", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void queriesTheFeesReceived() throws Exception {
        logInStaff();
        QueryFeeActivity all = open(QueryFeeActivity.class, new Intent());
        // Without a query, fees of several students are listed.
        assertTrue(texts(all.findViewById(R.id.rv_list)).containsAll(List.of("刘一", "孙四", "SJ2024001", "报名费")));

        // The toolbar's right title opens the query form for a result.
        Intent query = startedBy(all.findViewById(R.id.toolbar_right_title));
        OAQueryActivity form = open(OAQueryActivity.class, new Intent(query));
        form.findViewById(R.id.tv_query).performClick();
        // With neither a phone nor a name, the form refuses before setting any result.
        assertEquals("请输入手机号或者姓名", ShadowToast.getTextOfLatestToast());
        type(form, R.id.et_phone, "13900000004");
        form.findViewById(R.id.tv_query).performClick();
        // The form returns its input as a result. Handing that result to the list screen makes it
        // start a new, filtered list, which is taken from the started-activity queue.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(all).receiveResult(query, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        QueryFeeActivity found = open(QueryFeeActivity.class, shadowOf(app).getNextStartedActivity());
        List<String> shown = texts(found.findViewById(R.id.rv_list));
        assertTrue(shown.contains("孙四"));
        assertFalse(shown.contains("刘一"));
        // Like the student lists, the filtered fee list hides the query entry.
        assertFalse(found.findViewById(R.id.toolbar_right_title).isShown());
    }

    @Test
    public void aMemberSeesOnlyTheirOwnExamResultsAfterTheStaffLogin() throws Exception {
        logIn(new Intent(), "13800000001", "123456");
        MainActivity main = accountTab();
        // The exam menu also goes through the staff login while no OA token is held. After the
        // login's OK result, the exam list is started.
        Intent login = startedBy(menu(main, "我的成绩"));
        logIn(new Intent(login), "staff01", "123456");
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        MyExamActivity exams = open(MyExamActivity.class, shadowOf(app).getNextStartedActivity());
        List<String> shown = texts(exams.findViewById(R.id.rv_list));
        // Only this member's results are listed: 张同学's scores appear and another student's name
        // does not.
        assertTrue(shown.toString(), shown.containsAll(List.of("张同学", "230", "高等数学", "88")));
        assertFalse(shown.contains("刘一"));
    }

    @Test
    public void listsTheGraduatesAndShowsTheReward() throws Exception {
        logInStaff();
        MainActivity main = accountTab();
        // With staff already logged in, the graduate menu entry starts its list directly, without
        // a login step.
        GraduateActiviry graduates = open(GraduateActiviry.class, startedBy(menu(main, "毕业管理")));
        List<String> shown = texts(graduates.findViewById(R.id.rv_list));
        assertTrue(shown.toString(), shown.containsAll(List.of("刘一", "BY2024001", "已毕业", "孙四", "待毕业")));

        MyRewardActivity reward = open(MyRewardActivity.class, startedBy(menu(main, "我的奖励")));
        assertEquals("350", ((TextView) reward.findViewById(R.id.tv_reward)).getText().toString());
    }

    @Test
    public void paysATuitionFeeWhichStaysUnpaidUntilThePaymentIsReported() throws Exception {
        logIn(new Intent(), "13800000001", "123456");
        // Tuition fees need only the member login.
        FeeActivity fees = open(FeeActivity.class, startedBy(menu(accountTab(), "学费缴纳")));
        ViewGroup list = fees.findViewById(R.id.rv_list);
        assertFalse(showing(list, "专业：计算机科学与技术").findViewById(R.id.tv_pay_fee).isEnabled()); // settled
        // The unpaid row's pay button starts the pay screen with the fee's amount and order id as
        // extras.
        Intent pay = startedBy(showing(list, "专业：会计学").findViewById(R.id.tv_pay_fee));
        assertEquals("6800.00", pay.getStringExtra("payprice"));

        PayActivity activity = open(PayActivity.class, pay);
        // The Alipay attempt is expected to fail in the test run. awaitToast returns the whole
        // failure text for the check that follows.
        activity.findViewById(R.id.rl_alipay).performClick();
        String failed = awaitToast("支付失败");
        assertTrue(failed, !failed.endsWith("9000"));
        Map<String, String> params = new HashMap<>();
        params.put("orderid", pay.getStringExtra("orderid"));
        // Confirming the order with the server is refused while it is unpaid, and the failed
        // payment starts no screen.
        assertEquals("订单尚未支付", new JSONObject(NetUtil.httpPost(app, "App.DeLiPay.Ok", params)).getString("msg"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the payment service reports the order paid, a reopened fee list shows the row
        // settled.
        assertTrue(server.reportPaid(pay.getStringExtra("orderid")));
        list = open(FeeActivity.class, new Intent()).findViewById(R.id.rv_list);
        assertFalse(showing(list, "专业：会计学").findViewById(R.id.tv_pay_fee).isEnabled());
    }

    @Test
    public void anUnpaidFeeBelowAScreenOfSettledOnesCanBePaid() throws Exception {
        JSONArray settled = new JSONArray(); // more than a screen: the unpaid row takes a row scrolled off
        // Builds sixteen settled fees with ids 5210 to 5225, each inserted a millisecond after the
        // one before.
        for (int i = 0; i < 16; i++) {
            settled.put(new JSONObject().put("id", String.valueOf(5210 + i)).put("mobile", "13800000001")
                    .put("majorname", "法学" + i).put("shouldrecvmoney", 100).put("isokflag", 1).put("inserttime", 1714800000000L + i));
        }
        // The server is reseeded with these fees before the member logs in and opens the list.
        reseed(new JSONObject().put("oaRegisterFees", settled));
        logIn(new Intent(), "13800000001", "123456");
        RecyclerView list = open(FeeActivity.class, new Intent()).findViewById(R.id.rv_list);
        // Scrolling to the end binds the unpaid row into a view reused from a settled row, as the
        // comment above says.
        scrollToEnd(list);
        View fee = showing(list, "专业：会计学");
        // Both checks catch state left by a settled row on the reused view: the pay button must be
        // enabled and the title must have the colour asserted below.
        assertTrue(fee.findViewById(R.id.tv_pay_fee).isEnabled());
        assertEquals(0xFF333333, ((TextView) fee.findViewById(R.id.tv_fee_title)).getCurrentTextColor());
    }
}
