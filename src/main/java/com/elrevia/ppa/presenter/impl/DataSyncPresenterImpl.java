/*
 * Drives the sync run after login through chained DAO and API callbacks. checkSyncFailureData
 * loads unsynced days (109) and uploads them, or uploads null when there are none and server data
 * is still needed. The API success result is stored through replaceSyncedPeriodDaysWithCallback,
 * whose 101 result moves on to checkSyncNoUserData. That step loads local days (107), and syncData
 * uploads them. mNoUserChecked decides which stage a network or DAO result belongs to, and
 * preference flags record which stages have finished. Results of the 109 and 121 steps and
 * non-406/407 failures of the no-user upload are delayed so that step lasts at least 300 ms.
 */
package com.elrevia.ppa.presenter.impl;

import android.os.Handler;

import com.elrevia.ppa.callback.ActionCallback;
import com.elrevia.ppa.dao.PeriodDataAccess;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.net.AccountAPI;
import com.elrevia.ppa.presenter.DataSyncPresenter;
import com.elrevia.ppa.ui.activity.BaseActivity;
import com.elrevia.ppa.utils.ListUtils;
import com.elrevia.ppa.utils.LogUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

public class DataSyncPresenterImpl extends DataSyncPresenter {

    /**
     * Set to true when the no-user check starts and not cleared anywhere in this class. From then
     * on, uploads, successes and failures are handled as the no-user stage.
     */
    private boolean mNoUserChecked;
    private boolean mFailureDataSyncSuccess;
    private ActionCallback mDataSyncView;
    /**
     * Holds the days from the 107 load, which syncData uploads.
     */
    private ArrayList<PeriodDay> mNoUserData;
    private PeriodDataAccess mPeriodDao;
    private Handler mHandler;
    /**
     * Start time of the current step, used to work out the delay that pads it to 300 ms.
     */
    private long mStartTime;

    /**
     * Wired the same way as the calendar presenter. The activity must implement ActionCallback,
     * and this presenter becomes the API callback.
     */
    public DataSyncPresenterImpl(AccountAPI api , PeriodDataAccess daoAccess , Handler mHandler , BaseActivity activity) {
        this.mBaseApi = api;
        this.mPeriodDao = daoAccess;
        this.mDataSyncView = (ActionCallback) activity;
        this.mBaseIView = activity;
        this.mContext = activity;
        this.mHandler = mHandler;

        this.mBaseApi.setAPICallback(this);
    }

    @Override
    public void checkSyncNoUserData() {
        // When this flag is true, the no-user step is skipped. The outcome then depends on whether
        // history sync finished: onSuccess(12), or onSyncFinished if it did not.
        if ( PrefsUtils.getValue(mContext, Boolean.class, "is_allow_sync_no_user_count") ){
            LogUtils.logInfo("DataSync" , "disallow sync no user data ...");
            if ( PrefsUtils.getValue(mContext, Boolean.class, "state_login_sync_failure_data") ){
                PrefsUtils.putValue(mContext, "local_has_not_new_data", Boolean.valueOf(true));
                mDataSyncView.onSuccess(12);
            }else{
                mDataSyncView.onSyncFinished();
            }
        }else {
            LogUtils.logInfo("DataSync" , "start check no user data ... ");
            // Setting the flag before the load is what makes the later upload and its result count
            // as the no-user stage.
            mNoUserChecked = true;
            mPeriodDao.loadPeriodDays(isSwitchUser(), this);
        }
    }

    @Override
    public void checkSyncFailureData() {
        LogUtils.logInfo("DataSync" , "start check history data ...");
        // The start time is taken before the load, so the 109 handler can pad the whole step.
        mStartTime = System.currentTimeMillis();
        mPeriodDao.loadUnsyncedPeriods(this);
    }

    @Override
    public void syncData() {
        mStartTime = System.currentTimeMillis();
        uploadPeriodData( mNoUserData);
    }

    /**
     * The upload passes mode 1 and the current stage flag. A null list is sent when there is no
     * local history, which the 472 log describes as starting the server download.
     */
    private void uploadPeriodData(List<PeriodDay> updateDaoDbData){
        if ( mNoUserChecked ){
            LogUtils.logInfo("DataSync" , "no user data sync to server start ... ");
        }else {
            LogUtils.logInfo("DataSync" , "history data sync to server start ... ");
        }
        ((AccountAPI) mBaseApi).dataSync( 12, (ArrayList<PeriodDay>) updateDaoDbData,
                1 , mNoUserChecked);
    }

    @Override
    public void checkUserDataNull() {
        mDataSyncView.onSyncFinished();
    }

    /**
     * Compares the current uid with uid_previous. After the 101 handling in the no-user stage
     * stores the uid as uid_previous, this returns false until the uid changes again.
     */
    @Override
    public boolean isSwitchUser() {
        return PrefsUtils.getValue(mContext, Long.class, "uid").longValue() != PrefsUtils.getValue(mContext, Long.class, "uid_previous").longValue();
    }

    @Override
    public void cancelRequest() {

    }

    @Override
    public void onSaveCache(int i, Object o) {

    }

    @Override
    public void onDaoSuccess(int operation , Object data) {
        if ( operation == 107 ){
            // Null data clears mNoUserData. Non-null data that is not a list leaves the previous
            // value in place.
            if ( data == null ){
                mNoUserData = null;
            }
            if ( data != null && data instanceof ArrayList ){
                mNoUserData = (ArrayList<PeriodDay>) data;
            }
            if ( ListUtils.isNotEmpty(mNoUserData) ){
                mDataSyncView.onLocalDataFound();
            }else{
                // With nothing to merge, the no-user step is marked done and ends the same way as
                // the skip path in checkSyncNoUserData.
                PrefsUtils.putValue(mContext, "state_login_sync_no_user_data", true);
                if ( PrefsUtils.getValue(mContext, Boolean.class, "state_login_sync_failure_data") ){
                    PrefsUtils.putValue(mContext, "local_has_not_new_data", true);
                    mDataSyncView.onSuccess(operation);
                }else{
                    mDataSyncView.onSyncFinished();
                }
            }
        }else if (operation == 109) {
            // For example, a result that arrives after 120 ms waits another 180 ms, and one that
            // arrives after 500 ms runs at once.
            long differTime = System.currentTimeMillis() - mStartTime;
            long delay = 0;
            if ( differTime < 300 ){
                delay = 300 - differTime;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ( data == null ){
                    }

                    List<PeriodDay> updateDaoDbData = null;
                    if ( data != null && data instanceof ArrayList ){
                        updateDaoDbData = (ArrayList<PeriodDay>) data;
                    }

                    if ( ListUtils.isNotEmpty(updateDaoDbData) ){
                        uploadPeriodData(updateDaoDbData);
                    }else{

                        // No unsynced local days remain. If server data was already fetched,
                        // history is marked done and the run moves to the no-user check. Otherwise
                        // a null upload is made to fetch it.
                        if ( PrefsUtils.getValue(mContext, Boolean.class, "no_need_get_server_data") ){
                            PrefsUtils.putValue(mContext, "state_login_sync_failure_data", true);
                            checkSyncNoUserData();
                        }else {
                            LogUtils.logInfo("DataSync", "history data is null , start download server data ...");
                            uploadPeriodData(null);
                        }
                    }
                }
            }, delay);
        }else if ( operation == 101 ){
            // In the no-user stage, the stored days are cleared and the unsuffixed cycle settings
            // move to keys ending in "_" plus the uid. For example, uid 42 copies "total_day" to
            // "total_day_42". The plain keys are then removed, and uid_previous is set to the
            // current uid.
            if ( mNoUserChecked ){
                mPeriodDao.clearPeriodDays(this);

                long uid = PrefsUtils.getValue(mContext, Long.class, "uid");
                PrefsUtils.putValue(mContext, "uid_previous", uid);
                int totalDay = PrefsUtils.getValue(mContext, Integer.class, "total_day");
                int periodDay = PrefsUtils.getValue(mContext, Integer.class, "period_day");
                int pmsDay = PrefsUtils.getValue(mContext, Integer.class, "pms_day");
                long timestamp = PrefsUtils.getValue(mContext, Long.class, "timestamp");

                PrefsUtils.putValue(mContext, "total_day_" + uid, totalDay);
                PrefsUtils.putValue(mContext, "period_day_" + uid, periodDay);
                PrefsUtils.putValue(mContext, "pms_day_" + uid, pmsDay);
                PrefsUtils.putValue(mContext, "timestamp_" + uid, timestamp);

                PrefsUtils.removeValue(mContext, "total_day");
                PrefsUtils.removeValue(mContext, "period_day");
                PrefsUtils.removeValue(mContext, "pms_day");
                PrefsUtils.removeValue(mContext, "timestamp");
            }else {
                checkSyncNoUserData();
            }
        } else if (operation == 108) {
            // Operation 108 leads to the no-user check only during the history stage, while 120
            // leads there in either stage.
            if ( !mNoUserChecked ){
                checkSyncNoUserData();
            }
        } else if (operation == 120) {
            checkSyncNoUserData();
        } else if ( operation == 121 ){

            long differTime = System.currentTimeMillis() - mStartTime;
            long delay = 0;
            if ( differTime < 300 ){
                delay = 300 - differTime;
            }
            // After the padding delay, the view is told the sync succeeded with code 12.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDataSyncView.onSuccess(12);
                }
            }, delay);
        }
    }

    @Override
    public void onSuccess(int i, Object data) {
        // A success in the no-user stage marks it done and stores the returned days. In the
        // history stage, it marks history done, then either marks local days synced or stores the
        // server days.
        if ( mNoUserChecked ){
            LogUtils.logInfo("DataSync" , "download ->  no user data sync to server finish success --- ");
            PrefsUtils.putValue(mContext, "state_login_sync_no_user_data", true);

            if ( PrefsUtils.getValue(mContext, Boolean.class, "state_login_sync_failure_data") ){
                PrefsUtils.putValue(mContext, "local_has_not_new_data", true);
            }
            saveServerDays(data);
        } else {
            LogUtils.logInfo("DataSync" , "download ->  history data sync to server finish success --- ");
            PrefsUtils.putValue(mContext, "state_login_sync_failure_data", true);
            if ( PrefsUtils.getValue(mContext, Boolean.class, "no_need_get_server_data") ){
                mPeriodDao.markPeriodDaysSyncedWithCallback(null , this);
            }else {
                // The DAO result of 101 starts the no-user check, also when nothing was added.
                saveServerDays(data);
            }
            // Set after either branch, so later history runs take the mark-synced path instead of
            // storing server days again.
            PrefsUtils.putValue(mContext, "no_need_get_server_data", true);
        }
    }

    @Override
    public void onFailure(int apiId , final int errorCode , final String message) {
        PrefsUtils.putValue(mContext, "local_has_not_new_data", false);
        // Codes 406 and 407 go to the base class and end the run. Other failures in the no-user
        // stage show the error and end after the padding delay. Failures in the history stage go
        // on to the no-user check.
        if ( errorCode == 406 || errorCode == 407 ){
            super.onFailure(apiId, errorCode, message);
            mDataSyncView.onSyncFinished();
            LogUtils.logInfo("DataSync" , "errorCode : "+errorCode);
        }else {
            if ( mNoUserChecked ){
                LogUtils.logInfo("DataSync" , "merge no user data sync to server finish failed --- ");
                PrefsUtils.putValue(mContext, "state_login_sync_no_user_data", false);

                long differTime = System.currentTimeMillis() - mStartTime;
                long delay = 0;
                if ( differTime < 300 ){
                    delay = 300 - differTime;
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDataSyncView.onErrorMessage(errorCode , message);
                        mDataSyncView.onSyncFinished();
                    }
                }, delay);
            }else {
                // Code 602 still counts the history stage as done. Any other code shows the error
                // and leaves the stage marked not done.
                if ( errorCode == 602 ){
                    LogUtils.logInfo("DataSync" , " merge history data sync to server finish failed --- errorCode : "+errorCode  );

                    mFailureDataSyncSuccess = true;
                    PrefsUtils.putValue(mContext, "state_login_sync_failure_data", true);
                } else {
                    LogUtils.logInfo("DataSync" , " merge history data sync to server finish failed --- "  );
                    mDataSyncView.onErrorMessage(errorCode , message);
                    mFailureDataSyncSuccess = false;
                    PrefsUtils.putValue(mContext, "state_login_sync_failure_data", false);
                }

                checkSyncNoUserData();
            }
        }
    }

    /**
     * Returns 2 if any day has a blood level above 0, 1 if the list is non-empty with none, and -1
     * for empty, null or non-list data. Only the non-empty case passes the list to the DAO, and
     * every other case passes null.
     */
    private int saveServerDays(Object data){
        int statusCode = -1;

        if ( data != null && data instanceof ArrayList){
            ArrayList<PeriodDay> updateDaoDbData = (ArrayList<PeriodDay>) data;

            if ( updateDaoDbData.size() > 0 ){
                boolean normal = true;
                for ( PeriodDay day : updateDaoDbData ){
                    if ( day.getBloodLevel() > 0 ){
                        normal = false;
                        statusCode = 2;
                        break;
                    }
                }
                if ( normal ){
                    statusCode = 1;
                }

                mPeriodDao.replaceSyncedPeriodDaysWithCallback( updateDaoDbData , this);
            }else {
                mPeriodDao.replaceSyncedPeriodDaysWithCallback( null , this);
            }
        } else {
            mPeriodDao.replaceSyncedPeriodDaysWithCallback( null , this);
        }

        return statusCode;
    }
}
