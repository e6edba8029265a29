/*
 * Immutable latitude and longitude pair that Gson reads and writes under the keys latitude and
 * longitude; the fields are public and final, and the getters return them as stored.
 */
package com.norrilor.serendipity.internal.modules.location.model;

import com.google.gson.annotations.SerializedName;

public final class LatLng {

    @SerializedName("latitude")
    public final double latitude;
    @SerializedName("longitude")
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
