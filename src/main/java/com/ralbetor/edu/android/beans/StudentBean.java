/*
 * Builds a student record from one JSON object and exposes its values through getters. The
 * constructor copies a field only when its lowercase key is present and not JSON null, so a
 * missing or null key leaves the Java default: null for strings, 0 for the long and int fields.
 * Two getters replace a null or empty string with a fixed placeholder text. There are no setters,
 * so the values are fixed once the object is built.
 */
package com.ralbetor.edu.android.beans;

import android.text.TextUtils;

import org.json.JSONObject;

public class StudentBean {
	private String followUserName;
	private String id;
	private String mobile;
	private String schoolOrgName;
	private long insertTime;
	private long studentInfoId;
	private String name;
	private String weixin;
	private long lastFollowTime;
	private String lastFollowCount;
	private long qianzaiId;
	private String levelVal;
	private String qianzaiName;
	private String majorName;
	private String collegeName;
	private int enrollYear;
	private String studentName;
	private String grade;
	private int okFlag;

	/**
	 * Each guard pairs has() with isNull() because optString on a JSON null value would yield the
	 * text "null" instead of leaving the field null.
	 */
	public StudentBean(JSONObject obj) {
		if (obj.has("followusername") && !obj.isNull("followusername")) {
			followUserName = obj.optString("followusername");
		}
		if (obj.has("id") && !obj.isNull("id")) {
			id = obj.optString("id");
		}
		if (obj.has("mobile") && !obj.isNull("mobile")) {
			mobile = obj.optString("mobile");
		}
		if (obj.has("schoolorgname") && !obj.isNull("schoolorgname")) {
			schoolOrgName = obj.optString("schoolorgname");
		}
		// For a value that cannot be read as a number, such as "abc" under "inserttime", optLong
		// returns 0, the same as a missing key.
		if (obj.has("inserttime") && !obj.isNull("inserttime")) {
			insertTime = obj.optLong("inserttime");
		}
		if (obj.has("studentinfoid") && !obj.isNull("studentinfoid")) {
			studentInfoId = obj.optLong("studentinfoid");
		}
		if (obj.has("name") && !obj.isNull("name")) {
			name = obj.optString("name");
		}
		if (obj.has("weixin") && !obj.isNull("weixin")) {
			weixin = obj.optString("weixin");
		}
		if (obj.has("lastfollowtime") && !obj.isNull("lastfollowtime")) {
			lastFollowTime = obj.optLong("lastfollowtime");
		}
		if (obj.has("lastfollowcount") && !obj.isNull("lastfollowcount")) {
			lastFollowCount = obj.optString("lastfollowcount");
		}
		if (obj.has("qianzaiid") && !obj.isNull("qianzaiid")) {
			qianzaiId = obj.optLong("qianzaiid");
		}
		if (obj.has("levelval") && !obj.isNull("levelval")) {
			levelVal = obj.optString("levelval");
		}
		if (obj.has("qianzainame") && !obj.isNull("qianzainame")) {
			qianzaiName = obj.optString("qianzainame");
		}
		if (obj.has("majorname") && !obj.isNull("majorname")) {
			majorName = obj.optString("majorname");
		}
		if (obj.has("collegename") && !obj.isNull("collegename")) {
			collegeName = obj.optString("collegename");
		}
		// The key differs from the field name here, as with "isokflag" for okFlag, so a rename on
		// either side must keep this mapping.
		if (obj.has("iyear") && !obj.isNull("iyear")) {
			enrollYear = obj.optInt("iyear");
		}
		if (obj.has("studentname") && !obj.isNull("studentname")) {
			studentName = obj.optString("studentname");
		}
		if (obj.has("grade") && !obj.isNull("grade")) {
			grade = obj.optString("grade");
		}
		if (obj.has("isokflag") && !obj.isNull("isokflag")) {
			okFlag = obj.optInt("isokflag");
		}
	}

	public String getId() {
		return id;
	}

	public String getMobile() {
		return mobile;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public String getSchoolOrgName() {
		return schoolOrgName;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the placeholder when the value is null or empty, for example after a missing key or
	 * "", while "abc" is returned as is.
	 */
	public String getWeixin() {
		if (TextUtils.isEmpty(weixin)) {
			return "暂无内容";
		}
		return weixin;
	}

	public long getLastFollowTime() {
		return lastFollowTime;
	}

	/**
	 * Uses the same fallback as getWeixin; the count is stored as a string, so callers get text
	 * rather than a number.
	 */
	public String getLastFollowCount() {
		if (TextUtils.isEmpty(lastFollowCount)) {
			return "暂无内容";
		}
		return lastFollowCount;
	}

	public String getQianzaiName() {
		return qianzaiName;
	}

	public String getLevelVal() {
		return levelVal;
	}

	/**
	 * Stays 0 when "isokflag" is missing, null or not numeric.
	 */
	public int getOkFlag() {
		return okFlag;
	}

	public String getGrade() {
		return grade;
	}

	public String getFollowUserName() {
		return followUserName;
	}

	public String getStudentName() {
		return studentName;
	}

	public int getEnrollYear() {
		return enrollYear;
	}

	public String getCollegeName() {
		return collegeName;
	}

	public String getMajorName() {
		return majorName;
	}
}
