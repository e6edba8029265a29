/*
 * Holds one video of an event, with readers that fall back when data is absent: an empty title, or
 * null URLs when there are no assets. The duration in seconds is formatted as clock text. A login
 * requirement is looked up in key/value metadata. Videos order by publish time, so a list of them
 * sorts oldest first.
 */
package com.bratebex.listen.model.video;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventsVideo implements Serializable, Comparable<EventsVideo>{

    private static final String TAG = EventsVideo.class.getSimpleName();

    public String videoId;
    public String title;
    public String description;
    public String publishedAt;
    /**
     * Length in whole seconds; getDuration turns it into text.
     */
    public int duration;
    public EventsAsset assets;
    /**
     * Key/value pairs that isLoginRequired scans for the loginRequired flag.
     */
    public ArrayList<VideoMetadata> metadata;
    public boolean panoramic;
    public boolean mp4Support;

    private class VideoMetadata implements Serializable {
        String key;
        String value;
    }

    public String getTitle() {
        if (title != null) {
            return title;
        } else {
            return "";
        }
    }

    public String getVideoUrl() {
        if (assets != null) {
            return assets.hls;
        } else {
            return null;
        }
    }

    public String getThumbnailUrl() {
        if (assets != null) {
            return assets.thumbnail;
        } else {
            return null;
        }
    }

    /**
     * Splits the seconds into hours, minutes and seconds by whole division and pads each part to
     * two digits; the hours part appears only when non-zero. For 3725: 1 hour, remainder 125, 2
     * minutes, 5 seconds, giving 01:02:05; 125 alone gives 02:05.
     */
    public String getDuration() {
        int duration = this.duration;
        int hours = duration / 3600;
        duration = duration - (hours * 3600);
        int minutes = duration / 60;
        int seconds = duration - (minutes * 60);

        StringBuilder sb = new StringBuilder();

        if (hours > 0) {
            // Hours
            if (hours < 10) {
                sb.append("0");
            }
            sb.append(hours);
            sb.append(":");
        }

        // Minutes
        if (minutes < 10) {
            sb.append("0");
        }
        sb.append(minutes);
        sb.append(":");

        // Seconds
        if (seconds < 10) {
            sb.append("0");
        }
        sb.append(seconds);
        return sb.toString();
    }

    /**
     * True as soon as one entry has key loginRequired and value exactly yes; a null or empty list
     * means no login is needed.
     */
    public boolean isLoginRequired() {
        if (metadata != null && metadata.size() > 0) {
            for (VideoMetadata vmd : metadata) {
                if (vmd.key.equals("loginRequired") && vmd.value.equals("yes")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int compareTo(EventsVideo o) {
        // The pattern has no zone and no milliseconds. DateFormat.parse(String) ignores any text
        // after the seconds, so "2021-05-01T18:00:00.000+0000" still parses. A value that fails
        // to parse sorts as the oldest.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date1 = new Date(0);
        Date date2 = new Date(0);
        try {
            date1 = sdf.parse(this.publishedAt);
        } catch (Exception e) {
        }
        try {
            date2 = sdf.parse(o.publishedAt);
        } catch (Exception e) {
        }
        // Ascending by time, so Collections.sort puts older videos first.
        return date1.compareTo(date2);
    }

    @Override
    public String toString() {
        return "EventsVideo{" +
                "videoId='" + videoId + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", assets=" + assets +
                ", panoramic=" + panoramic +
                ", mp4Support=" + mp4Support +
                '}';
    }
}
