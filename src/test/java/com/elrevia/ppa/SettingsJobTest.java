/*
 * Drives the settings screen and every page it opens with simulated taps and drags against the API
 * stub that StubJobTest starts, then checks what reached the stub's users, tokens and feedbacks
 * and what landed in the stored preferences. Robolectric does not start activities by itself, so
 * each step takes the intent the current page started and builds that page with next, and a
 * finished page's result goes back through returnTo; the calls must follow the order a user would.
 * Touches pass through the activity's window, so wheels, switches and rows react as they would to
 * a finger.
 */
package com.elrevia.ppa;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrevia.ppa.stub.ApiStub;
import com.elrevia.ppa.ui.activity.AboutActivity;
import com.elrevia.ppa.ui.activity.GuideActivity;
import com.elrevia.ppa.ui.activity.HomeActivity;
import com.elrevia.ppa.ui.activity.LoginActivity;
import com.elrevia.ppa.ui.activity.PeriodSetActivity;
import com.elrevia.ppa.ui.activity.ReportActivity;
import com.elrevia.ppa.ui.activity.SettingActivity;
import com.elrevia.ppa.ui.dialog.DateSelectDialog;
import com.elrevia.ppa.ui.widget.switchbutton.SwitchButton;
import com.elrevia.ppa.utils.PrefsUtils;
import com.elrevia.ppa.utils.UserStateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.elrevia.ppa.TestSupport.byText;
import static com.elrevia.ppa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and what it opens, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends StubJobTest {
	/**
	 * The log-in number: the stub keys its users and the SMS codes it sends by this phone.
	 */
	static final String PHONE = "13900000002";

	@Test
	public void logsInAndOut() throws Exception {
		HomeActivity home = startApp();
		SettingActivity settings = openSettings(home);
		TextView account = settings.findViewById(R.id.tv_setting_account);
		assertEquals("登录", account.getText().toString());
		assertEquals(View.GONE, settings.findViewById(R.id.ll_setting_user).getVisibility());

		logIn(home, settings);
		settings = openSettings(home);
		account = settings.findViewById(R.id.tv_setting_account);
		assertEquals("退出登录", account.getText().toString());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_setting_user).getVisibility());
		// A single log-in leaves exactly one token on the stub.
		assertEquals(1, stub.tokens.size());

		// Tapping the account row while logged in logs out: the label and the user row change at
		// once, but the token is removed on the server asynchronously, hence the wait below.
		tap(account);
		assertEquals("登录", account.getText().toString());
		assertEquals(View.GONE, settings.findViewById(R.id.ll_setting_user).getVisibility());
		assertFalse(UserStateUtils.isLoggedIn(settings));
		waitFor(() -> stub.tokens.isEmpty());
		// Logged out, the same row now starts LoginActivity instead.
		tap(account);
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void remindersReachServer() throws Exception {
		HomeActivity home = startApp();
		logIn(home, openSettings(home));
		SettingActivity settings = openSettings(home);
		SwitchButton period = settings.findViewById(R.id.sb_setting_period);
		SwitchButton ovulate = settings.findViewById(R.id.sb_setting_ovulate);
		ApiStub.User user = stub.users.get(PHONE);
		assertFalse(period.isChecked());
		assertFalse(ovulate.isChecked());

		tap(period);
		assertTrue(period.isChecked());
		// Each toggle is both uploaded and stored locally, so the wait needs the stub's user and
		// the preference to agree.
		waitFor(() -> user.periodRemind == 1 && pref(home, "periodRemind") == 1);
		tap(ovulate);
		waitFor(() -> user.ovulateRemind == 1 && pref(home, "ovulateRemind") == 1);
		tap(period);
		waitFor(() -> user.periodRemind == 0 && pref(home, "periodRemind") == 0);
		assertEquals(1, user.ovulateRemind);

		// Opened again, the switches show the stored state.
		settings.finish();
		// A new SettingActivity must read the switches from storage, not from the finished
		// instance's views.
		settings = openSettings(home);
		assertFalse(((SwitchButton) settings.findViewById(R.id.sb_setting_period)).isChecked());
		assertTrue(((SwitchButton) settings.findViewById(R.id.sb_setting_ovulate)).isChecked());
	}

	@Test
	public void periodSettingsSavedAndUploaded() throws Exception {
		HomeActivity home = startApp();
		logIn(home, openSettings(home));
		setUpCycle(home);
		PeriodSetActivity periodSet = openPeriodSet(home);
		TextView period = periodSet.findViewById(R.id.tv_periodset_menstruation);
		TextView total = periodSet.findViewById(R.id.tv_periodset_total);
		TextView pms = periodSet.findViewById(R.id.tv_periodset_pms);
		assertEquals("5天 28天 3天", period.getText() + " " + total.getText() + " " + pms.getText());
		ApiStub.User user = stub.users.get(PHONE);

		// The cycle down to 15 days (13 rows down on the wheel).
		pick(periodSet, "月经周期", 13);
		// The wheel moves against the drag: 13 rows down from 28 gives 15, and negative rows raise
		// the value, as in -9 from 5 giving 14.
		assertEquals("15天", total.getText().toString());
		waitFor(() -> user.monthliesInfo != null && user.monthliesInfo.getIntValue("cycleDays") == 15);

		// A 14-day period leaves room for 1 PMS day only: the PMS days shrink to fit.
		pick(periodSet, "经期长度", -9);
		assertEquals("14天 15天 1天", period.getText() + " " + total.getText() + " " + pms.getText());
		// Both the period length and the shrunk PMS days reach the server in monthliesInfo.
		waitFor(() -> user.monthliesInfo.getIntValue("monthlyDays") == 14 && user.monthliesInfo.getIntValue("pmsDays") == 1);

		pick(periodSet, "经前综合症天数", 1);
		assertEquals("0天", pms.getText().toString());
		waitFor(() -> user.monthliesInfo.getIntValue("pmsDays") == 0);
		// Logged in, the settings are stored under keys ending in the user's uid, read here from
		// the prefs.
		long uid = PrefsUtils.getValue(home, Long.class, "uid");
		assertEquals(15, pref(home, "total_day_" + uid));
		assertEquals(14, pref(home, "period_day_" + uid));
		assertEquals(0, pref(home, "pms_day_" + uid));
	}

	@Test
	public void periodSettingsStayLocalWhenLoggedOut() throws Exception {
		HomeActivity home = startApp();
		setUpCycle(home);
		PeriodSetActivity periodSet = openPeriodSet(home);
		pick(periodSet, "月经周期", -2);
		assertEquals("30天", ((TextView) periodSet.findViewById(R.id.tv_periodset_total)).getText().toString());
		// A second gives any upload time to happen; no page was started and the stub still has no
		// users, so nothing left the device.
		TestSupport.settle(1000);
		assertNull(shadowOf(periodSet).getNextStartedActivity());
		assertEquals(30, pref(home, "total_day"));
		assertEquals(5, pref(home, "period_day"));
		assertTrue(stub.users.isEmpty());
	}

	@Test
	public void periodLengthSetBeforeAnyCycleKeepsTheDefaults() throws Exception {
		HomeActivity home = startApp();
		PeriodSetActivity periodSet = openPeriodSet(home);
		// Nothing stored yet: the wheel starts at 5 days, and one row up gives 6.
		pick(periodSet, "经期长度", -1);
		// Only the period length was picked; the cycle of 28 and PMS of 3 are written alongside
		// it.
		assertEquals("28 6 3", pref(home, "total_day") + " " + pref(home, "period_day") + " " + pref(home, "pms_day"));
	}

	@Test
	public void feedbackRefusedEmptyThenSent() throws Exception {
		HomeActivity home = startApp();
		SettingActivity settings = openSettings(home);
		clickText(settings, "意见反馈");
		ReportActivity report = next(settings, ReportActivity.class);
		EditText content = report.findViewById(R.id.et_content);
		// Content made only of spaces counts as empty and is refused with a toast.
		content.setText("   ");
		tap(report.findViewById(R.id.icon_submit));
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		content.setText("提醒能否提前一天");
		// Taps within a second of the last one are dropped.
		TestSupport.settle(1100);
		tap(report.findViewById(R.id.icon_submit));
		waitFor(() -> report.isFinishing());
		assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// The stub recorded exactly one feedback, the one sent after the pause.
		assertEquals("[提醒能否提前一天]", stub.feedbacks.toString());
	}

	@Test
	public void aboutShownAndClosed() {
		SettingActivity settings = openSettings(startApp());
		clickText(settings, "关于我们");
		AboutActivity about = next(settings, AboutActivity.class);
		assertTrue(byText(about.getWindow().getDecorView(), "关于我们").isShown());
		tap(about.findViewById(R.id.tv_back));
		assertTrue(about.isFinishing());
	}

	// ---- the user's steps, shared with the other job tests ----

	/** The app's start: the guide's Done opens Home as the launcher does. */
	static HomeActivity startApp() {
		// onClickDone gets null for its view; next then builds the Home it started.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.onClickDone(null);
		return next(guide, HomeActivity.class);
	}

	static SettingActivity openSettings(HomeActivity home) {
		// The head icon on Home opens settings.
		tap(home.findViewById(R.id.iv_home_head));
		return next(home, SettingActivity.class);
	}

	static PeriodSetActivity openPeriodSet(HomeActivity home) {
		SettingActivity settings = openSettings(home);
		clickText(settings, "经期设置");
		return next(settings, PeriodSetActivity.class);
	}

	/**
	 * Settings' log-in row, the SMS code and log-in; Login opens Home (singleTask), which takes the
	 * new intent.
	 */
	static void logIn(HomeActivity home, SettingActivity settings) throws Exception {
		tap(settings.findViewById(R.id.tv_setting_account));
		LoginActivity login = next(settings, LoginActivity.class);
		((EditText) login.findViewById(R.id.et_phone)).setText(PHONE);
		tap(login.findViewById(R.id.btn_send));
		// Sending the code is asynchronous; the stub keeps the last code it sent for each phone.
		waitFor(() -> ApiStub.lastSmsCode(PHONE) != null);
		((EditText) login.findViewById(R.id.et_auth)).setText(ApiStub.lastSmsCode(PHONE));
		tap(login.findViewById(R.id.btn_login));
		// peek leaves the intent in place so that the next line can take it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not act out singleTask, so the step does it by hand: Login and Settings
		// are closed, Home gets Settings' cancelled result, and then Home takes Login's intent
		// through onNewIntent.
		login.finish();
		settings.finish();
		shadowOf(home).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, intent);
	}

	/** First-time setup on Home with the dialog's proposals: today, 5, 28 and 3 days. */
	static void setUpCycle(HomeActivity home) throws Exception {
		tap(home.findViewById(R.id.ll_home_add));
		DateSelectDialog dialog = next(home, DateSelectDialog.class);
		// One tap accepts each proposal in turn (start date, period length, cycle, PMS days); the
		// fourth finishes the dialog, which returnTo asserts.
		for (int i = 0; i < 4; i++) {
			tap(dialog.findViewById(R.id.btn_dateselect_next));
		}
		returnTo(home, dialog);
	}

	/** Taps the row with the label, drags the dialog's wheel by rows (down is positive) and taps OK. */
	static void pick(Activity page, String label, int rows) {
		clickText(page, label);
		DateSelectDialog dialog = next(page, DateSelectDialog.class);
		// The dialog's title must match the row's label, which proves the right page opened.
		assertEquals(label, ((TextView) dialog.findViewById(R.id.tv_dataselect_title)).getText().toString());
		View wheel = dialog.findViewById(R.id.wv_dateselect_3);
		// Each row counts as a fifth of the wheel's height: a 250 px wheel gives 50 px a row, so
		// 13 rows is a 650 px drag.
		drag(wheel, 0, wheel.getHeight() / 5 * rows);
		tap(dialog.findViewById(R.id.btn_dateselect_next));
		returnTo(page, dialog);
	}

	/** Hands a finished page's result back to the page that started it. */
	static void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own intent lets the parent's onActivityResult see the code and data the
		// child set; idling then runs whatever that posts.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts what the activity started last, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the shadow's list, so each call yields the
		// next one the page started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume; idling flushes work it posted
		// to the main looper.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	static int pref(android.content.Context context, String key) {
		return PrefsUtils.getValue(context, Integer.class, key);
	}

	static void clickText(Activity activity, String text) {
		View view = byText(activity.getWindow().getDecorView(), text);
		// byText can find a label inside a clickable row, so the walk climbs to the nearest
		// clickable ancestor.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		tap(view);
	}

	/** A finger down and up on the middle of the view, through its window. */
	static void tap(View view) {
		// With zero distance, drag sends only DOWN and UP.
		drag(view, 0, 0);
	}

	/** A finger put on the middle of the view, moved by (dx, dy) in ten slow steps, held and lifted. */
	static void drag(View view, float dx, float dy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates match how the touch is dispatched, through the activity or the root
		// view.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// A real drag becomes ten MOVE events 100 ms apart: dy 500 puts them at y+50, y+100, and
		// so on up to y+500.
		int steps = dx == 0 && dy == 0 ? 0 : 10;
		send(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= steps; i++) {
			send(view, MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
		}
		// A final MOVE at the end point, 500 ms after the tenth one, is the hold before lifting; a
		// tap is lifted 500 ms after it goes down.
		long up = down + steps * 100 + 500;
		if (steps > 0) {
			send(view, MotionEvent.obtain(down, up, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		}
		send(view, MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Idling runs what the gesture posted, such as click handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands a touch to the view's activity, or to its window's root when it has none. */
	static void send(View view, MotionEvent event) {
		// Views built on an Activity go through its dispatchTouchEvent, which hands the event to
		// the window.
		if (view.getContext() instanceof Activity) {
			((Activity) view.getContext()).dispatchTouchEvent(event);
		} else {
			view.getRootView().dispatchTouchEvent(event);
		}
		// Each event is obtained fresh for one send and returned to the pool right after.
		event.recycle();
	}
}
