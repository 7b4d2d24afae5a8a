/*
 * Carries eight string values in four pairs, one pair per period (today, yestody, week, month): a
 * value named after the period plus a matching count. Getters and setters store and return values
 * unchanged and do no validation.
 */
package com.ralvatix.data.bean;

public class NoteSumBean {

    /**
     * Every field starts as null, and the count fields are text rather than numbers, so summing or
     * comparing them requires parsing by the caller.
     */
    private String today;
    private String todaycount;
    private String yestody;
    private String yestodycount;
    private String week;
    private String weekcount;
    private String month;
    private String  monthcount;

    public String getToday() {
        return today;
    }

    public void setToday(String today) {
        this.today = today;
    }

    public String getTodaycount() {
        return todaycount;
    }

    public void setTodaycount(String todaycount) {
        this.todaycount = todaycount;
    }

    public String getYestody() {
        return yestody;
    }

    public void setYestody(String yestody) {
        this.yestody = yestody;
    }

    public String getYestodycount() {
        return yestodycount;
    }

    public void setYestodycount(String yestodycount) {
        this.yestodycount = yestodycount;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getWeekcount() {
        return weekcount;
    }

    public void setWeekcount(String weekcount) {
        this.weekcount = weekcount;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getMonthcount() {
        return monthcount;
    }

    public void setMonthcount(String monthcount) {
        this.monthcount = monthcount;
    }
}
