/*
 * Turns a past Date into relative text measured against the moment the instance was built. The
 * constructor snapshots now, so one instance compares every date with the same reference. Without
 * a context, formatTimeAgo writes Chinese words itself, with day and week steps. With a context it
 * reads string resources and, past eight hours, uses calendar checks for today, yesterday, this
 * year or older. The setters replace the formats and return this for chaining.
 */
package com.ralbetor.edu.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralbetor.edu.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeAgo {

    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "dd/M/yyyy HH:mm:ss");
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    DateFormat timeFormat = new SimpleDateFormat("h:mm aa");
    @Nullable
    Context context;
    Date currentDate;
    String nowText;
    String dateText;

    public TimeAgo() {
        Date now = new Date();
        nowText = dateTimeFormat.format(now);
        try {
            // Formatting and then parsing drops the milliseconds, so the reference time is whole
            // seconds.
            currentDate = dateTimeFormat.parse(nowText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public TimeAgo setFormatPatterns(SimpleDateFormat dateTimeFormat, String dateFormat, String timeFormat) {
        this.dateFormat = new SimpleDateFormat(dateFormat);
        this.timeFormat = new SimpleDateFormat(timeFormat);
        this.dateTimeFormat = dateTimeFormat;
        return this;
    }

    public TimeAgo setContext(@NonNull Context context) {
        this.context = context;
        return this;
    }

    /**
     * The pattern must split on a space into a date part and a time part, e.g. "dd/M/yyyy
     * HH:mm:ss" gives "dd/M/yyyy" and "HH:mm:ss". A pattern without a space throws
     * ArrayIndexOutOfBoundsException.
     */
    public TimeAgo setPattern(@NonNull SimpleDateFormat pattern) {
        this.dateTimeFormat = pattern;
        dateFormat = new SimpleDateFormat(pattern.toPattern().split(" ")[0]);
        timeFormat = new SimpleDateFormat(pattern.toPattern().split(" ")[1]);
        return this;
    }

    public String formatTimeAgo(Date time) {
        // Positive for past dates. A future date gives a negative ms and lands in the first branch
        // of either language.
        long ms = currentDate.getTime() - time.getTime();
        // Without a context the app's string resources can't be read, so this branch writes the
        // same words itself.
        if (context == null) {
            if (ms < 60 * 1000) {
                return "刚刚";
            } else if (ms < 2 * 60 * 1000) {
                return "1分钟前";
            } else if (ms < 50 * 60 * 1000) {
                // Division truncates, e.g. 125000 ms gives 2 minutes.
                return ms / (60 * 1000) + "分钟前";
            } else if (ms < 90 * 60 * 1000) {
                // Anything from 50 up to 89 minutes reads as one hour.
                return "1小时前";
            } else if (ms < 24 * 60 * 60 * 1000) {
                return ms / (60 * 60 * 1000) + "小时前";
            } else if (ms < 48 * 60 * 60 * 1000) {
                return "昨天" + dateFormat.format(time);
            } else if (ms < 7 * 24 * 60 * 60 * 1000l) {
                return ms / (24 * 60 * 60 * 1000) + "天前";
            } else if (ms < 2 * 7 * 24 * 60 * 60 * 1000l) {
                return ms / (7 * 24 * 60 * 60 * 1000) + "周前";
            } else if (ms < 3.5 * 7 * 24 * 60 * 60 * 1000) {
                return ms / (7 * 24 * 60 * 60 * 1000) + "周前";
            } else {
                // Anything older than three and a half weeks shows only the date.
                dateText = dateFormat.format(time);
                return dateText;
            }
        } else {
            if (ms < 60 * 1000) {
                return context.getResources().getString(R.string.just_now);
            } else if (ms < 2 * 60 * 1000) {
                return context.getResources().getString(R.string.a_min_ago);
            } else if (ms < 59 * 60 * 1000) {
                return ms / (60 * 1000) + context.getString(R.string.mins_ago);
            } else if (ms < 8 * 60 * 60 * 1000) {
                // Hours truncate, e.g. 150 minutes gives 2.
                return ms / (60 * 60 * 1000) + context.getString(R.string.hours_ago);
            } else {
                // Past eight hours the wording follows calendar days in the default time zone
                // instead of elapsed time.
                Calendar c1 = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();
                c1.setTime(currentDate);
                c2.setTime(time);
                if (isSameDay(c1, c2)) {
                    return timeFormat.format(time);
                } else if (isYesterday(c1, c2)) {
                    return context.getString(R.string.yesterday) + " " + timeFormat.format(time);
                } else if (isSameYear(c1, c2)) {
                    // Same year but before yesterday shows month, day and 24-hour time.
                    return new SimpleDateFormat("MM-dd HH:mm").format(time);
                } else {
                    return dateTimeFormat.format(time);
                }
            }
        }
    }

    private boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    private boolean isSameYear(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }

    /**
     * Calendar steps the reference back one day across month and year boundaries, e.g. the day
     * before 1 March is the last day of February.
     */
    private boolean isYesterday(Calendar c1, Calendar c2) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(c1.getTimeInMillis());
        yesterday.add(Calendar.DATE, -1);
        return isSameDay(yesterday, c2);
    }
}
