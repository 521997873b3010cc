package com.ralbetor.edu.android.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One picture post, from App.Index.DeLiStyle with type 0; "imgs" is an array of image URLs, and
 * the list is empty, never null, without it.
 */
public class ShowPicBean {
    private String title, time;
    private List<String> images = new ArrayList<>();

    public ShowPicBean(JSONObject object) {
        title = object.optString("title");
        time = object.optString("time");
        JSONArray array = object.optJSONArray("imgs");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                images.add(array.optString(i));
            }
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Epoch seconds.
     */
    public String getTime() {
        return time;
    }

    public List<String> getImages() {
        return images;
    }
}
