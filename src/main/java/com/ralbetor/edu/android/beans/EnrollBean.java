/*
 * Holds one course enrollment entry, the DataBean subclass built for type code "6", with every
 * value kept as a string.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

public class EnrollBean extends DataBean {
    private String courseId, courseName, level, lecturer, startTime,
            endTime, credits, syllabus, payment, pic, brief,
            hours, detail;
    private String classId, classId1, classId2, agentId;

    /**
     * Several JSON keys differ from the field names: "h" fills hours, "c" fills credits, and the
     * start time comes from "statime". Missing keys become empty strings through optString, so no
     * field is null afterwards.
     */
    public EnrollBean(JSONObject object) {
        courseId = object.optString("courseid");
        courseName = object.optString("coursename");
        level = object.optString("level");
        lecturer = object.optString("lecturer");
        hours = object.optString("h");
        credits = object.optString("c");
        syllabus = object.optString("syllabus");
        payment = object.optString("payment");
        startTime = object.optString("statime");
        endTime = object.optString("endtime");
        pic = object.optString("pic");
        brief = object.optString("brief");
        detail = object.optString("detail");
        classId = object.optString("classid");
        classId1 = object.optString("classid1");
        classId2 = object.optString("classid2");
        agentId = object.optString("agentid");
    }

    public String getCourseName() {
        return courseName;
    }

    public String getLecturer() {
        return lecturer;
    }

    public String getCredits() {
        return credits;
    }

    public String getSyllabus() {
        return syllabus;
    }

    public String getPic() {
        return pic;
    }
}
