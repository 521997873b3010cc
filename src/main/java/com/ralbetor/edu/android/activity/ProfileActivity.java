/*
 * Shows the logged-in user's profile and lets them change sex, nickname, description and avatar,
 * and bind a WeChat account. refreshProfile copies the current Account fields into the views. It
 * runs on create, on resume, when the nickname or description screens return OK, and after each
 * successful server update. Each edit made here posts one field to the "App.User.UpdateDetails"
 * endpoint on a background AsyncTask. Only a success code makes it write the new value into the
 * Account, save it to preferences and refresh. The avatar change runs as a chain of request codes:
 * 996 asks for permissions, 99 picks an image, and 888 crops it before compression and upload.
 */
package com.ralbetor.edu.android.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.ralbetor.edu.android.GlideApp;
import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.network.NetUtil;
import com.ralbetor.edu.android.util.SystemUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONObject;

/**
 * Relies on BaseActivity for setTitleRes, showLoadingRes, hideLoading, showToast, showToastRes and
 * log, which every flow below uses for feedback.
 */
public class ProfileActivity extends BaseActivity {
    private AccountManager accountManager;
    private ImageView avatarView;
    private TextView nickView;
    private TextView descText;
    private TextView specText;
    private TextView addressText;
    private TextView academyText;
    private ImageView sexView;
    private TextView wxText;
    /**
     * Null until the first bind attempt; it is then created once and reused for later clicks.
     */
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitleRes(R.string.profile);
        // The Account is fetched from the manager at each use rather than kept in a field, so
        // every read sees what the manager currently holds.
        accountManager = AccountManager.getInstance(this);
        avatarView = findViewById(R.id.iv_avatar);
        nickView = findViewById(R.id.tv_nick);
        specText = findViewById(R.id.tv_spec);
        descText = findViewById(R.id.tv_desc);
        addressText = findViewById(R.id.tv_address);
        academyText = findViewById(R.id.tv_academy);
        wxText = findViewById(R.id.tv_wx);
        sexView = findViewById(R.id.iv_sex);

        // These listener fields are assigned by instance initializers during construction, so they
        // are already non-null when onCreate runs.
        findViewById(R.id.rl_avatar).setOnClickListener(avatarClickListener);
        findViewById(R.id.rl_nick).setOnClickListener(nickClickListener);
        findViewById(R.id.rl_sex).setOnClickListener(sexClickListener);
        findViewById(R.id.rl_desc).setOnClickListener(descClickListener);
        findViewById(R.id.rl_wx).setOnClickListener(this::onWxClick);

        // onResume also calls refreshProfile, so on first open the views are filled twice in a
        // row.
        refreshProfile();
    }

    View.OnClickListener sexClickListener = this::onSexClick;

    private void onSexClick(View view) {
        showSexDialog();
    }

    private void showSexDialog() {
        final Dialog dialog = new Dialog(this, R.style.custom_dialog);//创建Dialog并设置样式主题
        dialog.setContentView(R.layout.sex_item);//设置布局
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;//设置靠下
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;//宽度填充屏幕
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);//true表示可以按返回键关闭对话框
        dialog.setCanceledOnTouchOutside(true);//true表示点击对话框外部时关闭对话框
        // Every option dismisses the dialog first; cancel does nothing else, and the two sex rows
        // then start an update.
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.findViewById(R.id.fl_men).setOnClickListener(v -> onMaleSelected(dialog, v));
        dialog.findViewById(R.id.fl_women).setOnClickListener(v -> onFemaleSelected(dialog, v));
        dialog.show();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Male is sex code 0, which refreshProfile shows with the men icon.
     */
    private void onMaleSelected(Dialog dialog, View view) {
        dialog.dismiss();
        updateSex(0);
    }

    /**
     * Female is sex code 1; refreshProfile shows the women icon for any code other than 0.
     */
    private void onFemaleSelected(Dialog dialog, View view) {
        dialog.dismiss();
        updateSex(1);
    }

    /**
     * Sends the WeChat code as the wxId field. On success, that same string is stored as the
     * account's wxid, which the profile then displays and which makes later bind clicks return
     * early.
     */
    private void bindWxCode(String code) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingRes(R.string.commiting);
            }

            @Override
            protected String doInBackground(String[] params) {
                Map<String, String> args = new HashMap<>();
                // String.valueOf turns a null code into the text "null" rather than throwing.
                String wxId = String.valueOf(code);
                args.put("wxId", wxId);
                return NetUtil.httpPost(ProfileActivity.this, "App.User.UpdateDetails", args);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            // A non-empty reply that parses always ends here with a toast and a return. An empty
            // reply, bad JSON or a missing "msg" field on failure, which makes getString throw,
            // falls through to the network-failure toast.
            protected void handleResult(String jsonStr) {
                super.onPostExecute(jsonStr);
                hideLoading();
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        JSONObject jsonData = new JSONObject(jsonStr);
                        // optInt gives 0 when "ret" is absent, so the reply is compared against
                        // SUCCESS_CODE as that default.
                        int ret = jsonData.optInt("ret");
                        if (ret == NetUtil.SUCCESS_CODE) {
                            Account account = accountManager.getAccount();
                            account.setWxid(code);
                            account.saveToPreferences(ProfileActivity.this);
                            refreshProfile();
                            showToastRes(R.string.modify_succ);
                        } else {
                            String err = jsonData.getString("msg");
                            showToast(err);
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateSex(int sex) {
        Account account = accountManager.getAccount();
        // Picking the sex already stored sends no request, for example tapping male while getSex()
        // is 0.
        if(sex == account.getSex()) return;
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingRes(R.string.commiting);
            }

            @Override
            protected String doInBackground(String[] params) {
                Map<String, String> args = new HashMap<>();
                // Sent as the text "0" or "1".
                args.put("sex", String.valueOf(sex));
                return NetUtil.httpPost(ProfileActivity.this, "App.User.UpdateDetails", args);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String jsonStr) {
                super.onPostExecute(jsonStr);
                hideLoading();
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        JSONObject jsonData = new JSONObject(jsonStr);
                        int code = jsonData.optInt("ret");
                        if (code == NetUtil.SUCCESS_CODE) {
                            Account account = accountManager.getAccount();
                            // The Account is updated only after the server accepts the change, so
                            // a failed request leaves the shown icon unchanged.
                            account.setSex(String.valueOf(sex));
                            account.saveToPreferences(ProfileActivity.this);
                            refreshProfile();
                            showToastRes(R.string.modify_succ);
                        } else {
                            String err = jsonData.getString("msg");
                            showToast(err);
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showToastRes(R.string.error_network_fail);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    View.OnClickListener nickClickListener = this::onNickClick;

    private void onNickClick(View view) {
        // Request code 696 leads to the onActivityResult branch that refreshes and broadcasts when
        // the result is RESULT_OK.
        startActivityForResult(new Intent(this, SetNickActivity.class), 696);
    }

    private void onDescClick(View view) {
        // Request code 969 shares the same result branch as the nickname screen.
        startActivityForResult(new Intent(this, SetDescActivity.class), 969);
    }

    View.OnClickListener descClickListener = this::onDescClick;
    View.OnClickListener avatarClickListener = this::onAvatarClick;

    private void onWxClick(View view) {
        String wxId = accountManager.getAccount().getWxid();
        // An account that already has a wxid cannot be rebound from here; the click is ignored.
        if(!TextUtils.isEmpty(wxId)) return;
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        // Without the WeChat app installed, only a toast is shown and no auth request is sent.
        if (!wxApi.isWXAppInstalled()) {
            showToastRes(R.string.weixin_not_installed);
            return;
        }
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        // The transaction string records that this is a bind request and which screen started it.
        req.transaction = "bind|" + getLocalClassName();
        wxApi.sendReq(req);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that created
        // the activity.
        setIntent(intent);
        boolean fromWx = intent.getBooleanExtra("isFromWx", false);
        boolean isSucc = intent.getBooleanExtra("succ", false);
        log("onNewIntent isFromWx: " + fromWx + " succ: " + isSucc);
        // Only an intent flagged both as from WeChat and as successful starts binding; any other
        // intent is just logged.
        if(fromWx && isSucc) {
            String code = intent.getStringExtra("code");
            bindWxCode(code);
        }
    }

    /**
     * 点击头像：申请相机和存储权限
     */
    private void onAvatarClick(View v){
        requestCameraPermission();
    }

    /**
     * Runs when PermissionGen reports request 996 granted. It opens a single-choice picker with a
     * camera option and returns under request code 99.
     */
    @PermissionSuccess(requestCode = 996)
    public void requestCameraSuccess(){
        System.out.println("requestCameraSuccess");
        MultiImageSelector.create()
                .showCamera(true)
                .count(1)
                .single()
                .start(this,99);
    }

    /**
     * Runs when request 996 is refused, and shows a dialog telling the user to enable camera
     * permission in the app's settings.
     */
    @PermissionFail(requestCode = 996)
    public void requestCameraFail(){
        System.out.println("requestCameraFail");
        SystemUtil.showPermissionDialog(this,
                "在设置-应用-"+getApplicationContext().getString(R.string.app_name)+"-权限中开启相机权限，以正常使用发布内容，上传头像等功能",
                false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result to PermissionGen so it can call the annotated success or failure
        // method for code 996.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void requestCameraPermission(){
        // Asks for camera and both storage permissions under one request code, 996.
        PermissionGen.with(this)
                .addRequestCode(996)
                .permissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .request();
    }

    private void refreshProfile() {
        Account account = accountManager.getAccount();
        // When logged out, the screen closes and returns before touching any view.
        if (!account.isLoggedIn()) {
            finish();
            return;
        }
        // An empty avatar URL shows the bundled default directly. Otherwise Glide loads the URL
        // with that same drawable as placeholder and error image, cropped to a circle.
        if (TextUtils.isEmpty(account.getUserAvatar())) {
            avatarView.setImageResource(R.drawable.avatar);
        } else {
            GlideApp.with(this)
                    .load(account.getUserAvatar())
                    .error(R.drawable.avatar)
                    .placeholder(R.drawable.avatar)
                    .transform(new CircleCrop())
                    .into(avatarView);
        }
        // Each text row falls back to the "not filled in" text when its field is empty; the WeChat
        // row uses "not bound".
        if (TextUtils.isEmpty(account.getUserName())) {
            nickView.setText("未填写");
        } else {
            nickView.setText(account.getUserName());
        }


        if(TextUtils.isEmpty(account.getSpecialty())) {
            specText.setText("未填写");
        } else {
            specText.setText(account.getSpecialty());
        }

        if(TextUtils.isEmpty(account.getAddress())) {
            addressText.setText("未填写");
        } else {
            addressText.setText(account.getAddress());
        }

        if(TextUtils.isEmpty(account.getAcademy())) {
            academyText.setText("未填写");
        } else {
            academyText.setText(account.getAcademy());
        }

        if (TextUtils.isEmpty(account.getMyMarked())) {
            descText.setText("未填写");
        } else {
            descText.setText(account.getMyMarked());
        }

        if(account.getSex() == 0) {
            sexView.setImageResource(R.drawable.men);
        } else {
            sexView.setImageResource(R.drawable.women);
        }

        if(TextUtils.isEmpty(account.getWxid())) {
            wxText.setText("未绑定");
        } else {
            wxText.setText(account.getWxid());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshProfile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the nickname or description screen refreshes and broadcasts the
        // profile change; a cancelled result does nothing.
        if(requestCode == 696 || requestCode == 969) {
            if (resultCode == RESULT_OK) {
                refreshProfile();
                sendBroadcast(new Intent("com.ralbetor.edu.android.profile_change"));
            }
        }else if(requestCode == 777){
            requestCameraPermission();
        }else if(requestCode == 99){//选择完了素材之后
            if(resultCode == RESULT_OK){
                // The picker was limited to one image, so only the first path goes on to the crop
                // screen under code 888; an empty list ends the flow.
                List<String> paths = data.getStringArrayListExtra("select_result");
                System.out.println("totalimage "+paths.size());
                if(paths.size()>0) {
                    Intent intent = new Intent();
                    intent.putExtra("path",paths.get(0));
                    intent.setClass(this, CropActivity.class);
                    startActivityForResult(intent,888);
                }
            }
        }else if(requestCode == 888){
            // Backing out of the crop screen ends the avatar flow with no upload.
            if(resultCode != RESULT_OK){
                return;
            }
            String path = data.getStringExtra("path");
            // doInBackground returns null for success or an error message for the toast. For
            // example, a failed upload returns the upload-failed text before UpdateDetails is ever
            // called.
            new AsyncTask<String,String,String>() {
                @Override
                protected String doInBackground(String... strings) {
                    String imgUrl = uploadAvatar(path);
                    if(TextUtils.isEmpty(imgUrl)) return "上传图片失败";
                    Map<String, String> args = new HashMap<>();
                    args.put("userAvatar", imgUrl);
                    String result = NetUtil.httpPost(ProfileActivity.this, "App.User.UpdateDetails", args);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            // This local JSONObject named data hides the Intent parameter of the
                            // same name inside the try block.
                            JSONObject data = new JSONObject(result);
                            int ret = data.getInt("ret");
                            if (ret == NetUtil.SUCCESS_CODE) {
                                // The account is saved and the change broadcast on the background
                                // thread; the views are refreshed later in onPostExecute.
                                Account account = accountManager.getAccount();
                                account.setUserAvatar(imgUrl);
                                account.saveToPreferences(ProfileActivity.this);
                                sendBroadcast(new Intent("com.ralbetor.edu.android.profile_change"));
                                return null;
                            } else {
                                return data.getString("msg");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "更换头像失败";
                        }
                    } else {
                        return "更换头像失败";
                    }
                }

                @Override
                protected void onPostExecute(String err) {
                    super.onPostExecute(err);
                    if(err == null){
                        refreshProfile();
                        showToast("更换头像成功");
                    }else {
                        showToast(err);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private File compressImage(File file){
        // Files under 2 * 1024 * 1024 = 2,097,152 bytes are uploaded as they are. A 1.5 MB photo
        // skips compression, while a 3 MB one is recompressed at quality 75.
        if(file.length() < (2 * 1024 * 1024)) return file;
        File comFile = null;
        try {
            comFile = new Compressor(this).setQuality(75).compressToFile(file);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Stays null if the compressor throws.
        return comFile;
    }

    /**
     * Returns the URL only when the reply has a top-level "ret" equal to SUCCESS_CODE and a nested
     * "data" object whose "code" is 1. For example, {"ret": SUCCESS_CODE, "data": {"code": 1,
     * "url": u}} yields u.
     */
    private String uploadAvatar(String path){
        String imgUrl = null;
        File file = new File(path);
        // A path that no longer exists gives null without any upload attempt.
        if(file.exists()) {
            file = compressImage(file);
            String result = NetUtil.uploadImage(this, file);
            if(result != null){
                try {
                    JSONObject data = new JSONObject(result);
                    int ret = data.getInt("ret");
                    if (ret == NetUtil.SUCCESS_CODE) {
                        data = data.getJSONObject("data");
                        ret = data.getInt("code");
                        if (ret == 1) imgUrl = data.getString("url");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return imgUrl;
    }
}
