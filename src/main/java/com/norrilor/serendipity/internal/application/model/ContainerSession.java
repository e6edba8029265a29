/*
 * An immutable record of one activity session event, serialised by Gson under the snake_case names
 * in its annotations.
 */
package com.norrilor.serendipity.internal.application.model;

import com.google.gson.annotations.SerializedName;

/**
 * One start or resume of an activity, as uploaded in the sessions call.
 */
public final class ContainerSession {

    /**
     * The annotation value, not the field name, is what the server receives, so activityName goes
     * out as "activity"; renaming a field leaves the JSON unchanged.
     */
    @SerializedName("id")
    public final String id;
    @SerializedName("activity")
    public final String activityName;
    @SerializedName("extra")
    public final String extra;
    /**
     * The hash is stored as given, and together with the name it lets the server tell apart
     * activity instances.
     */
    @SerializedName("activity_hash")
    public final int activityHash;
    @SerializedName("timestamp")
    public final long timestamp;
    @SerializedName("tz_offset")
    public final int tzOffset;
    @SerializedName("is_start")
    public final boolean isStart;

    public ContainerSession(String id, String activityName, String extra, int activityHash, long timestamp, int tzOffset, boolean isStart) {
        this.id = id;
        this.activityName = activityName;
        this.extra = extra;
        this.activityHash = activityHash;
        this.timestamp = timestamp;
        this.tzOffset = tzOffset;
        this.isStart = isStart;
    }
}
