/*
 * Holds one follow-up note about a student parsed from JSON, setting each field only when its key
 * is present and not null.
 */
package com.ralbetor.edu.android.beans;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 学生跟踪信息实体类
 */
public class FollowDetailBean {

    private String id, followContent, userName;
    /**
     * Stays 0 when "inserttime" is absent. The value is passed through unchanged, and its unit is
     * not set here.
     */
    private long insertTime;

    public FollowDetailBean(JSONObject object){
        if(object.has("id") && !object.isNull("id")){
            id = object.optString("id");
        }
        if(object.has("followcontent") && !object.isNull("followcontent")){
            followContent = object.optString("followcontent");
        }
        if(object.has("username") && !object.isNull("username")){
            userName = object.optString("username");
        }
        if(object.has("inserttime") && !object.isNull("inserttime")){
            insertTime = object.optLong("inserttime");
        }
    }

    public String getFollowContent() {
	// A missing or empty note produces a fixed placeholder text, so callers always get something
	// to display.
	if(TextUtils.isEmpty(followContent)){
	    return "暂无内容";
	}
        return followContent;
    }

    public String getUserName() {
        return userName;
    }

    public long getInsertTime() {
        return insertTime;
    }
}
