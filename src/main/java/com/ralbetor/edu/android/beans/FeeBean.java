/*
 * Holds one outstanding-fee record for a student read from JSON. Each field is set only when its
 * key is present and not JSON null, so absent values keep the Java defaults rather than the empty
 * strings or zeros that the opt calls would supply.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * 欠费查询
 */
public class FeeBean {
    /**
     * These strings stay null when their keys are absent or JSON null.
     */
    private String id, grade, levelVal, collegeName, majorName, schoolOrgName, studentName;
    private int iyear, isOkFlag;
    /**
     * Boxed Double, so an absent amount stays null instead of becoming NaN, which optDouble
     * returns for a missing key.
     */
    private Double shouldRecvMoney, recvMoney;

    public FeeBean(JSONObject object) {
        // Checking has and isNull together skips both a missing key and an explicit JSON null, so
        // neither case reaches the opt call.
        if (object.has("id") && !object.isNull("id")) {
            id = object.optString("id");
        }
        if (object.has("studentname") && !object.isNull("studentname")) {
            studentName = object.optString("studentname");
        }
        if (object.has("grade") && !object.isNull("grade")) {
            grade = object.optString("grade");
        }
        if (object.has("iyear") && !object.isNull("iyear")) {
            iyear = object.optInt("iyear");
        }
        if (object.has("levelval") && !object.isNull("levelval")) {
            levelVal = object.optString("levelval");
        }
        if (object.has("collegename") && !object.isNull("collegename")) {
            collegeName = object.optString("collegename");
        }
        if (object.has("majorname") && !object.isNull("majorname")) {
            majorName = object.optString("majorname");
        }
        if (object.has("shouldrecvmoney") && !object.isNull("shouldrecvmoney")) {
            shouldRecvMoney = object.optDouble("shouldrecvmoney");
        }
        if (object.has("recvmoney") && !object.isNull("recvmoney")) {
            recvMoney = object.optDouble("recvmoney");
        }
        if (object.has("schoolorgname") && !object.isNull("schoolorgname")) {
            schoolOrgName = object.optString("schoolorgname");
        }
        // Stays 0 when the key is absent, and the getter returns it unchanged, so callers cannot
        // tell a real 0 from a missing flag.
        if (object.has("isokflag") && !object.isNull("isokflag")) {
            isOkFlag = object.optInt("isokflag");
        }
    }

    public String getId() {
        return id;
    }

    public String getMajorName() {
        return majorName;
    }

    /**
     * Returns null when the amount was absent or JSON null; unboxing it into a double would then
     * throw NullPointerException.
     */
    public Double getShouldRecvMoney() {
        return shouldRecvMoney;
    }

    public String getSchoolOrgName() {
        return schoolOrgName;
    }

    public int getIsOkFlag() {
        return isOkFlag;
    }
}
