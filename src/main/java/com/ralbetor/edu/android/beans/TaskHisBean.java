/*
 * Copies one points record's title, score and time from JSON as strings, with an absent key giving
 * an empty string, and exposes them read-only.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * One points record, from App.Standings.TaskRecord data[].
 */
public class TaskHisBean {
    private String title, score, time;

    public TaskHisBean(JSONObject object) {
        title = object.optString("title");
        score = object.optString("score");
        time = object.optString("time");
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
}
