package com.ralbetor.edu.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    @Test
    public void loginReplyIsSavedReadBackAndLogoutClearsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject user = new JSONObject()
                .put("uid", "7").put("userName", "小明").put("sex", "1").put("uToken", "tok")
                .put("fansSum", 3).put("oa_token", "oa1").put("phone", "13800000000");
        new Account(user).saveToPreferences(app);

        Account read = AccountManager.getInstance(app).getAccount();
        assertTrue(read.isLoggedIn());
        assertEquals("7", read.getUid());
        assertEquals("小明", read.getUserName());
        assertEquals(1, read.getSex());
        assertEquals(3, read.getFansSum());
        assertEquals("tok", read.getUToken());
        assertTrue(read.hasOaToken());
        assertEquals("13800000000", read.getPhone());

        AccountManager.getInstance(app).logout();
        Account after = AccountManager.getInstance(app).getAccount();
        assertFalse(after.isLoggedIn());
        assertFalse(after.hasOaToken());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.ralbetor.edu.android.user_logout", sent.get(sent.size() - 1).getAction());
    }
}
