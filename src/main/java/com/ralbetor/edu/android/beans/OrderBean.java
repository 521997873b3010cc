/*
 * Holds one order entry read from lower-case JSON keys, keeping amounts, quantity and status as
 * strings.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

public class OrderBean {
    private String id, goodId, type, name, pic, payPrice, totalPayPrice, num, wlNo, status;

    /**
     * Missing keys become empty strings through optString, so every field is non-null. The status
     * stays raw text and is not mapped to a label here.
     */
    public OrderBean(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        goodId = jsonObject.optString("goodid");
        type = jsonObject.optString("type");
        name = jsonObject.optString("name");
        pic = jsonObject.optString("pic");
        payPrice = jsonObject.optString("payprice");
        totalPayPrice = jsonObject.optString("totalpayprice");
        num = jsonObject.optString("num");
        wlNo = jsonObject.optString("wlno");
        status = jsonObject.optString("status");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public String getTotalPayPrice() {
        return totalPayPrice;
    }

    public String getNum() {
        return num;
    }

    public String getStatus() {
        return status;
    }
}
