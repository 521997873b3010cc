/*
 * Holds one news item, the DataBean subclass built for type code "4", and applies a few defaults
 * so display code gets usable values.
 */
package com.ralbetor.edu.android.beans;

import android.text.TextUtils;

import org.json.JSONObject;

public class NewsBean extends DataBean {
    private String newsId, navId, title, author, thumb, url, readCount,
            time, style;

    public NewsBean(JSONObject object) {
        newsId = object.optString("newsId");
        navId = object.optString("navId");
        style = object.optString("style");
        // An absent or empty style falls back to "news", so getStyle never returns an empty
        // string.
        if (TextUtils.isEmpty(style)) {
            style = "news";
        }
        title = object.optString("title");
        author = object.optString("author");
        thumb = object.optString("thumb");
        url = object.optString("url");
        readCount = object.optString("readcount");
        time = object.optString("time");
    }

    public String getNewsId() {
        return newsId;
    }

    public String getStyle() {
        return style;
    }

    public String getTitle() {
        // Replaces a null title with an empty string and stores it, so later calls return the same
        // value without checking again.
        if (title == null) {
            title = "";
        }
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getThumb() {
        return thumb;
    }

    public String getReadCountText() {
        // An empty or null count shows as "0"; any other text, numeric or not, is returned
        // unchanged.
        if (TextUtils.isEmpty(readCount)) {
            return "0";
        } else {
            return readCount;
        }
    }

    public String getTime() {
        return time;
    }
}
