/*
 * Month-length, weekday and timestamp helpers for calendar screens, using shared static formatters
 * in the default locale and time zone. Months are 1-based on input. toTimestamp returns seconds,
 * while getDayOfMonth and formatDate take milliseconds.
 */
package com.elrevia.ppa.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtils {
    
    private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd", Locale.getDefault());
    
    private static String[] WEEK_NAMES = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    
    /**
     * 根据年月来获取当前月的天数
     *
     * @param year  年
     * @param month 月
     * @return 当前月的天数
     */
    public static int getDaysInMonth(int year, int month) {
        // Months outside 1 to 12 return -1.
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            
            case 2:
                // Gregorian leap rule: 2024 and 2000 give 29, 1900 gives 28.
                return (year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0) ? 29 : 28;
            
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return -1;
        }
    }
    
    
    /**
     * 获取月份的第一天是星期几
     *
     * @param year  年
     * @param month 月
     */
    public static int getFirstDayOfWeek(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, hence month - 1.
        calendar.set(year, month - 1, 1);
        
        // DAY_OF_WEEK counts Sunday as 1, so the result runs 0 (Sunday) to 6 (Saturday), in the
        // same order as WEEK_NAMES. A month starting on a Monday gives 1.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }
    
    /**
     * 转化成 Timestamp
     */
    public static int toTimestamp(int year, int month, int day) {
        
        try {
            // The parse gives local midnight, and unpadded parts such as "2024-3-5" still parse.
            // Milliseconds are divided into seconds and cast to int. A parse failure returns 0.
            return (int) (DATE_FORMAT.parse(year + "-" + month + "-" + day).getTime() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return 0;
    }
    
    /**
     * 获取当前日期的天数
     */
    public static int getDayOfMonth(long timestamp) {
        int day = 0;
        try {
            // Expects milliseconds. A seconds value from toTimestamp must be multiplied by 1000
            // first.
            day = Integer.parseInt(DAY_FORMAT.format(new Date(timestamp)));
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return day;
    }
    
    /**
     * 返回一个格式化的 String 类型的时间类型 "yyyy-MM-dd"
     */
    public static String formatDate(long timestamp) {
        String dateTime = "";
        try {
            dateTime = DATE_FORMAT.format(new Date(timestamp));
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return dateTime;
    }
}
