/*
 * Holds one record of strings. It extends DataBean so it can sit in the same lists as the
 * factory-built types, though DataBean.create itself never returns this type.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

public class EventBean extends DataBean {
    private String gid, uid, title, addTime, startTime, endTime,
            minimum, img, content, price, gprice, num,
            type, sort, state;

    /**
     * Leaves every field null, unlike the JSON constructor, so getters on such an instance return
     * null rather than empty strings.
     */
    public EventBean() {
    }

    /**
     * Keys are all lower case, so "addtime", "starttime" and "endtime" fill the camel-case time
     * fields; a missing key yields an empty string.
     */
    public EventBean(JSONObject object) {
        gid = object.optString("gid");
        uid = object.optString("uid");
        title = object.optString("title");
        addTime = object.optString("addtime");
        startTime = object.optString("starttime");
        endTime = object.optString("endtime");
        minimum = object.optString("minimum");
        img = object.optString("img");
        content = object.optString("content");
        price = object.optString("price");
        gprice = object.optString("gprice");
        num = object.optString("num");
        type = object.optString("type");
        sort = object.optString("sort");
        state = object.optString("state");
    }


    public String getGid() {
        return gid;
    }

    public String getTitle() {
        return title;
    }

    public String getImg() {
        return img;
    }

    public String getPrice() {
        return price;
    }

    public String getGprice() {
        return gprice;
    }

    public String getState() {
        return state;
    }
}
