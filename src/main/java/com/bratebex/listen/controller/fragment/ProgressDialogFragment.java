/*
 * Shows an indeterminate ProgressDialog with a message that init must set before the dialog is
 * created. On attach, the host context becomes the listener only if it implements
 * ProgressDialogListener, and a cancel is then passed on to it.
 */
package com.bratebex.listen.controller.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A spinner with a message. Cancelling it tells the screen that shows it, when that screen
 * listens.
 */
public class ProgressDialogFragment extends DialogFragment {

    public interface ProgressDialogListener {
        void onCancel(DialogFragment dialog);
    }

    private String message;
    private ProgressDialogListener listener;

    /**
     * The message lives only in a field, not in the arguments, so it has to be set before show.
     */
    public void init(String message) {
        this.message = message;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves the listener null, so its cancels go
        // unreported.
        listener = context instanceof ProgressDialogListener ? (ProgressDialogListener) context : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The listener gets this fragment, so one host can tell several progress dialogs apart.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(this);
        }
    }
}
