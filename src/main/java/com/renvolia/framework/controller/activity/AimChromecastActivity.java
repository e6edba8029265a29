package com.renvolia.framework.controller.activity;

import android.os.Bundle;
import android.view.Menu;

import com.renvolia.framework.chromecast.AimChromecast;

/**
 * Abstract class to extend {@link AimFragmentActivity} to include chromecast integration
 */
public abstract class AimChromecastActivity extends AimFragmentActivity {

    /**
     * True only when the config value "app"/"chromecastEnabled" equals "true", ignoring case. It
     * is recomputed when the options menu is built.
     */
    protected boolean chromecastEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check the framework has initialised...
        if (app.frameworkInitialised) {
            // Check if Chromecast is available...
            chromecastEnabled = app.config.hasValue("app", "chromecastEnabled")
                    && app.config.getValue("app", "chromecastEnabled").equalsIgnoreCase("true");

            // Add the observer...
            if (chromecastEnabled && AimChromecast.getInstance().isInitialised())
                AimChromecast.getInstance().addObserver(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove the Chromecast observer...
        if (chromecastEnabled)
            AimChromecast.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        // This re-adds the observer that onPause removed. java.util.Observable ignores duplicates,
        // so following onCreate's add does not register twice.
        super.onResume();

        // Add the Chromecast observer...
        if (chromecastEnabled)
            AimChromecast.getInstance().addObserver(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove the Chromecast observer...
        if (chromecastEnabled)
            AimChromecast.getInstance().deleteObserver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Check the framework has initialised...
        if (app.frameworkInitialised) {

            // Check if Chromecast is available...
            chromecastEnabled = app.config.hasValue("app", "chromecastEnabled")
                    && app.config.getValue("app", "chromecastEnabled").equalsIgnoreCase("true");

            // Add the media router button...
            if (chromecastEnabled && menu.findItem(com.google.android.libraries.cast.companionlibrary.R.id.media_route_menu_item) != null)
                AimChromecast.getInstance().addMediaRouterButton(menu, com.google.android.libraries.cast.companionlibrary.R.id.media_route_menu_item);
        }

        return true;
    }
}
