/*
 * Pairs a date type with a display name for one time-selection choice; the constructor sets both,
 * and the setters can replace either later without checks.
 */
package com.ralvatix.data.bean;

public class TimeSelectBean {
    private String dateType;
    private String dateName;

    public TimeSelectBean(String dateType, String dateName) {
        this.dateType = dateType;
        this.dateName = dateName;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public String getDateName() {
        return dateName;
    }

    public void setDateName(String dateName) {
        this.dateName = dateName;
    }
}
