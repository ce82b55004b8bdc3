/*
 * Account and cycle actions the UI can request: login and auth codes, version and tips, cycle
 * settings and per-day records, profile and reminder updates, and logout. It extends
 * CancelablePresenter, so outstanding requests can be cancelled.
 */
package com.elrevia.ppa.presenter;

import android.content.Context;

public interface AccountPresenter extends CancelablePresenter{

    void getVersion();

    void getTipsByNet();

    void editPeriod(int totalDay, int periodDay, int pmsDay);

    void login(String phone, String authCode);

    void getAuthCode(String phone);

    void getPeriod(String timeStr);

    /**
     * The array holds a sex type for each day written, from currentDay on.
     */
    void editBehavior(Context context, String startDay, int daysSinceStart, String currentDay,  int bloodLevel, int colicLevel, int[] sexTypes);

    void getPeriodDatas();

    void initPeriod(String startDateStr, int periodDays);

    void updateUserInfo(String remindSwitch);

    void logout(boolean isClearToken);

    void getHeaderToken();

    void onDestroy();

    void remindSwitch(int remindType, int isOpen);
}
