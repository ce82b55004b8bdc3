/*
 * Holds a user's cycle, monthly and PMS lengths in days together with the same lengths in seconds,
 * plus a stored time value. The full constructor and each day setter recompute the matching
 * seconds field, so days and seconds stay in step; the empty constructor leaves all of them at
 * zero until setters run.
 */
package com.elrevia.ppa.data;

public class MonthliesInfo {

    private int userId;
    private int cycleDays;
    private int monthlyDays;
    private int pmsDays;
    private long gmtAppTime;
    private int mCycleDayTime; //second
    private int mMonthlyDayTime;
    private int mPMSDayTime;

    public MonthliesInfo() {
    }

    public MonthliesInfo(int userId, int cycleDays, int monthlyDays, int pmsDays, long gmtAppTime) {
        this.userId = userId;
        this.cycleDays = cycleDays;
        this.monthlyDays = monthlyDays;
        this.pmsDays = pmsDays;
        this.gmtAppTime = gmtAppTime;
        // Days times 86,400; for 28 days that is 2,419,200 seconds. int arithmetic wraps for more
        // than 24,855 days.
        this.mCycleDayTime = cycleDays * 24 * 60 * 60;
        this.mMonthlyDayTime = monthlyDays * 24 * 60 * 60;
        this.mPMSDayTime = pmsDays * 24 * 60 * 60;
    }

    public int getCycleDayTime() {
        return mCycleDayTime;
    }

    public int getMonthlyDayTime() {
        return mMonthlyDayTime;
    }

    public int getPMSDayTime() {
        return mPMSDayTime;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getCycleDays() {
        return cycleDays;
    }

    public void setCycleDays(int cycleDays) {
        this.cycleDays = cycleDays;
        mCycleDayTime = cycleDays * 24 * 60 * 60;
    }

    public int getMonthlyDays() {
        return monthlyDays;
    }

    public void setMonthlyDays(int monthlyDays) {
        this.monthlyDays = monthlyDays;
        mMonthlyDayTime = monthlyDays * 24 * 60 * 60;
    }

    public int getPmsDays() {
        return pmsDays;
    }

    public void setPmsDays(int pmsDays) {
        this.pmsDays = pmsDays;
        mPMSDayTime = pmsDays * 24 * 60 * 60;
    }

    /**
     * Returns the value set by the constructor or setUpdateTime.
     */
    public long getUpdataTime() {
        return gmtAppTime;
    }

    public void setUpdateTime(long gmtAppTime) {
        this.gmtAppTime = gmtAppTime;
    }
}
