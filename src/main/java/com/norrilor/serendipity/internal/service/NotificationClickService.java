package com.norrilor.serendipity.internal.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.session.NotificationClickHandler;

/**
 * Receives the notification intents addressed to a service (the dismiss intent) and hands each to
 * NotificationClickHandler off the main thread.
 */
public final class NotificationClickService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new NotificationClickHandler(getApplicationContext(), intent).run();
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
