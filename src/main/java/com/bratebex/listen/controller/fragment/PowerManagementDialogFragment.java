/*
 * Builds an AlertDialog whose title, message and button labels come from the app's language
 * strings. The positive button opens the system screen of battery optimisation settings, where the
 * user can exempt the app. The negative button only closes the dialog.
 */
package com.bratebex.listen.controller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

/**
 * Advises exempting the app from battery optimisation, so that power saving does not stop
 * playback; its button opens the system's battery optimisation settings.
 */
public class PowerManagementDialogFragment extends DialogFragment {

    /**
     * Takes no arguments; all the text is read from the app when the dialog is created.
     */
    public static PowerManagementDialogFragment newInstance() {
        PowerManagementDialogFragment fragment = new PowerManagementDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListenMainApplication app = ListenMainApplication.getInstance();
        // The negative button has a null listener, so tapping it just closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(app.getLanguageString("power_management_title"))
                .setMessage(app.getLanguageString("power_management_info"))
                .setPositiveButton(app.getLanguageString("power_management_settings_button"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // This action opens the general list of battery optimisation settings.
                            // It does not ask the system to exempt this package directly.
                            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            // Some devices have no activity for this action, so the failure is
                            // logged and the dialog closes without a crash.
                            Log.e("No battery optimisation settings: " + e.getMessage());
                        }
                    }
                })
                .setNegativeButton(app.getLanguageString("access_misc_close_button"), null)
                .create();
    }
}
