/*
 * Presenter that sends a report text through AccountAPI. The given context is cast to
 * ActivityCallback to receive results, so it must be an activity implementing that interface,
 * while mContext keeps the application context.
 */
package com.elrevia.ppa.presenter.impl;

import android.content.Context;

import com.elrevia.ppa.net.AccountAPI;
import com.elrevia.ppa.presenter.ReportPresenter;
import com.elrevia.ppa.ui.activity.ActivityCallback;

public class ReportPresenterImpl extends BasePresenterImpl implements ReportPresenter {
	private AccountAPI mApi;

	public ReportPresenterImpl(Context context) {
		super();
		mContext = context.getApplicationContext();
		mBaseIView = (ActivityCallback) context;
		mApi = new AccountAPI(context, this);
		mBaseApi = mApi;
	}

	@Override
	public void onSaveCache(int code, Object data) {

	}

	@Override
	public void cancelRequest() {

	}

	@Override
	public void doReport(String content) {
		mApi.doReport(content);
	}

}
