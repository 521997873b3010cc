/*
 * Copies seven string fields of an exam paper from JSON, each an empty string when its key is
 * absent, and exposes them read-only. Score and duration stay text and are never parsed as numbers
 * here.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * One exam paper, from App.User.Examine or App.Nav.GetList with navType 3.
 */
public class ExamBean extends DataBean {
    /**
     * tag1 to tag3 are three separate labels kept in fixed slots rather than a list; an absent tag
     * reads as an empty string.
     */
    private String id, title, score, duration, tag1, tag2, tag3;

    public ExamBean(JSONObject object) {
        id = object.optString("id");
        title = object.optString("title");
        score = object.optString("score");
        duration = object.optString("duration");
        tag1 = object.optString("tag1");
        tag2 = object.optString("tag2");
        tag3 = object.optString("tag3");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Total points of the paper.
     */
    public String getScore() {
        return score;
    }

    /**
     * Minutes.
     */
    public String getDuration() {
        return duration;
    }

    public String getTag1() {
        return tag1;
    }

    public String getTag2() {
        return tag2;
    }

    public String getTag3() {
        return tag3;
    }
}
