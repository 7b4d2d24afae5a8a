/*
 * Holds one ranking entry: three strings (areaname, note_name, formin) and three ints (row, count,
 * note_type), each with a plain getter and setter.
 */
package com.ralvatix.data.bean;

public class UserRankBean {

    private String areaname;
    private String note_name;
    private String formin;
    /**
     * The int fields default to 0 until set, so a 0 from the getters can mean either an unset
     * value or a real zero; the string fields default to null.
     */
    private int row;
    private int count;
    private int note_type;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getNote_type() {
        return note_type;
    }

    public void setNote_type(int note_type) {
        this.note_type = note_type;
    }

    public String getAreaname() {
        return areaname;
    }

    public void setAreaname(String areaname) {
        this.areaname = areaname;
    }

    public String getNote_name() {
        return note_name;
    }

    public void setNote_name(String note_name) {
        this.note_name = note_name;
    }

    public String getFormin() {
        return formin;
    }

    public void setFormin(String formin) {
        this.formin = formin;
    }
}
