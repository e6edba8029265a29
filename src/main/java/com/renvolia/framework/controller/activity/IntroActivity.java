package com.renvolia.framework.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Utils;

import org.json.JSONObject;

/**
 * Startup screen. It starts framework initialisation once and hands off to the main activity
 * through subclass hooks.
 */
public class IntroActivity extends AimFragmentActivity {
    protected Bundle extras;
    protected String appName = "";
    protected String configUrl;
    protected String stationsUrl;
    protected int configResId;
    protected int stationsResId;
    private ProgressBar prgLoading;
    protected boolean prioritiseCacheOnFrameworkInit;

    /**
     * This is read when onCreate calls initFramework, so it must be set before then, for example
     * in initConfig.
     */
    protected void setPrioritiseCacheOnFrameworkInit(boolean prioritise)
    {
        this.prioritiseCacheOnFrameworkInit = prioritise;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // test to see if the current activity is finishing...
        if(!this.isFinishing()) {
            // Get the intent extra bundle...
            Intent intent = getIntent();
            if(intent != null)
                extras = intent.getExtras();

            // initialise the frameworks config
            initConfig();
            // set the activity content view
            setContentView(R.layout.activity_intro);
            // get the textview that will display the current version
            try {
                // Every view here is optional. A missing view or any error silently skips the rest
                // of this setup.
                TextView versionDisplay = findViewById(R.id.txtVersion);
                // Set the version number string...
                versionDisplay.setText("v" + Utils.getVersionName(this.getApplicationContext(), this.getClass()));

                prgLoading = findViewById(R.id.prgLoading);
                prgLoading.setVisibility(View.VISIBLE);
                ViewFlipper flipperList = findViewById(R.id.flipperList);
                flipperList.showNext();
            }
            catch (NoSuchFieldError e)
            {
                    // do nothing if the layout has no version display
            }
            catch (Exception e)
            {

            }
            // If initialisation fails to start, the exception is printed and this activity
            // finishes.
            try {
                // Check if the framework has already initialised...
                if (!app.frameworkInitialised) {
                    // Set config/station location...
                    setConfigLocation();
                    setStationsLocation();

                    // initFramework...
                    app.initFramework(frameworkInitialisedListener,prioritiseCacheOnFrameworkInit);

                } else {
                    // Otherwise, the framework is running, finish this activity and load main activity...
                    onFrameworkAlreadyInitialised();
                }
            } catch (Exception e) {

                e.printStackTrace();

                // Finish this activity...
                finish();
            }
        }
    }

    protected void setStationsLocation() {
        app.setStationsLocation(stationsUrl, stationsResId);
    }

    protected void setConfigLocation(){
        app.setConfigLocation(configUrl, configResId);
    }

    /**
     * Starts the main activity with true, then finishes this one.
     */
    protected void onFrameworkAlreadyInitialised() {
        startMainActivity(true);

        // Finish this activity...
        finish();
    }

    /**
     * Runs before setContentView and before the config and stations locations are passed on, so
     * subclasses set configUrl, stationsUrl and the resource ids here.
     */
    protected void initConfig() {

    }

    /**
     * Empty by default. Subclasses start their main activity here. The flag is true when the
     * framework was already running.
     */
    protected void startMainActivity(boolean frameworkAlreadyInitialised) {
        // must be set within actual client implementation
    }

    private MainApplication.FrameworkInitialisedListener frameworkInitialisedListener = new MainApplication.FrameworkInitialisedListener() {
        @Override
        public void onFrameworkInitialised(MainApplication.InitStatus status, Object argument) {
            switch (status) {
                case STATUS_INITIALISED:
                    // Start the main activity...
                    startMainActivity(false);
                    break;
                case STATUS_OTA_UPDATE_AVAILABLE:
                    // Download the update from argument (which will be a config)...
                    downloadUpdatedApk((JSONObject) argument);
                    break;
                case STATUS_NO_NETWORK:
                    showNetworkErrorDialog();
                    break;
                case STATUS_UNEXPECTED_ERROR:
                    try {
                        // The toast is posted to the UI thread, so it works whichever thread calls
                        // the listener. Any failure is ignored and the activity still finishes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(IntroActivity.this, R.string.error_during_startup, Toast.LENGTH_SHORT).show();
                                } catch (Exception eToast) {
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        frameworkInitialisedListener = null;
    }
}
