/*
 * Holds one signed-in user's profile and session tokens, and moves them between three forms: a
 * server JSON user object, the private SharedPreferences file named by PREFS_NAME, and plain
 * fields. A login builds it from JSON and calls saveToPreferences. Later reads rebuild it from
 * preferences, so each instance is a detached snapshot. Setters and updateFromJson change nothing
 * on disk until saveToPreferences runs again. JSON and preferences use the same key strings, which
 * is what lets a saved account be read back field for field.
 */
package com.ralbetor.edu.android.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The same keys appear in the JSON constructor, the preferences constructor, saveToPreferences and
 * updateFromJson; renaming one in only one place breaks the round trip.
 */
public class Account {
    public static String PREFS_NAME = "account";
    private String userId;
    private String userName;
    private String userAvatar;
    private String sex;
    private String myMarked;
    private String address;
    private String isOaStu;
    private String specialty;
    private String academy;
    private int circleSum;
    private int focusSum;
    private int fansSum;
    private String uToken;
    private int integral;
    private String deliCode;
    private String background;

    private String oaToken;
    private int oaBonus;
    private String phone;
    private String wxid;

    public void setWxid(String wxid) {
        this.wxid = wxid;
    }

    public String getWxid() {
        return wxid;
    }

    public int getOaBonus() {
        return oaBonus;
    }

    public void setOaBonus(int oaBonus) {
        this.oaBonus = oaBonus;
    }

    public String getOaToken() {
        return oaToken;
    }

    public void setOaToken(String oaToken) {
        this.oaToken = oaToken;
    }

    /**
     * True for any non-empty token; a null from preferences and an empty string from a missing
     * JSON key both count as absent.
     */
    public boolean hasOaToken() {
        return !TextUtils.isEmpty(oaToken);
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Every field is read with optString or optInt, so a missing key gives an empty string or 0
     * instead of an exception; unlike the preferences constructor, strings here are never null.
     */
    public Account(JSONObject jsonUser) {
        userId = jsonUser.optString("uid");
        userName = jsonUser.optString("userName");
        userAvatar = jsonUser.optString("userAvatar");
        sex = jsonUser.optString("sex");
        myMarked = jsonUser.optString("my_marked");
        address = jsonUser.optString("address");
        isOaStu = jsonUser.optString("is_oa_stu");
        specialty = jsonUser.optString("specialty");
        academy = jsonUser.optString("academy");
        circleSum = jsonUser.optInt("circleSum");
        focusSum = jsonUser.optInt("focusSum");
        fansSum = jsonUser.optInt("fansSum");
        uToken = jsonUser.optString("uToken");
        integral = jsonUser.optInt("integral");
        deliCode = jsonUser.optString("DeliCode");
        background = jsonUser.optString("background");
        oaToken = jsonUser.optString("oa_token");
        oaBonus = jsonUser.optInt("oa_bonus");
        phone = jsonUser.optString("phone");
        wxid = jsonUser.optString("wxid");
    }

    /**
     * Missing strings default to null, except sex and is_oa_stu, which default to "0"; counters
     * default to 0. After logout, this yields an account whose isLoggedIn is false.
     */
    public Account(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        userId = sharedPreferences.getString("uid", null);
        userName = sharedPreferences.getString("userName", null);
        userAvatar = sharedPreferences.getString("userAvatar", null);
        sex = sharedPreferences.getString("sex", "0");
        myMarked = sharedPreferences.getString("my_marked", null);
        address = sharedPreferences.getString("address", null);
        isOaStu = sharedPreferences.getString("is_oa_stu", "0");
        specialty = sharedPreferences.getString("specialty", null);
        academy = sharedPreferences.getString("academy", null);
        circleSum = sharedPreferences.getInt("circleSum", 0);
        focusSum = sharedPreferences.getInt("focusSum", 0);
        fansSum = sharedPreferences.getInt("fansSum", 0);
        uToken = sharedPreferences.getString("uToken", null);
        integral = sharedPreferences.getInt("integral", 0);
        deliCode = sharedPreferences.getString("DeliCode", null);
        background = sharedPreferences.getString("background", null);
        oaBonus = sharedPreferences.getInt("oa_bonus", 0);
        oaToken = sharedPreferences.getString("oa_token", null);
        phone = sharedPreferences.getString("phone", null);
        wxid = sharedPreferences.getString("wxid", null);
    }

    /**
     * Every field is null or 0; AccountManager.logout saves one of these to wipe the stored
     * account.
     */
    public Account() {

    }

    /**
     * Needs both the token and the uid; an account with only one of them is treated as logged out.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(uToken) && !TextUtils.isEmpty(userId);
    }

    public String getUid() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    /**
     * Sex is kept as a string: null or empty maps to 0 and "1" gives 1, while non-numeric text
     * makes Integer.parseInt throw NumberFormatException.
     */
    public int getSex() {
        return TextUtils.isEmpty(sex) ? 0 : Integer.parseInt(sex);
    }

    public String getMyMarked() {
        return myMarked;
    }

    public String getAddress() {
        return address;
    }

    public String getSpecialty() {
        return specialty;
    }

    public String getAcademy() {
        return academy;
    }

    public int getCircleSum() {
        return circleSum;
    }

    public int getFocusSum() {
        return focusSum;
    }

    public int getFansSum() {
        return fansSum;
    }

    public String getUToken() {
        return uToken;
    }

    /**
     * Writes every field, nulls included, through one editor and applies it with commit, which
     * blocks until written, so a getAccount right after sees the new values. Since every key is
     * rewritten, saving a no-arg instance replaces the whole stored account.
     */
    public void saveToPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("uid", userId);
        editor.putString("userName", userName);
        editor.putString("userAvatar", userAvatar);
        editor.putString("sex", sex);
        editor.putString("my_marked", myMarked);
        editor.putString("address", address);
        editor.putString("is_oa_stu", isOaStu);
        editor.putString("specialty", specialty);
        editor.putString("academy", academy);
        editor.putInt("circleSum", circleSum);
        editor.putInt("focusSum", focusSum);
        editor.putInt("fansSum", fansSum);
        editor.putString("uToken", uToken);
        editor.putInt("integral", integral);
        editor.putString("DeliCode", deliCode);
        editor.putString("background", background);
        editor.putInt("oa_bonus", oaBonus);
        editor.putString("oa_token", oaToken);
        editor.putString("phone", phone);
        editor.putString("wxid", wxid);
        editor.commit();
    }

    /**
     * Merges a partial update: a field changes only when its key is present, and wxid and phone
     * also skip explicit JSON nulls. uToken, oa_token, oa_bonus and is_oa_stu are never read here,
     * so a profile refresh keeps the session. Call saveToPreferences afterwards to persist the
     * merge.
     */
    public void updateFromJson(JSONObject jsonUser) {
        if (jsonUser.has("wxid") && !jsonUser.isNull("wxid")) {
            wxid = jsonUser.optString("wxid");
        }

        if (jsonUser.has("phone") && !jsonUser.isNull("phone")) {
            phone = jsonUser.optString("phone");
        }

        if (jsonUser.has("uid")) {
            userId = jsonUser.optString("uid");
        }

        if (jsonUser.has("userName")) {
            userName = jsonUser.optString("userName");
        }

        if (jsonUser.has("userAvatar")) {
            userAvatar = jsonUser.optString("userAvatar");
        }

        if (jsonUser.has("sex")) {
            sex = jsonUser.optString("sex");
        }

        if (jsonUser.has("my_marked")) {
            myMarked = jsonUser.optString("my_marked");
        }

        if (jsonUser.has("address")) {
            address = jsonUser.optString("address");
        }

        if (jsonUser.has("DeliCode")) {
            deliCode = jsonUser.optString("DeliCode");
        }

        if (jsonUser.has("specialty")) {
            specialty = jsonUser.optString("specialty");
        }

        if (jsonUser.has("academy")) {
            academy = jsonUser.optString("academy");
        }

        // A present but non-numeric value makes optInt return 0, which overwrites the old count.
        if (jsonUser.has("integral")) {
            integral = jsonUser.optInt("integral");
        }

        if (jsonUser.has("circleSum")) {
            circleSum = jsonUser.optInt("circleSum");
        }

        if (jsonUser.has("focusSum")) {
            focusSum = jsonUser.optInt("focusSum");
        }

        if (jsonUser.has("fansSum")) {
            fansSum = jsonUser.optInt("fansSum");
        }

        if (jsonUser.has("background")) {
            background = jsonUser.optString("background");
        }
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    /**
     * getSex parses this raw string later, so it must be empty or numeric.
     */
    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setMyMarked(String myMarked) {
        this.myMarked = myMarked;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }
}
