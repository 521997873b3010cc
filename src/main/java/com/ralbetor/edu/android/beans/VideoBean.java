package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * The thumbnail comes from the JSON key "tubm", as in the sample below.
 */
public class VideoBean {

	/*{
	 "videoId":"",
	 "title": "",
	 "tubm":"",
	 "url":"",
	 "duration":"",
	 }*/
	private String videoId;
	private String title;
	private String thumbnail;
	private String url;
	private String duration;

	public VideoBean(JSONObject json) {
		videoId = json.optString("videoId");
		title = json.optString("title");
		thumbnail = json.optString("tubm");
		url = json.optString("url");
		// Duration is kept as raw text with no unit conversion; absent keys give "".
		duration = json.optString("duration");
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getDuration() {
		return duration;
	}
}
