/*
 * Turns a Consumption into the record queued for upload. It copies the content id, type and
 * duration, and formats the start timestamp with TimeFormatter in DateUtils2.ISO_FORMAT_ZONE.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.consumption;

import com.google.gson.annotations.SerializedName;
import com.norrilor.serendipity.api.consumption.Consumption;

import java.util.UUID;

import serendipity.util.DateUtils2;
import time.TimeFormatter;

/**
 * The upload form of a {@link Consumption}, with an id that keeps it apart in the queue.
 */
public final class RetrofitConsumption {

    @SerializedName("id")
    private final String id;
    @SerializedName("content_id")
    private final String contentId;
    @SerializedName("content_type")
    private final String contentType;
    @SerializedName("start")
    private final String start;
    @SerializedName("duration")
    private final long duration;

    public RetrofitConsumption(Consumption consumption) {
        // A new random UUID on each construction, so wrapping the same Consumption twice makes two
        // distinct queue entries. ConsumptionStore deletes and reinserts by this id.
        this.id = UUID.randomUUID().toString();
        this.contentId = consumption.getContentId();
        this.contentType = consumption.getContentType();
        this.start = TimeFormatter.format(consumption.getStartTimestamp(), DateUtils2.ISO_FORMAT_ZONE);
        this.duration = consumption.getDuration();
    }

    public String getId() {
        return id;
    }
}
