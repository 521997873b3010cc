/*
 * Shows the staff member's bonus, the amount the OA login returned and the account keeps.
 */
package com.ralbetor.edu.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.AccountManager;

public class MyRewardActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_reward);
        initToolbar("我的奖金");
        TextView rewardView = findViewById(R.id.tv_reward);
        rewardView.setText(String.valueOf(AccountManager.getInstance(this).getAccount().getOaBonus()));
    }
}
