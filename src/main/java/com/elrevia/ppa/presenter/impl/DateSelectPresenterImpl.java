/*
 * Builds the label lists and index lookups for a date and cycle-length picker, and stores the
 * chosen cycle values in preferences. The constructor fixes the year list once from today's date.
 * getMonths rebuilds the month list on each call and keeps it in mMonths, so getMonthIndex only
 * sees the list from the latest getMonths call. Each label is a number followed by a string
 * resource suffix, and the index methods map a value back to its list position. Saved values are
 * keyed by a user id read from preferences.
 */
package com.elrevia.ppa.presenter.impl;

import android.content.Context;

import com.elrevia.ppa.R;
import com.elrevia.ppa.net.AccountAPI;
import com.elrevia.ppa.presenter.CalendarPresenter;
import com.elrevia.ppa.ui.activity.ActivityCallback;
import com.elrevia.ppa.utils.CalendarUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import java.util.ArrayList;

public class DateSelectPresenterImpl<T> extends BasePresenterImpl implements
		CalendarPresenter {
	/**
	 * Filled only in the constructor, so it reflects the date at construction.
	 */
	private ArrayList<String> mYears = new ArrayList<String>();
	private ArrayList<String> mMonths;
	private Context mContext;
	private AccountAPI mApi;

	public DateSelectPresenterImpl(Context context) {
		mContext = context;
		mBaseIView = (ActivityCallback) context;
		mApi = new AccountAPI(mContext, this);
		mBaseApi = mApi;
		String today = CalendarUtils.getToday();
		int year = Integer.valueOf(today.split("-")[0]);
		int month = Integer.valueOf(today.split("-")[1]);
		// From January to March the previous year is offered too. With month 2 the list holds
		// three years (Y-1, Y, Y+1); from month 4 on it holds two (Y, Y+1).
		if (month < 4) {
			mYears.add((year - 1) + mContext.getString(R.string.datedialog_year));
			mYears.add(year + mContext.getString(R.string.datedialog_year));
		} else {
			mYears.add(year + mContext.getString(R.string.datedialog_year));
		}
		mYears.add((year + 1) + mContext.getString(R.string.datedialog_year));
	}

	@Override
	public ArrayList<String> getYears() {
		return mYears;
	}

	@Override
	public int getYearIndex(int selectedYear) {
		int iPosition = 0;
		int count = mYears.size();
		for (int i = 0; i < count; i++) {
			String str = mYears.get(i);
			// Drops the last character of the label before parsing, so this relies on the year
			// suffix being one character. An unmatched year falls back to index 0.
			if (Integer.parseInt(str.substring(0, str.length() - 1)) == selectedYear) {
				iPosition = i;
				break;
			}
		}
		return iPosition;
	}

	@Override
	public ArrayList<String> getMonths(int year) {
		mMonths = new ArrayList<String>();
		int month = 1;
		String today = CalendarUtils.getToday();
		int currentYear = Integer.valueOf(today.split("-")[0]);
		int currentMonth = Integer.valueOf(today.split("-")[1]);
		// Past years show only their last months, starting at 12 - (3 - currentMonth), so with
		// currentMonth 2 the list is 11 and 12. For the current year after April the list starts
		// three months back, so month 7 starts at 4. In every other case, including month 4 and
		// future years, it starts at 1.
		if (year < currentYear) {
			month = 12 - (3 - currentMonth);
		} else if (year == currentYear && currentMonth > 4) {
			month = currentMonth - 3;
		}
		for (int i = month; i <= 12; i++) {
			mMonths.add(String.valueOf(i)
					+ mContext.getString(R.string.datedialog_month));
		}
		return mMonths;
	}

	@Override
	public int getMonthIndex(int selectedMonth) {
		// Returns -1 when getMonths has not run yet or the month is not in its latest list.
		int iPosition = -1;
		if (mMonths != null) {
			int count = mMonths.size();
			for (int i = 0; i < count; i++) {
				String str = mMonths.get(i);
				if (Integer.parseInt(str.substring(0, str.length() - 1)) == selectedMonth) {
					iPosition = i;
					break;
				}
			}
		}
		return iPosition;
	}

	@Override
	public ArrayList<String> getDays(int year, int month) {
		ArrayList<String> days = new ArrayList<String>();
		// The day count comes from CalendarUtils for that year and month, so the list length
		// follows the month.
		int maxDay = CalendarUtils.getMaxDayOfMonth(year, month);
		for (int i = 1; i <= maxDay; i++) {
			days.add(String.valueOf(i) + mContext.getString(R.string.datedialog_day));
		}
		return days;
	}

	@Override
	public int getDayIndex(int selectedDay) {
		// Holds because getDays starts at 1 with no gaps.
		return selectedDay - 1;
	}

	@Override
	public ArrayList<String> getTotalDays() {
		ArrayList<String> days = new ArrayList<String>();
		for (int i = 15; i <= 90; i++) {
			days.add(String.valueOf(i) + mContext.getString(R.string.datedialog_day1));
		}
		return days;
	}

	@Override
	public int getTotalDayIndex(int selectedTotalDay) {
		// The position is the value minus 15, so 28 gives 13. Values outside 15 to 90 map to 0.
		int iPosition = 0;
		int count = 0;
		for (int i = 15; i <= 90; i++) {
			if (selectedTotalDay == i) {
				iPosition = count;
				break;
			}
			count++;
		}
		return iPosition;
	}

	@Override
	public ArrayList<String> getPeriodDays() {
		ArrayList<String> days = new ArrayList<String>();
		for (int i = 2; i <= 14; i++) {
			days.add(String.valueOf(i) + mContext.getString(R.string.datedialog_day1));
		}
		return days;
	}

	@Override
	public int getPeriodDayIndex(int selectedPeriodDay) {
		// The position is the value minus 2, so 5 gives 3. Values outside 2 to 14 map to 1, the
		// entry for 3 days.
		int iPosition = 1;
		int count = 0;
		for (int i = 2; i <= 14; i++) {
			if (selectedPeriodDay == i) {
				iPosition = count;
				break;
			}
			count++;
		}
		return iPosition;
	}

	@Override
	public ArrayList<String> getPmsDays(int totalDay, int periodDays) {
		ArrayList<String> days = new ArrayList<String>();
		// Offered values run from 0 to the smaller of totalDay - periodDays and 7. Total 28 and
		// period 5 give 0 to 7, total 16 and period 14 give 0 to 2, and a negative gap gives an
		// empty list.
		int max = totalDay - periodDays;
		for (int i = 0; i <= max && i <= 7; i++) {
			days.add(String.valueOf(i) + mContext.getString(R.string.datedialog_day1));
		}
		return days;
	}

	@Override
	public int getPmsDayIndex(int selectedPmsDay) {
		// Equal to the value because getPmsDays starts at 0.
		return selectedPmsDay;
	}

	@Override
	public void savePeriodData(Context context, int totalDay, int periodDay,
							   int pmsDay) {
		// A uid of -1 selects unsuffixed keys; any other uid gets keys ending in _uid, so each
		// user's values are stored apart.
		long uid = PrefsUtils
				.getValue(context, Long.class, "uid");
		// Only positive lengths and a PMS day of 0 or more overwrite stored values, while the
		// timestamp is written on every call.
		if (totalDay > 0) {
			PrefsUtils.putValue(context, uid == -1 ? "total_day"
					: "total_day_" + uid, totalDay);
		}
		if (periodDay > 0) {
			PrefsUtils.putValue(context, uid == -1 ? "period_day"
					: "period_day_" + uid, periodDay);
		}
		if (pmsDay > -1) {
			PrefsUtils.putValue(context, uid == -1 ? "pms_day"
					: "pms_day_" + uid, pmsDay);
		}
		PrefsUtils.putValue(context, uid == -1 ? "timestamp"
				: "timestamp_" + uid, System.currentTimeMillis());
	}

	@Override
	public boolean hasData(Context context) {
		long uid = PrefsUtils
				.getValue(context, Long.class, "uid");
		int totalDay = PrefsUtils.getValue(context, Integer.class,
				uid == -1 ? "total_day" : "total_day_"
						+ uid);
		int periodDay = PrefsUtils.getValue(context, Integer.class,
				uid == -1 ? "period_day" : "period_day_"
						+ uid);
		// Needs both the cycle length and the period length above zero; the PMS value is not
		// checked.
		return totalDay > 0 && periodDay > 0;
	}

	@Override
	public void getPeriodData(Context context, int[] totalDay, int[] periodDay,
							  int[] pmsDay) {
		long uid = PrefsUtils
				.getValue(context, Long.class, "uid");
		// Each array is an out-parameter filled at index 0, and a null or empty array is skipped.
		if (totalDay != null && totalDay.length > 0) {
			totalDay[0] = PrefsUtils.getValue(context, Integer.class,
					uid == -1 ? "total_day" : "total_day_"
							+ uid);
		}
		if (periodDay != null && periodDay.length > 0) {
			periodDay[0] = PrefsUtils.getValue(context, Integer.class,
					uid == -1 ? "period_day" : "period_day_"
							+ uid);
		}
		if (pmsDay != null && pmsDay.length > 0) {
			pmsDay[0] = PrefsUtils.getValue(context, Integer.class,
					uid == -1 ? "pms_day" : "pms_day_"
							+ uid);
		}
	}
}
