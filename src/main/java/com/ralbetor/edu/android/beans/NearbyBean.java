/*
 * Holds one nearby-academy entry read from JSON, keeping the id, name, picture, site and position
 * as strings.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * 学院附近实体类
 */
public class NearbyBean {

    private String academyId, academyName, picture, site, position;

    /**
     * Each missing key becomes an empty string. The position text is stored as given and is not
     * split or parsed here.
     */
    public NearbyBean(JSONObject object){
        academyId = object.optString("academyId");
        picture = object.optString("picture");
        academyName = object.optString("academyName");
        site = object.optString("site");
        position = object.optString("position");
    }

    public String getPosition() {
        return position;
    }

    public String getAcademyId() {
        return academyId;
    }

    public String getPicture() {
        return picture;
    }

    public String getAcademyName() {
        return academyName;
    }
}
