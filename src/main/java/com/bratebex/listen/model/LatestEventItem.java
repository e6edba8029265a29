/*
 * Holds a track, an artist and a time, with value equality over those three fields and a toString
 * that adds the time as a formatted date.
 */
package com.bratebex.listen.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class LatestEventItem {

    // public class members

    public String track = null;
    public String artist = null;
    /**
     * toString reads this as milliseconds since the epoch through new Date(time) and formats it in
     * the default time zone.
     */
    public long time = 0;

    // private class members

    private final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public String toString() {
        return "LatestEventItem{" +
                "track='" + track + '\'' +
                ", artist='" + artist + '\'' +
                ", time=" + time + " [" + FORMAT.format(new Date(time)) + ']' +
                '}';
    }

    /**
     * equals and hashCode use the same three fields, so equal items hash alike; FORMAT is left out
     * of both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LatestEventItem that = (LatestEventItem) o;
        return time == that.time &&
                Objects.equals(track, that.track) &&
                Objects.equals(artist, that.artist);
    }

    @Override
    public int hashCode() {
        return Objects.hash(track, artist, time);
    }
}
