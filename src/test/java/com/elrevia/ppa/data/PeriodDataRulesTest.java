package com.elrevia.ppa.data;

import com.elrevia.ppa.TestSupport;
import com.elrevia.ppa.utils.DateUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * PeriodData's predictions (period, fertile window, ovulation day, PMS) with a 28-day cycle, 5-day
 * period and 3 PMS days, and its updates against a full recompute. Days are offsets from today.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodDataRulesTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.clear(PeriodData.class, "sPeriodData");
	}

	@Test
	public void predictsFromOneRunWhosePredictedStartHasPassed() throws Exception {
		PeriodData data = load(range(-40, -36));
		assertEquals(range(-40, -36), data.mRealBloodTimeList);
		// The start due at T-12 passed without blood, so the next period is predicted from tomorrow.
		assertStarts(data.mPredictBloodTimeList, range(1, 5), range(29, 33));
		assertStarts(data.mPredictOvulationTimeList, range(-59, -50), range(-18, -9), range(10, 19));
		assertStarts(data.mPredictRealOTimeList, days(-54, -13, 15));
		assertStarts(data.mPMSTimeList, range(-43, -41), range(-2, 0), range(26, 28));
		// Predicted periods run up to the last day of this month next year.
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 1);
		int horizon = DateUtils.toTimestamp(end.get(Calendar.YEAR), end.get(Calendar.MONTH) + 1, end.getActualMaximum(Calendar.DATE));
		int lastStart = data.mPredictBloodTimeList.get(data.mPredictBloodTimeList.size() - 1) - 4 * 86400;
		assertTrue(lastStart <= horizon && lastStart + 28 * 86400 > horizon);
	}

	@Test
	public void shortGapsGetOnlyPmsAndAFutureStartStays() throws Exception {
		// Gaps before the runs: 8 days and 14 days (PMS only), 3 days (nothing), then T-19 + 28 = T+9.
		List<Integer> days = range(-50, -46);
		days.addAll(range(-38, -36));
		days.addAll(days(-22, -19));
		PeriodData data = load(days);
		assertStarts(data.mPredictOvulationTimeList, range(-69, -60), range(-10, -1));
		assertStarts(data.mPredictRealOTimeList, days(-64, -5));
		assertStarts(data.mPMSTimeList, range(-53, -51), range(-41, -39), range(-25, -23), range(6, 8));
		assertStarts(data.mPredictBloodTimeList, range(9, 13));
	}

	@Test
	public void updatesMatchAFullRecompute() throws Exception {
		// Each case: the recorded days, then the day added (positive index) or deleted (negative).
		int[][][] cases = {
				{{-120, -119, -117, -116, -60, -59}, {-118}}, // joins two runs, not the last
				{{-120, -119, -111, -110, -60, -59}, {-115}}, // starts a run touching the next, not the last
				{{-120, -119, -117, -116}, {-118}}, // joins the last two runs
				{{-120, -119, -111, -110}, {-115}}, // starts a run touching the last
				{{-120, -119, -60, -59}, {-118}}, // extends a run, not the last
				{{-120, -119, -60, -59}, {-90}}, // a new run between two
				{{-120, -119}, {-90}}, // a new last run
				{{-120, -119}, {-118}}, // extends the last run
				{{-60, -59}, {-120}}, // a new first run
				{{-110, -109, -60, -59}, {-114}}, // a new first run touching the next
				{{}, {-120}}, // the first day
				{{-120, -119, -118, -117, -60, -59, -30}, {-1118}}, // deletes the end of a run
				{{-120, -119, -90, -89, -60, -59}, {-1090}}, // deletes a middle run
				{{-120, -119, -90, -89}, {-1090}}, // deletes the last run
				{{-120, -119, -90, -89}, {-1120}}, // deletes the first run
				{{-120, -119}, {-1120}}, // deletes every day
		};
		for (int[][] c : cases) {
			List<Integer> recorded = new ArrayList<>();
			for (int offset : c[0]) {
				recorded.add(day(offset));
			}
			PeriodData data = load(recorded);
			List<PeriodDay> changed = c[1][0] > -1000 ? data.updateBlood(0, day(c[1][0]), 3) : data.deleteBlood(0, day(c[1][0] + 1000));
			String updated = snapshot(data);
			for (int time : data.mRealBloodTimeList) {
				assertTrue(data.mBloodPeriodDayArr.get(time) != null);
			}
			assertEquals(data.mRealBloodTimeList.size(), data.mBloodPeriodDayArr.size());
			assertEquals(Arrays.deepToString(c), snapshot(load(new ArrayList<>(data.mRealBloodTimeList))), updated);
			assertTrue(!changed.isEmpty());
		}
	}

	@Test
	public void updatesReportTheDaysToStore() throws Exception {
		// A day 4 days before a run gets the chosen level and 3 default days up to that run.
		PeriodData data = load(range(-60, -59));
		List<PeriodDay> changed = data.updateBlood(0, day(-64), 4);
		assertEquals(Arrays.asList(DateUtils.formatDate(day(-64) * 1000L) + ":4", DateUtils.formatDate(day(-63) * 1000L) + ":2",
				DateUtils.formatDate(day(-62) * 1000L) + ":2", DateUtils.formatDate(day(-61) * 1000L) + ":2"), levels(changed));
		// Deleting a day clears it and the days after it in its run.
		changed = data.deleteBlood(0, day(-62));
		assertEquals(Arrays.asList(DateUtils.formatDate(day(-62) * 1000L) + ":-1", DateUtils.formatDate(day(-61) * 1000L) + ":-1",
				DateUtils.formatDate(day(-60) * 1000L) + ":-1", DateUtils.formatDate(day(-59) * 1000L) + ":-1"), levels(changed));
		assertEquals(range(-64, -63), data.mRealBloodTimeList);
		assertTrue(data.deleteBlood(0, day(-30)).isEmpty());
	}

	@Test
	public void sexAndPainShareTheDayWithBlood() throws Exception {
		PeriodData data = load(range(-60, -56));
		PeriodDay blood = data.mBloodPeriodDayArr.get(day(-58));
		assertSame(blood, data.updateSex(0, day(-58), 2));
		assertEquals(2, blood.getSexType());
		assertSame(blood, data.updateColic(0, day(-58), 3));
		assertEquals(3, blood.getColicLevel());
		// Pain is kept on period days only.
		assertNull(data.updateColic(0, day(-40), 3));
		PeriodDay sex = data.updateSex(0, day(-40), 1);
		assertEquals(DateUtils.formatDate(day(-40) * 1000L), sex.getDateStr());
		assertSame(sex, data.updateSex(0, day(-40), -1));
		assertEquals(-1, sex.getSexType());
		assertNull(data.mSexPeriodDayArr.get(day(-40)));
		assertEquals(Arrays.asList(day(-58)), data.mSexTimeList);
	}

	private static PeriodData load(List<Integer> days) throws Exception {
		TestSupport.clear(PeriodData.class, "sPeriodData");
		ArrayList<PeriodDay> list = new ArrayList<>();
		for (int time : days) {
			list.add(new PeriodDay(0, 0, 2, -1, -1, DateUtils.formatDate(time * 1000L), 0));
		}
		PeriodData data = PeriodData.getInstance();
		data.initPeriodData(list, new MonthliesInfo(-1, 28, 5, 3, 0));
		return data;
	}

	private static String snapshot(PeriodData data) {
		return "blood " + data.mRealBloodTimeList + " predicted " + data.mPredictBloodTimeList + " fertile " + data.mPredictOvulationTimeList
				+ " ovulation " + data.mPredictRealOTimeList + " pms " + data.mPMSTimeList;
	}

	private static List<String> levels(List<PeriodDay> days) {
		List<String> result = new ArrayList<>();
		for (PeriodDay day : days) {
			result.add(day.getDateStr() + ":" + day.getBloodLevel());
		}
		return result;
	}

	@SafeVarargs
	private static void assertStarts(List<Integer> actual, List<Integer>... parts) {
		List<Integer> expected = new ArrayList<>();
		for (List<Integer> part : parts) {
			expected.addAll(part);
		}
		assertEquals(expected, actual.subList(0, Math.min(expected.size(), actual.size())));
	}

	private static int day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return DateUtils.toTimestamp(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
	}

	private static List<Integer> days(int... offsets) {
		List<Integer> result = new ArrayList<>();
		for (int offset : offsets) {
			result.add(day(offset));
		}
		return result;
	}

	private static List<Integer> range(int from, int to) {
		List<Integer> result = new ArrayList<>();
		for (int offset = from; offset <= to; offset++) {
			result.add(day(offset));
		}
		return result;
	}
}
