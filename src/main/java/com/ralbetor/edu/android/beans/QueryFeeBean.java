/*
 * Holds one payment record read from JSON, with ids and times as longs, the amount as an int and
 * the rest as strings. Each field is set only when its key is present and not JSON null, so an
 * absent string stays null and an absent number stays 0.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * 缴费信息实体类
 */
public class QueryFeeBean {

    /**
     * feeType is filled from the "feetypeval" key, not "feetype".
     */
    private String studentName, mobile, feeType, shoujuCode, schoolOrgName;
    private long id, recvTime, qianzaiId, insertTime;
    /**
     * An int, so optInt truncates a fractional amount: 12.5 is stored as 12, and an absent amount
     * reads as 0.
     */
    private int recvMoney;

    public QueryFeeBean(JSONObject object) {
        if(object.has("id") && !object.isNull("id")){
            id = object.optLong("id");
        }
        if(object.has("qianzaiid") && !object.isNull("qianzaiid")){
            qianzaiId = object.optLong("qianzaiid");
        }
        if(object.has("studentname") && !object.isNull("studentname")){
            studentName = object.optString("studentname");
        }
        if(object.has("mobile") && !object.isNull("mobile")){
            mobile = object.optString("mobile");
        }
        if(object.has("feetypeval") && !object.isNull("feetypeval")){
            feeType = object.optString("feetypeval");
        }
        if(object.has("recvmoney") && !object.isNull("recvmoney")){
            recvMoney = object.optInt("recvmoney");
        }
        // Both times are passed through as raw longs; their unit is not fixed here, and a missing
        // time reads as 0.
        if(object.has("recvtime") && !object.isNull("recvtime")){
            recvTime = object.optLong("recvtime");
        }
        if(object.has("shoujucode") && !object.isNull("shoujucode")){
            shoujuCode = object.optString("shoujucode");
        }
        if(object.has("inserttime") && !object.isNull("inserttime")){
            insertTime = object.optLong("inserttime");
        }
        if(object.has("schoolorgname") && !object.isNull("schoolorgname")){
            schoolOrgName = object.optString("schoolorgname");
        }
    }

    public String getStudentName() {
        return studentName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getFeeType() {
        return feeType;
    }

    public int getRecvMoney() {
        return recvMoney;
    }

    public long getRecvTime() {
        return recvTime;
    }

    public String getShoujuCode() {
        return shoujuCode;
    }

    /**
     * Returns 0 when "inserttime" was absent or JSON null.
     */
    public long getInsertTime() {
        return insertTime;
    }

    public String getSchoolOrgName() {
        return schoolOrgName;
    }

}
