/*
 * Drives the mall screens as a signed-in member against the test server: book detail, cart,
 * addresses, order confirmation, payment, and the order list and detail. Robolectric records
 * started activities without running them. So each flow opens the next screen from the intent the
 * previous click started, and sends results back with receiveResult where the real system would.
 * The helpers addToCart and orderBookNow chain those steps for tests that only need their result.
 * The static CartActivity.checkedIds and the signed-in account are shared state, and logInMember
 * resets both before every test.
 */
package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.ServerTest;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.beans.CartBean;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The mall's jobs: a book's detail, the cart, addresses, placing and paying an order, the order list and detail. */
@RunWith(RobolectricTestRunner.class)
public class MallJobsTest extends ServerTest {

    /**
     * The application is used to read string resources for expected texts and to inspect
     * broadcasts and receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logInMember() throws Exception {
        // checkedIds is static, so without this clear, ticks from one test's cart would carry into
        // the next test's totals.
        CartActivity.checkedIds.clear(); // the cart's ticks outlive a screen, not the app
        // Member 13800000001 has a default address, which the order flows rely on.
        logIn("13800000001", "123456");
    }

    /**
     * Accepts the latest AlertDialog through its positive button, then settles so the request the
     * dialog starts has finished before the caller asserts.
     */
    private static void confirmDialog() throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleAll();
    }

    /** Adds the book to the cart on its detail screen. */
    private void addToCart(String bookId) throws Exception {
        // The book id travels as the "id" extra. settleAll waits for the add request so the cart
        // contains the line once this returns.
        open(BookDetailActivity.class, new Intent().putExtra("id", bookId)).findViewById(R.id.tv_cart).performClick();
        settleAll();
    }

    /** Orders book 1001 at once from its detail screen to the default address; the pay screen's intent. */
    private Intent orderBookNow() throws Exception {
        // Book detail's buy button starts OrderActivity, and the confirm screen's buy button
        // places the order against the default address. The returned intent carries the order's
        // "orderid" and "payprice" extras.
        Intent order = startedBy(open(BookDetailActivity.class, new Intent().putExtra("id", "1001")).findViewById(R.id.tv_buy));
        return startedBy(open(OrderActivity.class, order).findViewById(R.id.tv_buy));
    }

    // ---- book detail ----

    @Test
    public void bookIsAddedToTheCart() throws Exception {
        BookDetailActivity book = open(BookDetailActivity.class, new Intent().putExtra("id", "1001"));
        // Book 1001 is priced at 49.80 on the server; the cart and order totals below are
        // multiples and sums of that price.
        assertEquals("初级会计实务", text(book, R.id.tv_title));
        assertEquals("49.80", text(book, R.id.tv_price));
        book.findViewById(R.id.tv_cart).performClick();
        settleAll();
        assertEquals(app.getString(R.string.add2cart_succ), ShadowToast.getTextOfLatestToast());

        CartActivity cart = open(CartActivity.class, new Intent());
        // The title counts cart lines. With one book added once, it reads "(1)".
        assertEquals(app.getString(R.string.my_cart) + "(1)", text(cart, R.id.toolbar_center_title));
        // row finds the list item whose tv_goods_title has this text, so lines are looked up by
        // book rather than by position.
        assertEquals("1", text(row(cart, R.id.tv_goods_title, "初级会计实务"), R.id.tv_num));
    }

    @Test
    public void bookBoughtAtOnceGoesToPaymentAndIsShownInTheOrderListAndDeletedFromItsDetail() throws Exception {
        // startedBy clicks the view and returns the intent it started; where nothing starts, it
        // gives null, as the cart and address tests expect.
        Intent order = startedBy(open(BookDetailActivity.class, new Intent().putExtra("id", "1001")).findViewById(R.id.tv_buy));
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());

        OrderActivity confirm = open(OrderActivity.class, order);
        assertEquals("初级会计实务", text(confirm, R.id.tv_goods_title));
        assertEquals("x1", text(confirm, R.id.tv_goods_num));
        assertEquals("49.80", text(confirm, R.id.tv_total_price));
        assertEquals("收货人：张同学", text(confirm, R.id.tv_name));
        Intent pay = startedBy(confirm.findViewById(R.id.tv_buy));
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("49.80", pay.getStringExtra("payprice"));
        // Once payment starts, the confirm screen closes itself so that back does not return to an
        // order already placed.
        assertTrue(confirm.isFinishing());

        PayActivity payScreen = open(PayActivity.class, pay);
        assertEquals("订单金额", text(payScreen, R.id.tv_pay_type));
        assertEquals("￥49.80", text(payScreen, R.id.tv_pay_price));
        // The wallet balance comes from the server for this member and is shown next to the amount
        // to pay.
        assertEquals("余额：200.00元", text(payScreen, R.id.tv_wallet_remain));

        OrderListActivity list = open(OrderListActivity.class, new Intent());
        View row = row(list, R.id.tv_order_name, "初级会计实务");
        assertEquals("未支付", text(row, R.id.tv_order_status));
        assertEquals("49.80", text(row, R.id.tv_order_price));

        // The clickable row is the parent of its v_line divider; clicking it starts the order
        // detail.
        Intent detail = startedBy((View) row.findViewById(R.id.v_line).getParent());
        OrderDetailActivity shown = open(OrderDetailActivity.class, detail);
        // The detail's order number must match the id the pay intent carried, linking both screens
        // to the same order.
        assertEquals("订单编号：" + pay.getStringExtra("orderid"), text(shown, R.id.tv_order_no));
        assertEquals("未支付", text(shown, R.id.tv_order_status));
        // Paying again from the detail reuses the same order rather than placing a new one.
        Intent payAgain = startedBy(shown.findViewById(R.id.tv_order_pay));
        assertEquals(pay.getStringExtra("orderid"), payAgain.getStringExtra("orderid"));

        shown.findViewById(R.id.tv_order_delete).performClick();
        confirmDialog();
        assertEquals("订单删除成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(shown.isFinishing());
        // row over the decor view returns null when no item matches, which is how a deleted order
        // is shown to be gone from the still open list.
        assertNull(row(list.getWindow().getDecorView(), R.id.tv_order_name, "初级会计实务"));
    }

    @Test
    public void aSignedOutVisitorIsSentToLogInInsteadOfBuying() throws Exception {
        AccountManager.getInstance(app).logout();
        BookDetailActivity book = open(BookDetailActivity.class, new Intent().putExtra("id", "1001"));
        // Both the cart and buy buttons send a signed-out visitor to LoginActivity instead of
        // calling the server.
        assertEquals(LoginActivity.class.getName(), startedBy(book.findViewById(R.id.tv_cart)).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), startedBy(book.findViewById(R.id.tv_buy)).getComponent().getClassName());
    }

    // ---- cart ----

    @Test
    public void cartQuantityGoesUpAndTheTickedTotalFollows() throws Exception {
        addToCart("1001");
        CartActivity cart = open(CartActivity.class, new Intent());
        // Ticking a line selects its check view and adds its price to the total. One tick gives a
        // count of 1 and a total of 49.80.
        row(cart, R.id.tv_goods_title, "初级会计实务").findViewById(R.id.iv_goods_check).performClick();
        settleAll();
        assertEquals("结算(1)", text(cart, R.id.tv_buy));
        assertEquals("￥49.80", text(cart, R.id.tv_total_price));

        // Raising the quantity reloads the cart from the server. The line must keep its tick
        // through the reload, which is why ticks live in checkedIds rather than in the row.
        row(cart, R.id.tv_goods_title, "初级会计实务").findViewById(R.id.tv_inc).performClick();
        settleAll(); // the cart reloads, and the line keeps its tick
        View line = row(cart, R.id.tv_goods_title, "初级会计实务");
        assertEquals("2", text(line, R.id.tv_num));
        assertTrue(line.findViewById(R.id.iv_goods_check).isSelected());
        assertEquals("结算(1)", text(cart, R.id.tv_buy));
        // Two copies at 49.80 give 2 × 49.80 = 99.60. The ticked count stays 1, because it counts
        // lines, not copies.
        assertEquals("￥99.60", text(cart, R.id.tv_total_price));
    }

    @Test
    public void cartLineTakenBelowOneIsDeletedAfterConfirming() throws Exception {
        addToCart("1001");
        CartActivity cart = open(CartActivity.class, new Intent());
        // Lowering a quantity of 1 would go below one, so the screen asks before deleting. confirm
        // accepts that question.
        row(cart, R.id.tv_goods_title, "初级会计实务").findViewById(R.id.tv_dec).performClick();
        confirm();
        assertEquals(app.getString(R.string.my_cart) + "(0)", text(cart, R.id.toolbar_center_title));
        assertEquals("结算(0)", text(cart, R.id.tv_buy));
    }

    @Test
    public void checkedCartLinesAreDeleted() throws Exception {
        addToCart("1001");
        addToCart("1002");
        CartActivity cart = open(CartActivity.class, new Intent());
        cart.findViewById(R.id.tv_check_all).performClick();
        settleAll();
        assertEquals("结算(2)", text(cart, R.id.tv_buy));
        // Ticking all covers both books: 49.80 for 1001 plus 42.00 for 1002 gives 91.80.
        assertEquals("￥91.80", text(cart, R.id.tv_total_price));
        cart.findViewById(R.id.tv_delete_all).performClick();
        confirm();
        assertEquals(app.getString(R.string.my_cart) + "(0)", text(cart, R.id.toolbar_center_title));
        // The deleted line is checked through the decor view because row returns null when nothing
        // matches.
        assertNull(row(cart.getWindow().getDecorView(), R.id.tv_goods_title, "初级会计实务"));
    }

    @Test
    public void checkedCartLineIsCheckedOutAndLeavesTheCart() throws Exception {
        addToCart("1001");
        addToCart("1002");
        CartActivity cart = open(CartActivity.class, new Intent());
        // Only 1002 is ticked, so checkout must carry that one line and leave 1001 in the cart.
        row(cart, R.id.tv_goods_title, "经济法基础").findViewById(R.id.iv_goods_check).performClick();
        settleAll();
        Intent order = startedBy(cart.findViewById(R.id.tv_buy));
        // The ticked lines travel to the order screen as a parcelable "items" list.
        ArrayList<CartBean> items = order.getParcelableArrayListExtra("items");
        assertEquals(1, items.size());
        assertEquals("经济法基础", items.get(0).getTitle());

        OrderActivity confirm = open(OrderActivity.class, order);
        assertEquals("42.00", text(confirm, R.id.tv_total_price));
        assertEquals(PayActivity.class.getName(), startedBy(confirm.findViewById(R.id.tv_buy)).getComponent().getClassName());
        // The cart only learns that the order went through when it gets RESULT_OK for its order
        // request. It then reloads, dropping the ordered line and leaving one, 1001.
        shadowOf(cart).receiveResult(order, Activity.RESULT_OK, null);
        settleAll();
        assertEquals(app.getString(R.string.my_cart) + "(1)", text(cart, R.id.toolbar_center_title));
        assertNotNull(row(cart, R.id.tv_goods_title, "初级会计实务"));
    }

    @Test
    public void cartRefusesCheckoutAndDeleteWithNothingChecked() throws Exception {
        addToCart("1001");
        CartActivity cart = open(CartActivity.class, new Intent());
        // With nothing ticked, checkout starts nothing and warns instead.
        assertNull(startedBy(cart.findViewById(R.id.tv_buy)));
        assertEquals("您还没有选择商品", ShadowToast.getTextOfLatestToast());
        cart.findViewById(R.id.tv_delete_all).performClick();
        // Delete-all with nothing ticked shows its own warning, distinct from checkout's.
        assertEquals("您没有选择任何商品", ShadowToast.getTextOfLatestToast());
    }

    // ---- addresses ----

    /** Picks the first region of each level in the address screen's selector panel. */
    private static void pickFirstRegion(AddressActivity screen) {
        // Clicking the region field opens the selector panel in fl_container.
        screen.findViewById(R.id.ll_ssq).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl_container).getVisibility());
        // findList searches the panel for its list, so the test does not depend on the panel's
        // layout.
        ListView regions = findList(screen.findViewById(R.id.fl_container));
        // The same ListView shows each level in turn. Clicking position 0 four times takes the
        // first entry at each of the four levels, and the region text later has four parts.
        for (int level = 0; level < 4; level++) {
            regions.performItemClick(null, 0, 0);
        }
    }

    /**
     * Depth-first search returning the first ListView found at or under root, or null if there is
     * none.
     */
    private static ListView findList(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void orderGoesToANewAddressAddedAndChosenFromTheList() throws Exception {
        Intent order = startedBy(open(BookDetailActivity.class, new Intent().putExtra("id", "1001")).findViewById(R.id.tv_buy));
        OrderActivity confirm = open(OrderActivity.class, order);
        // Tapping the address on the confirm screen opens the address list in choose mode, flagged
        // by the "choose" extra.
        Intent choose = startedBy(confirm.findViewById(R.id.rl_address));
        assertTrue(choose.getBooleanExtra("choose", false));

        AddressListActivity list = open(AddressListActivity.class, choose);
        // The member's default address is already selected in the list.
        assertTrue(row(list, R.id.tv_name, "张同学").findViewById(R.id.iv_select).isSelected());
        Intent add = startedBy(list.findViewById(R.id.toolbar_right_title));
        AddressActivity editor = open(AddressActivity.class, add);
        // A new address has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.tv_addr_delete).getVisibility());
        ((EditText) editor.findViewById(R.id.et_addr_name)).setText("刘同学");
        ((EditText) editor.findViewById(R.id.et_addr_phone)).setText("13900000009");
        pickFirstRegion(editor);
        assertEquals("北京市 北京市 东城区 东华门街道", text(editor, R.id.tv_addr_ssq));
        // Choosing the last level closes the panel and writes the four names into tv_addr_ssq.
        assertEquals(View.GONE, editor.findViewById(R.id.fl_container).getVisibility());
        ((EditText) editor.findViewById(R.id.et_addr_detail)).setText("东四大街2号");
        editor.findViewById(R.id.toolbar_right_title).performClick();
        settleAll();
        assertEquals("地址保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // RESULT_OK tells the list screen that the addresses changed.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Passing the add intent's result back makes the list reload and show the new address.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        settleAll();
        // The new address is listed but not selected, since the order still uses the default.
        assertFalse(row(list, R.id.tv_name, "刘同学").findViewById(R.id.iv_select).isSelected());
        ((View) row(list, R.id.tv_name, "刘同学").findViewById(R.id.tv_detail).getParent().getParent()).performClick();
        assertTrue(list.isFinishing());
        Intent chosen = shadowOf(list).getResultIntent();
        // The result also carries a "total", here 2: the default address plus the new one.
        assertEquals(2, chosen.getIntExtra("total", 0));

        // Sending the chosen address back to the confirm screen replaces the shown receiver and
        // phone, and the order is placed to it.
        shadowOf(confirm).receiveResult(choose, Activity.RESULT_OK, chosen);
        assertEquals("收货人：刘同学", text(confirm, R.id.tv_name));
        assertEquals("13900000009", text(confirm, R.id.tv_phone));
        assertEquals(PayActivity.class.getName(), startedBy(confirm.findViewById(R.id.tv_buy)).getComponent().getClassName());

        // The order list opens with this member's newest order first, so the first v_line's row is
        // the order just placed.
        Intent detail = startedBy(((View) open(OrderListActivity.class, new Intent()).findViewById(R.id.v_line).getParent()));
        OrderDetailActivity shown = open(OrderDetailActivity.class, detail);
        assertEquals("收货人：刘同学", text(shown, R.id.tv_name));
        // The detail joins the four region names and the street with no spaces, unlike the
        // space-separated text in the editor.
        assertEquals("收货地址：北京市北京市东城区东华门街道东四大街2号", text(shown, R.id.tv_address));
    }

    @Test
    public void addressIsEditedFromTheList() throws Exception {
        AddressListActivity list = open(AddressListActivity.class, new Intent());
        View row = row(list, R.id.tv_name, "张同学");
        // The default address is marked with a visible tv_default label.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_default).getVisibility());
        Intent edit = startedBy(row.findViewById(R.id.ll_edit));
        AddressActivity editor = open(AddressActivity.class, edit);
        // The stored address has three region levels, so its text has three parts.
        assertEquals("北京市 北京市 海淀区", text(editor, R.id.tv_addr_ssq));
        ((EditText) editor.findViewById(R.id.et_addr_name)).setText("张同学家长");
        editor.findViewById(R.id.toolbar_right_title).performClick();
        settleAll();
        assertTrue(editor.isFinishing());

        // The editor's own result code is passed back, so the list reacts just as it would to what
        // the editor returned.
        shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        settleAll();
        assertNotNull(row(list, R.id.tv_name, "张同学家长"));
        // Only the name was changed; the phone stays the member's.
        assertEquals("13800000001", text(row(list, R.id.tv_name, "张同学家长"), R.id.tv_phone));
    }

    @Test
    public void addressIsDeletedFromItsEditor() throws Exception {
        AddressListActivity list = open(AddressListActivity.class, new Intent());
        Intent edit = startedBy(row(list, R.id.tv_name, "张同学").findViewById(R.id.ll_edit));
        AddressActivity editor = open(AddressActivity.class, edit);
        editor.findViewById(R.id.tv_addr_delete).performClick();
        settleAll();
        assertEquals("删除地址成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        // As with editing, the editor's result makes the list reload, and the deleted address must
        // be gone.
        shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        settleAll();
        assertNull(row(list.getWindow().getDecorView(), R.id.tv_name, "张同学"));
    }

    @Test
    public void addressFormRefusesMissingFieldsAndTheServerABadPhone() throws Exception {
        AddressActivity editor = open(AddressActivity.class, new Intent());
        View save = editor.findViewById(R.id.toolbar_right_title);
        // Checks run on the client in order: receiver name, then region. Those first two toasts
        // appear without any server request, so no settle is needed.
        save.performClick();
        assertEquals("请输入收货人", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.et_addr_name)).setText("刘同学");
        ((EditText) editor.findViewById(R.id.et_addr_phone)).setText("12345");
        ((EditText) editor.findViewById(R.id.et_addr_detail)).setText("东四大街2号");
        save.performClick();
        assertEquals("请选择省市区", ShadowToast.getTextOfLatestToast());
        // With a region picked, every field is present, so the form is sent and the server rejects
        // the five-digit phone.
        pickFirstRegion(editor);
        save.performClick();
        settleAll();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        // A rejected save keeps the editor open with what was typed.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void orderWithoutAnAddressIsRefused() throws Exception {
        AccountManager.getInstance(app).logout();
        logIn("13800000002", "123456"); // a member with no address
        Intent order = startedBy(open(BookDetailActivity.class, new Intent().putExtra("id", "1001")).findViewById(R.id.tv_buy));
        OrderActivity confirm = open(OrderActivity.class, order);
        // With no address, the confirm screen shows the add prompt in place of a receiver.
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.tv_add).getVisibility());
        // Buying is refused before any order is placed, so nothing is started.
        assertNull(startedBy(confirm.findViewById(R.id.tv_buy)));
        assertEquals("您还没有选择收货地址", ShadowToast.getTextOfLatestToast());
    }

    // ---- paying ----

    @Test
    public void alipayPaymentThatTheSdkDoesNotCompleteLeavesTheOrderUnpaid() throws Exception {
        PayActivity pay = open(PayActivity.class, orderBookNow());
        pay.findViewById(R.id.rl_alipay).performClick();
        // settle lets the payment request start; awaitToast then waits for the failure message,
        // which may come after the payment call returns.
        settle();
        String failed = awaitToast("支付失败");
        // The full message is used as the assertion text, so a wrong toast shows in the failure
        // report.
        assertTrue(failed, failed.startsWith("支付失败") && !failed.endsWith("9000"));
        settleAll();
        // A failed payment leaves the pay screen open for another try.
        assertFalse(pay.isFinishing());

        OrderListActivity list = open(OrderListActivity.class, new Intent());
        // The order stays unpaid on the server after the failed payment.
        assertEquals("未支付", text(row(list, R.id.tv_order_name, "初级会计实务"), R.id.tv_order_status));
    }

    @Test
    public void wechatPaymentTellsThatWechatIsNotInstalled() throws Exception {
        PayActivity pay = open(PayActivity.class, orderBookNow());
        pay.findViewById(R.id.rl_wxpay).performClick();
        settleAll();
        // Robolectric has no WeChat app installed, so the screen warns and does not start a
        // payment.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void reportedPaymentIsConfirmedAndTheOrderListOpens() throws Exception {
        Intent payIntent = orderBookNow();
        ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup();
        settleAll();
        // The server records the order as paid before the screen asks, so the later check finds it
        // paid.
        assertTrue(server.reportPaid(payIntent.getStringExtra("orderid")));
        // WeChat's pay callback hands "ok" back to the pay screen, which asks the server.
        pay.newIntent(new Intent(app, PayActivity.class).putExtra("status", "ok"));
        settleAll();
        // Once paid, the screen opens the order list and closes itself.
        assertEquals(OrderListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pay.get().isFinishing());

        Intent detail = startedBy(((View) open(OrderListActivity.class, new Intent()).findViewById(R.id.v_line).getParent()));
        OrderDetailActivity shown = open(OrderDetailActivity.class, detail);
        assertEquals("已支付", text(shown, R.id.tv_order_status));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.tv_pay_time).getVisibility());
        // A paid order shows its pay time and hides the unpaid block with its pay and delete
        // buttons.
        assertEquals(View.GONE, shown.findViewById(R.id.rl_unpaid).getVisibility());
    }

    @Test
    public void unpaidOrderIsNotConfirmed() throws Exception {
        ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class, orderBookNow()).setup();
        settleAll();
        // Unlike the test above, the server was never told the order is paid, so the same "ok"
        // status is refused.
        pay.newIntent(new Intent(app, PayActivity.class).putExtra("status", "ok"));
        settleAll();
        assertEquals("订单尚未支付", ShadowToast.getTextOfLatestToast());
        // The screen stays open so the member can still pay.
        assertFalse(pay.get().isFinishing());
    }

    // ---- orders ----

    @Test
    public void unpaidOrderIsPaidOrDeletedFromTheList() throws Exception {
        Intent pay = orderBookNow();
        OrderListActivity list = open(OrderListActivity.class, new Intent());
        // The row's own pay button reuses the order id from the first payment attempt.
        Intent payAgain = startedBy(row(list, R.id.tv_order_name, "初级会计实务").findViewById(R.id.tv_order_pay));
        assertEquals(PayActivity.class.getName(), payAgain.getComponent().getClassName());
        assertEquals(pay.getStringExtra("orderid"), payAgain.getStringExtra("orderid"));

        row(list, R.id.tv_order_name, "初级会计实务").findViewById(R.id.tv_order_delete).performClick();
        confirmDialog();
        assertNull(row(list.getWindow().getDecorView(), R.id.tv_order_name, "初级会计实务"));
    }

    @Test
    public void orderListTurnedWithTheScreenListensForOrderChangesOnce() throws Exception {
        // recreate destroys the first list screen and builds a second. If the first did not
        // unregister its receiver, or the second registered twice, the count below would exceed 1.
        Robolectric.buildActivity(OrderListActivity.class).setup().recreate();
        settleAll();
        // Exactly one receiver may listen for order_changed, whatever number of list screens have
        // existed.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("com.ralbetor.edu.android.order_changed")).count());
    }
}
