package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The code and geographies of the device's network address; code -1 when the address is unknown.
 */
public final class ResponseDefaultSocioeconomic {

    @SerializedName("acorn_code")
    private int acornCode = -1;
    @SerializedName("geographies")
    private Map<String, String> geographies = new HashMap<>();

    public int getAcornCode() {
        return acornCode;
    }

    public Map<String, String> getGeographies() {
        return geographies;
    }
}
