package com.elrevia.ppa.presenter;

import android.content.Context;

/**
 * Account, period and reminder operations. cancelRequest comes from CancelablePresenter, and
 * onDestroy is a separate step.
 */
public interface AccountPresenter extends CancelablePresenter{

    void getVersion();

    void getTipsByNet();

    void editPeriod(int gender, int period, int cycle);

    void login(String phone, String authCode);

    void getAuthCode(String phone);

    void getPeriod(String timeStr);

    /**
     * The implementation treats the fifth int as a PMS index and the array as per-day flow values.
     */
    void editBehavior(Context context, String startDay, int startPeriod, String inputPeriodDay,  int periodDurtion, int periodQuantity, int[] pmsIndexes);

    void getPeriodDatas();

    void initPeriod(String todayStr, int periodDurtionIndex);

    void updateUserInfo(String remindSwitch);

    void logout(boolean syncData);

    void getHeaderToken();

    void onDestroy();

    void remindSwitch(int remindType, int isOpen);
}
