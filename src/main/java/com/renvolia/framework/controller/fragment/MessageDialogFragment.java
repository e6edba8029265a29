package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.renvolia.framework.R;

/**
 * General message dialog with an OK button and an optional cancel button. It can optionally block
 * every way of dismissing it except its buttons.
 */
public class MessageDialogFragment extends DialogFragment {

	/** Inits **/
	private String title;
	private String message;
	/**
	 * cancel controls whether the negative button is shown. cancelable controls dismissal by keys
	 * or by touching outside.
	 */
	private boolean cancel;
	private String okText;
	private String cancelText;
	private boolean cancelable;
	private int themeResourceId = -1;
	
    
	/**
	 * Alerts Dialog fragment that allow the display of an alert using the activity host window
	 */
	public MessageDialogFragment() {
		super();
		
		this.title = null;
		this.message = null;
		this.cancel = false;
		this.okText = null;
		this.cancelText = null;
		this.cancelable = true;
		this.themeResourceId = -1;
	}
	
	/**
	 * Sets up the message dialog
	 * 
	 * @param title
	 * @param message
	 * @param showCancel
	 */
	public void init(final String title, final String message, final boolean showCancel) {
		this.title = title;
		this.message = message;
		this.cancel = showCancel;
	}
	
	/**
	 * Sets up the message dialog
	 * 
	 * @param title
	 * @param message
	 * @param showCancel
	 * @param themeResourceId
	 */
	public void init(final String title, final String message, final boolean showCancel, final int themeResourceId) {
		this.title = title;
		this.message = message;
		this.cancel = showCancel;
		this.themeResourceId = themeResourceId;
	}
	
    /**
     * @param listener
     */
    public void setListener(final MessageDialogListener listener) {
        mListener = listener;
    }
	
	/**
	 * Set up the alert buttons
	 * 
	 * @param ok
	 * @param cancel
	 */
	public void setButtonText(final String ok, final String cancel) {
		this.okText = ok;
		this.cancelText = cancel;
	}
	
	/**
	 * Make the dialog not cancelable
	 * 
	 * @param cancelable
	 */
	@Override
	public void setCancelable(final boolean cancelable) {
		// Overridden without calling super. The value only takes effect in onCreateDialog, so it
		// must be set before the dialog is created.
		this.cancelable = cancelable;
	}

    /** The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. **/
    public interface MessageDialogListener {

        public void onDialogPositiveClick(DialogFragment dialog);

        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /* Use this instance of the interface to deliver action events */
    public MessageDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A dialog recreated after a rotation gets back what init and the setters gave it
        if(savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            cancel = savedInstanceState.getBoolean("cancel");
            okText = savedInstanceState.getString("okText");
            cancelText = savedInstanceState.getString("cancelText");
            cancelable = savedInstanceState.getBoolean("cancelable");
            themeResourceId = savedInstanceState.getInt("themeResourceId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putBoolean("cancel", cancel);
        outState.putString("okText", okText);
        outState.putString("cancelText", cancelText);
        outState.putBoolean("cancelable", cancelable);
        outState.putInt("themeResourceId", themeResourceId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // A listener given through setListener wins. Otherwise the host activity must implement
        // MessageDialogListener, or attaching throws.
        if(mListener == null) {
	        try {
	        	// Instantiate the MessageDialogListener so we can send events to the host
	            mListener = (MessageDialogListener) activity;
	        } catch (ClassCastException e) {
	        	// The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(activity.toString()
	                    + " must implement MessageDialogListener");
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
        // A null title is left out entirely; the message is set as given.
        if(title != null) builder.setTitle(title);
               builder.setMessage(message)
                .setPositiveButton((okText == null ? getString(R.string.ok_text) : okText), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onDialogPositiveClick(MessageDialogFragment.this);
                    }
                });
        if(cancel) {
            builder.setNegativeButton((cancelText == null ? getString(R.string.cancel_text) : cancelText), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Send the negative button event back to the host activity
                    mListener.onDialogNegativeClick(MessageDialogFragment.this);
                }
            });
        }                

        // Create the AlertDialog object
        AlertDialog dialog =  builder.create();
        // When not cancelable, the key listener consumes every key, Back included. Only the dialog
        // buttons can close it.
        if(!cancelable) {
        	dialog.setCancelable(false);
        	dialog.setCanceledOnTouchOutside(false);
        	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                return true; // Consume all buttons
		        }
        	});
        }
        
        return dialog;
    }
    
}
