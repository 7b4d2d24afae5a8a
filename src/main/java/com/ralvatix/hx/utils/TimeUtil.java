/*
 * Formats the current date and time, and days derived from it, using patterns the caller supplies
 * or patterns fixed in the code. Month bounds come from moving a Calendar that starts at now, and
 * the week span comes from offsetting now by whole days from a weekday number where Monday is 1.
 */
package com.ralvatix.hx.utils;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 选择时间，年月日
 *
 */
public class TimeUtil {

    // 获取当前系统时间，传入时间格式
    public static String getTime(String DATETIME) {
        // Each call builds its own SimpleDateFormat, so no formatter is shared between threads,
        // and an invalid pattern throws IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(
                DATETIME);
        String date = sdf.format(new java.util.Date());
        return date;

    }

    /**
     * 当月第一天
     */
    public static String getFirstDayOfMonth(String DATETIME) {
        Calendar c = Calendar.getInstance();
        // Adding zero months leaves the calendar unchanged, and only the day moves to 1 while the
        // time of day is kept, so 15 March 10:30 becomes 1 March 10:30.
        c.add(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);//设置为1号,当前日期既为本月第一天
        SimpleDateFormat format = new SimpleDateFormat(
                DATETIME);
        String first = format.format(c.getTime());
        return first;
    }

    /**
     * 当月最后一天
     */
    public static String getLastDayOfMonth(String DATETIME) {
        SimpleDateFormat format = new SimpleDateFormat(
                DATETIME);
        // getActualMaximum gives the real length of the current month, for example 29 for February
        // in a leap year, and the time of day stays as now.
        Calendar ca = Calendar.getInstance();
        // 获取某月最大天数
        ca.set(Calendar.DATE, ca.getActualMaximum(Calendar.DAY_OF_MONTH));
        // 获取某月最后一天
        String last = format.format(ca.getTime());
        return last;
    }

    // 显示当前星期
    public static String getWeekDay() {
        long DAYMILL = 24 * 60 * 60 * 1000;
        long startTime = System.currentTimeMillis();
        // Monday counts as 1, so on a Wednesday (3) the start is now minus 2 days and the end
        // below is now plus 4 days, which gives this week's Monday to Sunday.
        String weekTime = DateFormat.format("yy年MM月dd号", startTime - (getWeekDay(startTime) - 1) * DAYMILL).toString();
        weekTime += "-" + DateFormat.format("MM月dd号", startTime + (7 - getWeekDay(startTime)) * DAYMILL).toString();
        return weekTime;
    }

    /**
     * Sun 日 Mon 一 Tue 二 Wed 三 Thu 四 Fri 五 Sat 六
     * 周一为1，周日为7
     */
    static int getWeekDay(long time) {
        // The abbreviated weekday name follows the device locale, only Chinese or English names
        // are matched, and any other text keeps the default of 7.
        String nowTime = DateFormat.format("E", time).toString();
        int week_now = 7;
        if (nowTime.contains("日") || nowTime.contains("天") || nowTime.contains("Sun")) {
            week_now = 7;//日
        } else if (nowTime.contains("一") || nowTime.contains("Mon")) {
            week_now = 1;//一
        } else if (nowTime.contains("二") || nowTime.contains("Tue")) {
            week_now = 2;//二
        } else if (nowTime.contains("三") || nowTime.contains("Wed")) {
            week_now = 3;
        } else if (nowTime.contains("四") || nowTime.contains("Thu")) {
            week_now = 4;
        } else if (nowTime.contains("五") || nowTime.contains("Fri")) {
            week_now = 5;
        } else if (nowTime.contains("六") || nowTime.contains("Sat")) {
            week_now = 6;
        }
        return week_now;
    }


}
