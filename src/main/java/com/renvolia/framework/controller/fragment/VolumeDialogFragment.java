package com.renvolia.framework.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.renvolia.framework.R;

/**
 * Volume dialog whose seek bar sets the music stream volume and reports each user change to the
 * listener.
 */
public class VolumeDialogFragment extends DialogFragment {

	/** Inits **/
	private AudioManager audioManager;
	/**
	 * -1 means the builder's default theme is used.
	 */
	private int themeResourceId = -1;
	
    
	/**
	 * Volume Dialog fragment that allow the display of a volume bar using the activity host window
	 */
	public VolumeDialogFragment() {
		super();
		
		this.themeResourceId = -1;
	}
	
	/**
	 * Sets up the volume dialog
	 * 
	 * @param themeResourceId
	 */
	public void init(final int themeResourceId) {
		this.themeResourceId = themeResourceId;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // A listener set before attach is kept. Otherwise the host activity must implement
        // VolumeDialogListener, or attaching throws.
        if(mListener == null) {
	        try {
	        	// Instantiate the VolumeDialogListener so we can send events to the host
	            mListener = (VolumeDialogListener) activity;
	        } catch (ClassCastException e) {
	        	// The activity doesn't implement the interface, throw exception
	            throw new ClassCastException(activity.toString()
	                    + " must implement VolumeDialogListener");
	        }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder;
        LayoutInflater inflater = getActivity().getLayoutInflater();

        if(themeResourceId == -1) {
        	builder = new AlertDialog.Builder(getActivity());
        } else {
        	builder = new AlertDialog.Builder(getActivity(), themeResourceId);
        }

        View layout = inflater.inflate(R.layout.dialog_volume, null);
        builder.setView(layout);

        // Create the AlertDialog object
        Dialog dialog =  builder.create();
    	dialog.setCancelable(true);
    	dialog.setCanceledOnTouchOutside(true);

        // While this activity is in front, the hardware volume keys control the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Get the Audio Manager through 'getSystemService'
		audioManager =
		    (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Initialize and assign variables for max volume level and current volume level.
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The seek bar range is 0 to the stream maximum, so progress equals the volume step. With
		// a maximum of 15, progress 7 sets volume 7.
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Set up the volume seek bar
		SeekBar volSeek = layout.findViewById(R.id.skVolume);
		if(volSeek != null) {
			// Code-driven setProgress reports fromUser as false. Setting the initial value
			// therefore neither writes the volume nor notifies the listener.
			volSeek.setOnSeekBarChangeListener(seekBarOnChangeListener);
			// Set the max to max volume level
			volSeek.setMax(maxVolume);
			// Set progress to current volume level
			volSeek.setProgress(currentVolume);
		}
        
        return dialog;
    }
    
    /**
     * Relies on audioManager having been assigned in onCreateDialog.
     */
    private SeekBar.OnSeekBarChangeListener seekBarOnChangeListener = new SeekBar.OnSeekBarChangeListener() {
    	/* Progress seekBar changing volume */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
			// Flags 0 change the volume without showing system UI or playing a sound.
			if(fromUser){
				/* Set volume (on audio manager) */
		    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		    	
		    	/* Send event to activity */
		    	mListener.onVolumeChange(VolumeDialogFragment.this, progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { /*unused*/ }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { /*unused*/ }
    };
    
    /** The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. **/
    public interface VolumeDialogListener {

        public void onVolumeChange(DialogFragment dialog, int newVolume);

    }

    /* Use this instance of the interface to deliver action events */
    public VolumeDialogListener mListener;
    
}
