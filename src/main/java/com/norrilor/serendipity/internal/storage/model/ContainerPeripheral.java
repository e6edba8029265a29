package com.norrilor.serendipity.internal.storage.model;

/**
 * A peripheral the device was connected to, kept in PeripheralTable. No field of it is read in the
 * framework.
 */
public final class ContainerPeripheral {
}
