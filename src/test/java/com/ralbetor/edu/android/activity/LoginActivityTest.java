package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralbetor.edu.android.ServerTest;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {

    @Test
    public void memberLogsInAndTheAccountIsSaved() throws Exception {
        LoginActivity activity = logIn("13800000001", "123456");
        Application app = RuntimeEnvironment.getApplication();
        Account account = AccountManager.getInstance(app).getAccount();
        assertTrue(account.isLoggedIn());
        assertEquals("13800000001", account.getPhone());
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.ralbetor.edu.android.user_login", sent.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndSavesNothing() throws Exception {
        LoginActivity activity = logIn("13800000001", "wrong");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountManager.getInstance(activity).getAccount().isLoggedIn());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertFalse(activity.isFinishing());
    }
}
