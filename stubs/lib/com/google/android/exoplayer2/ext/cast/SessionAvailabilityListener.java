/*
 * Stand-in for ExoPlayer's cast extension (not served): tells a CastPlayer's owner when a cast
 * session starts and ends.
 */
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {

    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
