/*
 * Drives LoginActivity end to end against the ServerTest server, covering password login, WeChat
 * login and a rejected password. A successful login is checked three ways: the Account held by
 * AccountManager, a user_login broadcast, and the login screen finishing. A failed login is
 * checked by the absence of all three. weChatReply passes a WeChat auth response through
 * WXEntryActivity and returns the intent that screen starts. The test then hands that intent to a
 * LoginActivity with newIntent, the way a reply reaches an already open screen.
 */
package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.ServerTest;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {

    @Test
    public void memberLogsInAndTheAccountIsSaved() throws Exception {
        // logIn fills and submits the form for this member and hands back the LoginActivity, so
        // the rest of the test inspects what that one submission did.
        LoginActivity activity = logIn("13800000001", "123456");
        Application app = RuntimeEnvironment.getApplication();
        Account account = AccountManager.getInstance(app).getAccount();
        assertTrue(account.isLoggedIn());
        assertEquals("13800000001", account.getPhone());
        // Index 0 is the first broadcast sent since the test began; the login should be the only
        // thing that broadcasts here.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.ralbetor.edu.android.user_login", sent.getAction());
        // Finishing shows that the screen closes itself once the account is stored, rather than
        // waiting for the user.
        assertTrue(activity.isFinishing());
    }

    /** WeChat's answer to the login request, handed to WXEntryActivity as the WeChat app does: the screen it starts. */
    private static Intent weChatReply(String code) {
        // The entry screen is fully set up before onResp is called, the state it would be in when
        // the WeChat app launched it.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        // The transaction is given the same string that a login request from LoginActivity
        // carries, so the reply is treated as an answer to that login.
        resp.transaction = "login|activity.LoginActivity";
        // Earlier started intents are dropped so that nextStarted below returns the intent caused
        // by onResp, not one left over from setup.
        dropStarted();
        entry.onResp(resp);
        // onResp may only post its work to the main thread; idling the looper runs those tasks
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return nextStarted();
    }

    @Test
    public void weChatLoginSignsInABoundAccountAndBindsAPhoneToANewOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // newIntent reaches the running screen the same way as the WeChat reply, instead of
        // building a fresh screen from it.
        login.newIntent(weChatReply("wx_code_3"));
        settle();
        // The test server links wx_code_3 to an existing member, so this code leads straight to a
        // signed-in account with that member's phone.
        assertEquals("13800000003", account().getPhone());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is read rather than the first, because earlier setup in this test may
        // already have broadcast.
        assertEquals("com.ralbetor.edu.android.user_login", sent.get(sent.size() - 1).getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertTrue(login.get().isFinishing());

        // Logging out first means that whatever is logged in after the next reply must come from
        // that reply alone.
        AccountManager.getInstance(app).logout();
        Robolectric.buildActivity(LoginActivity.class).setup().newIntent(weChatReply("wx_code_new"));
        settle();
        // The code wx_code_new is linked to no member, so no one is signed in yet and the flow
        // moves on to phone binding.
        assertFalse(account().isLoggedIn());
        Intent bind = nextStarted();
        // The WeChat code travels to the bind screen as the "id" extra, which the bind request
        // later sends with the phone.
        assertEquals("wx_code_new", bind.getStringExtra("id"));
        BindPhoneActivity activity = open(BindPhoneActivity.class, bind);
        type(activity, R.id.et_user_phone, "13800000004");
        activity.findViewById(R.id.tv_get_code).performClick();
        settle();
        // The server is asked for the code it issued to this phone after tv_get_code was clicked,
        // so the form is filled with a code that will verify.
        type(activity, R.id.et_code, server.verificationCode("13800000004"));
        activity.findViewById(R.id.tv_bind).performClick();
        settle();
        // After binding, the new phone becomes the signed-in account.
        assertEquals("13800000004", account().getPhone());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndSavesNothing() throws Exception {
        // The phone is the same known member as in the first test, so the wrong password alone is
        // what makes the server refuse.
        LoginActivity activity = logIn("13800000001", "wrong");
        // The toast must show the server's own error text, not a generic message from the client.
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountManager.getInstance(activity).getAccount().isLoggedIn());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // The screen stays open so the user can try again.
        assertFalse(activity.isFinishing());
    }
}
