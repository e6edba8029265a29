/*
 * Registers one instance as an observer of the framework cast object and turns its connection
 * states into a single callback. A teardown is reported only when DISCONNECTED follows CONNECTED,
 * and it goes to whichever listener was set last.
 */
package com.bratebex.listen.utils;

import com.renvolia.framework.chromecast.AimChromecast;

import java.util.Observable;
import java.util.Observer;

/**
 * Watches the cast connection and tells its listener when a cast session ends.
 */
public class ChromecastMonitor implements Observer {

    public interface ChromecastMonitorListener {
        void onChromecastTeardown();
    }

    private static ChromecastMonitor instance;

    private ChromecastMonitorListener listener;
    /**
     * Guards the teardown callback, so a DISCONNECTED with no CONNECTED before it, or a repeated
     * one, is ignored.
     */
    private boolean connected = false;

    public static ChromecastMonitor getInstance() {
        if (instance == null) {
            instance = new ChromecastMonitor();
            // Registration happens together with creation, so the instance is added as an observer
            // only once.
            AimChromecast.getInstance().addObserver(instance);
        }
        return instance;
    }

    /**
     * @param listener null to stop listening
     */
    public void setListener(ChromecastMonitorListener listener) {
        this.listener = listener;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data == AimChromecast.ConnectionState.CONNECTED) {
            connected = true;
        } else if (data == AimChromecast.ConnectionState.DISCONNECTED && connected) {
            connected = false;
            if (listener != null) {
                listener.onChromecastTeardown();
            }
        }
    }
}
