/*
 * Holds one task parsed from JSON, storing every value as a string, empty for a missing key. Score
 * and category are parsed to int on each call.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

public class TaskBean {

	private String id;
	private String title;
	private String score;
	private String maxScore;
	private String isDouble;
	private String category;
	private String isAccomplish;

	public TaskBean(JSONObject obj) {
		id = obj.optString("id");
		title = obj.optString("title");
		score = obj.optString("score");
		maxScore = obj.optString("max_score");
		isDouble = obj.optString("is_double");
		category = obj.optString("category");
		isAccomplish = obj.optString("isAccomplish");
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Throws NumberFormatException when "score" was missing or non-numeric.
	 */
	public int getScore() {
		return Integer.parseInt(score);
	}

	public int getCategory() {
		return Integer.parseInt(category);
	}

	/**
	 * Any value other than "0", including an empty string from a missing key, counts as
	 * accomplished.
	 */
	public boolean isAccomplish() {
		return !isAccomplish.equals("0");
	}

	public void setIsAccomplish(boolean isAccomlish) {
		if (isAccomlish) {
			this.isAccomplish = "1";
		} else {
			this.isAccomplish = "0";
		}
	}
}
