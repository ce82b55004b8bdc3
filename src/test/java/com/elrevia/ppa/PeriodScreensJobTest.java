package com.elrevia.ppa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elrevia.ppa.dao.PeriodDataAccess;
import com.elrevia.ppa.dao.PpaDatabaseHelper;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.stub.ApiStub;
import com.elrevia.ppa.ui.activity.GuideActivity;
import com.elrevia.ppa.ui.activity.HomeActivity;
import com.elrevia.ppa.ui.activity.ModifyBehaviorPage;
import com.elrevia.ppa.ui.dialog.DateSelectDialog;
import com.elrevia.ppa.ui.widget.MyScrollLayout;
import com.elrevia.ppa.ui.widget.switchbutton.SwitchButton;
import com.elrevia.ppa.ui.widget.wheel.WheelView;
import com.elrevia.ppa.utils.CalendarUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.elrevia.ppa.TestSupport.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guide, the first-time setup, browsing the ring, recording a day and
 * the exit, each from the launcher as a user goes, with touches dispatched to the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeriodScreensJobTest extends StubJobTest {
	@Test
	public void guidePagesSwipeAndDoneOpensHome() throws Exception {
		GuideActivity guide = (GuideActivity) startLauncher();
		MyScrollLayout pages = guide.findViewById(R.id.cv_guide_scroll);
		ViewGroup dots = guide.findViewById(R.id.ll_guide_page);
		int width = pages.getWidth();
		assertEquals("0", currentDots(dots));

		swipe(guide, pages, -200, 16);
		assertEquals("1", currentDots(dots));
		assertEquals(width, pages.getScrollX());
		swipe(guide, pages, -200, 16);
		assertEquals("2", currentDots(dots));
		assertEquals(2 * width, pages.getScrollX());
		// past the last page nothing moves; a slow short drag back snaps back to the page
		swipe(guide, pages, -200, 16);
		swipe(guide, pages, 60, 120);
		assertEquals("2", currentDots(dots));
		assertEquals(2 * width, pages.getScrollX());
		swipe(guide, pages, 200, 16);
		assertEquals("1", currentDots(dots));
		assertEquals(width, pages.getScrollX());
		// a drag that the system takes away midway snaps back to its page
		float x = width / 2f;
		touchEndingWith(guide, pages, 16, MotionEvent.ACTION_CANCEL, x, 100, x - 50, 100, x - 100, 100, x - 150, 100);
		play(guide, 1500);
		assertEquals(width, pages.getScrollX());
		swipe(guide, pages, -200, 16);

		Button done = (Button) ((ViewGroup) pages.getChildAt(2)).getChildAt(2);
		tap(guide, done);
		assertTrue(guide.isFinishing());
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("start_app", false));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_home_add).getVisibility());
	}

	@Test
	public void firstSetupSavesCycleAndDrawsRing() throws Exception {
		HomeActivity home = openHome();
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_home_add).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.ll_home_status).getVisibility());
		assertFalse(home.findViewById(R.id.ll_home_edit).isShown());
		tap(home, home.findViewById(R.id.ll_home_add));
		ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(DateSelectDialog.class.getName(), open.intent.getComponent().getClassName());
		assertTrue(open.intent.getBooleanExtra("isFirst", false));

		DateSelectDialog dialog = Robolectric.buildActivity(DateSelectDialog.class, open.intent).setup().get();
		play(dialog, 100);
		TextView title = dialog.findViewById(R.id.tv_dataselect_title);
		WheelView years = dialog.findViewById(R.id.wv_dateselect_1);
		WheelView months = dialog.findViewById(R.id.wv_dateselect_2);
		WheelView days = dialog.findViewById(R.id.wv_dateselect_3);
		List<String> dayChanges = record(days);
		String[] today = CalendarUtils.getToday().split("-");
		int year = years.getCurrentItem();

		// the year wheel is not cyclic: three rows up stop at next year, a start after today
		dragRows(dialog, years, 3);
		assertEquals(year + 1, years.getCurrentItem());
		tap(dialog, dialog.findViewById(R.id.btn_dateselect_next));
		assertEquals(dialog.getString(R.string.datedialog_startdate_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(dialog.getString(R.string.datedialog_title1), title.getText().toString());
		dragRows(dialog, years, -1);
		assertEquals(year, years.getCurrentItem());

		// two days ago: on the 1st or 2nd the month wheel goes back one month first (in January the
		// year wheel too, and the earlier year's months 10 to 12 stand on 11), then the cyclic day
		// wheel two rows back, wrapping to that month's end
		String start = CalendarUtils.shiftDate(CalendarUtils.getToday(), 2, false);
		if (!start.startsWith(today[0])) {
			dragRows(dialog, years, -1);
			dragRows(dialog, months, 1);
		} else if (!start.startsWith(today[0] + "-" + today[1])) {
			dragRows(dialog, months, -1);
		}
		dayChanges.clear();
		dragRows(dialog, days, -2);
		assertEquals(2, dayChanges.size());
		assertEquals(days.getHeight() / 2f, highlightCentre(days), 3);

		// period length: the wheel is cyclic, 5 days up four rows wraps to 14, then five down to 6
		tap(dialog, dialog.findViewById(R.id.btn_dateselect_next));
		assertEquals(dialog.getString(R.string.datedialog_title3), title.getText().toString());
		assertEquals(View.GONE, years.getVisibility());
		assertEquals(3, days.getCurrentItem());
		dragRows(dialog, days, -4);
		assertEquals(12, days.getCurrentItem());
		dragRows(dialog, days, 5);
		assertEquals(4, days.getCurrentItem());
		// cycle length: 28 is put on the wheel by setCurrentItem, which tells the listeners too
		dayChanges.clear();
		tap(dialog, dialog.findViewById(R.id.btn_dateselect_next));
		assertEquals(dialog.getString(R.string.datedialog_title2), title.getText().toString());
		assertEquals("[4>13]", dayChanges.toString());
		// a flick of six rows: the wheel runs on after the finger, stops on an item, then 30 days
		float x = days.getWidth() / 2f, h = days.getHeight();
		touch(dialog, days, 16, x, h - 5, x, h - 85, x, h - 165, x, h - 245);
		play(dialog, 1000);
		assertTrue(days.getCurrentItem() > 13 + 6);
		assertEquals(h / 2, highlightCentre(days), 3);
		dragRows(dialog, days, 15 - days.getCurrentItem());
		// PMS days, then done
		tap(dialog, dialog.findViewById(R.id.btn_dateselect_next));
		assertEquals(dialog.getString(R.string.datedialog_title4), title.getText().toString());
		assertEquals(3, days.getCurrentItem());
		dragRows(dialog, days, 1);
		tap(dialog, dialog.findViewById(R.id.btn_dateselect_next));

		assertTrue(dialog.isFinishing());
		assertEquals(1001, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals(start, result.getStringExtra("period_start_date"));
		assertEquals(30, result.getIntExtra("total_day", 0));
		assertEquals(6, result.getIntExtra("period_day", 0));
		assertEquals(4, result.getIntExtra("pms_day", 0));
		assertEquals(30, (int) PrefsUtils.getValue(home, Integer.class, "total_day"));
		assertEquals(6, (int) PrefsUtils.getValue(home, Integer.class, "period_day"));
		assertEquals(4, (int) PrefsUtils.getValue(home, Integer.class, "pms_day"));

		shadowOf(home).receiveResult(open.intent, 1001, result);
		final TextView status = home.findViewById(R.id.tv_home_status);
		playUntil(home, () -> home.getString(R.string.home_desc_period).equals(status.getText().toString()));
		assertEquals(CalendarUtils.getToday().replace("-", "/"), text(home, R.id.tv_home_date));
		assertEquals(View.GONE, home.findViewById(R.id.ll_home_add).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.cv_home_calendar).getVisibility());
		assertEquals("[" + start + " 2, " + CalendarUtils.shiftDate(start, 1, true) + " 2, " + CalendarUtils.getToday() + " 2, "
				+ CalendarUtils.shiftDate(start, 3, true) + " 2, " + CalendarUtils.shiftDate(start, 4, true) + " 2, "
				+ CalendarUtils.shiftDate(start, 5, true) + " 2]", periodRows(home).toString());
		render(home, "target/home-setup.png");
	}

	@Test
	public void dragOnRingBrowsesDays() throws Exception {
		// a returning user: a 28-day cycle and a 5-day period that began 20 days ago
		String start = seed(20, 5);
		HomeActivity home = openHome();
		View ring = home.findViewById(R.id.home_cv);
		View edit = home.findViewById(R.id.ll_home_edit);
		playUntil(home, () -> tip(home) != null);
		assertEquals(CalendarUtils.getToday().replace("-", "/"), text(home, R.id.tv_home_date));
		assertEquals(home.getString(R.string.home_desc_safety), text(home, R.id.tv_home_status));
		assertTrue(edit.isEnabled());

		// day 26 is PMS and five days ahead: no editing it, a tap on Edit does nothing
		dragRing(home, ring, 20, 25);
		assertEquals(CalendarUtils.shiftDate(start, 25, true).replace("-", "/"), text(home, R.id.tv_home_date));
		assertEquals(home.getString(R.string.home_desc_pms), text(home, R.id.tv_home_status));
		assertEquals(home.getString(R.string.home_desc_pms), text(home, R.id.tv_home_desc_title));
		assertTrue(tipsOfType(4).contains(tip(home)));
		assertFalse(edit.isEnabled());
		tap(home, edit);
		playFor(home, 500);
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		dragRing(home, ring, 25, 12);
		assertEquals(CalendarUtils.shiftDate(start, 12, true).replace("-", "/"), text(home, R.id.tv_home_date));
		assertEquals(home.getString(R.string.home_desc_ovulate), text(home, R.id.tv_home_status));
		assertTrue(tipsOfType(3).contains(tip(home)));
		assertTrue(edit.isEnabled());

		dragRing(home, ring, 12, 3);
		assertEquals(CalendarUtils.shiftDate(start, 3, true).replace("-", "/"), text(home, R.id.tv_home_date));
		assertEquals(home.getString(R.string.home_desc_period), text(home, R.id.tv_home_status));
		assertTrue(tipsOfType(1).contains(tip(home)));
		assertTrue(edit.isEnabled());
	}

	@Test
	public void recordDayStartsAndEndsPeriod() throws Exception {
		String start = seed(20, 5);
		String yesterday = CalendarUtils.shiftDate(CalendarUtils.getToday(), 1, false);
		final HomeActivity home = openHome();
		View ring = home.findViewById(R.id.home_cv);
		playUntil(home, () -> tip(home) != null);
		dragRing(home, ring, 20, 19);
		assertEquals(home.getString(R.string.home_desc_safety), text(home, R.id.tv_home_status));

		// yesterday: the period starts, flow 3, pain 2, sex without condom
		ModifyBehaviorPage page = openEdit(home);
		SwitchButton period = page.findViewById(R.id.cb_menstruation), sex = page.findViewById(R.id.cb_sex);
		RatingBar flow = page.findViewById(R.id.rating_bleed), pain = page.findViewById(R.id.rating_dysmenorrhea);
		assertEquals(View.GONE, page.findViewById(R.id.layout_rating).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.group_sex_type).getVisibility());
		tap(page, period);
		assertTrue(period.isChecked());
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_rating).getVisibility());
		assertEquals(2, (int) flow.getRating());
		tapStar(page, flow, 3);
		assertEquals(3, (int) flow.getRating());
		assertEquals("偏多", bubble());
		tapStar(page, pain, 2);
		assertEquals(2, (int) pain.getRating());
		assertEquals(page.getString(R.string.dysmenorrhea_level_2), bubble());
		tap(page, sex);
		assertTrue(sex.isChecked());
		RadioGroup options = page.findViewById(R.id.group_sex_type);
		assertEquals(4, options.getChildCount());
		assertEquals(R.id.rb_candom, options.getCheckedRadioButtonId());
		assertEquals(page.getString(R.string.sexual_condom), bubble());
		tap(page, page.findViewById(R.id.rb_out));
		assertEquals(R.id.rb_out, options.getCheckedRadioButtonId());
		assertEquals(page.getString(R.string.sexual_out_shot), bubble());
		Intent result = ok(home, page);
		assertEquals(3, result.getIntExtra("bleed", 0));
		assertEquals(2, result.getIntExtra("dysmenorrhea", 0));
		assertEquals(4, result.getIntExtra("sexType", 0));

		// the new period fills to the set 5 days; the old one stays
		playUntil(home, () -> periodRows(home).size() == 10);
		List<String> rows = periodRows(home);
		assertEquals(yesterday + " 3", rows.get(5));
		for (int i = 1; i < 5; i++) {
			assertEquals(CalendarUtils.shiftDate(yesterday, i, true) + " 2", rows.get(5 + i));
		}
		assertEquals(start + " 2", rows.get(0));
		playUntil(home, () -> home.getString(R.string.home_desc_period).equals(text(home, R.id.tv_home_status)));
		assertEquals(yesterday.replace("-", "/"), text(home, R.id.tv_home_date));
		assertTrue(tipsOfType(1).contains(tip(home)));
		render(home, "target/home.png");

		// today, second day of it: the period ends, so it is cut to yesterday
		dragRing(home, ring, 0, 1);
		page = openEdit(home);
		period = page.findViewById(R.id.cb_menstruation);
		assertTrue(period.isChecked());
		assertEquals(2, (int) ((RatingBar) page.findViewById(R.id.rating_bleed)).getRating());
		tap(page, period);
		assertFalse(period.isChecked());
		assertEquals(View.GONE, page.findViewById(R.id.layout_rating).getVisibility());
		result = ok(home, page);
		assertFalse(result.getBooleanExtra("isBlood", true));
		playUntil(home, () -> home.getString(R.string.home_desc_safety).equals(text(home, R.id.tv_home_status)));
		rows = periodRows(home);
		assertEquals(yesterday + " 3", rows.get(5));
		for (int i = 1; i < 5; i++) {
			assertEquals(CalendarUtils.shiftDate(yesterday, i, true) + " -1", rows.get(5 + i));
		}
		assertEquals(CalendarUtils.getToday().replace("-", "/"), text(home, R.id.tv_home_date));
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		HomeActivity home = openHome();
		String exitToast = home.getString(R.string.exit_app_after_click_back);
		pressBack(home);
		assertEquals(exitToast, ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// too late for the second press: it only shows the toast again
		Thread.sleep(2100);
		ShadowToast.reset();
		pressBack(home);
		assertEquals(exitToast, ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		pressBack(home);
		assertTrue(home.isFinishing());
		for (Activity open : PhysiologyApplication.activityStack) {
			assertTrue(open.isFinishing());
		}
	}

	// ---- the app's start and the screen

	private static Activity startLauncher() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
	}

	/** The launcher's guide, Done, and Home as the guide starts it. */
	private static HomeActivity openHome() throws Exception {
		GuideActivity guide = (GuideActivity) startLauncher();
		guide.onClickDone(null);
		Intent next = shadowOf(guide).getNextStartedActivity();
		// Robolectric also lists that start among the starts for a result, newest on top; it is
		// dropped there, so openEdit never takes it for the edit page when the day lookup is slow.
		shadowOf(guide).getNextStartedActivityForResult();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		play(home, 100);
		return home;
	}

	/**
	 * Prefs and rows of a returning, logged-out user: a 28-day cycle, period days, 3 PMS days, and
	 * a period that began daysAgo days ago, written by the DAO op the first setup uses (114).
	 */
	private static String seed(int daysAgo, int period) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PrefsUtils.putValue(app, "total_day", 28);
		PrefsUtils.putValue(app, "period_day", period);
		PrefsUtils.putValue(app, "pms_day", 3);
		String start = CalendarUtils.shiftDate(CalendarUtils.getToday(), daysAgo, false);
		ArrayList<PeriodDay> days = new ArrayList<>();
		for (int i = 0; i < period; i++) {
			days.add(new PeriodDay(0, 0, 2, -1, -1, CalendarUtils.shiftDate(start, i, true), 1L));
		}
		PeriodDataAccess.getInstance(app).replacePeriodDays(days, null);
		TestSupport.waitFor(() -> periodRows(app).size() == period);
		return start;
	}

	/** Edit on Home: the day is looked up, and ModifyBehaviorPage opens for result 1002. */
	private static ModifyBehaviorPage openEdit(HomeActivity home) throws Exception {
		tap(home, home.findViewById(R.id.ll_home_edit));
		playUntil(home, () -> shadowOf(home).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(1002, edit.requestCode);
		ModifyBehaviorPage page = Robolectric.buildActivity(ModifyBehaviorPage.class, edit.intent).setup().get();
		play(page, 600);
		return page;
	}

	/** OK on the page: it slides out, finishes, and Home gets its result. */
	private static Intent ok(HomeActivity home, ModifyBehaviorPage page) throws Exception {
		Intent started = page.getIntent();
		ArrayList<View> ok = new ArrayList<>();
		page.getWindow().getDecorView().findViewsWithText(ok, page.getString(R.string.btn_ok), View.FIND_VIEWS_WITH_TEXT);
		tap(page, ok.get(0));
		play(page, 400);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		Intent result = shadowOf(page).getResultIntent();
		shadowOf(home).receiveResult(started, Activity.RESULT_OK, result);
		return result;
	}

	/** A tap near the right end of star n of a rating bar. */
	private static void tapStar(Activity activity, RatingBar bar, int n) {
		float star = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getNumStars();
		touch(activity, bar, 50, bar.getPaddingLeft() + star * (n - 0.2f), bar.getHeight() / 2f);
	}

	/** The text of the latest bubble the page popped up. */
	private static String bubble() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return ((TextView) popup.getContentView().findViewById(R.id.tv_toast)).getText().toString();
	}

	/**
	 * Drags the selection along the ring from day index "from" to day index "to" of a 28-day ring
	 * (day centres at -90 + 330 / 28 * (i + 0.5) degrees, the finger on the ring's band).
	 */
	private static void dragRing(Activity activity, View ring, int from, int to) {
		float centre = ring.getWidth() / 2f, radius = centre * 0.8f;
		int steps = Math.abs(to - from) + 1;
		float[] xy = new float[(steps + 1) * 2];
		for (int i = 0; i <= steps; i++) {
			double angle = Math.toRadians(-90 + 330 / 28f * (from + (to - from) * Math.min(i, steps - 1) / (steps - 1f) + 0.5f));
			xy[2 * i] = centre + radius * (float) Math.cos(angle);
			xy[2 * i + 1] = centre + radius * (float) Math.sin(angle);
		}
		touch(activity, ring, 16, xy);
		play(activity, 1000);
	}

	/**
	 * Plays the app for ms of device time: the main looper runs a task at a time while the clock
	 * moves on by 1 ms (the wheel's scroller re-posts its message until its animation ends, so a
	 * plain idle never returns), and the window is drawn every 16 ms as on a device
	 * (MyScrollLayout scrolls in computeScroll, CircleView reports the selected day from onDraw;
	 * the layout that report asks for runs in the same frame).
	 */
	private static void play(Activity activity, long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		View root = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (long t = 0; t < ms; t += 16) {
			root.draw(new Canvas(frame));
			for (int i = 0; i < 16; i++) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(1));
				for (int n = 0; n < 10 && !looper.isIdle(); n++) {
					looper.runOneTask();
				}
			}
		}
	}

	/** Plays for ms of real time, so work on other threads can come back. */
	private static void playFor(Activity activity, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			play(activity, 16);
			Thread.sleep(5);
		}
	}

	/** Plays until the condition holds; the DAO and the ring's data run on other threads. */
	private static void playUntil(Activity activity, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			play(activity, 16);
			Thread.sleep(5);
		}
	}

	/** A finger: down at the first point, moving through the others, up at the last (view coordinates). */
	private static void touch(Activity activity, View view, long stepMs, float... xy) {
		touchEndingWith(activity, view, stepMs, MotionEvent.ACTION_UP, xy);
	}

	/** As touch, with lastAction (up, or a cancel by the system) at the last point. */
	private static void touchEndingWith(Activity activity, View view, long stepMs, int lastAction, float... xy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		int last = xy.length / 2 - 1;
		for (int i = 0; i <= Math.max(last, 1); i++) {
			int p = Math.min(i, last) * 2;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i >= last ? lastAction : MotionEvent.ACTION_MOVE;
			if (i > 0) {
				play(activity, stepMs);
			}
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + xy[p], at[1] + xy[p + 1], 0);
			activity.dispatchTouchEvent(event);
			event.recycle();
		}
		play(activity, 100);
	}

	private static void tap(Activity activity, View view) {
		touch(activity, view, 50, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		play(activity, 100);
	}

	/** A horizontal swipe across the middle of the view by dx, in five moves stepMs apart. */
	private static void swipe(Activity activity, View view, float dx, long stepMs) {
		float x = view.getWidth() / 2f - dx / 2, y = view.getHeight() / 2f;
		float[] xy = new float[12];
		for (int i = 0; i < 6; i++) {
			xy[2 * i] = x + dx * i / 5;
			xy[2 * i + 1] = y;
		}
		touch(activity, view, stepMs, xy);
		play(activity, 1500);
	}

	/**
	 * Drags a wheel by rows items (positive: later items, the finger moves up from its bottom) and a
	 * third of a row more, holds still and lets go, so the wheel has to snap back to the item.
	 */
	private static void dragRows(Activity activity, WheelView wheel, int rows) {
		float row = wheel.getHeight() / 5f, dy = -(rows * row + Math.signum(rows) * row / 3);
		float x = wheel.getWidth() / 2f, y = rows > 0 ? wheel.getHeight() - 5 : 5;
		int steps = Math.max(2, Math.abs(rows) * 2);
		float[] xy = new float[(steps + 2) * 2];
		for (int i = 0; i <= steps + 1; i++) {
			xy[2 * i] = x;
			xy[2 * i + 1] = y + dy * Math.min(i, steps) / steps;
		}
		touch(activity, wheel, 50, xy);
		play(activity, 1000);
	}

	private static List<String> record(WheelView wheel) {
		final List<String> changes = new ArrayList<>();
		wheel.addChangingListener((w, oldValue, newValue) -> changes.add(oldValue + ">" + newValue));
		return changes;
	}

	/** The mean height of the drawn pixels in the selected item's colour (blue well above green). */
	private static float highlightCentre(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		long sum = 0, count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int c = bitmap.getPixel(x, y);
				if ((c & 0xff) - ((c >> 8) & 0xff) > 60) {
					sum += y;
					count++;
				}
			}
		}
		assertTrue(count > 0);
		return (float) sum / count;
	}

	/** Which guide dots mark the current page (disabled). */
	private static String currentDots(ViewGroup dots) {
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (!dots.getChildAt(i).isEnabled()) {
				current.append(i);
			}
		}
		return current.toString();
	}

	private static String tip(Activity activity) {
		String tip = text(activity, R.id.tv_home_desc_content);
		return tip.isEmpty() ? null : tip;
	}

	/** The stand-in's tips of one phase type (1 period, 2 safe, 3 ovulation, 4 PMS). */
	private static List<String> tipsOfType(int type) throws Exception {
		List<String> tips = new ArrayList<>();
		for (Object tip : JSON.parseArray(new String(Files.readAllBytes(ApiStub.tipsFile.toPath()), "UTF-8"))) {
			if (((JSONObject) tip).getIntValue("type") == type) {
				tips.add(((JSONObject) tip).getString("content"));
			}
		}
		return tips;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The logged-out period table: "date blood" per row, by date. */
	private static List<String> periodRows(Context context) {
		List<String> rows = new ArrayList<>();
		Cursor cursor = PpaDatabaseHelper.getInstance(context).getDatabase().rawQuery(
				"SELECT date_str, blood FROM period ORDER BY date_str", null);
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0) + " " + cursor.getInt(1));
		}
		cursor.close();
		return rows;
	}
}
