/*
 * Contract for cycle-settings screens: string lists for the date and duration pickers, mapping
 * values to list indexes, and loading and saving cycle lengths with a Context.
 */
package com.elrevia.ppa.presenter;

import android.content.Context;

import java.util.ArrayList;

public interface CalendarPresenter extends CancelablePresenter {

    void getPeriodData(Context context, int[] totalDay, int[] periodDay, int[] pmsDay);

    void savePeriodData(Context context, int totalDay, int periodDay, int pmsDay);

    ArrayList<String> getYears();

    ArrayList<String> getMonths(int year);

    ArrayList<String> getDays(int year, int month);

    ArrayList<String> getTotalDays();

    ArrayList<String> getPeriodDays();

    ArrayList<String> getPmsDays(int totalDay, int periodDays);

    int getYearIndex(int year);

    int getMonthIndex(int month);

    int getDayIndex(int day);

    int getTotalDayIndex(int totalDay);

    int getPeriodDayIndex(int periodDay);

    int getPmsDayIndex(int pmsDay);

    boolean hasData(Context context);
}
