/*
 * Acts as base type and factory for several record types that share one list; a string type code
 * picks which subclass parses the JSON.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

public class DataBean {
    /**
     * Codes "1", "2", "3", "4" and "6" each map to one subclass, and any other code, such as "5",
     * returns null. A null code throws NullPointerException from the string switch.
     */
    public static DataBean create(JSONObject object, String type) {
        switch (type) {
            case "1":
                return new MaterialBean(object);
            case "2":
                return new OnlineBean(object);
            case "3":
                return new ExamBean(object);
            case "4":
                return new NewsBean(object);
            case "6":
                return new EnrollBean(object);
        }

        return null;
    }
}
