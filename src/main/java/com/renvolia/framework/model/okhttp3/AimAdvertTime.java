/*
 * Keeps an advert's start and end times exactly as the JSON gives them, unparsed and unchecked,
 * behind getters, and parcels them so the advert can be passed between Android components.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The time of day an advert may show, as "HH:mm" start and end strings.
 */
public class AimAdvertTime implements Parcelable {

    private String start;
    private String end;

    /**
     * Absent keys leave the field null.
     */
    public AimAdvertTime(JSONObject timeObject) {
        start = timeObject.optString("start", null);
        end = timeObject.optString("end", null);
    }

    private AimAdvertTime(Parcel in) {
        // Reads in the order writeToParcel writes, start then end; a null field comes back as
        // null.
        start = in.readString();
        end = in.readString();
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this field up by name to rebuild instances and arrays from a parcel.
     */
    public static final Creator<AimAdvertTime> CREATOR = new Creator<AimAdvertTime>() {
        @Override
        public AimAdvertTime createFromParcel(Parcel in) {
            return new AimAdvertTime(in);
        }

        @Override
        public AimAdvertTime[] newArray(int size) {
            return new AimAdvertTime[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(start);
        dest.writeString(end);
    }
}
