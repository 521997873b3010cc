/*
 * Holds one user's values from JSON as strings, empty for missing keys. setBehavior stores the int
 * as text and isBehavior is true only for exactly "1", so setBehavior(2) reads back as false.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

public class UserBean {

	private String userName;//用户昵称
	private String userAvatar;//用户头像
	private String uid;//用户id
	private String behavior;
	private String myMarked;

	public UserBean(JSONObject json) {
		userName = json.optString("userName");
		userAvatar = json.optString("userAvatar");
		uid = json.optString("uid");
		behavior = json.optString("behavior");
		myMarked = json.optString("my_marked");
	}

	public String getUserName() {
		return userName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public String getUid() {
		return uid;
	}

	public String getMyMarked() {
		return myMarked;
	}

	public boolean isBehavior() {
		return "1".equals(behavior);
	}

	public void setBehavior(int behavior) {
		this.behavior = String.valueOf(behavior);
	}
}
