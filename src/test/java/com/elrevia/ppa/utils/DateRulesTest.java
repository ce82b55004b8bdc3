package com.elrevia.ppa.utils;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The date rules the calendar, ring and records rest on: CalendarUtils and DateUtils. */
public class DateRulesTest {

	@Test
	public void monthLengthsFollowTheLeapRule() {
		assertEquals(29, CalendarUtils.getMaxDayOfMonth(2024, 2));
		assertEquals(28, CalendarUtils.getMaxDayOfMonth(2026, 2));
		assertEquals(31, CalendarUtils.getMaxDayOfMonth(2026, 12));
		assertEquals(30, CalendarUtils.getMaxDayOfMonth(2026, 4));
		assertEquals(29, DateUtils.getDaysInMonth(2000, 2));
		assertEquals(28, DateUtils.getDaysInMonth(1900, 2));
		assertEquals(29, DateUtils.getDaysInMonth(2024, 2));
		assertEquals(31, DateUtils.getDaysInMonth(2026, 10));
		assertEquals(-1, DateUtils.getDaysInMonth(2026, 13));
		// 2026-12-01 is a Tuesday, 2024-09-01 a Sunday: columns 2 and 0.
		assertEquals(2, DateUtils.getFirstDayOfWeek(2026, 12));
		assertEquals(0, DateUtils.getFirstDayOfWeek(2024, 9));
	}

	@Test
	public void shiftsCountsAndComparesDays() {
		assertEquals("2027-01-02", CalendarUtils.shiftDate("2026-12-30", 3, true));
		assertEquals("2024-02-29", CalendarUtils.shiftDate("2024-03-01", 1, false));
		assertNull(CalendarUtils.shiftDate("30/12/2026", 1, true));
		assertEquals(9, CalendarUtils.daysBetween("2024-01-01", "2024-01-10"));
		assertEquals(9, CalendarUtils.daysBetween("2024-01-10", "2024-01-01"));
		assertEquals(2, CalendarUtils.daysBetween("2024-02-28", "2024-03-01"));
		assertEquals(0, CalendarUtils.daysBetween("2024-01-01", "x"));
		assertTrue(CalendarUtils.isBefore("2026-12-17", "2026-12-16"));
		assertFalse(CalendarUtils.isBefore("2026-12-17", "2026-12-17"));
		assertFalse(CalendarUtils.isBefore("2026-12-16", "2026-12-17"));
		assertTrue(CalendarUtils.isAfter("2027-01-01", "2026-12-31"));
		assertFalse(CalendarUtils.isAfter("2026-12-31", "2026-12-31"));
		assertFalse(CalendarUtils.isAfter("2026-12-30", "2026-12-31"));
		assertFalse(CalendarUtils.isAfter("bad", "2026-12-31"));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
		assertEquals(today, CalendarUtils.getToday());
		assertEquals(today, CalendarUtils.getDateDaysAgo(1));
		assertEquals(CalendarUtils.shiftDate(today, 7, false), CalendarUtils.getDateDaysAgo(8));
	}

	@Test
	public void countsAndShiftsAcrossDaylightSaving() {
		TimeZone zone = TimeZone.getDefault();
		// There 2026-03-08 has 23 hours and 2026-11-01 has 25.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			assertEquals(2, CalendarUtils.daysBetween("2026-03-07", "2026-03-09"));
			assertEquals("2026-03-08", CalendarUtils.shiftDate("2026-03-10", 2, false));
			assertEquals("2026-11-02", CalendarUtils.shiftDate("2026-11-01", 1, true));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void dayValuesAreSecondsAtLocalMidnight() throws Exception {
		int day = DateUtils.toTimestamp(2026, 3, 5);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-05").getTime() / 1000, day);
		assertEquals(day + 86400, DateUtils.toTimestamp(2026, 3, 6));
		// formatDate and getDayOfMonth take milliseconds.
		assertEquals("2026-03-05", DateUtils.formatDate(day * 1000L));
		assertEquals(5, DateUtils.getDayOfMonth(day * 1000L));
	}
}
