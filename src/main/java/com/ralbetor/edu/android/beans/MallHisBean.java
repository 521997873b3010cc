/*
 * Copies one exchange record's five fields from JSON as strings, with an absent key giving an
 * empty string, and offers them read-only. Nothing is parsed here, so time and status stay text.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * One exchange record, from App.Standings.ForGoodsRecord data.items[].
 */
public class MallHisBean {
    private String title, score, time, status, pic;

    public MallHisBean(JSONObject object) {
        title = object.optString("title");
        score = object.optString("score");
        time = object.optString("time");
        // Stored as text, so a status code is matched as a string, not as a number.
        status = object.optString("status");
        pic = object.optString("pic");
    }

    public String getTitle() {
        return title;
    }

    public String getScore() {
        return score;
    }

    /**
     * Epoch seconds.
     */
    public String getTime() {
        return time;
    }

    /**
     * "0" unprocessed, "1" processing, "2" done, "4" failed.
     */
    public String getStatus() {
        return status;
    }

    public String getPic() {
        return pic;
    }
}
