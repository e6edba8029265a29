package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * OK/Cancel Dialog Fragment
 *
 */

public class OKCancelDialogFragment extends DialogFragment {

    /**
     * Inits
     **/
    private int dialogId;
    /**
     * There are no defaults for these texts, unlike MessageDialogFragment. init must be called
     * before the dialog is shown.
     */
    private String title;
    private String message;
    private String ok;
    private String cancel;

    private OKCancelDialogListener listener;
    private int themeResourceId = -1;

    /**
     * Allows the set up of the dialog - this is localised using params passed in
     *
     * @param dialogId Dialogue identifier
     * @param title    Title text
     * @param message  Message text
     * @param ok       OK button text
     * @param cancel   Cancel button text
     */
    public void init(final int dialogId, final String title, final String message, final String ok, final String cancel) {
        this.dialogId = dialogId;
        this.title = title;
        this.message = message;
        this.ok = ok;
        this.cancel = cancel;
    }

    /**
     * Allows the set up of the dialog - this is localised using params passed in
     *
     * @param dialogId        Dialogue identifier
     * @param title           Title text
     * @param message         Message text
     * @param ok              OK button text
     * @param cancel          Cancel button text
     * @param themeResourceId Theme reference
     */
    public void init(final int dialogId, final String title, final String message, final String ok, final String cancel, final int themeResourceId) {
        this.dialogId = dialogId;
        this.title = title;
        this.message = message;
        this.ok = ok;
        this.cancel = cancel;
        this.themeResourceId = themeResourceId;
    }

    /**
     * @param listener Listener
     */
    public void setListener(OKCancelDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Objects that implements this interface will be allowed to get the returns from the dialog fragment
     */
    public interface OKCancelDialogListener {

        public void onOK(DialogFragment dialog, int id);

        public void onCancel(DialogFragment dialog, int id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A dialog recreated after a rotation gets back what init gave it
        if (savedInstanceState != null) {
            dialogId = savedInstanceState.getInt("dialogId");
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            ok = savedInstanceState.getString("ok");
            cancel = savedInstanceState.getString("cancel");
            themeResourceId = savedInstanceState.getInt("themeResourceId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dialogId", dialogId);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("ok", ok);
        outState.putString("cancel", cancel);
        outState.putInt("themeResourceId", themeResourceId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A listener set through setListener wins. Otherwise the host activity must implement
        // OKCancelDialogListener, or attaching throws.
        if (listener == null) {
            try {
                listener = (OKCancelDialogListener) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString()
                        + " must implement OKCancelDialogFragment");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder;
        if (themeResourceId == -1) {
            builder = new AlertDialog.Builder(getActivity());
        } else {
            builder = new AlertDialog.Builder(getActivity(), themeResourceId);
        }
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onOK(OKCancelDialogFragment.this, dialogId);
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCancel(OKCancelDialogFragment.this, dialogId);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
