/*
 * Holds one student's exam results read from JSON: up to six subject names paired by number with
 * six integer scores, a total, and student and programme details. Each field is set only when its
 * key exists and is not JSON null, so missing subjects stay null and missing scores stay 0. The
 * total is read from its own key, not summed from the six scores.
 */
package com.ralbetor.edu.android.beans;

import org.json.JSONObject;

/**
 * 我的考试实体类
 */
public class MyExamBean {

    /**
     * kemuN names the subject whose score is scoreN; for example, kemu3 pairs with score3.
     */
    private String studentName, levelName, majorName1, collegeName1,
            kemu1, kemu2, kemu3, kemu4, kemu5, kemu6;
    private long id;
    /**
     * Zero is also the value of an absent score, so a real score of 0 and a missing one look the
     * same to callers.
     */
    private int iyear, totalScore, score1, score2, score3, score4, score5, score6;

    public MyExamBean(JSONObject object){
        // If the JSON gives scores 80, 70 and 90 with totalscore 200, the bean keeps 200; nothing
        // checks the total against the parts.
        if(object.has("totalscore") && !object.isNull("totalscore")){
            totalScore = object.optInt("totalscore");
        }
        if(object.has("kemu1") && !object.isNull("kemu1")){
            kemu1 = object.optString("kemu1");
        }
        if(object.has("kemu2") && !object.isNull("kemu2")){
            kemu2 = object.optString("kemu2");
        }
        if(object.has("kemu3") && !object.isNull("kemu3")){
            kemu3 = object.optString("kemu3");
        }
        if(object.has("kemu4") && !object.isNull("kemu4")){
            kemu4 = object.optString("kemu4");
        }
        if(object.has("kemu5") && !object.isNull("kemu5")){
            kemu5 = object.optString("kemu5");
        }
        if(object.has("kemu6") && !object.isNull("kemu6")){
            kemu6 = object.optString("kemu6");
        }

        // optInt truncates a fractional number, so a score of 85.5 is stored as 85.
        if(object.has("score1") && !object.isNull("score1")){
            score1 = object.optInt("score1");
        }
        if(object.has("score2") && !object.isNull("score2")){
            score2 = object.optInt("score2");
        }
        if(object.has("score3") && !object.isNull("score3")){
            score3 = object.optInt("score3");
        }
        if(object.has("score4") && !object.isNull("score4")){
            score4 = object.optInt("score4");
        }
        if(object.has("score5") && !object.isNull("score5")){
            score5 = object.optInt("score5");
        }
        if(object.has("score6") && !object.isNull("score6")){
            score6 = object.optInt("score6");
        }
        // These keys carry a trailing 1 that the getters drop, so getCollegeName and getMajorName
        // return these values.
        if(object.has("majorname1") && !object.isNull("majorname1")){
            majorName1 = object.optString("majorname1");
        }
        if(object.has("collegename1") && !object.isNull("collegename1")){
            collegeName1 = object.optString("collegename1");
        }
        if(object.has("iyear") && !object.isNull("iyear")){
            iyear = object.optInt("iyear");
        }
        if(object.has("levelname") && !object.isNull("levelname")){
            levelName = object.optString("levelname");
        }
        if(object.has("studentname") && !object.isNull("studentname")){
            studentName = object.optString("studentname");
        }
        // Read with optLong, so an id beyond the int range is kept whole.
        if(object.has("id") && !object.isNull("id")){
            id = object.optLong("id");
        }
    }

    public String getStudentName() {
        return studentName;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getCollegeName() {
        return collegeName1;
    }

    public String getMajorName() {
        return majorName1;
    }

    public String getKemu1() {
        return kemu1;
    }

    public String getKemu2() {
        return kemu2;
    }

    public String getKemu3() {
        return kemu3;
    }

    public String getKemu4() {
        return kemu4;
    }

    public String getKemu5() {
        return kemu5;
    }

    public String getKemu6() {
        return kemu6;
    }

    public int getIyear() {
        return iyear;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public int getScore1() {
        return score1;
    }

    public int getScore2() {
        return score2;
    }

    public int getScore3() {
        return score3;
    }

    public int getScore4() {
        return score4;
    }

    public int getScore5() {
        return score5;
    }

    public int getScore6() {
        return score6;
    }
}
