/*
 * Copies one course's five fields from JSON as read-only strings, each an empty string when
 * absent; the price stays text.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * One online course, from App.Nav.GetList with navType 2; getId is the video id for
 * VideoDetailActivity.
 */
public class OnlineBean extends DataBean {
    private String id, title, price, info, pic;

    public OnlineBean(JSONObject object) {
        id = object.optString("id");
        title = object.optString("title");
        price = object.optString("price");
        info = object.optString("info");
        pic = object.optString("pic");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Returns the pic field; the JSON key is pic, but the getter is named for an image.
     */
    public String getImage() {
        return pic;
    }
}
