/*
 * Copies one message's fields from JSON into read-only strings, with an absent key giving an empty
 * string.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * One message of a message category, from App.Message.GetList data.items[].
 */
public class MessageBean {
    private String nickname, avatar, content, time, image;

    public MessageBean(JSONObject object) {
        // The server keys differ from the field names: userName becomes nickname, userAvatar
        // becomes avatar, and img becomes image.
        nickname = object.optString("userName");
        avatar = object.optString("userAvatar");
        content = object.optString("content");
        time = object.optString("time");
        image = object.optString("img");
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    /**
     * Epoch seconds.
     */
    public String getTime() {
        return time;
    }

    public String getImage() {
        return image;
    }
}
