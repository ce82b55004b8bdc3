/*
 * Presenter behind the account and cycle screens; it turns view actions into AccountAPI calls or
 * PeriodDataAccess operations and decides what to cache when results return. Each API call carries
 * a numeric apicode that returns through BasePresenterImpl.onSuccess, which passes non-null
 * results to onSaveCache here: 13 saves tips, 12 replaces local days, 15 and 11 mark the uploaded
 * days synced, and 19 marks all days synced. DAO results arrive in onDaoSuccess. Per-user
 * preference keys take a "_" + uid suffix, and a uid of -1 selects the unsuffixed default key.
 * onDestroy releases both collaborators and must come last.
 */
package com.elrevia.ppa.presenter.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.elrevia.ppa.PhysiologyApplication;
import com.elrevia.ppa.dao.PeriodDataAccess;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.domain.Tip;
import com.elrevia.ppa.domain.User;
import com.elrevia.ppa.net.AccountAPI;
import com.elrevia.ppa.presenter.AccountPresenter;
import com.elrevia.ppa.ui.activity.ActivityCallback;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.CalendarUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountPresenterImpl<T> extends BasePresenterImpl implements AccountPresenter {

    private AccountAPI mApi;
    private PeriodDataAccess mPeriodDao;

    /**
     * ctx must implement ActivityCallback or the cast throws. Only the application context is
     * kept, and mBaseApi points at mApi, so the inherited cancelRequest reaches this API.
     */
    public AccountPresenterImpl(Context ctx) {
        mContext = ctx.getApplicationContext();
        mBaseIView = (ActivityCallback) ctx;
        mApi = new AccountAPI(ctx, this);
        mBaseApi = mApi;
        mPeriodDao = PeriodDataAccess.getInstance(ctx);
    }

    @Override
    public void getVersion() {
        // 17 is the apicode that identifies this call's result in onSuccess and onFailure; each
        // API method here passes its own code.
        mApi.getVersionInfo(17);
    }

    @Override
    public void login(String mobilePhone, String authCode) {
        // Code 1 makes BasePresenterImpl.onSuccess create the database tables before the result is
        // cached or shown.
        mApi.login(1, mobilePhone, authCode);
    }

    @Override
    public void getAuthCode(String mobilePhone) {
        mApi.getAuthCode(16, mobilePhone);
    }

    @Override
    public void initPeriod(String startDateStr, int periodDays) {
        // For uid 42 the key is "timestamp_42"; for uid -1 it is "timestamp".
        final long uid = PrefsUtils.getValue(mContext, Long.class, "uid");
        String itemName = uid == -1L ? "timestamp" : "timestamp_" + uid;
        final long timestamp = PrefsUtils.getValue(mContext, Long.class, itemName);
        ArrayList<PeriodDay> datas = new ArrayList<>();
        // The arguments are positional as in editBehavior: flow level 2, colic and sex type unset
        // (-1), and the stored timestamp rather than the current time.
        datas.add(new PeriodDay(0, 0, 2, -1, -1, startDateStr, timestamp));
        // Writes the start date plus the following days up to periodDays; 5 gives it and 4 more
        // days, while 0 or 1 gives today only.
        for (int i = 1; i < periodDays; i++) {
            datas.add(new PeriodDay(0, 0, 2, -1, -1, CalendarUtils.shiftDate(startDateStr, i, true), timestamp));
        }
        // The DAO reports its result back through this presenter's onDaoSuccess.
        mPeriodDao.replacePeriodDays(datas, this);
    }

    private boolean isNetworkConnected() {
        return AppUtils.isNetworkAvailable(mContext);
    }

    @Override
    public void editPeriod(int totalDay, int periodDay, int pmsDay) {
        // When offline, the call is skipped and no callback reaches the view.
        if (isNetworkConnected()) {
            mApi.editPeriod(11);
        }
    }

    @Override
    public void getTipsByNet() {
        if (isNetworkConnected() ) {
            mApi.getTips(13);
        }
    }

    /**
     * 获取头像上传的token
     */
    @Override
    public void getHeaderToken() {
        mApi.getImageToken(18);
    }

    public void dataSync() {
        if ( isNetworkConnected()) {
            // Code 12 sends no local list; a non-empty result replaces the local synced days in
            // onSaveCache.
            mApi.dataSync(12, null, 1);
        }
    }

    /**
     * 数据合并
     *
     * @param localUserList 本地数据
     * @param syncConfirm  同步参数
     */
    public void dataMerge(ArrayList<PeriodDay> localUserList, int syncConfirm) {
        if (isNetworkConnected()) {
            // Code 19 uploads localUserList with the caller's syncConfirm; on success, onSaveCache
            // marks every day synced.
            mApi.dataSync(19, localUserList, syncConfirm);
        }
    }

    @Override
    public void getPeriod(String timeStr) {
        mPeriodDao.queryPeriodByDate(timeStr, this);
    }

    public void getPeriodAll() {
        mPeriodDao.queryPeriodsFrom(null, this);
    }

    public void getPeriodsByFailure() {
        mPeriodDao.loadUnsyncedPeriods(this);
    }

    public void getPeriodsByNoUser() {
    }

    @Override
    public void editBehavior(Context ctx, String startDay, int daysSinceStart, String currentDay, int bloodLevel, int colicLevel, int[] sexTypes) {
        // Uses the same key scheme as initPeriod: "period_day_42" for uid 42, "period_day" for uid
        // -1.
        final long uid = PrefsUtils.getValue(ctx, Long.class, "uid");
        String itemName = uid == -1L ? "period_day" : "period_day_" + uid;
        final int presetPeriodDays = PrefsUtils.getValue(ctx, Integer.class, itemName);
        long timestamp = System.currentTimeMillis();
        ArrayList<PeriodDay> datas = new ArrayList<PeriodDay>();
        int shiftDays = CalendarUtils.daysBetween(currentDay, startDay);// 开始日与当日的相距天数
        // Zero or negative inputs become -1, and a null or empty sex type array becomes {-1}, so
        // sexTypesOrUnset[0] is always readable.
        int bloodLevelOrUnset = (bloodLevel <= 0 ? -1 : bloodLevel);
        int colicLevelOrUnset = (colicLevel <= 0 ? -1 : colicLevel);
        int[] sexTypesOrUnset = (null == sexTypes || sexTypes.length == 0) ? new int[]{-1} : sexTypes;
        // With a flow level chosen: if there is no start day or currentDay lies past
        // daysSinceStart, currentDay becomes the first of presetPeriodDays days, keeping the
        // chosen levels, and later days get flow 2. Otherwise only currentDay is written.
        if (bloodLevel > 0) { // 选择了经期长度
            // Writes presetPeriodDays days from prefs. Sex types {3,2} with a
            // preset of 5 give sex types 3, 2, -1, -1, -1. A preset of 0 writes nothing.
            if (TextUtils.isEmpty(startDay) || daysSinceStart < shiftDays) { // 选择经期长度后，未以本地逻辑判断完本次记录可归属于历史日历的某处
                for (int i = 0; i < presetPeriodDays; i++) {
                    if (0 == i) { // 第一天
                        datas.add(new PeriodDay(0, 0, bloodLevelOrUnset, colicLevelOrUnset, sexTypesOrUnset[0], currentDay, timestamp));
                    } else {// 第二天起
                        datas.add(new PeriodDay(0, 0, 2, -1, i < sexTypesOrUnset.length ? sexTypesOrUnset[i] : -1, CalendarUtils.shiftDate(currentDay, i, true), timestamp));
                    }
                }
            } else {// 当次记录应归属于历史日历的某处
                datas.add(new PeriodDay(0, 0, bloodLevelOrUnset, colicLevelOrUnset, sexTypesOrUnset[0], currentDay, timestamp));
            }
        } else {// 未选择经期长度
            // With no flow level chosen and currentDay outside the range, only currentDay is
            // written, with flow and colic unset.
            if (TextUtils.isEmpty(startDay) || shiftDays > daysSinceStart) { // 本应结束已过去
                datas.add(new PeriodDay(0, 0, -1, -1, sexTypesOrUnset[0], currentDay, timestamp));
            } else {// 结束日在正常经期周期内
                // daysSinceStart 5 with shiftDays 2 writes 3 days from currentDay. shiftDays
                // equal to daysSinceStart gives 0, and only currentDay is written.
                int remainingDays = daysSinceStart - shiftDays;
                if (remainingDays <= 0) {
                    datas.add(new PeriodDay(0, 0, -1, -1, sexTypesOrUnset[0], currentDay, timestamp));
                } else {
                    for (int i = 0; i < remainingDays; i++) {
                        datas.add(new PeriodDay(0, 0, -1, -1, i < sexTypesOrUnset.length ? sexTypesOrUnset[i] : -1, CalendarUtils.shiftDate(currentDay, i, true), timestamp));
                    }
                }
            }
        }

        // Local write comes first; after an upload with code 15 succeeds, onSaveCache passes the
        // uploaded list to markPeriodDaysSynced.
        mPeriodDao.updatePeriodDays(datas, this);

        // Only a user with a non-empty token uploads; the code-15 result then marks exactly these
        // days synced.
        if (isLogin()) {
            mApi.dataSync(15, datas, 0); // 实时上传保存日历的数据
        }
    }

    @Override
    public void getPeriodDatas() {
        mPeriodDao.loadHomeData(this);
    }

    @Override
    public void updateUserInfo(String remindSwitch) {
        mApi.updateUserInfo(14, remindSwitch);
    }

    /**
     * True only when a current user exists and that user's token is non-empty.
     */
    public static boolean isLogin() {
        User loginVO = PhysiologyApplication.getInstance().getCurrentUser();
        if (null != loginVO && !TextUtils.isEmpty(loginVO.getToken())) {
            return true;
        }
        return false;
    }

    /**
     * Copies the logged-in user's suffixed prefs to the default keys, e.g. "total_day_42" to
     * "total_day" for uid 42, clears local_has_not_new_data and asks the DAO to restore that uid's
     * days. It reads "uid", so it must run before logout removes that key.
     */
    private void copyUserCacheToDefault() {
        final long uid = PrefsUtils.getValue(mContext, Long.class, "uid");
        int totalDurationTemp = PrefsUtils.getValue(mContext, Integer.class, "total_day_" + uid);
        int periodDurationTemp = PrefsUtils.getValue(mContext, Integer.class, "period_day_" + uid);
        int pmsDurationTemp = PrefsUtils.getValue(mContext, Integer.class, "pms_day_" + uid);
        long timestampTemp = PrefsUtils.getValue(mContext, Long.class, "timestamp_" + uid);
        PrefsUtils.putValue(mContext, "total_day", totalDurationTemp);
        PrefsUtils.putValue(mContext, "period_day", periodDurationTemp);
        PrefsUtils.putValue(mContext, "pms_day", pmsDurationTemp);
        PrefsUtils.putValue(mContext, "timestamp", timestampTemp);
        PrefsUtils.putValue(mContext, "local_has_not_new_data", false);
        mPeriodDao.restorePeriodDays(uid);
    }

    @Override
    public void logout(boolean isClearToken) {
        // 用户换成未登录时需要把已登录用户的数据拷贝一份到默认数据的key里面
        copyUserCacheToDefault();
        // uid_previous records the leaving user's id before "uid" is removed below.
        PrefsUtils.putValue(mContext, "uid_previous", PrefsUtils.getValue(mContext, Long.class, "uid"));  // 退出登录之前的用户id--离开用户
        // 退出
        if (isClearToken) {
            // The server logout is sent only when requested; local state is cleared either way.
            mApi.logout();
        }
        PhysiologyApplication.getInstance().clearCurrentUser();
        PrefsUtils.removeValue(mContext, "mobilePhone");
        PrefsUtils.removeValue(mContext, "HeadPortrait");
        PrefsUtils.removeValue(mContext, "uid");
        PrefsUtils.removeValue(mContext, "token");
        PrefsUtils.removeValue(mContext, "ovulateRemind");
        PrefsUtils.removeValue(mContext, "periodRemind");
    }

    @Override
    public void remindSwitch(int remindType, int isOpen) {
        mApi.remindSwitch(remindType, isOpen);
    }

    @Override
    public void onSaveCache(int apicode, Object result) {
        if (apicode == 13) { // 贴贴士
            if (null != result && result instanceof SparseArray) {
                SparseArray<List<Tip>> sparseArrayTipsTemp = (SparseArray<List<Tip>>) result;
                ArrayList<Tip> currentTips = new ArrayList<Tip>();
                int size = sparseArrayTipsTemp.size();
                // Reads keys 1 through size() in order, e.g. size 3 reads keys 1, 2 and 3, so the
                // tips map is expected to use those keys. Tips are saved only if at least one was
                // collected.
                for (int i = 1; i <= size; i++) {
                    currentTips.addAll(sparseArrayTipsTemp.get(i));
                }
                if (currentTips.size() > 0) {
                    mPeriodDao.saveTips(currentTips);
                }
            }
        } else if (apicode == 12) {// 同步
            if (null != result && result instanceof ArrayList) {
                ArrayList<PeriodDay> periodVOsTemp = (ArrayList<PeriodDay>) result;
                // An empty list leaves local data untouched.
                if (periodVOsTemp.size() > 0) {
                    mPeriodDao.replaceSyncedPeriodDays(periodVOsTemp);
                }
            }
        } else if (apicode == 19) {// 数据合并
            // A successful merge marks every day synced, with null instead of a list.
            mPeriodDao.markPeriodDaysSynced(null);
        } else if (apicode == 15 || apicode == 11) {
            // Non-list results are ignored; any list, even an empty one, goes to
            // markPeriodDaysSynced.
            if (null != result && result instanceof ArrayList) {
                ArrayList<PeriodDay> periodVOsTemp = (ArrayList<PeriodDay>) result;
                mPeriodDao.markPeriodDaysSynced(periodVOsTemp);
            }
        }
    }

    @Override
    public void onFailure(int apicode, int statusCode, String errorMsg) {
        // For uploads 15 and 11, any status except 406 and 407 only resets local_has_not_new_data
        // and never reaches the view.
        if (406 != statusCode && 407 != statusCode && (15 == apicode || 11 == apicode)) {
            PrefsUtils.putValue(mContext, "local_has_not_new_data", false);
        } else {
            super.onFailure(apicode, statusCode, errorMsg);
        }
    }

    @Override
    public void onDaoSuccess(int code, Object result) {
        // Code 102 is swallowed. Code 118 with a non-empty list starts a merge with code 19 and
        // syncConfirm 0. Every other code reaches the view through the base class.
        if (code == 102) {
            // 不做处理
        } else if (code == 118) {
            ArrayList<PeriodDay> periods = (ArrayList<PeriodDay>) result;
            if (periods != null && periods.size() > 0) {
                mApi.dataSync(19, periods, 0);
            }
        } else {
            super.onDaoSuccess(code, result);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the DAO, cancels API calls and drops the references; methods that use mApi or
        // mPeriodDao cannot be called afterwards.
        if (mPeriodDao != null) {
            mPeriodDao.close();
            mPeriodDao = null;
        }
        if (mApi != null) {
            mApi.cancelRequest();
            mApi = null;
        }
        mContext = null;
    }

}
