/*
 * Holds one course record read from JSON as strings. It can render its time field, a count of
 * seconds, through a date format the caller supplies.
 */
package com.ralbetor.edu.android.beans;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CourseBean {
    private String id, glls, title, price, pic, type, time;

    public CourseBean(JSONObject object) {
        id = object.optString("id");
        glls = object.optString("glls");
        title = object.optString("title");
        price = object.optString("price");
        pic = object.optString("pic");
        type = object.optString("type");
        time = object.optString("time");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getGlls() {
        return glls;
    }

    public String getPic() {
        return pic;
    }

    /**
     * Multiplies the seconds by 1000 to get milliseconds, so "1500" becomes 1500000 ms. An empty
     * time formats the current moment instead, and a non-numeric time throws
     * NumberFormatException.
     */
    public String formatTime(SimpleDateFormat sdf) {
        Date date = new Date();
        if (!TextUtils.isEmpty(time)) {
            date.setTime(Long.parseLong(time) * 1000);
        }
        return sdf.format(date);
    }
}
