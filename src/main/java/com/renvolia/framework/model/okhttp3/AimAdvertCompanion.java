/*
 * Reads two optional strings from an advert's JSON and carries them as a Parcelable, so a
 * companion can travel in an Intent or Bundle; the parcel constructor and writeToParcel must keep
 * one field order.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The companion banner of an advert: its image and the page it links to.
 */
public class AimAdvertCompanion implements Parcelable {

    private String imageUrl;
    private String linkUrl;

    public AimAdvertCompanion(JSONObject companionObject) {
        // With a null fallback, an absent key leaves the field null instead of empty.
        imageUrl = companionObject.optString("imageUrl", null);
        linkUrl = companionObject.optString("linkUrl", null);
    }

    private AimAdvertCompanion(Parcel in) {
        // Same order writeToParcel uses, image then link; a null string survives the round trip.
        imageUrl = in.readString();
        linkUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<AimAdvertCompanion> CREATOR = new Creator<AimAdvertCompanion>() {
        @Override
        public AimAdvertCompanion createFromParcel(Parcel in) {
            return new AimAdvertCompanion(in);
        }

        @Override
        public AimAdvertCompanion[] newArray(int size) {
            return new AimAdvertCompanion[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(linkUrl);
    }
}
