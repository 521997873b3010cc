/*
 * Robolectric tests for the points screen (tasks, daily sign-in, points history, the mall and its
 * exchange history) and for the wallet (balance, recharge, withdrawal). They run against
 * ServerTest's test server, with the member logged in before each test. Changes to points and
 * balance are checked by reopening a screen and reading the amount it now shows; for example, 120
 * points less a 50-point exchange shows 70. Menu items and the pull-to-refresh listener are
 * invoked directly, the listener through reflection. Results from started screens come back
 * through receiveResult or a new intent.
 */
package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.ServerTest;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The points' jobs (tasks, daily sign-in, history, the points mall and its history) and the wallet's (recharge, withdraw). */
@RunWith(RobolectricTestRunner.class)
public class PointsWalletJobsTest extends ServerTest {

    /**
     * Its shadow queues the activities started during a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logInMember() throws Exception {
        // Logs the member in before each test. The tests assume a seeded start of 120 points and a
        // 200.00 balance.
        logIn("13800000001", "123456");
    }

    // ---- points ----

    @Test
    @Config(qualifiers = "h1600dp") // every task row on screen at once
    public void taskListShowsThePointsAndWhichTasksAreDone() throws Exception {
        ScoreActivity score = open(ScoreActivity.class, new Intent());
        assertEquals("120", text(score, R.id.tv_score));
        assertEquals("已经完成", text(row(score, R.id.tv_task_title, "注册账号"), R.id.tv_task_op));
        assertEquals("自动领取", text(row(score, R.id.tv_task_title, "上传头像"), R.id.tv_task_op));
        assertEquals("+20积分", text(row(score, R.id.tv_task_title, "上传头像"), R.id.tv_task_score));

        // The task titles are recorded before the refresh so they can be compared with those after
        // it.
        List<String> tasks = texts(content(score), R.id.tv_task_title);
        // SwipeRefreshLayout keeps its listener in the private field mListener, so the field is
        // read by reflection and the listener is called as a pull to refresh would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(score.findViewById(R.id.srl_refresher))).onRefresh();
        settleAll();
        // A refresh that appended to the list instead of replacing it would show a task twice and
        // fail here.
        assertEquals("a pull to refresh lists each task once", tasks, texts(content(score), R.id.tv_task_title));
    }

    @Test
    public void dailySignInGivesPointsOnceADay() throws Exception {
        ScoreActivity score = open(ScoreActivity.class, new Intent());
        TextView sign = score.findViewById(R.id.tv_sign);
        assertEquals("点击签到", sign.getText().toString());
        sign.performClick();
        settle();
        // The success dialog is a custom one with its own title and content views.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("签到成功", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("+5积分", ((TextView) shown.findViewById(R.id.content)).getText().toString());
        assertEquals("已签到", sign.getText().toString());
        assertFalse(sign.isEnabled());
        assertEquals("已经完成", text(row(score, R.id.tv_task_title, "每日签到"), R.id.tv_task_op));

        ScoreActivity again = open(ScoreActivity.class, new Intent());
        // A freshly opened screen shows 120 + 5 = 125, and sign-in stays disabled.
        assertEquals("125", text(again, R.id.tv_score));
        assertFalse(((TextView) again.findViewById(R.id.tv_sign)).isEnabled());
    }

    /** Taps the item of the points screen's records menu. */
    private Intent startedByMenu(ScoreActivity score, int item) throws Exception {
        // Builds the options menu off screen. Its first item holds a submenu whose items the
        // callers use as 0 for the points history and 1 for the exchange history.
        MenuBuilder menu = new MenuBuilder(score);
        score.onCreateOptionsMenu(menu);
        MenuItemImpl records = (MenuItemImpl) menu.getItem(0).getSubMenu().getItem(item);
        // Empties the queue of started activities, so the next entry is the one this menu item
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop the screens started before
        }
        // invoke returns true when the item was handled.
        assertTrue(records.invoke());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pointsHistoryListsTheRecordsNewestFirst() throws Exception {
        ScoreActivity score = open(ScoreActivity.class, new Intent());
        // Signs in first so that the history has a fresh record to list.
        score.findViewById(R.id.tv_sign).performClick();
        settleAll();
        Intent history = startedByMenu(score, 0);
        ScoreHisActivity records = open(ScoreHisActivity.class, history);
        // Both the sign-in record (5) and an older 80-point record are listed, and the no-data
        // view is hidden.
        assertEquals("5积分", text(row(records, R.id.tv_his_title, "每日签到"), R.id.tv_his_score));
        assertEquals("80积分", text(row(records, R.id.tv_his_title, "老用户积分"), R.id.tv_his_score));
        assertEquals(View.GONE, records.findViewById(R.id.ll_no_data).getVisibility());
    }

    /** The points screen turned to its mall page. */
    private ScoreActivity openMall() throws Exception {
        ScoreActivity score = open(ScoreActivity.class, new Intent());
        ((ViewPager) score.findViewById(R.id.vp_task)).setCurrentItem(1);
        settleAll();
        return score;
    }

    @Test
    public void mallItemIsExchangedForPointsAndShownInTheExchangeHistory() throws Exception {
        ScoreActivity mall = openMall();
        View notebook = row(mall, R.id.tv_mall_title, "德立笔记本");
        assertEquals("50积分", text(notebook, R.id.tv_mall_score));
        assertEquals("还剩20件", text(notebook, R.id.tv_mall_left));
        notebook.findViewById(R.id.tv_mall_buy).performClick();
        settleAll();
        // A successful exchange is confirmed with an AlertDialog.
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("兑换成功", shadowOf(done).getTitle().toString());

        MallHisActivity history = open(MallHisActivity.class, startedByMenu(mall, 1));
        View record = row(history, R.id.tv_mall_title, "德立笔记本");
        assertEquals("50积分", text(record, R.id.tv_mall_score));
        // A new exchange record starts out as unprocessed.
        assertEquals("未处理", text(record, R.id.tv_mall_buy));
        // Shows 120 − 50 = 70 after the exchange.
        assertEquals("70", text(open(ScoreActivity.class, new Intent()), R.id.tv_score));
    }

    @Test
    public void mallItemExchangedJustBeforeLeavingTheScreenShowsNoDialogOnIt() throws Exception {
        ScoreActivity mall = openMall();
        row(mall, R.id.tv_mall_title, "德立笔记本").findViewById(R.id.tv_mall_buy).performClick();
        // The back press comes right after the tap, so the exchange reply reaches a finishing
        // screen.
        mall.onBackPressed();
        settleAll();
        assertTrue(mall.isFinishing());
        // That reply must show no dialog on the finishing screen, yet the exchange still goes
        // through, as the 70 points show.
        assertFalse("no dialog on the left screen", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("70", text(open(ScoreActivity.class, new Intent()), R.id.tv_score));
    }

    @Test
    public void mallRefusesAnItemBeyondThePointsOrOutOfStock() throws Exception {
        ScoreActivity mall = openMall();
        // The thermos costs more than the member's points and the textbook is out of stock.
        // Neither exchange may take points, so 120 remains.
        row(mall, R.id.tv_mall_title, "保温杯").findViewById(R.id.tv_mall_buy).performClick();
        settleAll();
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
        row(mall, R.id.tv_mall_title, "初级会计实务教材").findViewById(R.id.tv_mall_buy).performClick();
        settleAll();
        assertEquals("该商品已兑换完", ShadowToast.getTextOfLatestToast());
        assertEquals("120", text(open(ScoreActivity.class, new Intent()), R.id.tv_score));
    }

    @Test
    public void emptyExchangeHistorySaysSo() throws Exception {
        // The member has no exchanges, so the empty view shows its text.
        MallHisActivity history = open(MallHisActivity.class, new Intent());
        assertEquals("还没有兑换记录哦~", text(history, R.id.tv_no_data));
    }

    // ---- wallet ----

    @Test
    public void walletShowsTheBalanceAndTheRecordsByMonth() throws Exception {
        WalletActivity wallet = open(WalletActivity.class, new Intent());
        assertEquals("200.00", text(wallet, R.id.tv_balance));
        View month = wallet.findViewById(R.id.fl_header);
        // The first month header and its first record, a 200.00 recharge, are read.
        assertEquals("2024年04月", text(wallet, R.id.tv_date));
        assertEquals("+200.00", text(wallet, R.id.tv_account));
        assertEquals("账户充值", text(wallet, R.id.tv_title));
        // Tapping the month header collapses its records.
        month.performClick();
        assertEquals(View.GONE, wallet.findViewById(R.id.ll_subcontainer).getVisibility());
    }

    @Test
    public void rechargeIsPaidOnlyOnceThePaymentIsReportedAndThenFillsTheWallet() throws Exception {
        WalletActivity wallet = open(WalletActivity.class, new Intent());
        Intent charge = startedBy(wallet.findViewById(R.id.ll_charge));
        // mode 1 opens the pay screen as a recharge: an amount label and input, and no option to
        // pay from the wallet.
        assertEquals(1, charge.getIntExtra("mode", 0));
        // The controller is kept so that the payment result can later be delivered as a new intent
        // to the same screen.
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, charge).setup();
        settleAll();
        PayActivity pay = controller.get();
        assertEquals("充值金额", text(pay, R.id.tv_pay_type));
        assertEquals(View.GONE, pay.findViewById(R.id.rl_wallet).getVisibility());
        ((EditText) pay.findViewById(R.id.et_charge)).setText("100");
        pay.findViewById(R.id.rl_alipay).performClick();
        settle();
        String failed = awaitToast("支付失败");
        assertTrue(failed, failed.startsWith("支付失败") && !failed.endsWith("9000"));
        // A failed payment keeps the screen open and leaves the balance at 200.00.
        assertFalse(pay.isFinishing());
        assertEquals("200.00", text(open(WalletActivity.class, new Intent()), R.id.tv_balance));

        // The payment service reports the recharge order that the screen handed to the SDK.
        Field orderId = PayActivity.class.getDeclaredField("orderId");
        // orderId is private, so it is read by reflection.
        orderId.setAccessible(true);
        assertTrue(server.reportPaid((String) orderId.get(pay)));
        // A new intent with status ok makes the screen check the order. Once it is paid, the
        // screen starts the wallet and finishes.
        controller.newIntent(new Intent(app, PayActivity.class).putExtra("status", "ok"));
        settleAll();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(WalletActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(pay.isFinishing());
        // Shows 200.00 + 100.00 = 300.00.
        assertEquals("300.00", text(open(WalletActivity.class, back), R.id.tv_balance));
    }

    @Test
    public void rechargeRefusesAnAmountOutsideTheRange() throws Exception {
        PayActivity pay = open(PayActivity.class, new Intent().putExtra("mode", 1));
        pay.findViewById(R.id.rl_alipay).performClick();
        // An empty amount is refused first, and then 0.5 is refused as an incorrect amount.
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        ((EditText) pay.findViewById(R.id.et_charge)).setText("0.5");
        pay.findViewById(R.id.rl_alipay).performClick();
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withdrawalWithinTheBalanceIsTakenFromTheWallet() throws Exception {
        WalletActivity wallet = open(WalletActivity.class, new Intent());
        Intent withdraw = startedBy(wallet.findViewById(R.id.ll_withdraw));
        WithDrawActivity form = open(WithDrawActivity.class, withdraw);
        // The form shows the balance that may be withdrawn.
        assertEquals("账户余额￥200.00", text(form, R.id.tv_balance));
        ((EditText) form.findViewById(R.id.et_money)).setText("50");
        ((EditText) form.findViewById(R.id.et_no)).setText("zhang@example.com");
        ((EditText) form.findViewById(R.id.et_name)).setText("张同学");
        form.findViewById(R.id.tv_ok).performClick();
        settleAll();
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        // The form's result code is handed back to the wallet, which then shows 200.00 − 50.00 =
        // 150.00 and a −50.00 withdrawal record.
        shadowOf(wallet).receiveResult(withdraw, shadowOf(form).getResultCode(), null);
        settleAll();
        assertEquals("150.00", text(wallet, R.id.tv_balance));
        assertEquals("-50.00", text(wallet, R.id.tv_account));
        assertEquals("提现", text(wallet, R.id.tv_title));
    }

    @Test
    public void withdrawalBeyondTheBalanceNotANumberOrWithoutAnAccountIsRefused() throws Exception {
        WithDrawActivity form = open(WithDrawActivity.class, new Intent());
        ((EditText) form.findViewById(R.id.et_money)).setText("250");
        ((EditText) form.findViewById(R.id.et_no)).setText("zhang@example.com");
        form.findViewById(R.id.tv_ok).performClick();
        // Three refusals in turn: 250 exceeds the 200.00 balance, then an empty account, then "."
        // which is not a number.
        assertEquals("可用余额不足", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_money)).setText("50");
        ((EditText) form.findViewById(R.id.et_no)).setText("");
        form.findViewById(R.id.tv_ok).performClick();
        assertEquals("请输入支付宝账户", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_money)).setText(".");
        ((EditText) form.findViewById(R.id.et_no)).setText("zhang@example.com");
        form.findViewById(R.id.tv_ok).performClick();
        // The "." case is settled before its toast is read, and none of the refusals closes the
        // form or changes the balance.
        settleAll();
        assertEquals("金额格式不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals("200.00", text(open(WalletActivity.class, new Intent()), R.id.tv_balance));
    }
}
