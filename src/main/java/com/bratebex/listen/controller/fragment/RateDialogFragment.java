/*
 * Asks the user to rate the app in an AlertDialog whose title, message and three button labels are
 * set by the caller before it is shown. Yes, no and later map to the positive, negative and
 * neutral buttons. Each click calls the matching listener method when a listener is set, and the
 * dialog closes on any of the three.
 */
package com.bratebex.listen.controller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Asks the user to rate the app: yes, no or later, each told to the listener.
 */
public class RateDialogFragment extends DialogFragment {

    public interface RateDialogListener {
        void onRateYesClick();

        void onRateNoClick();

        void onRateLaterClick();
    }

    /**
     * The listener and the texts are kept only in fields, so the setters must run before the
     * dialog is created.
     */
    private RateDialogListener rateDialogListener;
    private String rateTitle;
    private String rateMessage;
    private String rateYes;
    private String rateNo;
    private String rateLater;

    public void setRateDialogListener(RateDialogListener rateDialogListener) {
        this.rateDialogListener = rateDialogListener;
    }

    public void setRateTitle(String rateTitle) {
        this.rateTitle = rateTitle;
    }

    public void setRateMessage(String rateMessage) {
        this.rateMessage = rateMessage;
    }

    public void setRateYes(String rateYes) {
        this.rateYes = rateYes;
    }

    public void setRateNo(String rateNo) {
        this.rateNo = rateNo;
    }

    public void setRateLater(String rateLater) {
        this.rateLater = rateLater;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built once, here, so calling a setter after this point does not change the
        // dialog already on screen.
        return new AlertDialog.Builder(getActivity())
                .setTitle(rateTitle)
                .setMessage(rateMessage)
                .setPositiveButton(rateYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener the buttons still close the dialog; the choice just
                        // goes nowhere.
                        if (rateDialogListener != null) {
                            rateDialogListener.onRateYesClick();
                        }
                    }
                })
                .setNegativeButton(rateNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A no tells the listener nothing more than the choice itself.
                        if (rateDialogListener != null) {
                            rateDialogListener.onRateNoClick();
                        }
                    }
                })
                .setNeutralButton(rateLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button carries the later choice.
                        if (rateDialogListener != null) {
                            rateDialogListener.onRateLaterClick();
                        }
                    }
                })
                .create();
    }
}
