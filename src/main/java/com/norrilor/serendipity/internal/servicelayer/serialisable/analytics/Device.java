package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The peripherals of the device, in the analytics upload.
 */
public final class Device {

    @SerializedName("peripherals")
    public final List<?> peripherals;

    public Device(List<?> peripherals) {
        this.peripherals = peripherals;
    }
}
