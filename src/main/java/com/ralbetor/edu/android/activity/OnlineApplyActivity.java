/*
 * Drives an online application form. The user picks a school and a course from server-fetched
 * lists, enters a name and phone, requests an SMS code and submits. loadOptions fills parallel
 * name and id arrays and can preselect entries from the sid and cid intent extras; the row click
 * handlers fetch the lists again if they are still missing. A successful code request starts a
 * one-second Timer that counts down on the get-code button, and a successful submit finishes the
 * screen. Shared fields such as phone and the selected indexes carry values from the handlers into
 * the background tasks.
 */
package com.ralbetor.edu.android.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.network.NetUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineApplyActivity extends BaseActivity {

    /**
     * Indexes into schoolNames/schoolIds and courseNames/courseIds. A value of -1 means nothing is
     * chosen and blocks submission.
     */
    private int selectedSchool = -1;
    private int selectedCourse = -1;
    /**
     * Seconds left before a code can be requested again. It is set to 60 on a successful send and
     * decremented by CountTask on the Timer thread.
     */
    private int countdown = 0;
    private String name;
    private String phone;
    private String smsCode;
    private EditText nameInput;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView getCodeButton;
    private TextView applyButton;
    private View schoolRow;
    private View courseRow;
    /**
     * Each names array is parallel to its ids array, index for index. Both stay null until
     * loadOptions parses a success response.
     */
    private String[] schoolNames;
    private String[] schoolIds;
    private String[] courseNames;
    private String[] courseIds;
    private Timer countdownTimer;
    /**
     * Consumed once: set to null after the matching entry is selected, so later reloads do not
     * override the user's choice.
     */
    private String presetSchoolId;
    private String presetCourseId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_apply);
        setTitleRes(R.string.title_online_apply);
        presetSchoolId = getIntent().getStringExtra("sid");
        presetCourseId = getIntent().getStringExtra("cid");
        schoolRow = findViewById(R.id.rl_school);
        courseRow = findViewById(R.id.rl_course);
        nameInput = findViewById(R.id.et_name);
        phoneInput = findViewById(R.id.et_phone);
        codeInput = findViewById(R.id.et_code);
        getCodeButton = findViewById(R.id.tv_get_code);
        getCodeButton.setOnClickListener(this::onGetCodeClick);
        applyButton = findViewById(R.id.tv_apply);
        applyButton.setOnClickListener(this::onApplyClick);
        codeInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        codeInput.setOnEditorActionListener(this::onEditorAction);
        // -1 matches neither dialog branch, so this first fetch only fills the lists and applies
        // the preset ids.
        loadOptions(-1);
        schoolRow.setOnClickListener(this::onSchoolClick);
        courseRow.setOnClickListener(this::onCourseClick);
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            applyButton.performClick();
            return true;
        }
        return false;
    }

    private void onApplyClick(View v) {
        // Checks run in form order and stop at the first missing value with its matching hint.
        if (selectedSchool == -1) {
            showToastRes(R.string.hint_choose_school);
            return;
        }
        if (selectedCourse == -1) {
            showToastRes(R.string.hint_choose_proj);
            return;
        }
        // Values are stored in fields because postApply reads them from the background thread.
        name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToastRes(R.string.hint_input_name);
            return;
        }
        phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToastRes(R.string.hint_input_phone);
            return;
        }
        smsCode = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(smsCode)) {
            showToastRes(R.string.hint_input_code);
            return;
        }
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {
                return postApply(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleSubmitResult(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingRes(R.string.commiting);
            }

            protected void handleSubmitResult(String s) {
                // Loading is hidden first so every outcome clears it. A non-success ret shows the
                // server msg, while a parse error is only logged.
                super.onPostExecute(s);
                hideLoading();
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            showToast("报名成功");
                            finish();
                        } else {
                            showToast(json.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showToastRes(R.string.error_network_fail);
                }
            }

            protected String postApply(String... args) {
                Map<String, String> params = new HashMap<>();
                // The school is sent by id but the course by its display name; courseIds serves
                // only preset matching.
                params.put("academyId", schoolIds[selectedSchool]);
                params.put("coursesName", courseNames[selectedCourse]);
                params.put("name", name);
                params.put("phone", phone);
                params.put("smsCode", smsCode);
                return NetUtil.httpPost(OnlineApplyActivity.this, "App.Academy.ApplyOnline", params);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onGetCodeClick(View v) {
        // The phone must be present and exactly 11 characters long before a code is requested.
        // CodeTask reads this field.
        phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToastRes(R.string.error_need_phone);
            return;
        }
        if (phone.length() != 11) {
            showToastRes(R.string.invalid_phone);
            return;
        }
        new CodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown only when leaving for good, so the timer thread does not keep
        // running after the screen closes.
        if (isFinishing() && countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
    }

    private void onSchoolClick(View v) {
        // If the lists are still empty, the click refetches with type 0 so loadOptions opens the
        // school dialog once data arrives.
        if (schoolNames == null) {
            loadOptions(0);
        } else {
            showSchoolDialog();
        }
    }

    private void onCourseClick(View v) {
        if (courseNames == null) {
            loadOptions(1);
        } else {
            showCourseDialog();
        }
    }

    private void showSchoolDialog() {
        new AlertDialog.Builder(this).setItems(schoolNames, this::onSchoolSelected).create().show();
    }

    /**
     * Dialog callback: the chosen row index becomes selectedSchool, and that school's name is
     * shown in the row.
     */
    private void onSchoolSelected(DialogInterface dialogInterface, int which) {
        selectedSchool = which;
        TextView tvSchool = findViewById(R.id.tv_school);
        tvSchool.setText(schoolNames[selectedSchool]);
    }

    private void showCourseDialog() {
        new AlertDialog.Builder(this).setItems(courseNames, this::onCourseSelected).create().show();
    }

    /**
     * Dialog callback for courses: the chosen row index becomes selectedCourse, and its name is
     * shown in the project row.
     */
    private void onCourseSelected(DialogInterface dialogInterface, int which) {
        selectedCourse = which;
        TextView tvProj = findViewById(R.id.tv_proj);
        tvProj.setText(courseNames[selectedCourse]);
    }

    /**
     * Loads schools and courses; type 0 then shows the school dialog, type 1 the course dialog.
     */
    private void loadOptions(final int type) {
        // One endpoint returns both lists, so every call refills schools and courses together,
        // whichever row triggered it.
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {
                return fetchOptions(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleOptions(s);
            }

            protected void handleOptions(String s) {
                super.onPostExecute(s);
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                            JSONObject data = json.getJSONObject("data");
                            // optJSONArray returns null for a missing key, so length() then
                            // throws. The catch logs it, and the network-failure toast follows.
                            JSONArray schools = data.optJSONArray("academy");
                            schoolNames = new String[schools.length()];
                            schoolIds = new String[schools.length()];
                            for (int i = 0; i < schools.length(); i++) {
                                JSONObject school = schools.getJSONObject(i);
                                schoolNames[i] = school.getString("academyName");
                                schoolIds[i] = school.getString("academyId");
                            }
                            JSONArray courses = data.optJSONArray("courses");
                            courseNames = new String[courses.length()];
                            courseIds = new String[courses.length()];
                            for (int i = 0; i < courses.length(); i++) {
                                JSONObject course = courses.getJSONObject(i);
                                courseNames[i] = course.getString("coursesName");
                                courseIds[i] = course.getString("coursesId");
                            }
                            // The dialog for the clicked row opens before presets are applied.
                            if (type == 0) {
                                showSchoolDialog();
                            } else if (type == 1) {
                                showCourseDialog();
                            }
                            // Presets are matched by id after the arrays are built. On a match the
                            // preset is cleared and the row text updated, so a later refetch from
                            // a row click keeps the user's pick.
                            if (!TextUtils.isEmpty(presetSchoolId)) {
                                for (int i = 0; i < schoolIds.length; i++) {
                                    if (schoolIds[i].equals(presetSchoolId)) {
                                        presetSchoolId = null;
                                        selectedSchool = i;
                                        TextView tvSchool = findViewById(R.id.tv_school);
                                        tvSchool.setText(schoolNames[selectedSchool]);
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(presetCourseId)) {
                                for (int i = 0; i < courseIds.length; i++) {
                                    if (courseIds[i].equals(presetCourseId)) {
                                        presetCourseId = null;
                                        selectedCourse = i;
                                        TextView tvProj = findViewById(R.id.tv_proj);
                                        tvProj.setText(courseNames[selectedCourse]);
                                    }
                                }
                            }
                        } else {
                            showToast(json.getString("msg"));
                        }
                        // Returning here skips the network-failure toast for any parsed response,
                        // success or not.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }

            protected String fetchOptions(String... strings) {
                // No parameters are sent; the endpoint name is passed to NetUtil.httpPost.
                return NetUtil.httpPost(OnlineApplyActivity.this, "App.Academy.TeachingSchool", null);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests an SMS code for the phone field read by onGetCodeClick. On success it starts the
     * 60-second countdown and moves focus to the code input.
     */
    class CodeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            return postCode(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            onCodeResult(s);
        }

        protected String postCode(String... args) {
            Map<String, String> params = new TreeMap<>();
            params.put("phone", phone);
            return NetUtil.httpPost(OnlineApplyActivity.this, "App.Message.VerificationCode", params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingRes(R.string.please_wait);
        }

        protected void onCodeResult(String s) {
            super.onPostExecute(s);
            hideLoading();
            if (!TextUtils.isEmpty(s)) {
                try {
                    JSONObject json = new JSONObject(s);
                    if (json.getInt("ret") == NetUtil.SUCCESS_CODE) {
                        showToastRes(R.string.send_code_succ);
                        countdown = 60;
                        // Any previous Timer is cancelled and purged, then the field points at a new
                        // one that ticks every 1000 ms, starting at once.
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer.purge();
                        }
                        countdownTimer = new Timer();
                        countdownTimer.scheduleAtFixedRate(new CountTask(), 0, 1000);
                        codeInput.requestFocus();
                    } else {
                        showToast(json.getString("msg"));
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            showToastRes(R.string.error_network_fail);
        }
    }

    /**
     * Runs once per second on the Timer thread. It posts the button update to the UI thread and
     * then decrements countdown, so the update may see the value before or after that decrement.
     */
    class CountTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(this::updateCountdown);
            countdown--;
        }

        private void updateCountdown() {
            // Once the count has run out, the button is re-enabled with the resend label and the
            // timer is cancelled, ending the ticks. Until then the button stays disabled and shows
            // the seconds left, for example "42 S".
            if (countdown <= 0) {
                getCodeButton.setEnabled(true);
                getCodeButton.setText(R.string.label_resend);
                countdownTimer.cancel();
            } else {
                getCodeButton.setEnabled(false);
                getCodeButton.setText(String.valueOf(countdown) + " S");
            }
        }
    }

}
