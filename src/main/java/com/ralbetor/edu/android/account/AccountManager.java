/*
 * Process-wide access point for the stored account: one lazily created instance keeps the
 * application context, getAccount reads a fresh Account from preferences on every call, and logout
 * clears it and announces the logout.
 */
package com.ralbetor.edu.android.account;

import android.content.Context;
import android.content.Intent;

import com.ralbetor.edu.android.util.DeviceUtil;

public class AccountManager {
    private static AccountManager instance;
    private Context context;

    private AccountManager(Context context) {
        this.context = context;
    }

    public static AccountManager getInstance(Context context) {
        synchronized (AccountManager.class) {
            if (instance == null) {
                instance = new AccountManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    public Account getAccount() {
        return new Account(context);
    }

    /**
     * The stored account is wiped before the broadcast goes out, so receivers that read it see a
     * logged-out account.
     */
    public void logout() {
        // overwrite the stored account with an empty one
        new Account().saveToPreferences(context);
        new DeviceUtil(context).reset();
        context.sendBroadcast(new Intent("com.ralbetor.edu.android.user_logout"));
    }
}
