/*
 * Collects free-text feedback. Submitting trims the text, rejects empty input and missing network
 * with a toast, and then passes the text to ReportPresenterImpl.doReport. onResult shows a
 * thank-you toast and closes the page. The keyboard opens automatically after the first layout.
 */
package com.elrevia.ppa.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.elrevia.ppa.R;
import com.elrevia.ppa.presenter.impl.ReportPresenterImpl;
import com.elrevia.ppa.ui.widget.Icon;
import com.elrevia.ppa.utils.AppUtils;

/**
 * 咨询反馈
 */
public class ReportActivity extends BaseActivity {

    /***************** 对象实例 **********************************************/
    private Icon backIcon;
    private Icon submitIcon;
    private EditText contentEdit;

    /***************** 系统回调 **********************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        initViews();
    }

    /***************** 业务控制 **********************************************/
    private void initViews() {
        backIcon = findViewById(R.id.icon_back);
        submitIcon = findViewById(R.id.icon_submit);
        contentEdit = findViewById(R.id.et_content);
        initListeners();
    }

    private void initListeners() {
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                finish();
            }
        });
        submitIcon.setOnClickListener(new View.OnClickListener() {
            // Each listener keeps its own last click time. Any click within 1000 ms of the
            // previous click is ignored and also restarts the window. Example: clicks at 0, 500
            // and 1200 ms submit only the first, because 1200 is just 700 ms after 500.
            long lastClickTime  = 0;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                long timeD = currentTime - lastClickTime;
                // 1秒内的重复点击忽略
                if(timeD<1000){
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime  = currentTime;
                String info = contentEdit.getText().toString().trim();
                if (TextUtils.isEmpty(info)) {
                    AppUtils.showToast(activity, "请输入反馈内容");
                    return;
                }
                if (!AppUtils.isNetworkAvailable(activity)) {
                    AppUtils.showToast(activity, getResources().getString(R.string.no_network));
                    return;
                }
                // A new presenter is created for each accepted submit.
                ReportPresenterImpl presenter = new ReportPresenterImpl(activity);
                presenter.doReport(info);
            }
        });

        //自动弹出键盘
        contentEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the keyboard is requested only once. The request
                // runs 100 ms after the first layout pass.
                contentEdit.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                contentEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(contentEdit);
                    }
                }, 100);
            }
        });
    }

    @Override
    public  <T> void onResult(int action, T result) {
        // Neither action nor result is checked, so every onResult call shows the thank-you toast
        // and finishes the page.
        super.onResult(action, result);
        AppUtils.showToast(activity,"提交成功，感谢您的反馈");
        finish();
    }
}
