/*
 * Drives the account screens against the stub server, one test per job, and checks each outcome on
 * the screen, in the account singleton, in the app's broadcasts and in the server's own data. A
 * screen is reached the way the app reaches it: startedBy reads the intent a tap starts, open
 * builds that screen from it, and a finished screen's result goes back to its caller with
 * receiveResult. The helpers getCode, editOnProfile and messageRow hold the shared sequences.
 * ServerTest gives each test a new server and a fresh account singleton, so seeded users and
 * passwords start unchanged.
 */
package com.ralbetor.edu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.ServerTest;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.network.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The member's account jobs: register, reset and change the password, edit the profile, settings, messages, feedback
 * and the account tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends ServerTest {

    /**
     * Used for the network calls and for the shadows that record broadcasts and started screens.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The signed-in user as the server holds it. */
    private JSONObject serverUser() throws Exception {
        // Posts with no parameters through NetUtil, so it sends the session of whoever is signed
        // in; tests use it to confirm a change reached the server, not only the screen.
        return new JSONObject(NetUtil.httpPost(app, "App.User.Details", null)).getJSONObject("data");
    }

    /** Asks for the SMS code on the screen and types the code the server sent. */
    private void getCode(Activity screen, String phone) throws Exception {
        // The phone must already be typed, because the server issues a code only for the number
        // the screen sends.
        screen.findViewById(R.id.tv_get_code).performClick();
        settle();
        // settle has to run first; the sent-code toast appears only once the request's reply has
        // reached the main thread.
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // Reads the code the stub server issued for this phone, which stands in for reading the
        // SMS.
        type(screen, R.id.et_code, server.verificationCode(phone));
    }

    @Test
    public void registersWithAnSmsCodeAndIsLoggedIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen starts registration for a result; keeping the intent lets the result be
        // handed back to it later.
        Intent reg = startedBy(login.findViewById(R.id.btn_reg));
        RegActivity activity = open(RegActivity.class, reg);
        type(activity, R.id.et_user_phone, "13800000009");
        getCode(activity, "13800000009");
        type(activity, R.id.et_user_pwd, "secret9");
        activity.findViewById(R.id.tv_reg).performClick();
        settle();

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(account().isLoggedIn());
        assertEquals("13800000009", account().getPhone());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Index 0 because this is the first broadcast sent in the test.
        assertEquals("com.ralbetor.edu.android.user_login", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Feeding the success back to the login screen must finish it, as the user is now logged
        // in.
        shadowOf(login).receiveResult(reg, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        // Logging out and in again proves the password was stored by the server, not only kept in
        // the account.
        AccountManager.getInstance(app).logout();
        // logIn returns the login screen, which finishes only on a successful login.
        assertTrue(logIn("13800000009", "secret9").isFinishing());
    }

    @Test
    public void aWrongSmsCodeIsRefused() throws Exception {
        RegActivity activity = open(RegActivity.class, new Intent());
        type(activity, R.id.et_user_phone, "13800000009");
        getCode(activity, "13800000009");
        // Picks a code that surely differs from the issued one: if the server sent 000000, 111111
        // is typed, otherwise 000000.
        type(activity, R.id.et_code, "000000".equals(server.verificationCode("13800000009")) ? "111111" : "000000");
        type(activity, R.id.et_user_pwd, "secret9");
        activity.findViewById(R.id.tv_reg).performClick();
        settle();
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
        // A refused code must leave everything as it was: nobody logged in and the screen still
        // open.
        assertFalse(account().isLoggedIn());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resetsTheForgottenPassword() throws Exception {
        // Reaches the reset screen through the login screen's forgot button, as a user would.
        Intent reset = startedBy(Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.btn_forgot));
        ResetPwdActivity activity = open(ResetPwdActivity.class, reset);
        type(activity, R.id.et_phone, "13800000002");
        getCode(activity, "13800000002");
        type(activity, R.id.et_new_pwd, "newpass2");
        type(activity, R.id.et_confirm_pwd, "newpass2");
        activity.findViewById(R.id.tv_reset).performClick();
        settle();
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The seeded password no longer works, so the login screen stays open; the failed attempt
        // leaves no one logged in, so the next logIn starts clean.
        assertFalse(logIn("13800000002", "123456").isFinishing());
        assertTrue(logIn("13800000002", "newpass2").isFinishing());
    }

    @Test
    public void aResetWithTwoDifferentPasswordsIsRefused() throws Exception {
        ResetPwdActivity activity = open(ResetPwdActivity.class, new Intent());
        type(activity, R.id.et_phone, "13800000002");
        getCode(activity, "13800000002");
        type(activity, R.id.et_new_pwd, "newpass2");
        type(activity, R.id.et_confirm_pwd, "newpass3");
        activity.findViewById(R.id.tv_reset).performClick();
        settle();
        // The mismatch is caught before anything changes, which the still-working seeded password
        // on the next line confirms.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(logIn("13800000002", "123456").isFinishing());
    }

    @Test
    public void changesThePasswordFromTheSettings() throws Exception {
        logIn("13800000001", "123456");
        // The settings row starts the change-password screen; its intent is then opened as the
        // real screen.
        Intent modify = startedBy(open(SettingActivity.class, new Intent()).findViewById(R.id.rl_modify_pwd));
        ModifyPwdActivity activity = open(ModifyPwdActivity.class, modify);
        // The phone field comes filled from the signed-in account.
        assertEquals("13800000001", text(activity, R.id.et_phone));
        getCode(activity, "13800000001");
        type(activity, R.id.et_new_pwd, "changed1");
        type(activity, R.id.et_confirm_pwd, "changed1");
        activity.findViewById(R.id.tv_reset).performClick();
        settle();
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        // Logged out first, so the following login is checked against the password now held by the
        // server.
        AccountManager.getInstance(app).logout();
        assertTrue(logIn("13800000001", "changed1").isFinishing());
    }

    /** Edits a text of the profile on the screen that the row opens, and hands its result back. */
    private ProfileActivity editOnProfile(int row, Class<? extends Activity> editor, int input, String value) throws Exception {
        // Each call starts from a fresh login, which sends the first broadcast of the test.
        logIn("13800000001", "123456");
        ProfileActivity profile = open(ProfileActivity.class, new Intent());
        Intent edit = startedBy(profile.findViewById(row));
        Activity screen = open(editor, edit);
        type(screen, input, value);
        // The toolbar's right title acts as the save button on these editor screens.
        screen.findViewById(R.id.toolbar_right_title).performClick();
        settle();
        assertTrue(screen.isFinishing());
        // Hands the editor's own result code and intent to the profile screen, as the system would
        // when the editor closes.
        shadowOf(profile).receiveResult(edit, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Index 1 because the broadcast at index 0 comes from logging in.
        assertEquals("com.ralbetor.edu.android.profile_change", shadowOf(app).getBroadcastIntents().get(1).getAction());
        return profile;
    }

    @Test
    public void changesTheNickname() throws Exception {
        ProfileActivity profile = editOnProfile(R.id.rl_nick, SetNickActivity.class, R.id.et_nick, "小张");
        assertEquals("小张", text(profile, R.id.tv_nick));
        // The server keeps the nickname under userName.
        assertEquals("小张", serverUser().getString("userName"));
    }

    @Test
    public void changesTheSignature() throws Exception {
        ProfileActivity profile = editOnProfile(R.id.rl_desc, SetDescActivity.class, R.id.et_desc, "每天进步一点");
        assertEquals("每天进步一点", text(profile, R.id.tv_desc));
        // The server keeps the signature under my_marked.
        assertEquals("每天进步一点", serverUser().getString("my_marked"));
    }

    @Test
    public void changesTheSex() throws Exception {
        logIn("13800000001", "123456");
        ProfileActivity profile = open(ProfileActivity.class, new Intent());
        // The sex row opens a dialog instead of a new screen, so the choice is tapped inside the
        // latest dialog.
        profile.findViewById(R.id.rl_sex).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.fl_women).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The shown icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.women, shadowOf(((ImageView) profile.findViewById(R.id.iv_sex)).getDrawable()).getCreatedFromResId());
        // Choosing the women option stores 1 on the server.
        assertEquals("1", serverUser().getString("sex"));
    }

    @Test
    public void uploadsANewAvatar() throws Exception {
        logIn("13800000001", "123456");
        // Writes the embedded bytes to photo.png in the cache as the file to be picked.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        }
        // The permissions are granted before the tap; the test then expects the tap to start the
        // picker.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity profile = open(ProfileActivity.class, new Intent());
        Intent picker = startedBy(profile.findViewById(R.id.rl_avatar));
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // Drains screens started earlier, so the next intent read is the one the picker's result
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop the screens started before
        }
        // Answers as the picker does, with the chosen paths in the select_result list.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        Intent crop = shadowOf(app).getNextStartedActivity();
        // The crop screen receives the picked file's path.
        assertEquals(photo.getPath(), crop.getStringExtra("path"));

        CropActivity cropper = open(CropActivity.class, crop);
        // Selecting the crop sets a result right away, without settling.
        cropper.findViewById(R.id.tv_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Handing the crop result to the profile screen starts the upload; settle waits for its
        // reply.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        settle();

        assertEquals("更换头像成功", ShadowToast.getTextOfLatestToast());
        String avatar = serverUser().getString("userAvatar");
        // The stored avatar is a URL under the stub server's upload path, and the account keeps
        // the same value.
        assertTrue(avatar, avatar.startsWith(server.getBaseUrl() + "/upload/"));
        assertEquals(avatar, account().getUserAvatar());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a device does
    public void aPickedFileThatIsNoPictureIsNotCropped() throws Exception {
        File notes = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("no picture".getBytes());
        }
        // The crop screen is opened straight on a text file, with no picker in between.
        CropActivity cropper = open(CropActivity.class, new Intent().putExtra("path", notes.getPath()));
        cropper.findViewById(R.id.tv_select).performClick();
        // A file that cannot be decoded as a picture is cancelled instead of being returned as a
        // crop.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
    }

    @Test
    public void clearsTheCache() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "old.bin"))) {
            // 4096 bytes make the cache's shown size differ from its size after clearing.
            out.write(new byte[4096]);
        }
        SettingActivity activity = open(SettingActivity.class, new Intent());
        String before = text(activity, R.id.tv_cache);
        activity.findViewById(R.id.rl_cache).performClick();
        // Checked without settle, so clearing and its toast happen within the tap.
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getCacheDir(), "old.bin").exists());
        assertFalse(before.equals(text(activity, R.id.tv_cache)));
    }

    @Test
    public void logsOut() throws Exception {
        logIn("13800000001", "123456");
        SettingActivity activity = open(SettingActivity.class, new Intent());
        assertTrue(activity.findViewById(R.id.logout).isShown());
        activity.findViewById(R.id.logout).performClick();
        // Logging out takes effect within the tap, with no network wait.
        assertFalse(account().isLoggedIn());
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is checked, because earlier ones in the test came from logging in.
        assertEquals("com.ralbetor.edu.android.user_logout", sent.get(sent.size() - 1).getAction());
        // A settings screen opened while logged out hides the logout button.
        assertFalse(open(SettingActivity.class, new Intent()).findViewById(R.id.logout).isShown());
    }

    /** The row of the message kind on the message screen. */
    private static View messageRow(MessageActivity activity, String title) {
        // Each direct child of the container is one message kind; a kind is matched by any text
        // shown inside it, and null comes back when none shows the title.
        ViewGroup rows = activity.findViewById(R.id.ll_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(title)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void readsTheSystemMessages() throws Exception {
        logIn("13800000001", "123456");
        MessageActivity messages = open(MessageActivity.class, new Intent());
        View row = messageRow(messages, "系统通知");
        // The unread dot shows before the kind is opened.
        assertTrue(row.findViewById(R.id.tv_dot).isShown());
        Intent detail = startedBy(row);
        // Tapping hides the dot at once, before the detail screen is even opened.
        assertFalse(row.findViewById(R.id.tv_dot).isShown());
        // The system messages kind is passed to the detail screen as type 4.
        assertEquals("4", detail.getStringExtra("type"));

        MsgDetailActivity activity = open(MsgDetailActivity.class, detail);
        assertEquals("系统通知", text(activity, R.id.toolbar_center_title));
        // texts lays out the list so its rows can be read.
        assertTrue(texts(activity.findViewById(R.id.rv_list)).contains("欢迎使用德立教育，完成任务可以领取积分"));
        // Read once listed: the kind's dot stays off on the next visit, the others keep theirs.
        MessageActivity again = open(MessageActivity.class, new Intent());
        // A new message screen shows the system kind read and another kind still unread, so
        // reading one kind marks only that kind.
        assertFalse(messageRow(again, "系统通知").findViewById(R.id.tv_dot).isShown());
        assertTrue(messageRow(again, "评论我的").findViewById(R.id.tv_dot).isShown());
    }

    @Test
    public void sendsFeedback() throws Exception {
        AdviceActivity activity = open(AdviceActivity.class, new Intent());
        activity.findViewById(R.id.toolbar_right_title).performClick();
        // An empty form is refused with a prompt, which shows at once without settling.
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_advice, "希望增加夜间模式");
        activity.findViewById(R.id.toolbar_right_title).performClick();
        settle();
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAccountTabShowsTheLoggedInUser() throws Exception {
        // Built while logged out, so the account tab first shows the placeholder name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_account).performClick();
        settle();
        assertEquals("未登录/注册", text(main, R.id.tv_name));
        // While logged out, the avatar leads to the login screen.
        assertEquals(LoginActivity.class.getName(), startedBy(main.findViewById(R.id.ll_avatar)).getComponent().getClassName());

        logIn("13800000001", "123456"); // its user_login broadcast reaches the main screen
        settle();
        assertEquals("张同学", text(main, R.id.tv_name));
        assertEquals("好好学习，天天向上", text(main, R.id.tv_marked));
        // The counts come from the seeded data of this user.
        assertEquals("1", text(main, R.id.tv_circle_count));
        assertEquals("2", text(main, R.id.tv_fans_count));
        assertTrue(texts(main.findViewById(R.id.item_container)).contains("消息中心"));
        // Once logged in, the same avatar opens the profile instead.
        assertEquals(ProfileActivity.class.getName(), startedBy(main.findViewById(R.id.ll_avatar)).getComponent().getClassName());
    }
}
