/*
 * Wraps one comment's JSON fields and keeps the like state in two ints that the setters can change
 * in place, so a like can be updated without parsing again. getNickname and getUserName return the
 * same field.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * One comment under a circle post, from App.Circle.Show data.comment[]; missing strings become ""
 * and missing ints 0.
 */
public class CommentBean {
    private String commentId, tid, uid, userName, userAvatar, content, time;
    /**
     * applaud is the like count. isApplaud reads as liked only when it equals exactly 1.
     */
    private int applaud, isApplaud;

    public CommentBean(JSONObject object) {
        commentId = object.optString("comment_id");
        tid = object.optString("tid");
        uid = object.optString("uid");
        userName = object.optString("userName");
        userAvatar = object.optString("userAvatar");
        content = object.optString("content");
        time = object.optString("time");
        applaud = object.optInt("applaud");
        isApplaud = object.optInt("isApplaud");
    }

    public String getCommentId() {
        return commentId;
    }

    public String getTid() {
        return tid;
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return userName;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatar() {
        return userAvatar;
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

    public boolean isLiked() {
        return isApplaud == 1;
    }

    /**
     * setLiked writes 1 or 0 but leaves applaud unchanged; the count changes only through
     * setLikeCount.
     */
    public void setLiked(boolean liked) {
        isApplaud = liked ? 1 : 0;
    }

    public int getLikeCount() {
        return applaud;
    }

    public void setLikeCount(int likeCount) {
        applaud = likeCount;
    }
}
