/*
 * Keeps one process-wide manager over the application context with a list of listeners.
 * generateReport gives every listener the same report name and collects their file Uris and text.
 * It then opens a system chooser for one ACTION_SEND_MULTIPLE intent that carries the name as
 * subject, the joined text and all the Uris. A listener only contributes if it was added before
 * generateReport runs.
 */
package com.renvolia.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Gathers files and text from its listeners into a debug report, and offers it to be sent
 */
public class AimDebugReportManager {

    /**
     * Both methods receive the same report name; returning null adds nothing to the report.
     */
    public interface AimDebugReportListener {
        ArrayList<Uri> addUriData(String reportName);

        String addStringData(String reportName);
    }

    private static AimDebugReportManager instance;
    private final Context context;
    private final ArrayList<AimDebugReportListener> listeners = new ArrayList<AimDebugReportListener>();

    private AimDebugReportManager(Context context) {
        this.context = context;
    }

    /**
     * The application context is stored, so the singleton does not hold on to an activity passed
     * by the first caller.
     */
    public static synchronized AimDebugReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new AimDebugReportManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addListener(AimDebugReportListener listener) {
        // Duplicates by equals are ignored, so each listener contributes once per report.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AimDebugReportListener listener) {
        listeners.remove(listener);
    }

    public void generateReport() {
        String reportName = "DebugReport_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // The text starts with the report name, and each non-null listener string follows on its
        // own line.
        StringBuilder text = new StringBuilder(reportName);
        // The loop runs over a copy, so a listener may add or remove listeners during the call
        // without a ConcurrentModificationException.
        for (AimDebugReportListener listener : new ArrayList<AimDebugReportListener>(listeners)) {
            ArrayList<Uri> listenerUris = listener.addUriData(reportName);
            if (listenerUris != null) {
                uris.addAll(listenerUris);
            }
            String data = listener.addStringData(reportName);
            if (data != null) {
                text.append('\n').append(data);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.setType("*/*");
        send.putExtra(Intent.EXTRA_SUBJECT, reportName);
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Intent chooser = Intent.createChooser(send, reportName);
        // Needed because the chooser is started from the application context, not from an
        // activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
