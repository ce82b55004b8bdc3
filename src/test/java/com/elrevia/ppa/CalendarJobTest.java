/*
 * Drives Home, CalendarPage and ModifyBehaviorPage in one run: it seeds a 28-day cycle in
 * preferences and two past periods in the database, opens the calendar from Home, reads rendered
 * pixel colours and tip texts for days, edits one day and hands the chosen day back to Home. Days
 * are written as offsets from today and turned into dates with ymd and day, so the checks hold on
 * any run date; the fixed w360dp-h640dp screen keeps the cell sizes fixed. cell() finds a day's
 * window point from its month's first weekday and the row dimensions, after scrolling that row to
 * the list top; pixelAt and tapDay both go through it. Started activities are built from their
 * captured intents and results are delivered by hand with receiveResult.
 */
package com.elrevia.ppa;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elrevia.ppa.dao.PeriodDataAccess;
import com.elrevia.ppa.dao.PpaDatabaseHelper;
import com.elrevia.ppa.data.PeriodData;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.ui.activity.CalendarPage;
import com.elrevia.ppa.ui.activity.HomeActivity;
import com.elrevia.ppa.ui.activity.ModifyBehaviorPage;
import com.elrevia.ppa.ui.widget.MonthView;
import com.elrevia.ppa.utils.CalendarUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import static com.elrevia.ppa.TestSupport.byText;
import static com.elrevia.ppa.TestSupport.render;
import static com.elrevia.ppa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home with data, the calendar icon, CalendarPage's month marks, tapping days, Today, Edit
 * through ModifyBehaviorPage and Back to Home. Days are placed relative to today.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CalendarJobTest extends StubJobTest {
	/**
	 * Matched exactly against rendered pixels: two flow levels, predicted period, fertile day,
	 * ovulation day, and the sex and pain dots.
	 */
	private static final int BLOOD2 = Color.parseColor("#FD54A5"), BLOOD3 = Color.parseColor("#EF3C92"),
			PREDICTED = Color.parseColor("#FFB2D6"), FERTILE = Color.parseColor("#F6A472"),
			OVULATION = Color.parseColor("#F9CDB3"), SEX = Color.parseColor("#E2B2FF"), COLIC = Color.parseColor("#fbc571");
	/**
	 * Set once CalendarPage is open; text, assertTip, cell, layout and clickText all read it.
	 */
	private CalendarPage cal;

	@Test
	public void calendarShowsMarksTapsEditsAndHandsDayBack() throws Exception {
		PrefsUtils.putValue(RuntimeEnvironment.getApplication(), "total_day", 28);
		PrefsUtils.putValue(RuntimeEnvironment.getApplication(), "period_day", 5);
		PrefsUtils.putValue(RuntimeEnvironment.getApplication(), "pms_day", 3);
		// Two past periods (the first with pain on day 2 and sex on day 3) and sex on T-5.
		ArrayList<PeriodDay> rows = new ArrayList<>();
		// Periods at flow 2 on T-45..T-41 and at flow 3 on T-17..T-13; -1 marks a level that is
		// not set.
		for (int i = 0; i < 5; i++) {
			rows.add(new PeriodDay(0, 0, 2, i == 1 ? 3 : -1, i == 2 ? 2 : -1, day(-45 + i), 1));
			rows.add(new PeriodDay(0, 0, 3, -1, -1, day(-17 + i), 1));
		}
		rows.add(new PeriodDay(0, 0, -1, -1, 1, day(-5), 1));
		final boolean[] stored = {false};
		// The database write completes asynchronously and reports through the callback, so the
		// test waits for it before starting Home.
		PeriodDataAccess.getInstance(RuntimeEnvironment.getApplication()).replacePeriodDays(rows, (op, data) -> stored[0] = true);
		waitFor(() -> stored[0]);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.cv_home_calendar).performClick();
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CalendarPage.class.getName(), started.intent.getComponent().getClassName());
		int[] today = ymd(0);
		// calendar_show_month carries today's month, counted from 1.
		assertEquals(today[1], started.intent.getIntExtra("calendar_show_month", 0));
		ActivityController<CalendarPage> calendar = Robolectric.buildActivity(CalendarPage.class, started.intent).setup();
		cal = calendar.get();
		// The tip panel shows once the page has loaded its data.
		waitFor(() -> cal.findViewById(R.id.rl_tip).getVisibility() == View.VISIBLE);
		assertEquals(cal.getString(R.string.date_title, today[0], today[1]), text(R.id.tv_content));
		assertTip(0, R.string.period_ovulation);

		// Recorded period (flow 3), fertile day, ovulation day, predicted period, sex and pain marks.
		assertEquals(BLOOD3, pixelAt(-15, false));
		assertEquals(FERTILE, pixelAt(-7, false));
		assertEquals(OVULATION, pixelAt(-3, false));
		assertEquals(PREDICTED, pixelAt(12, false));
		assertEquals(SEX, pixelAt(-5, true));
		assertEquals(COLIC, pixelAt(-44, true));
		assertEquals(BLOOD2, pixelAt(-42, false));

		// With pms_day 3, T-19 is among the days just before the T-17 period.
		tapDay(-19);
		assertTip(-19, R.string.period_pms);
		tapDay(-44);
		assertTip(-44, R.string.period_blood);
		assertEquals(cal.getString(R.string.dysmenorrhea) + " " + cal.getString(R.string.dysmenorrhea_level_3), text(R.id.tv_tip_pms));
		// A tap on a future day leaves the tip on T-44.
		tapDay(2);
		assertTip(-44, R.string.period_blood);

		// The today button scrolls the list back to the current month and moves the tip to today.
		clickText("今天");
		layout();
		RecyclerView list = cal.findViewById(R.id.rv_calendar);
		assertEquals(position(today), ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		assertEquals(cal.getString(R.string.date_title, today[0], today[1]), text(R.id.tv_content));
		assertTip(0, R.string.period_ovulation);

		// Edit T-3: period on (flow 2) and sex on (condom); the next period moves to T+25.
		tapDay(-3);
		TestSupport.settle(600);
		clickText("记录");
		ShadowActivity.IntentForResult edit = shadowOf(cal).getNextStartedActivityForResult();
		// CalendarPage starts the editor with request code 1002.
		assertEquals(1002, edit.requestCode);
		ModifyBehaviorPage modify = Robolectric.buildActivity(ModifyBehaviorPage.class, edit.intent).setup().get();
		modify.findViewById(R.id.cb_menstruation).performClick();
		modify.findViewById(R.id.cb_sex).performClick();
		byText(modify.getWindow().getDecorView(), modify.getString(R.string.btn_ok)).performClick();
		// The save and finish run after the click, so 500 ms of main-looper time is let pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(modify.isFinishing());
		// Pausing before receiveResult and resuming after follows the order in which a real result
		// arrives at a paused activity.
		calendar.pause();
		shadowOf(cal).receiveResult(edit.intent, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
		calendar.resume();
		layout();
		render(cal, "target/calendar.png");
		assertTip(-3, R.string.period_blood);
		assertEquals(cal.getString(R.string.sexual_life) + " " + cal.getString(R.string.sexual_condom), text(R.id.tv_tip_sex));
		assertEquals(BLOOD2, pixelAt(-3, false));
		assertEquals(SEX, pixelAt(-3, true));
		assertEquals(FERTILE, pixelAt(12, false));
		// The new period starts at T-3; with a 28-day cycle the next starts at T+25, so T+26 is
		// predicted and T+12 has become fertile.
		assertEquals(PREDICTED, pixelAt(26, false));
		// With period_day 5 the edit fills T-3 through T+1, so both ends are checked in the period
		// table.
		waitFor(() -> storedBlood(day(-3)) == 2 && storedBlood(day(1)) == 2);

		// Back hands T-3 to Home, whose ring moves to it.
		TestSupport.settle(600);
		clickText("返回");
		assertTrue(cal.isFinishing());
		Intent back = shadowOf(cal).getResultIntent();
		int[] chosen = ymd(-3);
		// The extra is built from plain ints, with no zero padding, for example 2026-1-2.
		assertEquals(chosen[0] + "-" + chosen[1] + "-" + chosen[2], back.getStringExtra("selected_data_str"));
		shadowOf(home).receiveResult(started.intent, shadowOf(cal).getResultCode(), back);
		final TextView date = home.findViewById(R.id.tv_home_date);
		// Each poll renders Home so its date text is drawn and updated before being read.
		waitFor(() -> {
			render(home, null);
			return day(-3).replace("-", "/").equals(date.getText().toString());
		});
	}

	/** The date offset days from today, yyyy-MM-dd. */
	private static String day(int offset) {
		// shiftDate takes a day count and a forward flag, so the sign of offset becomes the flag.
		return CalendarUtils.shiftDate(CalendarUtils.getToday(), Math.abs(offset), offset > 0);
	}

	private static int[] ymd(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		// Calendar months start at 0, hence the +1.
		return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)};
	}

	/** The list position of a month; the calendar starts at 2016-10. */
	private static int position(int[] ymd) {
		// 2016-10 is position 0, so 2017-01 is (1 * 12) + 1 - 10 = 3.
		return (ymd[0] - 2016) * 12 + ymd[1] - 10;
	}

	private String text(int id) {
		return ((TextView) cal.findViewById(id)).getText().toString();
	}

	private void assertTip(int offset, int title) {
		int[] d = ymd(offset);
		assertEquals(View.VISIBLE, cal.findViewById(R.id.rl_tip).getVisibility());
		assertEquals(cal.getString(R.string.date_str1, d[0], d[1], d[2]), text(R.id.tv_tip_title2));
		assertEquals(cal.getString(title), text(R.id.tv_tip_title1));
	}

	private void layout() {
		shadowOf(Looper.getMainLooper()).idle();
		View root = cal.getWindow().getDecorView();
		// Measures and lays out at the root's current size so the list shows a scroll without
		// waiting for a frame.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
	}

	/**
	 * Scrolls the list so the row of the day is at its top, draws the page and returns the window
	 * point of the day's cell: x at its middle, y at the bar (or at the dot when dot).
	 */
	private int[] cell(int offset, boolean dot) throws Exception {
		int[] d = ymd(offset);
		Calendar first = Calendar.getInstance();
		first.set(d[0], d[1] - 1, 1);
		// The cell index in a grid whose first column is Sunday: a month starting on a Wednesday
		// (DAY_OF_WEEK 4) puts the 10th at 3 + 9 = 12, row 1, column 5.
		int index = first.get(Calendar.DAY_OF_WEEK) - 1 + d[2] - 1;
		int rowHeight = cal.getResources().getDimensionPixelSize(R.dimen.calendar_day_row_height);
		int titleHeight = cal.getResources().getDimensionPixelSize(R.dimen.calendar_month_title_view_height);
		RecyclerView list = cal.findViewById(R.id.rv_calendar);
		((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position(d), -(titleHeight + index / 7 * rowHeight));
		layout();
		MonthView month = ((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(position(d)).findViewById(R.id.v_month_date);
		render(cal, null);
		int[] at = new int[2];
		month.getLocationInWindow(at);
		float cellWidth = month.getWidth() / 7f;
		int divider = cal.getResources().getDimensionPixelSize(R.dimen.calendar_day_divide);
		// x is the middle of column index % 7; y is a tenth of a row down for the dot, or two
		// dividers above the row's bottom for the bar.
		return new int[]{(int) (at[0] + cellWidth * (index % 7 + 0.5f)),
				(int) (at[1] + rowHeight * (index / 7) + (dot ? rowHeight * 0.1f : rowHeight - 2 * divider))};
	}

	private int pixelAt(int offset, boolean dot) throws Exception {
		int[] p = cell(offset, dot);
		return render(cal, null).getPixel(p[0], p[1]);
	}

	/** Taps the middle of the day's cell through the window, as a finger would. */
	private void tapDay(int offset) throws Exception {
		int[] p = cell(offset, true);
		// Moving down 2/5 of a row from the dot point lands at about half the row, inside the
		// cell.
		int y = p[1] + cal.getResources().getDimensionPixelSize(R.dimen.calendar_day_row_height) * 2 / 5;
		long now = SystemClock.uptimeMillis();
		cal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], y, 0));
		cal.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p[0], y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickText(String text) {
		byText(cal.getWindow().getDecorView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int storedBlood(String date) {
		Cursor c = PpaDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
				.rawQuery("SELECT blood FROM period WHERE date_str = ?", new String[]{date});
		// A date with no stored row reads as 0.
		int blood = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return blood;
	}
}
