package com.elrevia.ppa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.elrevia.ppa.dao.PeriodDataAccess;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.domain.CircleNote;
import com.elrevia.ppa.ui.dialog.DateSelectDialog;
import com.elrevia.ppa.ui.widget.CircleView;
import com.elrevia.ppa.ui.widget.wheel.WheelView;
import com.elrevia.ppa.utils.CalendarUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the period screens: DateSelectDialog's checks, the ring's data from quick calls,
 * and the DAO ops Home's ring and the day record rest on (114 replace, 105 latest period, 116 save
 * days).
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodScreensRulesTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void dateSelectChecks() throws Exception {
		// first time: today itself is no start after today, so Next goes on to the period length
		DateSelectDialog first = open(new Intent().putExtra("isFirst", true));
		first.findViewById(R.id.btn_dateselect_next).performClick();
		assertEquals(first.getString(R.string.datedialog_title3), text(first, R.id.tv_dataselect_title));
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// PMS page from settings, 14 of 16 days are period: the list is 0 to 2 days and a stored 3
		// is put on its last item, so OK saves 2
		PrefsUtils.putValue(app, "total_day", 16);
		PrefsUtils.putValue(app, "period_day", 14);
		PrefsUtils.putValue(app, "pms_day", 3);
		DateSelectDialog pms = open(new Intent().putExtra("page", 3));
		assertEquals(2, ((WheelView) pms.findViewById(R.id.wv_dateselect_3)).getCurrentItem());
		pms.findViewById(R.id.btn_dateselect_next).performClick();
		assertTrue(pms.isFinishing());
		assertEquals(1001, shadowOf(pms).getResultCode());
		assertEquals(2, (int) PrefsUtils.getValue(app, Integer.class, "pms_day"));

		// cycle and period from elsewhere (the server) with a period longer than the cycle: no PMS
		// day fits, OK is refused with its toast and nothing is saved
		PrefsUtils.putValue(app, "total_day", 12);
		PrefsUtils.putValue(app, "period_day", 14);
		DateSelectDialog over = open(new Intent().putExtra("page", 3));
		over.findViewById(R.id.btn_dateselect_next).performClick();
		assertEquals(over.getString(R.string.datedialog_pmsday_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(over.isFinishing());
		assertEquals(2, (int) PrefsUtils.getValue(app, Integer.class, "pms_day"));
	}

	@Test
	public void ringOfTwoQuickCallsHoldsOneCycle() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CircleView ring = new CircleView(host);
		host.setContentView(ring);
		Field days = CircleView.class.getDeclaredField("days");
		days.setAccessible(true);
		for (int round = 0; round < 10; round++) {
			ring.setData(CalendarUtils.getDateDaysAgo(10), CalendarUtils.getToday(), 5, null, 3, 28, null, null, false);
			ring.setData(CalendarUtils.getDateDaysAgo(10), CalendarUtils.getToday(), 5, null, 3, 28, null, null, false);
			TestSupport.settle(100);
			assertEquals(28, ((List<?>) days.get(ring)).size());
		}
	}

	@Test
	public void periodDaoOpsOfHome() throws Exception {
		PrefsUtils.putValue(app, "total_day", 28);
		PrefsUtils.putValue(app, "period_day", 5);
		PeriodDataAccess dao = PeriodDataAccess.getInstance(app);
		final List<Object> results = new ArrayList<>();

		// 114 replaces the table: an old period, a lone day, a 3-day run, a day with only sex noted;
		// the latest run ends at the gap before it
		ArrayList<PeriodDay> days = new ArrayList<>();
		days.add(day(45, 2, -1));
		dao.replacePeriodDays(days, (code, data) -> results.add(data));
		TestSupport.waitFor(() -> results.size() == 1);
		days.clear();
		for (int i = 40; i >= 36; i--) {
			days.add(day(i, 2, -1));
		}
		days.add(day(12, 2, -1));
		days.add(day(10, 2, -1));
		days.add(day(9, 3, -1));
		days.add(day(8, 2, -1));
		days.add(day(6, -1, 1));
		dao.replacePeriodDays(days, (code, data) -> results.add(data));
		TestSupport.waitFor(() -> results.size() == 2);
		assertEquals("10 3 [10 2, 9 3, 8 2, 6 -1]", summary(results.get(1)));
		assertEquals(10, rowCount());

		// 116 ends that period on its second day: stored days are emptied, an empty day past them
		// is not stored, a sex-only day is
		ArrayList<PeriodDay> end = new ArrayList<>();
		end.add(day(9, -1, -1));
		end.add(day(8, -1, -1));
		end.add(day(7, -1, -1));
		end.add(day(3, -1, 2));
		dao.updatePeriodDays(end, (code, data) -> results.add(data));
		TestSupport.waitFor(() -> results.size() == 3);
		assertEquals("10 1 [10 2, 6 -1, 3 -1]", summary(results.get(2)));
		assertEquals(11, rowCount());

		// a period as long as the cycle, still bleeding today: the next one is added after it, from
		// tomorrow, as long as the set period
		ArrayList<PeriodDay> long28 = new ArrayList<>();
		for (int i = 27; i >= 0; i--) {
			long28.add(day(i, 2, -1));
		}
		dao.replacePeriodDays(long28, (code, data) -> results.add(data));
		TestSupport.waitFor(() -> results.size() == 4);
		String[] notes = summary(results.get(3)).split(", ");
		assertEquals(33, notes.length);
		assertTrue(notes[0].startsWith("27 28 [27 2"));
		assertEquals("-5 2]", notes[32]);
		assertEquals(28, rowCount());
	}

	private DateSelectDialog open(Intent intent) {
		intent.setClass(app, DateSelectDialog.class);
		DateSelectDialog dialog = Robolectric.buildActivity(DateSelectDialog.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/** A logged-out day daysAgo days before today (negative: ahead). */
	private static PeriodDay day(int daysAgo, int blood, int sexType) {
		return new PeriodDay(0, 0, blood, -1, sexType, CalendarUtils.shiftDate(CalendarUtils.getToday(), daysAgo, false), 1L);
	}

	private static int daysAgo(String date) {
		int days = CalendarUtils.daysBetween(CalendarUtils.getToday(), date);
		return CalendarUtils.isAfter(date, CalendarUtils.getToday()) ? -days : days;
	}

	/** Home's data as loadHomeData hands it: "begin count [note blood, ...]", dates as days ago. */
	@SuppressWarnings("unchecked")
	private static String summary(Object data) {
		SparseArray<Object> home = (SparseArray<Object>) data;
		StringBuilder notes = new StringBuilder();
		for (CircleNote note : (List<CircleNote>) home.get(2)) {
			notes.append(notes.length() == 0 ? "" : ", ").append(daysAgo(note.date)).append(' ').append(note.bloodLevel);
		}
		return daysAgo((String) home.get(3)) + " " + home.get(4) + " [" + notes + "]";
	}

	private int rowCount() {
		android.database.Cursor cursor = com.elrevia.ppa.dao.PpaDatabaseHelper.getInstance(app).getDatabase()
				.rawQuery("SELECT count(*) FROM period", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
}
