package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * One goods item of the points mall, from App.Standings.IntegralStore data.items[].
 */
public class MallBean {
    private String id, title, score, left, pic;

    public MallBean(JSONObject object) {
        id = object.optString("id");
        title = object.optString("title");
        score = object.optString("score");
        left = object.optString("left");
        pic = object.optString("pic");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Points the item costs.
     */
    public String getScore() {
        return score;
    }

    /**
     * Items left in stock.
     */
    public String getLeft() {
        return left;
    }

    public String getPic() {
        return pic;
    }
}
