package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * One comment on a book, with the same keys as App.Book.Get's book_comment entries.
 */
public class BookCommentBean {
    private String content, nick, avatar;

    public BookCommentBean(JSONObject object) {
        content = object.optString("comment");
        nick = object.optString("userName");
        avatar = object.optString("userAvatar");
    }

    public String getContent() {
        return content;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }
}
