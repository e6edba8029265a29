/*
 * Pairs a tracking event's name with the URL that reports it, both read as optional strings from
 * JSON, and parcels them for passing between Android components.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A tracking event of an advert: the event name and the URL that reports it.
 */
public class AimAdvertTrackingEvent implements Parcelable {

    private String event;
    private String url;

    public AimAdvertTrackingEvent(JSONObject trackingEventObject) {
        // A missing key leaves the field null rather than an empty string.
        event = trackingEventObject.optString("event", null);
        url = trackingEventObject.optString("url", null);
    }

    private AimAdvertTrackingEvent(Parcel in) {
        // Must match writeToParcel's order: event, then URL; swapping them would exchange the two
        // values.
        event = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AimAdvertTrackingEvent> CREATOR = new Creator<AimAdvertTrackingEvent>() {
        @Override
        public AimAdvertTrackingEvent createFromParcel(Parcel in) {
            return new AimAdvertTrackingEvent(in);
        }

        @Override
        public AimAdvertTrackingEvent[] newArray(int size) {
            return new AimAdvertTrackingEvent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(event);
        dest.writeString(url);
    }
}
