/*
 * Shows a success message after account setup, taken from the "successInfo" extra, with a button
 * to start listening. The back key is consumed, so the button is the way forward: it brings the
 * app's main activity to the front and finishes this screen.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.renvolia.framework.utils.Log;

public class SuccessActivity extends ListenActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);
        // When the framework is not initialised, the layout stays unfilled and the background is
        // not set.
        if (app == null || !app.frameworkInitialised) {
            return;
        }

        // page background
        findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

        // title
        setTitle(listenApp.getLanguageString("access_account_setup_success_page"));

        // The message is read from the "successInfo" extra of the starting intent.
        Bundle extras = getIntent().getExtras();

        // success info
        TextView txtSuccess = findViewById(R.id.txtSuccess);
        txtSuccess.setText(extras.getString("successInfo"));

        // start listening button
        Button btnStartListening = findViewById(R.id.btnStartListening);
        btnStartListening.setText(listenApp.getLanguageString("success_start_listening_button"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is set up again on every resume, not only on the first start.
        onActionBarInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so back does nothing on this screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onStartListeningButtonListener(View v) {
        Intent intent = new Intent(thisActivity, listenApp.getMainActivityClass());
        // REORDER_TO_FRONT brings an existing main activity forward instead of stacking a new one.
        // This screen then finishes, so back on the main screen does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    protected void tint() {
        // Only logs; super.tint() is not called, so the base tinting is not applied here.
        Log.d("tint()");
    }

}
