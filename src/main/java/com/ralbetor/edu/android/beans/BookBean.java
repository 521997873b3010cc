/*
 * Holds one book entry read from a JSON object, keeping every value, prices included, as a string.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

public class BookBean {
    private String bookId,title,tubm,VIPprice,price;


    /**
     * optString gives an empty string for a missing key, so every field is non-null after
     * construction.
     */
    public BookBean(JSONObject object) {
        bookId = object.optString("bookId");
        title = object.optString("title");
        tubm = object.optString("tubm");
        VIPprice = object.optString("VIPprice");
        price = object.optString("price");
    }

    public String getTitle() {
        return title;
    }

    public String getTubm() {
        return tubm;
    }

    public String getVIPprice() {
        return VIPprice;
    }

    public String getPrice() {
        return price;
    }
}
