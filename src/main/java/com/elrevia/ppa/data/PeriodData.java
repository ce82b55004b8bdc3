/*
 * Holds, as one shared instance, a user's recorded bleeding days and sex days, and derives from
 * them predicted period days, fertile windows, ovulation days and PMS days. Each day is an int
 * timestamp in seconds, and days are spaced 86400 apart. initPeriodData rebuilds everything from a
 * list of PeriodDay records and a MonthliesInfo that supplies the cycle, period and PMS lengths:
 * computePeriodTime walks the sorted bleeding days run by run, then predictFutureData extends
 * predictions to the end of today's month one year ahead. updateBlood and deleteBlood edit the
 * shared lists and maps in place and patch only the predictions around the changed day, through
 * clearData, computeData and clearFutureData. The insertion-index searches and clearFutureData
 * assume each list stays in ascending order.
 */
package com.elrevia.ppa.data;

import android.util.SparseArray;

import com.elrevia.ppa.utils.DateUtils;
import com.elrevia.ppa.utils.ListUtils;
import com.elrevia.ppa.utils.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PeriodData {
    private final static int LEVEL_1 = 1;
    private final static int LEVEL_2 = 2;
    private final static int LEVEL_3 = 3;
    private final static int LEVEL_4 = 4;
    /**
     * Bleeding level given to each day that updateBlood fills in after the entered day, and to an
     * already recorded day that is re-registered before the caller's level is applied.
     */
    private final static int DEFAULT_LEVEL = LEVEL_2;
    private static PeriodData sPeriodData = null;
    /**
     * Timestamp of the selected day, used by getSelectPeriodDay. The one-argument setter changes
     * only this field, so mSelectYear, mSelectMonth, mSelectDay and getSelectedDateStr can then
     * describe a different day.
     */
    public int mSelectDayTime;
    public int mSelectDay;
    /**
     * 1-based month, because initTodayTime adds one to Calendar.MONTH before storing it.
     */
    public int mSelectMonth;
    public int mSelectYear;
    /**
     * Today's day timestamp, refreshed on creation and on every initPeriodData. predictFutureData
     * moves a predicted start that has already passed to the day after it.
     */
    public int mTodayTime;
    /**
     * Bleeding records keyed by day timestamp. The same PeriodDay object can also sit under that
     * key in mSexPeriodDayArr, so an edit made through one map shows through the other.
     */
    public SparseArray<PeriodDay> mBloodPeriodDayArr;
    public SparseArray<PeriodDay> mSexPeriodDayArr;
    /**
     * Kept ascending: initPeriodData sorts it, and updateBlood inserts new days right after the
     * latest earlier day. computePeriodTime and deleteBlood find runs from this order.
     */
    public List<Integer> mRealBloodTimeList;//实际月经天的时间戳
    public List<Integer> mPredictBloodTimeList;//预测月经天的时间戳
    /**
     * Not sorted: updateSex appends new days at the end, so the order follows entry order.
     */
    public List<Integer> mSexTimeList;//性生活天的时间戳
    public List<Integer> mPredictOvulationTimeList;//预测易孕期的时间戳
    public List<Integer> mPredictRealOTimeList;//预测排卵日的时间戳
    public List<Integer> mPMSTimeList;//预测PMS期的时间戳
    /**
     * Supplies cycle, period and PMS lengths in seconds. It must be non-null before any prediction
     * runs, because computePeriodData, computeData and predictFutureData read it without a check.
     */
    public MonthliesInfo mMonthliesInfo;

    private PeriodData() {
    }

    /**
     * Synchronized so two threads cannot both see null and build separate instances. initTodayTime
     * runs last because it writes through sPeriodData, which is assigned just before.
     */
    public static synchronized PeriodData getInstance() {
        if (sPeriodData == null) {
            sPeriodData = new PeriodData();
            sPeriodData.mBloodPeriodDayArr = new SparseArray<>();
            sPeriodData.mSexPeriodDayArr = new SparseArray<>();
            sPeriodData.mRealBloodTimeList = new ArrayList<>();
            sPeriodData.mSexTimeList = new ArrayList<>();
            sPeriodData.mPredictBloodTimeList = new ArrayList<>();
            sPeriodData.mPredictOvulationTimeList = new ArrayList<>();
            sPeriodData.mPredictRealOTimeList = new ArrayList<>();
            sPeriodData.mPMSTimeList = new ArrayList<>();
            sPeriodData.initTodayTime(true);
        }
        return sPeriodData;
    }

    /**
     * initSelect is true only when the instance is created, so a reload through initPeriodData
     * refreshes today but keeps the day the user had selected.
     */
    private void initTodayTime(boolean initSelect) {
        int todayYear = Calendar.getInstance().get(Calendar.YEAR);
        int todayMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int todayDay = Calendar.getInstance().get(Calendar.DATE);
        sPeriodData.setTodayTime(DateUtils.toTimestamp(todayYear, todayMonth, todayDay));
        if (initSelect) {
            sPeriodData.setSelectDayTime(todayYear, todayMonth, todayDay);
        }
    }

    /**
     * Numbers are joined without zero padding, so single-digit months and days stay one character
     * long.
     */
    public String getSelectedDateStr() {
        return mSelectYear + "-" + mSelectMonth + "-" + mSelectDay;
    }

    /**
     * Empties every map and list but keeps mMonthliesInfo and the selection. initPeriodData
     * replaces mMonthliesInfo right after this.
     */
    private void clearDataCollection() {
        initTodayTime(false);
        mBloodPeriodDayArr.clear();
        mSexPeriodDayArr.clear();
        mRealBloodTimeList.clear();
        mSexTimeList.clear();
        mPredictBloodTimeList.clear();
        mPredictOvulationTimeList.clear();
        mPredictRealOTimeList.clear();
        mPMSTimeList.clear();
    }

    public void setSelectDayTime(int selectTime) {
        mSelectDayTime = selectTime;
    }

    public void setSelectDayTime(int selectYear, int selectMonth, int selectDay) {
        mSelectYear = selectYear;
        mSelectMonth = selectMonth;
        mSelectDay = selectDay;
        mSelectDayTime = DateUtils.toTimestamp(selectYear, selectMonth, selectDay);
    }

    public void setTodayTime(int todayDayTime) {
        mTodayTime = todayDayTime;
    }

    /**
     * Returns null when neither map has the selected day.
     */
    public PeriodDay getSelectPeriodDay() {
        PeriodDay periodDay = mBloodPeriodDayArr.get(mSelectDayTime);
        if (periodDay == null) {
            periodDay = mSexPeriodDayArr.get(mSelectDayTime);
        }
        return periodDay;
    }

    /**
     * A bloodLevel above zero puts a day into the bleeding list and map, and a sexType above zero
     * puts it into the sex list and map; a record with both goes into both. Only the bleeding list
     * is sorted, because computePeriodTime detects runs from its order. With a null or empty list
     * no prediction reads info, so info may then be null.
     */
    public void initPeriodData(List<PeriodDay> periodDays, MonthliesInfo info) {
        clearDataCollection();
        if (periodDays != null) {
            for (int i = 0; i < periodDays.size(); i++) {
                PeriodDay periodDay = periodDays.get(i);
                int dateTime = periodDay.getDate();
                if (periodDay.getBloodLevel() > 0) {
                    mRealBloodTimeList.add(dateTime);
                    mBloodPeriodDayArr.put(dateTime, periodDay);
                    LogUtils.logInfo("hu", "blood --> " + periodDay.getDateStr() + " ; " + periodDay.getBloodLevel());
                }
                if (periodDay.getSexType() > 0) {
                    mSexTimeList.add(dateTime);
                    mSexPeriodDayArr.put(dateTime, periodDay);
                    LogUtils.logInfo("hu", "sex --> " + periodDay.getDateStr() + " ; " + periodDay.getSexType());
                }
            }
            if (ListUtils.isNotEmpty(mRealBloodTimeList)) {
                Collections.sort(mRealBloodTimeList);
            }
        }
        // Must be set before computePeriodTime, which reads the lengths through it.
        mMonthliesInfo = info;
        computePeriodTime();
    }

    /**
     * A gap of more than one day between neighbouring bleeding days starts a new run, and the
     * predictions for the gap before that run are filled in. The first day is compared with 0, so
     * the earliest run gets a full set. Example: bleeding on D..D+2d and D+28d gives calls for (0,
     * D) and (D+2d, D+28d), then predictFutureData(D+28d, D+28d). Equal neighbours have a gap of 0
     * and stay in one run.
     */
    private void computePeriodTime() {
        int lastStartTime = 0;
        int lastEndTime = 0;
        int size = mRealBloodTimeList.size();
        for (int i = 0; i < size; i++) {
            int periodTime = mRealBloodTimeList.get(i);
            if (periodTime - lastEndTime > 86400) {//新产生一轮月经周期
                computePeriodData(lastEndTime, periodTime, true);
                lastStartTime = periodTime;
            }
            lastEndTime = periodTime;
        }
        predictFutureData(lastStartTime, lastEndTime);
    }

    /**
     * 计算易孕期、排卵日和PMS期的预测期
     * （月经开始前19天至前10天为易孕期，前14天为排卵日）
     */
    private void computePeriodData(int lastEndTime, int periodTime, boolean needInsert) {
        // With S as the run's start, a gap of more than 19 days adds fertile days S-19d through
        // S-10d (10 entries), the ovulation day S-14d, and PMS days from S minus the PMS length
        // through S-1d. A gap above only the PMS length adds PMS days alone, and a shorter gap
        // adds nothing. needInsert appends, which keeps the lists ascending only while runs are
        // handled in date order; otherwise each index counts the leading entries not later than
        // lastEndTime.
        List<Integer> predictTimeList = new ArrayList<>();
        int pmsInsertIndex, realInsertIndex, oInsertTimeIndex;
        if (periodTime - lastEndTime > 1641600) {//新生成一轮月经期预测数据（易孕期、排卵日、PMS预测期）
            if (needInsert) {//从列表最后插入
                pmsInsertIndex = mPMSTimeList.size();
                realInsertIndex = mPredictRealOTimeList.size();
                oInsertTimeIndex = mPredictOvulationTimeList.size();
            } else {
                oInsertTimeIndex = 0;
                for (int i = 0; i < mPredictOvulationTimeList.size(); i++) {
                    int ovulationTime = mPredictOvulationTimeList.get(i);
                    if (ovulationTime > lastEndTime) {
                        break;
                    }
                    oInsertTimeIndex = i + 1;
                }
                realInsertIndex = 0;
                for (int i = 0; i < mPredictRealOTimeList.size(); i++) {
                    int realOTime = mPredictRealOTimeList.get(i);
                    if (realOTime > lastEndTime) {
                        break;
                    }
                    realInsertIndex = i + 1;
                }
                pmsInsertIndex = 0;
                int pmsTime = 0;
                for (int i = 0; i < mPMSTimeList.size(); i++) {
                    pmsTime = mPMSTimeList.get(i);
                    if (pmsTime > lastEndTime) {
                        break;
                    }
                    pmsInsertIndex = i + 1;
                }
            }
            insertPredictTime(periodTime - 1641600, periodTime - 864000, predictTimeList);
            mPredictOvulationTimeList.addAll(oInsertTimeIndex, predictTimeList);//按时间排序不会越界
            mPredictRealOTimeList.add(realInsertIndex, periodTime - 1209600);//按时间排序不会越界
            predictTimeList.clear();
            // Example: with a 7-day PMS length this adds S-7d through S-1d, seven entries.
            insertPredictTime(periodTime - mMonthliesInfo.getPMSDayTime(), periodTime - 86400, predictTimeList);
            mPMSTimeList.addAll(pmsInsertIndex, predictTimeList);
        } else if (periodTime - lastEndTime > mMonthliesInfo.getPMSDayTime()) {//只添加PMS期的预测数据
            if (needInsert) {//从列表最后插入
                pmsInsertIndex = mPMSTimeList.size();
            } else {
                pmsInsertIndex = 0;
                for (int i = 0; i < mPMSTimeList.size(); i++) {
                    int pmsTime = mPMSTimeList.get(i);
                    if (pmsTime > lastEndTime) {
                        break;
                    }
                    pmsInsertIndex = i + 1;
                }
            }
            insertPredictTime(periodTime - mMonthliesInfo.getPMSDayTime(), periodTime - 86400, predictTimeList);
            mPMSTimeList.addAll(pmsInsertIndex, predictTimeList);
        }
    }

    /**
     * 计算未来月经的预测期
     */
    private ArrayList<Integer> predictFutureData(int lastStartTime, int lastEndTime) {
        // Results go into mPredictBloodTimeList and, through computePeriodData, into the fertile,
        // ovulation and PMS lists; the returned list is a new one that nothing adds to. A
        // lastEndTime of 0 means there is no bleeding data, and nothing is predicted.
        ArrayList<Integer> futurePeriodDayTime = new ArrayList<>();
        if (lastEndTime > 0) {
            int todayYear = Calendar.getInstance().get(Calendar.YEAR);
            int todayMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            int todayDay = Calendar.getInstance().get(Calendar.DATE);
            // Prediction horizon: the last day of today's month one year ahead. The second loop
            // stops there.
            int maxTimeOfTheMonth = DateUtils.toTimestamp(todayYear + 1, todayMonth, DateUtils.getDaysInMonth(todayYear + 1, todayMonth));
            // Example: the last run is S..S+4d, the cycle is 28 days, the period is 5 days and
            // today is S+10d. nextStartTime is S+28d, which is neither inside the run nor in the
            // past, so both adjustments below are skipped.
            int nextStartTime = lastStartTime + mMonthliesInfo.getCycleDayTime();
            // A start that should already have happened, but falls after the last recorded day, is
            // moved to tomorrow rather than predicted in the past.
            if (nextStartTime > lastEndTime && nextStartTime <= mTodayTime) {
                nextStartTime = mTodayTime + 86400;
            }
            // Runs only when the cycle is shorter than the last recorded run, so the next start
            // falls inside it. If that run ended by today, the start moves to tomorrow and the
            // loop exits. Otherwise the missing tail of a period begun at nextStartTime is filled
            // with predicted days after the recorded run, and the cycle repeats until the start
            // passes lastEndTime.
            while (nextStartTime <= lastEndTime) {
                if (lastEndTime <= mTodayTime) {
                    nextStartTime = mTodayTime + 86400;
                } else if (nextStartTime <= lastEndTime) {
                    if (nextStartTime <= mTodayTime) {
                        nextStartTime = mTodayTime + 86400;
                    }
                    int nextEndTime = nextStartTime + mMonthliesInfo.getMonthlyDayTime();
                    if (nextEndTime > lastEndTime) {
                        insertPredictTime(lastEndTime + 86400, nextEndTime - 86400, mPredictBloodTimeList);
                        lastEndTime = nextEndTime - 86400;
                    }
                    nextStartTime += mMonthliesInfo.getCycleDayTime();
                }
            }
            // Each pass predicts one period: the gap from the previous end gets fertile and PMS
            // entries, then the start day through the start plus the period length minus one day
            // is appended. In the example, the first pass adds fertile days S+9d..S+18d, ovulation
            // on S+14d and bleeding on S+28d..S+32d, then moves on to S+56d.
            while (nextStartTime <= maxTimeOfTheMonth) {
                if (nextStartTime - lastEndTime > 0) {
                    computePeriodData(lastEndTime, nextStartTime, true);
                }
                lastEndTime = (nextStartTime + mMonthliesInfo.getMonthlyDayTime()) - 86400;
                insertPredictTime(nextStartTime, lastEndTime, mPredictBloodTimeList);
                nextStartTime += mMonthliesInfo.getCycleDayTime();
            }
        }
        return futurePeriodDayTime;
    }

    /**
     * Appends each day from startTime to endTime inclusive, one day apart; nothing is added when
     * the start is after the end.
     */
    private void insertPredictTime(int startTime, int endTime, List<Integer> theList) {
        while (startTime <= endTime) {
            theList.add(startTime);
            startTime += 86400;
        }
    }

    /**
     * Records bleeding on addTime and returns every record it created or changed. A new day that
     * does not directly follow an earlier bleeding day starts a run, which is filled forward to
     * the period length but stops the day before the next recorded run so the two touch. The
     * predictions around the change are then patched. For a day already recorded, only the level
     * is updated.
     */
    public List<PeriodDay> updateBlood(int userId, int addTime, int level) {
        List<PeriodDay> periodDays = new ArrayList<>();
        if (mRealBloodTimeList == null) {
            mRealBloodTimeList = new ArrayList<>();
        }
        if (!mRealBloodTimeList.contains(addTime)) {
            boolean isContinuous = false;
            boolean isPreContinuous = false;
            // lastEndTime and lastEndTimeIndex become the latest bleeding day before addTime and
            // its index, or -1 when there is none.
            int lastEndTime = 0;
            int lastEndTimeIndex = -1;
            int continuousTime = 0;//前段数据中按天连续推进的时间
            int lastDayTime = 0;
            int nextStartTime = 0;
            int compareTime = addTime;
            // futureTimeAlignLeftTime becomes the first day of the run holding addTime.
            // futureTimeAlignRightTime follows the last day of that block, including any following
            // run it joins, and is where the gap after it is recomputed from.
            int futureTimeAlignLeftTime = 0;
            int futureTimeAlignRightTime = addTime;
            List<Integer> predictList = new ArrayList<>();
            predictList.add(addTime);
            int periodTime;
            for (int i = 0; ; i++) {
                if (i >= mRealBloodTimeList.size()) {
                    // Running out of entries leaves periodTime as the first day found after
                    // addTime, or 0 when every recorded day is earlier.
                    periodTime = nextStartTime;
                    break;
                }
                periodTime = mRealBloodTimeList.get(i);
                // continuousTime steps one day per earlier entry; any entry that is not exactly
                // the next day starts a new run. Example: entries D, D+1d and D+10d set the run
                // start to D, then to D+10d.
                if (periodTime < compareTime) {
                    continuousTime += 86400;
                    if (periodTime != continuousTime) {//前段数据中新的一段经期
                        continuousTime = periodTime;
                        futureTimeAlignLeftTime = periodTime;
                    }
                    // If the list ends before addTime, that last day is also the last recorded
                    // day, which the future-prediction branches need.
                    if (i == mRealBloodTimeList.size() - 1) {
                        isPreContinuous = true;
                        lastDayTime = periodTime;
                    }
                    lastEndTimeIndex = i;
                    lastEndTime = periodTime;
                } else {
                    // First day at or after addTime. When addTime starts a new run, it is filled
                    // to the period length. Example with 5 days: A gets A+1d..A+4d, unless the
                    // next recorded day is at most A+5d; the fill then ends the day before it and
                    // the block counts as joined.
                    if (nextStartTime <= 0) {
                        if (compareTime - lastEndTime > 86400) {
                            futureTimeAlignRightTime = compareTime + mMonthliesInfo.getMonthlyDayTime() - 86400;
                            if (periodTime - futureTimeAlignRightTime <= 86400) {
                                isContinuous = true;
                                futureTimeAlignRightTime = periodTime - 86400;
                            }
                            insertPredictTime(addTime + 86400, futureTimeAlignRightTime, predictList);
                            compareTime = futureTimeAlignRightTime;
                        }
                        nextStartTime = periodTime;
                    }
                    // A recorded day exactly one day after the block extends it and the walk
                    // continues; any other value ends the walk, with periodTime holding that day.
                    compareTime += 86400;
                    if (periodTime != compareTime) {
                        break;
                    }
                    isContinuous = true;
                    // Reaching the end of the list inside the joined run makes it the last run, so
                    // future predictions are rebuilt from lastDayTime.
                    if (i == mRealBloodTimeList.size() - 1) {
                        isPreContinuous = true;
                        lastDayTime = periodTime;
                    } else {
                        futureTimeAlignRightTime = periodTime;
                    }
                }
            }
            // When addTime does not extend an earlier run, it is the start of its own run.
            if (lastEndTimeIndex == -1 || (lastEndTimeIndex > -1 && addTime - lastEndTime != 86400)) {
                futureTimeAlignLeftTime = addTime;
            }
            // No recorded day follows addTime, so the fill inside the loop never ran, and a new
            // run gets its full period length here.
            if (periodTime <= 0 && addTime - lastEndTime > 86400) {
                insertPredictTime(addTime + 86400, addTime + mMonthliesInfo.getMonthlyDayTime() - 86400, predictList);
            }
            // Inserting right after the latest earlier day keeps the list ascending; with no
            // earlier day the block goes to the front.
            mRealBloodTimeList.addAll(lastEndTimeIndex + 1, predictList);
            // Reuses the day's sex record, so both maps share one object. Only addTime itself gets
            // the caller's level; filled days get DEFAULT_LEVEL.
            for (int i = 0; i < predictList.size(); i++) {
                PeriodDay periodDay;
                int timeTemp = predictList.get(i);
                periodDay = mSexPeriodDayArr.get(timeTemp);
                if (periodDay == null) {
                    periodDay = new PeriodDay(userId, i == 0 ? level : DEFAULT_LEVEL, -1, -1, DateUtils.formatDate(timeTemp * 1000L), timeTemp, DateUtils.getDayOfMonth(timeTemp * 1000L));
                } else {
                    periodDay.setDateStr(DateUtils.formatDate(timeTemp * 1000L));
                    periodDay.setBloodLevel(i == 0 ? level : DEFAULT_LEVEL);
                }
                periodDay.setGmtApp(System.currentTimeMillis());
                LogUtils.logInfo("hu", "update : " + periodDay.getDateStr() + " ; " + periodDay.getBloodLevel());
                periodDays.add(periodDay);
                mBloodPeriodDayArr.put(predictList.get(i), periodDay);
            }
            // Branches that call predictFutureData replace this list with its result.
            predictList.clear();
            // With data on both sides, the predictions in the old gap between them are removed
            // first, then rebuilt for whichever gaps remain around the new block.
            if (lastEndTime > 0 && periodTime > 0) {
                clearData(lastEndTime, periodTime);
                // addTime joins the previous and next runs, so the gap between them disappears.
                // Future predictions are rebuilt when the merged run is the last one; otherwise
                // the gap after it to the following run is.
                if (addTime - lastEndTime == 86400 && isContinuous) {//与前段数据紧邻且与后段数据相连
                    if (isPreContinuous) {
                        clearFutureData(periodTime);
                        predictList = predictFutureData(futureTimeAlignLeftTime, lastDayTime);
                    } else {
                        computeData(futureTimeAlignRightTime, periodTime);
                    }
                } else if (addTime - lastEndTime == 86400) {//与前段数据紧邻
                    computeData(addTime, periodTime);
                } else if (isContinuous) {//与后段数据相连
                    // Only the gap before addTime is new. The gap after the joined run is
                    // recomputed, or, when that run is the last, future predictions are rebuilt.
                    computeData(lastEndTime, addTime);
                    if (isPreContinuous) {
                        clearFutureData(periodTime);
                        predictList = predictFutureData(futureTimeAlignLeftTime, lastDayTime);
                    } else {
                        computeData(futureTimeAlignRightTime, periodTime);
                    }
                } else {//新生成一轮了数据
                    // Standalone block: the gap before it and the gap after its filled end both
                    // get predictions.
                    computeData(lastEndTime, addTime);
                    computeData(futureTimeAlignRightTime, periodTime);
                }
            } else if (lastEndTime > 0) {
                clearFutureData(lastEndTime);
                int predictEndTime = addTime;
                if (addTime - lastEndTime > 86400) {//新生成一轮了数据
                    predictEndTime = addTime + mMonthliesInfo.getMonthlyDayTime() - 86400;
                    computeData(lastEndTime, addTime);
                }
                predictList = predictFutureData(futureTimeAlignLeftTime, predictEndTime);
            } else if (periodTime > 0) {//在头部插入
                // A start of 0 makes clearData begin at each list's first entry, wiping everything
                // before the old first run; computeData with 0 then adds a full set before
                // addTime.
                clearData(0, periodTime);
                computeData(0, addTime);
                if (isPreContinuous) {
                    clearFutureData(periodTime);
                    predictList = predictFutureData(futureTimeAlignLeftTime, lastDayTime);
                } else {
                    computeData(futureTimeAlignRightTime, periodTime);
                }
            } else {//首条数据
                // Sole bleeding day: a full set goes before it, and future periods are predicted
                // from addTime through the end of its filled period.
                computeData(0, addTime);
                clearFutureData(addTime);
                predictList = predictFutureData(futureTimeAlignLeftTime, addTime + mMonthliesInfo.getMonthlyDayTime() - 86400);
            }
            for (int i = 0; i < predictList.size(); i++) {
                PeriodDay periodDay;
                int timeTemp = predictList.get(i);
                periodDay = mSexPeriodDayArr.get(timeTemp);
                if (periodDay == null) {
                    periodDay = new PeriodDay(userId, i == 0 ? level : DEFAULT_LEVEL, -1, -1, DateUtils.formatDate(timeTemp * 1000L), timeTemp, DateUtils.getDayOfMonth(timeTemp * 1000L));
                } else {
                    periodDay.setDateStr(DateUtils.formatDate(timeTemp * 1000L));
                    periodDay.setBloodLevel(i == 0 ? level : DEFAULT_LEVEL);
                }
                periodDay.setGmtApp(System.currentTimeMillis());
                LogUtils.logInfo("hu", "update : " + periodDay.getDateStr() + " ; " + periodDay.getBloodLevel());
                periodDays.add(periodDay);
                mBloodPeriodDayArr.put(predictList.get(i), periodDay);
            }
        } else {
            // When the bleeding map lacks the day, its sex record or a new record is registered at
            // DEFAULT_LEVEL. The record is returned only when its level changes, so repeating the
            // same level returns an empty list.
            PeriodDay periodDay = mBloodPeriodDayArr.get(addTime);
            if (periodDay == null) {
                periodDay = mSexPeriodDayArr.get(addTime);
                if (periodDay == null) {
                    periodDay = new PeriodDay();
                }
                periodDay.setBloodLevel(DEFAULT_LEVEL);
                mBloodPeriodDayArr.put(addTime, periodDay);
            }
            if (periodDay.getBloodLevel() != level) {
                periodDay.setBloodLevel(level);
                periodDay.setGmtApp(System.currentTimeMillis());
                periodDays.add(periodDay);
            }
        }

        return periodDays;
    }

    /**
     * Removes deleteTime and each bleeding day directly after it in the same run, then patches the
     * predictions. Example: in the run D..D+4d, deleting D+2d removes D+2d to D+4d and leaves D
     * and D+1d, with lastEndTime D+1d and lastStartTime D. A day that is not recorded changes
     * nothing.
     */
    public List<PeriodDay> deleteBlood(int userId, int deleteTime) {
        List<PeriodDay> periodDays = new ArrayList<>();
        if (ListUtils.isNotEmpty(mRealBloodTimeList) && mRealBloodTimeList.contains(deleteTime)) {
            int index = mRealBloodTimeList.indexOf(deleteTime);
            int lastEndTime = 0, lastStartTime = 0, nextStartTime = 0;
            // Steps back from the previous day until a gap of more than one day, so lastStartTime
            // ends as the first day of that run.
            if (index > 0) {//查找上一段数据
                for (int i = index - 1; i >= 0; i--) {
                    int tempTime = mRealBloodTimeList.get(i);
                    if (lastEndTime == 0) {
                        lastEndTime = tempTime;
                    } else {
                        if (lastStartTime - tempTime > 86400) {
                            break;
                        }
                    }
                    lastStartTime = tempTime;
                }
            }
            int deleteStartTime = deleteTime, deleteEndTime = deleteTime;
            // deleteEndTime spreads over the consecutive days that follow; nextStartTime is the
            // first later day that breaks the sequence, or 0.
            if (index < mRealBloodTimeList.size() - 1) {//查找下一段数据
                for (int i = index + 1; i < mRealBloodTimeList.size(); i++) {
                    int tempTime = mRealBloodTimeList.get(i);
                    if (tempTime - deleteEndTime != 86400) {
                        nextStartTime = tempTime;
                        break;
                    }
                    deleteEndTime = tempTime;
                }
            }
            for (int i = deleteStartTime; i <= deleteEndTime; i += 86400) {
                PeriodDay periodDay;
                periodDay = mBloodPeriodDayArr.get(i);
                // The boxed value selects List.remove(Object), so this removes the timestamp
                // itself rather than an element at that index.
                mRealBloodTimeList.remove(Integer.valueOf(i));
                // The record is kept and returned with bleeding and colic levels of -1, so the
                // caller can store the change.
                if (periodDay != null || (periodDay = mSexPeriodDayArr.get(i)) != null) {
                    periodDay.setBloodLevel(-1);
                    periodDay.setColicLevel(-1);
                }
                if (periodDay != null) {
                    periodDay.setGmtApp(System.currentTimeMillis());
                    periodDays.add(periodDay);
                }
                mBloodPeriodDayArr.remove(i);
            }
            // If deleteTime followed the previous day, only the gap after it grew. Otherwise the
            // deleted days were a whole run, so the predictions on both of its sides are removed
            // before the merged gap is recomputed.
            if (lastEndTime > 0 && nextStartTime > 0) {
                if (deleteTime - lastEndTime == 86400) {
                    clearData(deleteTime, nextStartTime);
                    computeData(lastEndTime, nextStartTime);
                } else {
                    clearData(lastEndTime, deleteTime);
                    clearData(deleteEndTime, nextStartTime);
                    computeData(lastEndTime, nextStartTime);
                }
            } else if (lastEndTime > 0) {
                clearFutureData(lastEndTime);
                predictFutureData(lastStartTime, lastEndTime);
            } else if (nextStartTime > 0) {
                clearData(0, nextStartTime);
                computeData(0, nextStartTime);
            } else {//说明血数据清0了
                clearAllData();
            }
        }
        return periodDays;
    }

    /**
     * Colic is stored only on days already in the bleeding map; any other day returns null.
     */
    public PeriodDay updateColic(int userId, int selectTime, int colicLevel) {
        PeriodDay periodDay = null;
        if (mBloodPeriodDayArr != null) {
            periodDay = mBloodPeriodDayArr.get(selectTime);
            if (periodDay != null) {//该天是月经期
                periodDay.setColicLevel(colicLevel);
                periodDay.setGmtApp(System.currentTimeMillis());
            }
        }
        return periodDay;
    }

    /**
     * A sexLevel of -1 deletes. Otherwise the day's sex record, else its bleeding record, else a
     * new record is put into the sex map, so a day with both kinds of data keeps one shared
     * object.
     */
    public PeriodDay updateSex(int userId, int selectTime, int sexLevel) {
        PeriodDay periodDay = null;
        if (sexLevel == -1) {
            periodDay = deleteSex(userId, selectTime);
        } else {
            if (mSexTimeList == null) {
                mSexTimeList = new ArrayList<>();
            }
            // This check keeps the list free of duplicates.
            if (!mSexTimeList.contains(selectTime)) {
                mSexTimeList.add(selectTime);//当天的性生活情况
            }
            if (mBloodPeriodDayArr == null) {
                mBloodPeriodDayArr = new SparseArray<>();
            }
            periodDay = mSexPeriodDayArr.get(selectTime);
            if (periodDay == null) {
                periodDay = mBloodPeriodDayArr.get(selectTime);
                if (periodDay == null) {
                    periodDay = new PeriodDay();
                }
                mSexPeriodDayArr.put(selectTime, periodDay);
                periodDay.setUserId(userId);
                periodDay.setSexType(sexLevel);
            } else {
                periodDay.setSexType(sexLevel);
            }
            periodDay.setDateStr(DateUtils.formatDate(selectTime * 1000L));
            periodDay.setGmtApp(System.currentTimeMillis());
        }
        return periodDay;
    }

    /**
     * Marks the record with sexType -1 and drops the day from the sex list and map. A record
     * shared with the bleeding map stays there. Returns null when the day had no sex record.
     */
    private PeriodDay deleteSex(int userId, int selectTime) {
        List<PeriodDay> periodDays = new ArrayList<>();
        PeriodDay periodDay = null;
        if (mSexTimeList != null) {
            mSexTimeList.remove(Integer.valueOf(selectTime));
        }
        periodDay = mSexPeriodDayArr.get(selectTime);
        if (periodDay != null) {//该天有性生活记录
            periodDay.setSexType(-1);
            periodDay.setDateStr(DateUtils.formatDate(selectTime * 1000L));
            periodDay.setGmtApp(System.currentTimeMillis());
            periodDays.add(periodDay);
            mSexPeriodDayArr.remove(selectTime);
        }
        return periodDay;
    }

    /**
     * 在该时间点之后的预测期都将清空
     */
    private void clearFutureData(int time) {
        // Each of the four prediction lists is trimmed from its end while the last value is later
        // than time; the first value not later than time stops it, which relies on ascending
        // order. The recorded bleeding list is not touched.
        if (ListUtils.isNotEmpty(mPredictBloodTimeList)) {
            int clearTime = mPredictBloodTimeList.get(mPredictBloodTimeList.size() - 1);
            while (clearTime > time) {
                mPredictBloodTimeList.remove(Integer.valueOf(clearTime));
                if (mPredictBloodTimeList.size() > 0) {//列表已清空时结束
                    clearTime = mPredictBloodTimeList.get(mPredictBloodTimeList.size() - 1);
                } else {
                    break;
                }
            }
        }
        if (ListUtils.isNotEmpty(mPredictOvulationTimeList)) {
            int clearTime = mPredictOvulationTimeList.get(mPredictOvulationTimeList.size() - 1);
            while (clearTime > time) {
                mPredictOvulationTimeList.remove(Integer.valueOf(clearTime));
                if (mPredictOvulationTimeList.size() > 0) {//列表已清空时结束
                    clearTime = mPredictOvulationTimeList.get(mPredictOvulationTimeList.size() - 1);
                } else {
                    break;
                }
            }
        }
        if (ListUtils.isNotEmpty(mPredictRealOTimeList)) {
            int clearTime = mPredictRealOTimeList.get(mPredictRealOTimeList.size() - 1);
            while (clearTime > time) {
                mPredictRealOTimeList.remove(Integer.valueOf(clearTime));
                if (mPredictRealOTimeList.size() > 0) {//列表已清空时结束
                    clearTime = mPredictRealOTimeList.get(mPredictRealOTimeList.size() - 1);
                } else {
                    break;
                }
            }
        }
        if (ListUtils.isNotEmpty(mPMSTimeList)) {
            int pmsTime = mPMSTimeList.get(mPMSTimeList.size() - 1);
            while (pmsTime > time) {
                mPMSTimeList.remove(Integer.valueOf(pmsTime));
                if (mPMSTimeList.size() > 0) {//列表已清空时结束
                    pmsTime = mPMSTimeList.get(mPMSTimeList.size() - 1);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Makes the same predictions as computePeriodData for the gap before nextStartTime. Each
     * insertion index is one past the last entry not later than lastEndTime, so new days land in
     * date order, and a lastEndTime of 0 puts them at the front.
     */
    private void computeData(int lastEndTime, int nextStartTime) {
        int pmsInsertIndex = -1, oInsertTimeIndex, realoInsertIndex;
        List<Integer> predictList = new ArrayList<>();
        if (nextStartTime - 1641600 > lastEndTime) {//添加易孕期、排卵日和PMS期的预测数据
            oInsertTimeIndex = -1;
            for (int i = 0; i < mPredictOvulationTimeList.size(); i++) {
                int ovulationTime = mPredictOvulationTimeList.get(i);
                if (ovulationTime > lastEndTime) {
                    break;
                }
                oInsertTimeIndex = i;
            }
            realoInsertIndex = -1;
            for (int i = 0; i < mPredictRealOTimeList.size(); i++) {
                int realOTime = mPredictRealOTimeList.get(i);
                if (realOTime > lastEndTime) {
                    break;
                }
                realoInsertIndex = i;
            }
            // nextStartTime - 777600 - 86400 is S-10d, the same last fertile day that
            // computePeriodData uses.
            insertPredictTime(nextStartTime - 1641600, nextStartTime - 777600 - 86400, predictList);
            mPredictOvulationTimeList.addAll(oInsertTimeIndex + 1, predictList);//按时间排序不会越界
            mPredictRealOTimeList.add(realoInsertIndex + 1, nextStartTime - 1209600);//按时间排序不会越界
            for (int i = 0; i < mPMSTimeList.size(); i++) {
                int pmsTime = mPMSTimeList.get(i);
                if (pmsTime > lastEndTime) {
                    break;
                }
                pmsInsertIndex = i;
            }
            predictList.clear();
            insertPredictTime(nextStartTime - mMonthliesInfo.getPMSDayTime(), nextStartTime - 86400, predictList);
            mPMSTimeList.addAll(pmsInsertIndex + 1, predictList);
        } else if (nextStartTime - mMonthliesInfo.getPMSDayTime() > lastEndTime) {//只添加PMS期的预测数据
            for (int i = 0; i < mPMSTimeList.size(); i++) {
                int pmsTime = mPMSTimeList.get(i);
                if (pmsTime > lastEndTime) {
                    break;
                }
                pmsInsertIndex = i;
            }
            insertPredictTime(nextStartTime - mMonthliesInfo.getPMSDayTime(), nextStartTime - 86400, predictList);
            mPMSTimeList.addAll(pmsInsertIndex + 1, predictList);
        }
    }

    /**
     * Undoes computeData for a gap. It removes by value each day from lastEndTime (or the list's
     * first entry when lastEndTime is 0): through S-10d from the fertile and ovulation lists, and
     * through S-1d from the PMS list. Values are matched exactly, one day at a time, so only
     * entries on the same day grid are found.
     */
    private void clearData(int lastEndTime, int nextStartTime) {
        if (nextStartTime - 1641600 > lastEndTime) {//删除易孕期、排卵日和PMS期数据
            if (ListUtils.isNotEmpty(mPredictOvulationTimeList)) {
                int ovulationEndTime = nextStartTime - 777600;
                int time = lastEndTime > 0 ? lastEndTime : mPredictOvulationTimeList.get(0);
                while (time < ovulationEndTime) {
                    mPredictOvulationTimeList.remove(Integer.valueOf(time));
                    mPredictRealOTimeList.remove(Integer.valueOf(time));
                    time += 86400;
                }
            }
            if (ListUtils.isNotEmpty(mPMSTimeList)) {
                int time = lastEndTime > 0 ? lastEndTime : mPMSTimeList.get(0);
                while (time < nextStartTime) {
                    mPMSTimeList.remove(Integer.valueOf(time));
                    time += 86400;
                }
            }
        } else if (nextStartTime - mMonthliesInfo.getPMSDayTime() > lastEndTime && ListUtils.isNotEmpty(mPMSTimeList)) {//只删除PMS期数据
            int time = lastEndTime > 0 ? lastEndTime : mPMSTimeList.get(0);
            while (time < nextStartTime) {
                mPMSTimeList.remove(Integer.valueOf(time));
                time += 86400;
            }
        }
    }

    /**
     * Empties the bleeding list and the four prediction lists; the maps and the sex list are left
     * as they are.
     */
    private void clearAllData() {
        if (mRealBloodTimeList != null) {
            mRealBloodTimeList.clear();
        }
        if (mPredictBloodTimeList != null) {
            mPredictBloodTimeList.clear();
        }
        if (mPredictOvulationTimeList != null) {
            mPredictOvulationTimeList.clear();
        }
        if (mPredictRealOTimeList != null) {
            mPredictRealOTimeList.clear();
        }
        if (mPMSTimeList != null) {
            mPMSTimeList.clear();
        }
    }
}
