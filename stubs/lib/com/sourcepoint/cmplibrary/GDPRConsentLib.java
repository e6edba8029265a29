/*
 * Stand-in for the consent-management service's library (the service is not rebuilt): it asks the
 * user once, in a plain dialog, to accept or refuse, keeps the answer on the device for the
 * property and reports it; later loads report the kept answer without asking.
 */
package com.sourcepoint.cmplibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;

public class GDPRConsentLib {

    public interface OnConsentReady {
        /**
         * @param asked true when the user answered just now, false for a kept answer
         */
        void onConsentReady(boolean granted, boolean asked);
    }

    private static AlertDialog showing;
    private static Activity showingFor;

    private final Activity activity;
    private final String property;
    private final OnConsentReady callback;

    public GDPRConsentLib(Activity activity, String property, OnConsentReady callback) {
        this.activity = activity;
        this.property = property;
        this.callback = callback;
    }

    public void loadMessage(String message, String accept, String refuse) {
        final SharedPreferences answers = activity.getSharedPreferences("consent", Context.MODE_PRIVATE);
        if (answers.contains(property)) {
            callback.onConsentReady(answers.getBoolean(property, false), false);
            return;
        }
        if (showing != null && showing.isShowing() && showingFor == activity) {
            return;
        }
        showingFor = activity;
        showing = new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton(accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(answers, true);
                    }
                })
                .setNegativeButton(refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(answers, false);
                    }
                })
                .show();
    }

    private void answer(SharedPreferences answers, boolean granted) {
        answers.edit().putBoolean(property, granted).apply();
        callback.onConsentReady(granted, true);
    }
}
