/*
 * Front end for period and tip storage: each public method wraps an operation code, its input and
 * an optional DaoCallback in a PeriodTipDaoTask and hands it to ThreadPoolUtils, returning at once
 * without a result. The single instance holds the application context; close releases the shared
 * database helper and discards the instance, so the next getInstance call builds a fresh one.
 * Methods that take no callback pass null to the task.
 */
package com.elrevia.ppa.dao;

import android.content.Context;
import android.util.SparseArray;

import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.domain.Tip;
import com.elrevia.ppa.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.List;

public class PeriodDataAccess {

    private Context context;
    private static PeriodDataAccess instance;

    private PeriodDataAccess(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Lazily created on first call; later calls ignore the context argument.
     */
    public static PeriodDataAccess getInstance(Context context) {
        if (instance == null) {
            instance = new PeriodDataAccess(context);
        }
        return instance;
    }

    public void replacePeriodDays(ArrayList<PeriodDay> periodDays, BaseDao.DaoCallback callback) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 114, periodDays, callback));
    }

    /**
     * Same operation as the callback variant, with a null callback.
     */
    public void replaceSyncedPeriodDays(ArrayList<PeriodDay> periodDays) {
        replaceSyncedPeriodDaysWithCallback(periodDays, null);
    }

    public void replaceSyncedPeriodDaysWithCallback(ArrayList<PeriodDay> periodDays, BaseDao.DaoCallback callback) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 101, periodDays, callback));
    }

    public void updatePeriodDays(ArrayList<PeriodDay> periodDays, BaseDao.DaoCallback callback) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 116, periodDays, callback));
    }

    public void markPeriodDaysSynced(ArrayList<PeriodDay> periodDays) {
        markPeriodDaysSyncedWithCallback(periodDays, null);
    }

    public void markPeriodDaysSyncedWithCallback(ArrayList<PeriodDay> periodDays, BaseDao.DaoCallback callback) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 108, periodDays, callback));
    }

    public void queryPeriodByDate(String date, BaseDao.DaoCallback callback) {
        // A null date submits no task, so the callback is never called.
        if (date != null) {
            ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 103, date, callback));
        }
    }

    public void loadPeriodDays(boolean includeSynced, BaseDao.DaoCallback callback) {
        // The flag is passed through unchanged as the task data.
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 107, includeSynced, callback));
    }

    public void clearPeriodDays(BaseDao.DaoCallback callback) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 121, null, callback));
    }

    public void restorePeriodDays(long uid) {
        // The given uid travels as the task data; no callback is passed.
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 119, uid, null));
    }

    public void queryPeriodsFrom(String fromDate, BaseDao.DaoCallback callback) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 104, fromDate, callback));
    }

    public void loadUnsyncedPeriods(BaseDao.DaoCallback callback) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 109, null, callback));
    }

    public void loadHomeData(BaseDao.DaoCallback callback) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 105, null, callback));
    }

    public void saveTips(ArrayList<Tip> tips) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 106, tips, null));
    }

    public void close() {
        // Closes the database connection shared with every BaseDao, then clears the singleton so
        // getInstance builds a new object and a new helper.
        PpaDatabaseHelper.getInstance(context).release();
        context = null;
        instance = null;
    }

    public void insertPeriodList(List<PeriodDay> periodList) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 110, periodList, null));
    }

    public void updatePeriodList(List<PeriodDay> periodList) {
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 111, periodList, null));
    }

    public void insertPeriodWithList(PeriodDay insertPeriod, List<PeriodDay> updatePeriodList) {
        // Both arguments travel as one data object: key 0 holds the single period and key 1 the
        // list.
        SparseArray params = new SparseArray();
        params.put(0, insertPeriod);
        params.put(1, updatePeriodList);
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 112, params, null));
    }

    public void updatePeriodWithList(PeriodDay selectedPeriod, List<PeriodDay> updatePeriodList) {
        // Same packing as insertPeriodWithList: key 0 the selected period, key 1 the list.
        SparseArray params = new SparseArray();
        params.put(0, selectedPeriod);
        params.put(1, updatePeriodList);
        ThreadPoolUtils.execute(new PeriodTipDaoTask<>(context, 113, params, null));
    }
}
