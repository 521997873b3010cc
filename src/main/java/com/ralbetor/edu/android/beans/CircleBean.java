/*
 * Models one record built from a JSON object: image URLs go into a list, counters and 0/1 flags
 * into ints, and everything else into strings. The counters and flags have setters, so a caller
 * can update an instance in place without re-reading the JSON.
 */
package com.ralbetor.edu.android.beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleBean {
    private String tid, uid, content, time, userName, userAvatar,
            state, top, tip, share, style, follow, myMarked;
    private int applaud, comment, isApplaud, isFans;
    /**
     * Initialised at declaration, so getImgs returns an empty list, never null, when the JSON has
     * no images.
     */
    private ArrayList<String> imgs = new ArrayList<String>();

    public CircleBean(JSONObject object) {
        // If the key's value is not an array, optJSONArray returns null and the list stays empty.
        // Each element is added through optString, so a non-string element is kept in its string
        // form.
        if (object.has("imgs")) {
            JSONArray jArray = object.optJSONArray("imgs");
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    imgs.add(jArray.optString(i));
                }
            }
        }
        // optInt yields 0 for a missing or non-numeric value, so absent counters read as zero and
        // absent flags read as false.
        applaud = object.optInt("applaud");
        comment = object.optInt("comment");
        isFans = object.optInt("isFans");
        isApplaud = object.optInt("isApplaud");

        time = object.optString("time");
        tid = object.optString("tid");
        uid = object.optString("uid");
        content = object.optString("content");
        state = object.optString("state");
        top = object.optString("top");
        tip = object.optString("tip");
        share = object.optString("share");
        style = object.optString("style");
        follow = object.optString("follow");
        userName = object.optString("userName");
        userAvatar = object.optString("userAvatar");
        // This JSON key is in snake case, unlike the other keys read here.
        myMarked = object.optString("my_marked");
    }

    public String getMyMarked() {
        return myMarked;
    }

    public String getTid() {
        return tid;
    }

    public String getUid() {
        return uid;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it are seen by this object.
     */
    public ArrayList<String> getImgs() {
        return imgs;
    }

    public String getTime() {
        return time;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public int getApplaud() {
        return applaud;
    }

    public void setApplaud(int val) {
        applaud = val;
    }

    public int getComment() {
        return comment;
    }

    public void setComment(int val) {
        comment = val;
    }

    /**
     * Only the exact value 1 counts as true; 0, 2 or any other number gives false, so callers of
     * setIsApplaud should pass 1 or 0.
     */
    public boolean isApplaud() {
        return isApplaud == 1;
    }

    public void setIsApplaud(int val) {
        isApplaud = val;
    }

    /**
     * Same rule as isApplaud: true only when the stored int is exactly 1.
     */
    public boolean isFans() {
        return isFans == 1;
    }

    public void setIsFans(int val) {
        isFans = val;
    }
}
