package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's consent defaults: whether ad personalisation follows the stored flag (1) or the TCF
 * record (3), and per purpose "1".."10" the default restriction (0 blocked, 1 consent, 2
 * legitimate interest or consent).
 */
public final class ResponseTcf {

    @SerializedName("requires_tcf")
    private int requiresTcf;
    @SerializedName("vendor_restrictions")
    private Map<String, Integer> vendorRestrictions = new HashMap<>();

    public int requiresTcf() {
        return requiresTcf;
    }

    /**
     * @return a mutable map
     */
    public Map<String, Integer> getVendorRestrictions() {
        return vendorRestrictions;
    }
}
