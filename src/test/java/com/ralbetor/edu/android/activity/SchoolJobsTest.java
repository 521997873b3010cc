/*
 * Robolectric tests that drive the school screens against the test server from ServerTest: the
 * partner-school pager, the online application with its SMS code, and one school's news, enrolment
 * and activity lists. Each test opens an activity with an Intent and taps views by id. It then
 * checks the shown texts, the latest toast, the next started activity or the verification code the
 * server holds for a phone. choose picks a row in the list dialog that the last tap opened, and
 * fill types the three form fields.
 */
package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.ServerTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The school jobs: partner schools, applying online, and one school's news, enrolment courses and activities.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolJobsTest extends ServerTest {

    /** Taps the row that reads name in the list dialog on top. */
    private static void choose(String name) throws Exception {
        // The last dialog shown is the one the preceding tap opened; the cast holds only while
        // that dialog is an AlertDialog built from a list.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // getChildAt counts only the rows on screen, so the adapter position is shifted by
                // the first visible one: position 5 with row 3 at the top is child 2.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                settleAll();
                return;
            }
        }
        // Reached only when no row's text equals name; items are read through String.valueOf, so a
        // null item compares as "null".
        throw new AssertionError("no " + name + " in the dialog");
    }

    /**
     * Sets the three fields in one step; an empty string leaves a field blank, as the tests do
     * with the code before one is sent or with a name they don't need.
     */
    private static void fill(Activity activity, String name, String phone, String code) {
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_code)).setText(code);
    }

    @Test
    public void partnerTabsShowEachSchoolAndLeadToTheApplication() throws Exception {
        // The pager's first page belongs to the first partner school, with its description and one
        // of its courses.
        Activity partners = open(PartnerActivity.class, new Intent());
        List<String> shown = texts(content(partners));
        assertTrue(shown.toString(), shown.contains("北京财经学院是一所以经济管理为主的全日制本科院校。") && shown.contains("金融学"));
        ((ViewPager) partners.findViewById(R.id.vp_news)).setCurrentItem(1);
        // Settles after the page change so the second school's page is laid out before its text is
        // read.
        settleAll();
        assertTrue(texts(content(partners)).contains("上海商学院开设成人本专科教育。"));

        // Clears the started activities first, so the one read after the tap is the one the apply
        // button started.
        dropStarted();
        partners.findViewById(R.id.partner_reg).performClick();
        assertEquals(OnlineApplyActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void applyingOnlineWithTheSmsCodeSendsTheApplication() throws Exception {
        Activity apply = open(OnlineApplyActivity.class, new Intent());
        apply.findViewById(R.id.rl_school).performClick();
        choose("首都职业学院");
        assertEquals("首都职业学院", text(apply, R.id.tv_school));
        apply.findViewById(R.id.rl_course).performClick();
        choose("计算机科学与技术");
        assertEquals("计算机科学与技术", text(apply, R.id.tv_proj));

        // The code stays empty here, because the real one exists only after the server has sent
        // it.
        fill(apply, "王五", "13900000009", "");
        apply.findViewById(R.id.tv_get_code).performClick();
        settleAll();
        assertEquals(apply.getString(R.string.send_code_succ), ShadowToast.getTextOfLatestToast());
        // Disabled right after a successful send, so a second request waits for the countdown.
        assertFalse("the code button waits out its countdown", apply.findViewById(R.id.tv_get_code).isEnabled());
        // Reads the code the server stored for this phone; non-null shows the request reached it.
        String code = server.verificationCode("13900000009");
        assertNotNull(code);

        ((EditText) apply.findViewById(R.id.et_code)).setText(code);
        apply.findViewById(R.id.tv_apply).performClick();
        settleAll();
        assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
        assertTrue(apply.isFinishing());
        // Null after the application shows the server deletes the code once used, so it can't be
        // sent twice.
        assertNull("the server used the code up", server.verificationCode("13900000009"));
    }

    @Test
    public void applicationFromASchoolNeedsACourseAndTheRightCode() throws Exception {
        // The sid extra preselects school 901, shown by its name without opening the school
        // dialog.
        Activity apply = open(OnlineApplyActivity.class, new Intent().putExtra("sid", "901"));
        assertEquals("北京财经学院", text(apply, R.id.tv_school));
        fill(apply, "王五", "13900000009", "123456");
        // Tapped with no course chosen; the toast is read without settling, so this check runs
        // before any request.
        apply.findViewById(R.id.tv_apply).performClick();
        assertEquals(apply.getString(R.string.hint_choose_proj), ShadowToast.getTextOfLatestToast());

        apply.findViewById(R.id.rl_course).performClick();
        choose("会计学");
        apply.findViewById(R.id.tv_get_code).performClick();
        settleAll();
        String code = server.verificationCode("13900000009");
        // Picks a code that can't match by chance: if the server issued 000000 the test sends
        // 111111, otherwise 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        ((EditText) apply.findViewById(R.id.et_code)).setText(wrong);
        apply.findViewById(R.id.tv_apply).performClick();
        settleAll();
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
        // A rejected code leaves the form open for another try.
        assertFalse(apply.isFinishing());
    }

    @Test
    public void aDoubleTapOnGetCodeCountsDownASecondAtATime() throws Exception {
        // Only the phone is filled, which is enough to request a code.
        Activity apply = open(OnlineApplyActivity.class, new Intent());
        fill(apply, "", "13900000009", "");
        long start = System.currentTimeMillis();
        apply.findViewById(R.id.tv_get_code).performClick();
        apply.findViewById(R.id.tv_get_code).performClick();
        settle();
        Thread.sleep(2000); // the countdown ticks on a timer of its own
        // Runs the tasks queued on the main looper during the sleep, so the label shows the latest
        // tick.
        shadowOf(Looper.getMainLooper()).idle();
        String left = text(apply, R.id.tv_get_code);
        long seconds = (System.currentTimeMillis() - start) / 1000;
        // The label reads seconds left followed by " S", counted down from 60. After about 2 s,
        // "58 S" gives 60 - 58 = 2 ≤ 3 and passes. If the double tap had started two timers
        // ticking together, "56 S" gives 4 > 3 and fails.
        assertTrue(left + " after " + seconds + " s", 60 - Integer.parseInt(left.replace(" S", "")) <= seconds + 1);
    }

    @Test
    public void codeIsSentOnlyToAWholePhoneNumber() throws Exception {
        Activity apply = open(OnlineApplyActivity.class, new Intent());
        // With no phone the request is refused at once, with no settling before the toast.
        apply.findViewById(R.id.tv_get_code).performClick();
        assertEquals(apply.getString(R.string.error_need_phone), ShadowToast.getTextOfLatestToast());
        // Ten digits, one short of the eleven in the other test numbers.
        fill(apply, "", "1390000000", "");
        apply.findViewById(R.id.tv_get_code).performClick();
        settleAll();
        assertEquals(apply.getString(R.string.invalid_phone), ShadowToast.getTextOfLatestToast());
        // The short number gets no code stored on the server.
        assertNull(server.verificationCode("1390000000"));
    }

    @Test
    public void schoolNewsListsOnlyThatSchoolsNewsAndOpensOne() throws Exception {
        // The id extra selects school 901, whose news must exclude another school's.
        Activity news = open(SchoolNewsActivity.class, new Intent().putExtra("id", "901"));
        List<String> shown = texts(content(news));
        assertTrue(shown.toString(), shown.contains("北京财经学院招生简章"));
        assertFalse(shown.contains("首都职业学院开放日"));
        // tap returns the Intent the row's tap started; the item opens in WebActivity with a url
        // ending in its id.
        Intent item = tap(content(news), "北京财经学院招生简章");
        assertEquals(WebActivity.class.getName(), item.getComponent().getClassName());
        assertTrue(item.getStringExtra("url").endsWith("/id/410"));
    }

    @Test
    public void schoolEnrolmentAndActivitiesListThatSchoolsOwn() throws Exception {
        // Course 计算机科学与技术 belongs to another school in the application test, so it must not appear
        // for school 901.
        List<String> courses = texts(content(open(SchoolEnrollActivity.class, new Intent().putExtra("id", "901"))));
        assertTrue(courses.toString(), courses.contains("会计学") && courses.contains("工商管理"));
        assertFalse(courses.contains("计算机科学与技术"));

        // Activities follow the same rule: only school 901's are listed, and a tap opens one by
        // its id.
        Activity events = open(SchoolEventActivity.class, new Intent().putExtra("id", "901"));
        List<String> shown = texts(content(events));
        assertTrue(shown.toString(), shown.contains("北京财经学院招生咨询会"));
        assertFalse(shown.contains("首都职业学院技能大赛"));
        Intent item = tap(content(events), "北京财经学院招生咨询会");
        assertTrue(item.getStringExtra("url").endsWith("/id/501"));
    }
}
