/*
 * Holds one student profile read from JSON: two numeric ids, a year and a set of descriptive
 * strings. Each value is assigned only when its key exists and is not JSON null, so absent strings
 * stay null and absent numbers stay 0. Only getCode substitutes a placeholder; every other getter
 * returns the raw field.
 */
package com.ralbetor.edu.android.beans;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 学生资料实体类
 */
public class GraduateBean {

    /**
     * Read with optLong, so values beyond the int range are kept whole; both stay 0 when missing.
     */
    private long id, studentId;
    private int iyear;
    private String studentName, levelVal, majorName,
            collegeName, mobile, studentIdCard, code,
            xuejiStatusVal, schoolOrgName, guakaoSchoolOrgName,
            followUserName, grade;

    /**
     * Each key is checked on its own, so a partial object still yields a bean with only the
     * present fields set. No key is required, and a missing one throws nothing.
     */
    public GraduateBean(JSONObject object) {
        // optInt also accepts a numeric string, so "12" becomes 12. A value that cannot be read as
        // a number gives 0 even after passing the guard.
        if(object.has("iyear") && !object.isNull("iyear")){
            iyear = object.optInt("iyear");
        }

        if(object.has("id") && !object.isNull("id")){
            id = object.optLong("id");
        }

        if(object.has("studentid") && !object.isNull("studentid")){
            studentId = object.optLong("studentid");
        }

        if(object.has("studentname") && !object.isNull("studentname")){
            studentName = object.optString("studentname");
        }

        // Mobile and ID-card values are copied as text with no format check.
        if(object.has("mobile") && !object.isNull("mobile")){
            mobile = object.optString("mobile");
        }

        if(object.has("code") && !object.isNull("code")){
            code = object.optString("code");
        }

        if(object.has("studentidcard") && !object.isNull("studentidcard")){
            studentIdCard = object.optString("studentidcard");
        }

        if(object.has("collegename") && !object.isNull("collegename")){
            collegeName = object.optString("collegename");
        }

        if(object.has("majorname") && !object.isNull("majorname")){
            majorName = object.optString("majorname");
        }

        if(object.has("grade") && !object.isNull("grade")){
            grade = object.optString("grade");
        }

        if(object.has("levelval") && !object.isNull("levelval")){
            levelVal = object.optString("levelval");
        }

        if(object.has("followusername") && !object.isNull("followusername")){
            followUserName = object.optString("followusername");
        }

        if(object.has("guakaoschoolorgname") && !object.isNull("guakaoschoolorgname")){
            guakaoSchoolOrgName = object.optString("guakaoschoolorgname");
        }

        if(object.has("xuejistatusval") && !object.isNull("xuejistatusval")){
            xuejiStatusVal = object.optString("xuejistatusval");
        }

        if(object.has("schoolorgname") && !object.isNull("schoolorgname")){
            schoolOrgName = object.optString("schoolorgname");
        }
    }

    public int getIyear() {
        return iyear;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCode() {
	// A null or empty code returns the fixed placeholder text instead of an empty value.
	if(TextUtils.isEmpty(code)){
	    return "暂无内容";
	}
        return code;
    }

    /**
     * Returns null, not an empty string, when the key was absent.
     */
    public String getStudentIdCard() {
        return studentIdCard;
    }

    public String getCollegeName() {
        return collegeName;
    }

    public String getMajorName() {
        return majorName;
    }

    public String getGrade() {
        return grade;
    }

    public String getLevelVal() {
        return levelVal;
    }

    public String getFollowUserName() {
        return followUserName;
    }

    public String getGuakaoSchoolOrgName() {
        return guakaoSchoolOrgName;
    }

    public String getXuejiStatusVal() {
        return xuejiStatusVal;
    }

    public String getSchoolOrgName() {
        return schoolOrgName;
    }
}
