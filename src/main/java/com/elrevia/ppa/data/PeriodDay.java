/*
 * Holds one recorded day: the blood, colic and sex-type levels (each -1 when unset), the owner's
 * user id, a year-month-day string, and a day-of-month and DateUtils timestamp derived from that
 * string. The database constructor and setDateStr derive day and date by splitting the string on
 * dashes, while the seven-value constructor takes them as given. AccountAPI writes the levels,
 * dateStr and gmtApp into sync JSON and builds lists of these from server answers.
 */
package com.elrevia.ppa.data;

import com.elrevia.ppa.utils.DateUtils;

public class PeriodDay {
    public long id;
    private long userId;
    /**
     * -1 marks a level with no recorded value; the no-argument constructor keeps it.
     */
    private int bloodLevel = -1;
    private int colicLevel = -1;
    private int sexType = -1;
    private String dateStr;
    private int date;
    private int day;
    private long gmtApp;

    public PeriodDay() {
    }

    /**
     * Stores date and day exactly as passed and does not check them against dateStr.
     */
    public PeriodDay(long userId, int bloodLevel, int colicLevel, int sexType, String dateStr, int date, int day) {
        this.userId = userId;
        this.bloodLevel = bloodLevel;
        this.colicLevel = colicLevel;
        this.sexType = sexType;
        this.dateStr = dateStr;
        this.date = date;
        this.day = day;
    }

    /**
     * Create an object that exists in the database.
     *
     * @param id      primary key in database
     * @param dateStr format year-month-day
     * @param gmtApp  last change time
     */
    public PeriodDay(long id, long userId, int bloodLevel, int colicLevel, int sexType, String dateStr, long gmtApp) {
        this.id = id;
        this.userId = userId;
        this.bloodLevel = bloodLevel;
        this.colicLevel = colicLevel;
        this.sexType = sexType;
        this.dateStr = dateStr;
        this.gmtApp = gmtApp;
        // Only a string with exactly three dash-separated parts sets day and date; otherwise both
        // stay 0. A non-numeric part throws NumberFormatException. For example, a third part "07"
        // gives day 7.
        final String[] res = this.dateStr.split("-");
        if (res.length == 3) {
            this.day = Integer.parseInt(res[2]);
            this.date = DateUtils.toTimestamp(Integer.parseInt(res[0]), Integer.parseInt(res[1]), Integer.parseInt(res[2]));
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getBloodLevel() {
        return bloodLevel;
    }

    public void setBloodLevel(int bloodLevel) {
        this.bloodLevel = bloodLevel;
    }

    public int getColicLevel() {
        return colicLevel;
    }

    public void setColicLevel(int colicLevel) {
        this.colicLevel = colicLevel;
    }

    public int getSexType() {
        return sexType;
    }

    public void setSexType(int sexType) {
        this.sexType = sexType;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
        // Uses the same derivation as the database constructor. A null string throws
        // NullPointerException, and a string without three parts leaves the earlier day and date
        // in place.
        final String[] res = this.dateStr.split("-");
        if (res.length == 3) {
            this.day = Integer.parseInt(res[2]);
            this.date = DateUtils.toTimestamp(Integer.parseInt(res[0]), Integer.parseInt(res[1]), Integer.parseInt(res[2]));
        }
    }

    public int getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public long getGmtApp() {
        return gmtApp;
    }

    public void setGmtApp(long gmtApp) {
        this.gmtApp = gmtApp;
    }
}
