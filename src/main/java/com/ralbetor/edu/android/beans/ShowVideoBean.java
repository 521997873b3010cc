/*
 * Holds one video entry read from JSON and builds a thumbnail address from its stored video value.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

public class ShowVideoBean {
    private String vid, author, title, img, videoUrl;
    public ShowVideoBean(JSONObject jsonObject){
        vid = jsonObject.optString("vid");
        author = jsonObject.optString("author");
        title = jsonObject.optString("title");
        img = jsonObject.optString("img");
        videoUrl = jsonObject.optString("video_url");
    }

    public String getTitle(){
        return title;
    }
    /**
     * Appends the raw video_url value, unencoded, to a fixed image-service query; an empty value
     * yields just the prefix.
     */
    public String getVideoImageUrl(){
        return "https://v.polyv.net/uc/video/getImage?vid=" + videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
