/*
 * Shows a prompt to move to another app, filled from MigrationManager's migration item: title,
 * description, app icon, name, publisher and a store button. The store button opens the manager's
 * migration URL through ACTION_VIEW and leaves this screen open. The skip button is shown only
 * when the manager allows skipping. Its public View handler marks skipping, returns RESULT_OK and
 * finishes. Back presses are swallowed, and the clear-activity-stack receiver is registered on
 * creation and unregistered on destroy as in the login prompt.
 */
package com.bratebex.listen.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bratebex.listen.R;
import com.bratebex.listen.model.migration.MigrationItem;
import com.bratebex.listen.model.migration.MigrationManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class MigrationActivity extends ListenActivity
{
    private static final String TAG = MigrationActivity.class.getSimpleName();

    private CardView btnMigrate;

    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_migration);

        // Without an initialised framework the layout stays unpopulated and no receiver is
        // registered. onDestroy's catch covers that case.
        if (app != null && app.frameworkInitialised == true)
        {
            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

            setTitle(listenApp.getLanguageString("access_migration_page"));

            AnalyticsManager.getInstance().sendPageView("/migration/");

            // Get views

            btnMigrate = findViewById(R.id.btnMigrate);

            // Configure views
            btnMigrate.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
            ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());

            // Load the logo

            ImageView logoImageView = findViewById(R.id.imgLogo);

            // A failed logo load clears the image instead of leaving a partial one.
            try
            {
                GlideApp.with(thisActivity).load(listenApp.getSplashLogoUrl()).transition(withCrossFade()).into(logoImageView);
            }
            catch (Exception ex)
            {
                logoImageView.setImageBitmap(null);
            }

            // Set up data

            MigrationItem migrationItem = MigrationManager.getInstance().getMigrationItem();

            // With no migration item, the texts keep their layout defaults and the store button
            // gets no click listener.
            if(migrationItem != null)
            {
               ((TextView)findViewById(R.id.txtTitle)).setText(migrationItem.title);
               ((TextView)findViewById(R.id.txtDescription)).setText(migrationItem.description);
               // The store button's accessibility label uses the same text shown on the button.
               findViewById(R.id.lytButton).setContentDescription(migrationItem.playStoreButtonText);

               ((TextView)findViewById(R.id.txtHeadingTitle)).setText(null);

               TextView btnText = findViewById(R.id.txtButtonTitle);
               btnText.setText(migrationItem.playStoreButtonText);
               btnText.setTextColor(listenApp.getAppColor());

               // Load the app icon
               ImageView appIconImg = findViewById(R.id.imgAppIcon);

               try
               {
                  GlideApp.with(thisActivity).load(migrationItem.appIconUrl).transition(withCrossFade()).into(appIconImg);
               }
               catch (Exception ex)
               {
                  appIconImg.setImageBitmap(null);
               }

               ((TextView)findViewById(R.id.txtAppName)).setText(migrationItem.appName);
               ((TextView)findViewById(R.id.txtAppPublisher)).setText(migrationItem.appPublisher);

               findViewById(R.id.lytButton).setOnClickListener(onMigrateButtonListener);

               Button skipBtn = findViewById(R.id.btnSkip);

               // Visibility follows the manager's current canSkip(). The skip handler checks it
               // again before acting.
               if (MigrationManager.getInstance().canSkip())
               {
                  skipBtn.setText(listenApp.getLanguageString("login_skip_button"));
                  skipBtn.setVisibility(View.VISIBLE);
               }
               else
               {
                  skipBtn.setVisibility(View.GONE);
               }
            }

            Log.d(TAG, "registerReceiver()");

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");

            // Not exported, so only this app's broadcasts are delivered to the receiver.
            ContextCompat.registerReceiver(this, clearActivityStackReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void tint()
    {
        Log.d(TAG, "tint()");
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();

        onActionBarInit();
    }

    public void onDestroy()
    {
        Log.d(TAG, "onDestroy()");

        try
        {
            // Throws when no receiver was registered, such as on the uninitialised path. The
            // exception is ignored so super.onDestroy() still runs.
            unregisterReceiver(clearActivityStackReceiver);
        }
        catch (Exception ex)
        {
        }

        super.onDestroy();
    }

    /**
     * Every menu item, including home, is reported as handled without any action. The item id is
     * read and discarded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // UI
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed so the screen cannot be dismissed that way. All other keys go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // UI Listeners
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private View.OnClickListener onMigrateButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d(TAG, "onContinueButtonListener()");

            // The event label records whether skipping was allowed when the store was opened:
            // "migration_skip" if so, otherwise "migration_on".
            AnalyticsManager.getInstance().sendEvent("migration", "migration_store_click", MigrationManager.getInstance().canSkip() ? "migration_skip" : "migration_on", 0);

            // The URL is parsed as-is and handed to whatever app handles ACTION_VIEW for it. This
            // activity is not finished.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MigrationManager.getInstance().getMigrationUrl()));
            startActivity(viewIntent);
        }
    };

    public void onSkipButtonListener(View view)
    {
        Log.d(TAG, "onSkipButtonListener()");

        // When skipping is not allowed, the click does nothing.
        if (MigrationManager.getInstance().canSkip())
        {
            AnalyticsManager.getInstance().sendEvent("migration", "migration_skip_prompt", "",0);

            // The skipping state is set before finishing, so it is already recorded when the
            // result reaches the activity that started this one.
            MigrationManager.getInstance().setSkipping(true);

            // Return ok

            setResult(Activity.RESULT_OK);

            finish();
        }
    }
}
