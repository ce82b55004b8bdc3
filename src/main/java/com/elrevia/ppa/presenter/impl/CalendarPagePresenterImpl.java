/*
 * Presenter for the calendar page. start() asks the DAO for stored period days, and the 104 result
 * builds the shared PeriodData singleton on a pool thread, using cycle settings read from per-user
 * preference keys, then pings the handler. periodDataChanged turns a day edit into updates on
 * PeriodData for the day held in its mSelectDayTime. It then picks a DAO write and uploads the
 * touched days when the device is online and logged in. API results mark returned days synced or
 * route errors to the activity, which must also implement SwitchCallback.
 */
package com.elrevia.ppa.presenter.impl;

import android.os.Handler;

import com.elrevia.ppa.R;
import com.elrevia.ppa.callback.SwitchCallback;
import com.elrevia.ppa.dao.PeriodDataAccess;
import com.elrevia.ppa.data.MonthliesInfo;
import com.elrevia.ppa.data.PeriodData;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.net.AccountAPI;
import com.elrevia.ppa.presenter.CalendarPagePresenter;
import com.elrevia.ppa.ui.activity.BaseActivity;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.ListUtils;
import com.elrevia.ppa.utils.LogUtils;
import com.elrevia.ppa.utils.PrefsUtils;
import com.elrevia.ppa.utils.ThreadPoolUtils;
import com.elrevia.ppa.utils.UserStateUtils;

import java.util.ArrayList;
import java.util.List;

public class CalendarPagePresenterImpl extends CalendarPagePresenter {

    private SwitchCallback mCalendarView;
    private AccountAPI mApi;
    private PeriodDataAccess mPeriodDao;
    private Handler mHandler;

    /**
     * The activity is cast to SwitchCallback, so it must implement that interface or construction
     * throws ClassCastException. Registering as API callback here is what routes onSuccess and
     * onFailure to this presenter. mBaseApi and mBaseIView feed the base-class handling used for
     * error codes 406 and 407.
     */
    public CalendarPagePresenterImpl(AccountAPI mApi , PeriodDataAccess daoAccess , Handler mHandler , BaseActivity activity) {
        this.mApi = mApi;
        this.mPeriodDao = daoAccess;
        this.mCalendarView = (SwitchCallback) activity;
        this.mContext = activity;
        this.mHandler = mHandler;

        this.mApi.setAPICallback(this);

        this.mBaseApi = mApi;
        this.mBaseIView = activity;
    }

    @Override
    public void onDaoSuccess(int operation , final Object data) {
        // Only DAO operation 104 is acted on. The work runs on a pool thread, and message 0 is
        // sent even when data is null or not a list, so the handler is told to refresh in every
        // case.
        if ( operation == 104 ){
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    if ( data != null && data instanceof ArrayList ){
                        PeriodData.getInstance().initPeriodData((ArrayList<PeriodDay>) data , getMonthliesInfo());
                    }
                    mHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    @Override
    public void start() {
        // The DAO gets this presenter as its callback, so the query result comes back through
        // onDaoSuccess.
        mPeriodDao.queryPeriodsFrom( null , this);
    }

    @Override
    public String getColicDesc(int level) {
        // The result is the base label, then a space and the level text for levels 1 to 4. Any
        // other level, such as 0 or 5, returns the base label alone.
        String colicDesc = "";
        colicDesc += mContext.getString(R.string.dysmenorrhea);

        switch ( level ){
            case 1:
                colicDesc += " " + mContext.getString(R.string.dysmenorrhea_level_1);
                break;

            case 2:
                colicDesc += " " + mContext.getString(R.string.dysmenorrhea_level_2);
                break;

            case 3:
                colicDesc += " " + mContext.getString(R.string.dysmenorrhea_level_3);
                break;

            case 4:
                colicDesc += " " + mContext.getString(R.string.dysmenorrhea_level_4);
                break;

        }
        return colicDesc;
    }

    @Override
    public String getSexualLifeWayDesc(int type) {
        // Built the same way as getColicDesc. Types 1 to 4 append a space and the matching text,
        // and any other type returns just the base label.
        String sexualLifeWayDesc = "";

        sexualLifeWayDesc += mContext.getString(R.string.sexual_life);

        switch ( type ){
            case 1:
                sexualLifeWayDesc += " " + mContext.getString(R.string.sexual_none);
                break;

            case 2:
                sexualLifeWayDesc += " " + mContext.getString(R.string.sexual_condom);
                break;

            case 3:
                sexualLifeWayDesc += " " + mContext.getString(R.string.sexual_medicine);
                break;

            case 4:
                sexualLifeWayDesc += " " + mContext.getString(R.string.sexual_out_shot);
                break;

        }
        return sexualLifeWayDesc;
    }

    @Override
    public void cancelRequest() {

    }

    @Override
    public void onSaveCache(int key, Object data) {

    }

    /**
     * Each preference key gets "_" plus the uid, unless the uid is -1. For example, uid 42 reads
     * "total_day_42", while -1 reads plain "total_day". These are the suffixed keys that
     * DataSyncPresenterImpl writes after the no-user merge.
     */
    private MonthliesInfo getMonthliesInfo(){
        MonthliesInfo info = new MonthliesInfo();

        long uid = PrefsUtils.getValue(mContext.getApplicationContext() , Long.class , "uid");
        String uidStr = "";
        if ( uid == -1 ){
            uidStr = "";
        }else {
            uidStr = "_" + uid;
        }

        info.setCycleDays(PrefsUtils.getValue(mContext, Integer.class, "total_day" + uidStr));
        info.setMonthlyDays(PrefsUtils.getValue(mContext, Integer.class, "period_day" + uidStr));
        info.setPmsDays(PrefsUtils.getValue(mContext, Integer.class, "pms_day" + uidStr));
        info.setUpdateTime(PrefsUtils.getValue(mContext, Long.class, "timestamp" + uidStr));

        LogUtils.logInfo("Calendar", "monthlies info : "
                +info.getCycleDays() + " + "
                +info.getMonthlyDays() + " + "
                +info.getPmsDays());

        return info;
    }


    @Override
    public void periodDataChanged(int dateTime , int flowLevel , int colicLevel , int sexLifeType) {
        boolean dataChanged = false;

        PeriodDay oldPeriodDay = PeriodData.getInstance().getSelectPeriodDay();
        List<PeriodDay> updateDaoDBData = null;

        // No record exists yet for the selected day. Each field is applied only when its value is
        // above 0, and colic is recorded only together with a flow level.
        if ( oldPeriodDay == null ){

            // 经期
            if ( flowLevel > 0 ){
                dataChanged = true;
                updateDaoDBData = PeriodData.getInstance().updateBlood( dateTime , PeriodData.getInstance().mSelectDayTime , flowLevel );
            }

            // 痛经
            if ( flowLevel > 0 && colicLevel > 0 ){
                dataChanged = true;
                PeriodData.getInstance().updateColic(dateTime, PeriodData.getInstance().mSelectDayTime , colicLevel);
            }

            if ( sexLifeType > 0 ){
                // 性生活
                dataChanged = true;
                PeriodDay sexPeriodData = PeriodData.getInstance().updateSex(dateTime, PeriodData.getInstance().mSelectDayTime , sexLifeType);

                // If updateBlood already returned a day with the same date, the sex type is copied
                // onto it instead of adding a second entry. For example, a list holding dates 5
                // and 6 plus a sex day for date 6 stays at two entries.
                if ( ListUtils.isNotEmpty(updateDaoDBData) ){
                    boolean mFindUpdateData = false;
                    for ( PeriodDay periodDay : updateDaoDBData ){
                        if ( periodDay.getDate() == sexPeriodData.getDate() ){
                            periodDay.setSexType(sexPeriodData.getSexType());
                            mFindUpdateData = true;
                            break;
                        }
                    }
                    if ( !mFindUpdateData ){
                        updateDaoDBData.add(sexPeriodData);
                    }
                }else {
                    updateDaoDBData = new ArrayList<>();
                    updateDaoDBData.add(sexPeriodData);
                }
            }

            if ( ListUtils.isNotEmpty(updateDaoDBData) ){
                // Changes to a new day are always written with updatePeriodList, whatever fields
                // were set.
                mPeriodDao.updatePeriodList(updateDaoDBData);
            }
        }else {
            // An existing day is compared field by field with the old record, and only changed
            // fields are applied. A flow level dropping to 0 or below deletes the blood entry
            // rather than updating it.
            if ( flowLevel != oldPeriodDay.getBloodLevel() ) {
                dataChanged = true;

                if (flowLevel > 0) {
                    updateDaoDBData = PeriodData.getInstance().updateBlood(dateTime, PeriodData.getInstance().mSelectDayTime, flowLevel);
                } else {
                    updateDaoDBData = PeriodData.getInstance().deleteBlood(dateTime, PeriodData.getInstance().mSelectDayTime);
                }
            }

            // 痛经
            if ( flowLevel > 0 && colicLevel != oldPeriodDay.getColicLevel() ) {
                dataChanged = true;
                PeriodDay colicPeriodData = PeriodData.getInstance().updateColic(dateTime, PeriodData.getInstance().mSelectDayTime, colicLevel);
                // The colic day is put into the list only when no blood change produced one first.
                if ( updateDaoDBData == null ){
                    updateDaoDBData = new ArrayList<>();
                    updateDaoDBData.add(colicPeriodData);
                }
            }

            if ( sexLifeType != oldPeriodDay.getSexType() ) {
                dataChanged = true;
                // 性生活
                PeriodDay sexPeriodData = PeriodData.getInstance().updateSex(dateTime, PeriodData.getInstance().mSelectDayTime, sexLifeType);

                if (updateDaoDBData != null) {
                    boolean mFindUpdateData = false;
                    for (PeriodDay periodDay : updateDaoDBData) {
                        if (periodDay.getDate() == sexPeriodData.getDate()) {
                            periodDay.setSexType(sexPeriodData.getSexType());
                            mFindUpdateData = true;
                            break;
                        }
                    }
                    if (!mFindUpdateData) {
                        updateDaoDBData.add(sexPeriodData);
                    }
                } else {
                    updateDaoDBData = new ArrayList<>();
                    updateDaoDBData.add(sexPeriodData);
                }
            }

            if ( ListUtils.isNotEmpty(updateDaoDBData) ){

                // When both flow and sex are below 1, the whole list goes to insertPeriodList.
                // Otherwise a copy is made and the entry dated mSelectDayTime is removed from it.
                // That entry is passed on its own, and the rest go as the list.
                if ( flowLevel < 1 && sexLifeType < 1 ){
                    mPeriodDao.insertPeriodList(updateDaoDBData);
                }else{
                    List<PeriodDay> periodDaysList = new ArrayList<>();
                    periodDaysList.addAll(updateDaoDBData);
                    PeriodDay currentPeriodDay = null;
                    for ( int i = 0 ; i<periodDaysList.size() ; i ++ ){
                        currentPeriodDay = periodDaysList.get(i);
                        if( currentPeriodDay.getDate() == PeriodData.getInstance().mSelectDayTime ) {
                            periodDaysList.remove(i);
                            break;
                        }
                    }

                    // A positive flow level selects insertPeriodWithList, and otherwise
                    // updatePeriodWithList is used.
                    if ( flowLevel > 0 ){
                        mPeriodDao.insertPeriodWithList(currentPeriodDay, periodDaysList);
                    }else{
                        mPeriodDao.updatePeriodWithList(currentPeriodDay, periodDaysList);
                    }

                }
            }
        }

        // Called on both branches. It does nothing when the list is null or empty.
        syncPeriodDataIfOnline( updateDaoDBData );

        // The view is toggled only when at least one field differed or was set.
        if ( dataChanged ){
            mCalendarView.onToggle(true);
        }
    }

    /**
     * The touched days are uploaded only when the network is available and the user is logged in.
     * Otherwise "local_has_not_new_data" is set to false. Code 12 and 0 are passed through as
     * given.
     */
    private void syncPeriodDataIfOnline(List<PeriodDay> updateDaoDBData) {
        if ( ListUtils.isNotEmpty(updateDaoDBData) ) {
            // online sync period data
            if (AppUtils.isNetworkAvailable(mContext) && UserStateUtils.isLoggedIn(mContext)) {
                mApi.dataSync(
                        12,
                        (ArrayList<PeriodDay>) updateDaoDBData,
                        0);
            }else{
                PrefsUtils.putValue(mContext , "local_has_not_new_data" , false);
            }
        }
    }

    @Override
    public void onSuccess(int apiId , Object data) {
        LogUtils.logInfo("Calendar" , "edit data success .");

        // Days returned by the server are marked synced locally. A failed cast is caught and
        // printed, so the view is still notified below.
        if ( data != null ){
            try{
                if ( data instanceof ArrayList ){
                    ArrayList<PeriodDay> periodDays = (ArrayList<PeriodDay>) data;
                    if ( ListUtils.isNotEmpty(periodDays) ){
                        mPeriodDao.markPeriodDaysSynced(periodDays);
                    }
                }
            }catch (Exception exc){
                exc.printStackTrace();
            }
        }

        mCalendarView.onSuccess(apiId);
    }

    @Override
    public void onFailure(int apiId , final int errorCode , String message) {
        LogUtils.logInfo("Calendar" , "edit data failure .");
        // The flag is reset on every failure, before the error is routed. Codes 406 and 407 go to
        // the base class, and every other code goes to the view.
        PrefsUtils.putValue(mContext , "local_has_not_new_data" , false);

        if ( errorCode == 406 || errorCode == 407 ){
            super.onFailure(apiId, errorCode, message);
        }else {
            mCalendarView.onErrorMessage(errorCode , message);
        }
    }
}
