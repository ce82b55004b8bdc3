package com.elrevia.ppa.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {
    
    /**
     * 获取指定年月的最大天数
     *
     * @param year  年
     * @param month 月
     */
    public static int getMaxDayOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, 1);
        
        // Rolling back from the 1st wraps to the month's last day without changing the month, e.g.
        // February 2024 gives 29.
        calendar.roll(Calendar.DATE, -1);
        return calendar.get(Calendar.DATE);
    }
    
    /**
     * 获取当前日期 yyyy-MM-dd
     */
    public static String getToday() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(new Date(System.currentTimeMillis()));
    }
    
    /**
     * 获取n-1天前的日期
     *
     * @param days 多少天
     */
    public static String getDateDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // days = 1 returns today; days = 7 returns the date six days ago.
        calendar.add(Calendar.DATE, -(days - 1));
        return format.format(calendar.getTime());
    }
    
    /**
     * @param dateStr  日期
     * @param num      增加的日期
     * @param forward  是否增加
     */
    public static String shiftDate(String dateStr, int num, boolean forward) {
        // Returns null when dateStr is not in yyyy-MM-dd form.
        String returnStr = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = format.parse(dateStr);
            returnStr = format.format(addDays(date, num, forward));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnStr;
    }
    
    private static Date addDays(Date date, long num, boolean forward) {
        // Calendar days, not 24-hour steps, so a shift across a daylight-saving change still
        // lands on the same time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, (int) (forward ? num : -num));
        return calendar.getTime();
    }
    
    /**
     * 日期的差额
     */
    public static int daysBetween(String endDateStr, String startDateStr) {
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
        int days = 0;
        try {
            Date endDate = myFormatter.parse(endDateStr);
            Date startDate = myFormatter.parse(startDateStr);
            // Absolute value, so argument order does not matter; rounded to whole days, so a
            // daylight-saving hour between the dates does not count. 2024-01-01 and 2024-01-10
            // give 9. Parse failure gives 0.
            days = (int) Math.round(Math.abs(endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24.0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return days;
        
    }
    
    /**
     * 判断指定的时间是否在当前的时间之前
     */
    public static boolean isBefore(String nowDate, String before) {
        boolean rbool = false;
        
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dt1 = df.parse(nowDate);
            Date dt2 = df.parse(before);
            // True only when before is strictly earlier than nowDate. Equal dates and unparsable
            // input give false.
            if (dt2.compareTo(dt1) < 0) {
                rbool = true;
            } else {
                rbool = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return rbool;
    }
    
    /**
     * 判断指定的时间是否在比较的时间之后: compareDate lies before date, as isBefore tells it.
     */
    public static boolean isAfter(String date, String compareDate) {
        return isBefore(date, compareDate);
    }
    
}
