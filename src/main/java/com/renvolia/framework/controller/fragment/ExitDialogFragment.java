package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.renvolia.framework.R;

/**
 * Exit dialog with three choices: exit, minimise or cancel. Exit and minimise are reported to the
 * listener.
 */
public class ExitDialogFragment extends DialogFragment {

	/* Inits */
    private ExitDialogListener listener;
	/**
	 * -1 means no theme was given, so the builder's default theme is used.
	 */
	private int themeResourceId = -1;


	/**
	 * Allows the set up of the dialog theme
	 * 
	 * @param themeResourceId
	 */
	public void init(final int themeResourceId) {
		this.themeResourceId = themeResourceId;
	}
	
    /**
     * @param listener
     */
    public void setListener(ExitDialogListener listener) {
        this.listener = listener;
    }

    /** Objects that implements this interface will be allowed to get the returns from the dialog fragment **/
    public interface ExitDialogListener {

        public void onExit();

        public void onMinimise();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // A listener set through setListener before attach takes precedence. Otherwise the host
        // activity must implement ExitDialogListener, or attaching throws.
        if(listener == null) {
	        try {
	            listener = (ExitDialogListener) activity;
	        } catch (ClassCastException e) {
	        	// The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(activity.toString()
	                    + " must implement ExitDialogListener");
	        }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder;
        if(themeResourceId == -1) {
        	builder = new AlertDialog.Builder(getActivity());
        } else {
        	builder = new AlertDialog.Builder(getActivity(), themeResourceId);
        }
        builder.setTitle(R.string.exit_title_text)
                .setMessage(R.string.exit_message_text)
                .setPositiveButton(R.string.exit_exit_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the exit event back to the host activity
                        listener.onExit();
                    }
                })
                .setNeutralButton(R.string.exit_minimise_button_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the minimise event back to the host activity
                        listener.onMinimise();
                    }
                }).setNegativeButton(R.string.exit_cancel_button_text, new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog; the listener is not told.
                    public void onClick(DialogInterface dialog, int id) {
                        // Just close the dialog
                    	dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
