/*
 * Shows three stored period lengths, for menstruation, the whole cycle and PMS, each with a day
 * suffix. It reads them through the calendar presenter. Tapping a value opens DateSelectDialog
 * with a page number. When the dialog returns result 1001, the values are read again, shown, and
 * sent through the account presenter if the user is logged in.
 */
package com.elrevia.ppa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elrevia.ppa.R;
import com.elrevia.ppa.presenter.AccountPresenter;
import com.elrevia.ppa.presenter.CalendarPresenter;
import com.elrevia.ppa.presenter.impl.AccountPresenterImpl;
import com.elrevia.ppa.presenter.impl.DateSelectPresenterImpl;
import com.elrevia.ppa.ui.dialog.DateSelectDialog;

/**
 * 经期设置
 */
public class PeriodSetActivity extends BaseActivity{

    /***************** 对象实例 **********************************************/
    private TextView menstruationText;
    private TextView totalText;
    private TextView pmsText;

    /***************** 业务对象引用 **********************************************/
    private CalendarPresenter periodPresenter;
    private AccountPresenter accountPresenter;

    /***************** 系统回调 **********************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.periodset);
        periodPresenter = new DateSelectPresenterImpl<>(activity);
        accountPresenter = new AccountPresenterImpl<>(activity);
        initViews();
    }

    private void initViews() {
        menstruationText =findViewById(R.id.tv_periodset_menstruation);
        totalText = findViewById(R.id.tv_periodset_total);
        pmsText = findViewById(R.id.tv_periodset_pms);

        //同步数据
        showPeriodData();
    }

    /***************** 业务逻辑 **********************************************/
    private void showPeriodData() {
        // Single-element arrays act as out-parameters that getPeriodData fills in.
        int totalInt[] = new int[1];
        int periodInt[] = new int[1];
        int pmsInt[] = new int[1];
        periodPresenter.getPeriodData(activity,totalInt, periodInt, pmsInt);
        menstruationText.setText(periodInt[0]+getString(R.string.datedialog_day1));
        totalText.setText(totalInt[0]+getString(R.string.datedialog_day1));
        pmsText.setText(pmsInt[0]+getString(R.string.datedialog_day1));
    }

    public void onClickMenstruation(View view) {
        // Pages 1, 2 and 3 are sent as the page extra for menstruation, cycle total and PMS
        // respectively.
        openDateDialog(1);
    }

    public void onClickTotal(View view) {
        openDateDialog(2);
    }

    public void onClickPMS(View view) {
        openDateDialog(3);
    }

    private void openDateDialog(int page) {
        Intent it = new Intent();
        it.setClass(activity, DateSelectDialog.class);
        it.putExtra("page",page);
        startActivityForResult(it,1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the request code and the result code must be 1001. Any other return, such as a
        // cancel, leaves the display unchanged.
        if(requestCode == 1001 && resultCode == 1001) {
            //同步数据
           showPeriodData();
            // The values are read a second time here, separately from showPeriodData, to supply
            // the upload.
            int totalInt[] = new int[1];
            int periodInt[] = new int[1];
            int pmsInt[] = new int[1];
            periodPresenter.getPeriodData(activity,totalInt, periodInt, pmsInt);
            //保存信息,未登录时只存本地
            if (AccountPresenterImpl.isLogin()) {
                accountPresenter.editPeriod(totalInt[0], periodInt[0],  pmsInt[0]);
            }
        }
    }

    /***************** Activity生命周期 **********************************************/
    @Override
    protected void onDestroy() {
        periodPresenter = null;
        super.onDestroy();
    }
}
