/*
 * Holds eight string values for one result, grouped as a row value and a count value for each of
 * four periods: today, yestody, week and month. Each field has a plain getter and setter with no
 * parsing or checks, so a value comes back exactly as it was set, and is null until set.
 */
package com.ralvatix.data.bean;

public class NotePHBean {
    /**
     * Counts and rows are kept as text, so a caller that needs numbers must parse them itself and
     * handle null or non-numeric values.
     */
    private String todaycount;
    private String todayrow;
    private String yestodyrow;
    private String yestodycount;
    private String weekrow;
    private String weekcount;
    private String monthrow;
    private String monthcount;

    public String getTodaycount() {
        return todaycount;
    }

    public void setTodaycount(String todaycount) {
        this.todaycount = todaycount;
    }

    public String getTodayrow() {
        return todayrow;
    }

    public void setTodayrow(String todayrow) {
        this.todayrow = todayrow;
    }

    public String getYestodyrow() {
        return yestodyrow;
    }

    public void setYestodyrow(String yestodyrow) {
        this.yestodyrow = yestodyrow;
    }

    public String getYestodycount() {
        return yestodycount;
    }

    public void setYestodycount(String yestodycount) {
        this.yestodycount = yestodycount;
    }

    public String getWeekrow() {
        return weekrow;
    }

    public void setWeekrow(String weekrow) {
        this.weekrow = weekrow;
    }

    public String getWeekcount() {
        return weekcount;
    }

    public void setWeekcount(String weekcount) {
        this.weekcount = weekcount;
    }

    public String getMonthrow() {
        return monthrow;
    }

    public void setMonthrow(String monthrow) {
        this.monthrow = monthrow;
    }

    public String getMonthcount() {
        return monthcount;
    }

    public void setMonthcount(String monthcount) {
        this.monthcount = monthcount;
    }
}
