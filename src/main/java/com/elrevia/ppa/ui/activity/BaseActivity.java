/*
 * Base activity shared by the app's screens. It answers presenter callbacks by closing the loading
 * dialog and showing toasts. It also drives an optional slide-to-go-back gesture whose backdrop is
 * a screenshot that the previous activity stores in the application object when it starts the next
 * one. Each instance is added to the application's activity stack on create and removed on
 * destroy, where any presenter request is cancelled. HomeActivity gets special handling: it never
 * slides back, and its first resume after a start_app launch by a logged-in user may open the data
 * sync page.
 */
package com.elrevia.ppa.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elrevia.ppa.PhysiologyApplication;
import com.elrevia.ppa.R;
import com.elrevia.ppa.presenter.CancelablePresenter;
import com.elrevia.ppa.presenter.impl.AccountPresenterImpl;
import com.elrevia.ppa.lifecycle.LifecycleMonitor;
import com.elrevia.ppa.ui.dialog.LoadingDialog;
import com.elrevia.ppa.ui.widget.SlideBackLayout;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.LogUtils;
import com.elrevia.ppa.utils.UserStateUtils;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity implements
		ActivityCallback, SlideBackLayout.OnSlideFinishListener {

	protected Activity activity;
	protected CancelablePresenter presenter;
	protected String toastMessage;
	private SlideBackLayout slideLayout;
	private boolean skipExitAnim;
	private Dialog loadingDialog;
	/**
	 * Subclasses must set this before onCreate runs, for example in a field initializer, because
	 * onCreate reads it for the entry animation and the slide layout.
	 */
	protected boolean slideBackEnabled = false;
	protected boolean toastEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (slideBackEnabled)
			overridePendingTransition(R.anim.push_right_to_left, R.anim.push);
		super.onCreate(savedInstanceState);

		LogUtils.logInfo("Activity",
				"onCreate : " + getClass().getSimpleName());

		activity = this;

		skipExitAnim = false;

		// Home never slides back, whatever a subclass set; the match is by simple class name.
		if (getClass().getSimpleName().equals(
				HomeActivity.class.getSimpleName())) {
			slideBackEnabled = false;
		}

		if (slideBackEnabled) {
			slideLayout = new SlideBackLayout(this);
			slideLayout.setSlideFinishListener(this);
			PhysiologyApplication application = (PhysiologyApplication) getApplication();
			// application.bitmap is the screenshot taken by the activity that launched this one.
			// It was captured right after that activity's start call returned, before this
			// onCreate ran.
			slideLayout.attachToActivity(this, application.bitmap);
		}

		PhysiologyApplication.activityStack.add(this);

		if (this instanceof HomeActivity) {
			// Set only for HomeActivity, and true only when it was launched with start_app and the
			// user is logged in; onResume consumes it.
			PhysiologyApplication.getInstance().sessionActive = getIntent() != null
					&& getIntent().getBooleanExtra("start_app", false)
					&& UserStateUtils.isLoggedIn(activity);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		cacheScreenBitmap();
	}

	/**
	 * Captures the current screen after each launch so the next slide-back screen can draw it
	 * behind itself. Only screens that slide back, or HomeActivity, capture, so any other screen
	 * leaves the last stored shot in place.
	 */
	private void cacheScreenBitmap() {
		if (slideBackEnabled
				|| getClass().getSimpleName().equals(
						HomeActivity.class.getSimpleName())) {
			PhysiologyApplication application = (PhysiologyApplication) getApplication();
			application.setBitmap(AppUtils.captureScreen(this));
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		cacheScreenBitmap();
	}

	protected Dialog createLoadingDialog(boolean cancelable) {
		// Created once and reused, so the cancelable flag only takes effect on the first call.
		if (loadingDialog == null)
			loadingDialog = LoadingDialog.create(this,
					LoadingDialog.ProgressStyle.LOTTERY_COMMON, cancelable);
		return loadingDialog;
	}

	/**
	 * 请求网络数据加载提示
	 * 
	 * @param messages
	 *            提示信息
	 */
	public void showLoading(final String... messages) {
		// Uses the first message or a default loading text, and shows nothing once the activity is
		// finishing.
		if (!isFinishing()) {
			((LoadingDialog) createLoadingDialog(true))
					.setLoadingInfo(messages != null && messages.length > 0 ? messages[0]
							: "正在加载...");
			createLoadingDialog(true).show();
		}
	}

	/**
	 * 隐藏数据加载提示
	 */
	public void dismissLoading() {
		if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onFinish() {
		dismissLoading();
		// Clears the login state through AccountPresenterImpl and opens the login screen; this
		// activity itself is not finished here.
		new AccountPresenterImpl<Void>(this).logout(false);
		LoginActivity.start(this);
	}

	@Override
	public void onFailure(int status, String message) {
		dismissLoading();
		if (toastEnabled) {
			AppUtils.showToast(activity, message);
		}
	}

	@Override
	public <T> void onResult(int status, T result) {
		dismissLoading();
		// A toast appears only when a subclass has set toastMessage. It shows again on every later
		// result, since it is never cleared here.
		if (!TextUtils.isEmpty(toastMessage)) {
			AppUtils.showToast(activity, toastMessage);
		}
	}

	/**
	 * 接管点击事件，当本次点击事件为EditText编辑框之外区域，则隐藏输入法
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean res;
		// Only ACTION_DOWN can hide the keyboard, and only when it lands outside the focused
		// EditText. Other actions bypass super: the window gets them first, and only when no view
		// consumes them is LifecycleMonitor told before onTouchEvent.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isOutsideEditText(getCurrentFocus(), event)) {
				hideKeyboard();
			}
			res = super.dispatchTouchEvent(event);
		} else {
			if (getWindow().superDispatchTouchEvent(event)) {
				res = true;
			} else {
				LifecycleMonitor.dispatchActivityTouch(this, event);
				res = onTouchEvent(event);
			}
		}
		return res;
	}

	/**
	 * 判断触摸到的区域是否是在当前获取焦点的输入框控件之外
	 */
	private boolean isOutsideEditText(View v, MotionEvent event) {
		// Returns false when the focus is not an EditText, so the keyboard stays. Bounds are
		// window-relative and strict: for a field at left 0, top 100, width 200 and height 50, a
		// touch at (50, 150) counts as outside, since y must be below 150.
		if (v != null && v instanceof EditText) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0];
			int top = l[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			return !(event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom);
		}
		return false;
	}

	/**
	 * 隐藏虚拟键盘
	 */
	protected void hideKeyboard() {
		// Hiding needs the focused view's window token, so with no focus or no token nothing
		// happens.
		if (getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
	}

	/**
	 * 显示虚拟键盘
	 */
	public void showKeyboard(EditText focusView) {
		// Focus is requested first so the input method targets this field.
		focusView.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(focusView, InputMethodManager.SHOW_FORCED);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the override applies to this exit. A slide gesture has
		// already moved the screen, so skipExitAnim turns the exit animation off, and the flag is
		// then reset.
		if (slideBackEnabled) {
			if (!skipExitAnim) {
				overridePendingTransition(R.anim.push,
						R.anim.push_left_to_right);
			} else {
				overridePendingTransition(0, 0);
			}
			skipExitAnim = false;
		}
	}

	/**
	 * 返回上一页
	 */
	public void onBack(View view) {
		finish();
	}

	@Override
	public void onSlideFinish() {
		// Set before onBackPressed so the finish it triggers skips the exit animation.
		skipExitAnim = true;
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogUtils.logInfo("Activity",
				"onResume : " + getClass().getSimpleName());

		LifecycleMonitor.onActivityStart(this);

		// Runs the sync check at most once per start_app launch, because sessionActive is cleared
		// before the sync starts.
		if (this instanceof HomeActivity && UserStateUtils.isLoggedIn(activity)
				&& PhysiologyApplication.getInstance().sessionActive) {
			PhysiologyApplication.getInstance().sessionActive = false;
			startDataSync();
		}
		MobclickAgent.onResume(this);
	}

	/**
	 * 开始数据同步页面
	 */
	private void startDataSync() {
		if (UserStateUtils.needsServerSync(activity)) {
			DataSyncPage.start(activity);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		LogUtils.logInfo("Activity",
				"onStart : " + getClass().getSimpleName());
	}

	@Override
	protected void onPause() {
		super.onPause();

		LogUtils.logInfo("Activity",
				"onPause : " + getClass().getSimpleName());

		// LifecycleMonitor's start and stop are paired with onResume and onPause, not with onStart
		// and onStop.
		LifecycleMonitor.onActivityStop(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		LogUtils.logInfo("Activity",
				"onStop : " + getClass().getSimpleName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LogUtils.logInfo("Activity",
				"onDestroy : " + getClass().getSimpleName());

		// Cancels the presenter's request and drops the reference before this activity leaves the
		// stack.
		if (presenter != null) {
			presenter.cancelRequest();
			presenter = null;
		}

		PhysiologyApplication.activityStack.remove(this);
		((PhysiologyApplication) getApplication()).onInit();
	}

	public void setViewVisibility(View view, int visibility) {
		// Null views are ignored, and the visibility is set only when it differs.
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}
}
