/*
 * Keeps the peripherals the device connected to in the peripherals file. Each insert wraps one
 * ContainerPeripheral in a list, so RecordTable stores it as JSON with the current time.
 */
package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.model.ContainerPeripheral;

import java.util.Collections;

/**
 * Peripherals the device was connected to.
 */
public final class PeripheralTable extends RecordTable {

    public PeripheralTable(final Context context) {
        super(context, "peripherals");
    }

    public void insert(final ContainerPeripheral peripheral) {
        insert(Collections.singletonList(peripheral));
    }
}
