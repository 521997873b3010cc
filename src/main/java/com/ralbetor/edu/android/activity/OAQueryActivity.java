/*
 * Asks for a name and/or phone number and returns them to the caller as name and phone extras with
 * RESULT_OK. MyStudentActivity opens it for a result and turns the answer into a filtered list.
 * The toolbar title is the caller's title extra with a fixed suffix.
 */
package com.ralbetor.edu.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbetor.edu.android.R;

public class OAQueryActivity extends BaseActivity {

    private EditText nameInput;
    private EditText phoneInput;
    private TextView queryButton;
    private String name;
    private String phone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oa_query);
        // String concatenation turns a missing title extra into the text null before the suffix.
        initToolbar(getIntent().getStringExtra("title") + "查询");
        nameInput = findViewById(R.id.et_name);
        phoneInput = findViewById(R.id.et_phone);
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        phoneInput.setOnEditorActionListener(this::onEditorAction);
        queryButton = findViewById(R.id.tv_query);
        queryButton.setOnClickListener(this::onQueryClick);
        // Backing out leaves RESULT_CANCELED, which MyStudentActivity ignores.
        setResult(RESULT_CANCELED);
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The keyboard search action on the phone field goes through the query button, so both
        // paths share one validation.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            queryButton.performClick();
            return true;
        }
        return false;
    }

    private void onQueryClick(View v) {
        name = nameInput.getText().toString().trim();
        phone = phoneInput.getText().toString().trim();
        // At least one field must be filled. The other is returned as an empty string, never null.
        if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(name)) {
            showToast("请输入手机号或者姓名");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("name", name);
        intent.putExtra("phone", phone);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            hideKeyboard();
        }
    }
}
