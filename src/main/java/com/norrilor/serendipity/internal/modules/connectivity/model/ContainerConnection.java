package com.norrilor.serendipity.internal.modules.connectivity.model;

/**
 * The last connection the device made, kept as JSON under LAST_CONTAINER_CONNECTION. No field of it
 * is read in the framework.
 */
public final class ContainerConnection {
}
