package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

/**
 * A failed service-layer call, sent with the next analytics upload. Code 499 means no response
 * came.
 */
public final class APIError {

    @SerializedName("endpoint")
    public final String endpoint;
    @SerializedName("code")
    public final int code;
    @SerializedName("timestamp")
    public final String timestamp;
    @SerializedName("count")
    public final int count;

    public APIError(String endpoint, int code, String timestamp, int count) {
        this.endpoint = endpoint;
        this.code = code;
        this.timestamp = timestamp;
        this.count = count;
    }
}
