package com.norrilor.serendipity.internal.dbscan.apache;

import com.google.gson.annotations.SerializedName;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;

import java.util.List;

/**
 * A cluster of locations found by DBSCAN, and what kind of place it is.
 */
public final class Cluster {

    public enum ClusterType {
        HOME,
        HAUNT
    }

    @SerializedName("type")
    public final ClusterType type;
    @SerializedName("points")
    public final List<LatLng> points;

    public Cluster(ClusterType type, List<LatLng> points) {
        this.type = type;
        this.points = points;
    }
}
