/*
 * Changes the signed-in user's password. It is the reset screen (SMS code to the phone, then
 * App.User.ModificationPassword) under its own title, with the account's phone filled in.
 */
package com.ralbetor.edu.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.EditText;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;

public class ModifyPwdActivity extends ResetPwdActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar("修改密码");
        String phone = AccountManager.getInstance(this).getAccount().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            EditText phoneEdit = findViewById(R.id.et_phone);
            phoneEdit.setText(phone);
            phoneEdit.setEnabled(false);
        }
    }
}
