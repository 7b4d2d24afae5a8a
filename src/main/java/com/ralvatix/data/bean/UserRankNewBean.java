/*
 * Holds a ranking entry with three int fields (qg, shop, city), a type string, an area name, and
 * an int count and note_type, all exposed through getters and setters that store values as given.
 */
package com.ralvatix.data.bean;

public class UserRankNewBean {

    /**
     * Like every int field here, this starts at 0, so callers cannot tell an unset value from a
     * zero.
     */
    private int qg;
    private int shop;
    private int city;

    private String type;
    private String areaname;
    private int count;
    private int note_type;

    public int getNote_type() {
        return note_type;
    }

    public void setNote_type(int note_type) {
        this.note_type = note_type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getQg() {
        return qg;
    }

    public void setQg(int qg) {
        this.qg = qg;
    }

    public int getShop() {
        return shop;
    }

    public void setShop(int shop) {
        this.shop = shop;
    }

    public int getCity() {
        return city;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAreaname() {
        return areaname;
    }

    public void setAreaname(String areaname) {
        this.areaname = areaname;
    }
}
