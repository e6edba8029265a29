/*
 * Stand-in for the cast companion library's BaseCastConsumer (the library is not served): the
 * connection callbacks the stand-in VideoCastManager reports on the main thread.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public interface BaseCastConsumer {

    void onConnected();

    void onDisconnected();

    void onDisconnectionReason(int reason);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onCastAvailabilityChanged(boolean castPresent);

    void onFailed(int resourceId, int statusCode);
}
