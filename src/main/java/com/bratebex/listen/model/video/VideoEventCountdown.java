/*
 * Holds a time left as three whole-number counts of days, hours and minutes, each starting at
 * zero; the setters store values as given, without range checks or carrying.
 */
package com.bratebex.listen.model.video;

/**
 * A time left, split into whole days, hours and minutes.
 */
public class VideoEventCountdown {

    private int days = 0;
    private int hours = 0;
    private int minutes = 0;

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
