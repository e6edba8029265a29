/*
 * Shows a sign-in prompt built from the sign-in incentive item of the initial feed: a logo, a
 * background image with a gradient overlay, up to three benefit lines, a login button, an optional
 * skip button showing how many skips remain, and an optional "why" link. The remaining skips are
 * the item's total skips minus a counter persisted under USED_SKIPS_TAG. skip() raises and saves
 * that counter before opening the main activity, so the next visit shows one fewer. The static
 * exiting flag makes the next onCreate finish at once and reset itself. A clear-activity-stack
 * receiver is registered in onCreate only when the framework is initialised, and onDestroy
 * unregisters it.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bratebex.listen.R;
import com.bratebex.listen.model.SignInIncentiveItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class LoginSkipActivity extends ListenActivity
{
    private static final String TAG = LoginSkipActivity.class.getSimpleName();

    /**
     * Stays null when the framework is not initialised or the feed has no incentive item. In that
     * case the why listener, the only reader after onCreate, is never attached.
     */
    private SignInIncentiveItem signInIncentiveItem = null;
    /**
     * Computed in onCreate only when an incentive item exists. Otherwise it stays 0, and that 0 is
     * still sent as the value of the login_skip_bucket event.
     */
    private int skipsAvailable = 0;
    /**
     * Set to true and never changed here, so the skip button's visibility depends only on
     * skipsAvailable.
     */
    private boolean showSkip = true;
    private Boolean linkAlexa = false;

    /**
     * Static, so it is shared by every instance. When true, the next onCreate builds no UI, clears
     * the flag and finishes, so one setting affects exactly one creation.
     */
    public static boolean exiting = false;

    /**
     * Settings key holding the number of skips already used. getSkipsAvailable() reads it and
     * skip() increments it, and a missing key counts as 0.
     */
    public static final String USED_SKIPS_TAG = "UsedSkips";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate()");
        Log.d(TAG, "exiting: " + exiting);

        super.onCreate(savedInstanceState);

        // Checked before setContentView so an exiting instance never inflates or populates its
        // layout.
        if (exiting == false)
        {
            setContentView(R.layout.activity_login_skip);

            // Without an initialised framework the layout is shown empty. No analytics are sent
            // and no receiver is registered, which is why onDestroy tolerates unregister failures.
            if (app != null && app.frameworkInitialised == true)
            {
                findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

                setTitle(listenApp.getLanguageString("access_login_page"));

                AnalyticsManager.getInstance().sendPageView("/login/");

                signInIncentiveItem = listenApp.initFeed.getSignInIncentiveItem();

                if (signInIncentiveItem != null)
                {
                    Log.d(TAG, "signInIncentiveItem: " + listenApp.initFeed.getSignInIncentiveItem());

                    // Set logo

                    ImageView logoImageView = findViewById(R.id.imgLogo);

                    // If starting the Glide load throws, the image is cleared instead of keeping a
                    // stale bitmap.
                    try
                    {
                        GlideApp.with(thisActivity).load(listenApp.getSplashLogoUrl()).transition(withCrossFade()).into(logoImageView);
                    }
                    catch (Exception ex)
                    {
                        logoImageView.setImageBitmap(null);
                    }

                    // Set background

                    ImageView backgroundImageView = findViewById(R.id.imgBackground);

                    try
                    {
                        GlideApp.with(thisActivity).load(signInIncentiveItem.getMobileImage()).transition(withCrossFade()).into(backgroundImageView);

                        // Colour stops run from top to bottom: two fully transparent stops, then
                        // the app colour, so the image is only covered towards the bottom.
                        int[] colours = {Color.parseColor("#00000000"), Color.parseColor("#00000000"), listenApp.getAppColor()};
                        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colours);

                        //SET CORNER RADIUS
                        gradient.setCornerRadius(0f);

                        // Places the middle (transparent) stop at half height, so the upper half
                        // stays clear and the fade to the app colour happens entirely in the lower
                        // half.
                        gradient.setGradientCenter(0f, 0.5f);

                        backgroundImageView.setForeground(gradient);
                    }
                    catch (Exception ex)
                    {
                        backgroundImageView.setImageBitmap(null);
                    }

                    String benefit;

                    // Set benefit 1

                    benefit = signInIncentiveItem.getBenefit1();

                    // A null or empty benefit hides its whole row rather than leaving a blank
                    // line. The same rule applies to benefits 2 and 3.
                    if (benefit != null && benefit.isEmpty() == false)
                    {
                        findViewById(R.id.lytLoginBenefit1).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.txtLoginBenefit1)).setText(benefit);
                    }
                    else
                    {
                        findViewById(R.id.lytLoginBenefit1).setVisibility(View.GONE);
                    }

                    // Set benefit 2

                    benefit = signInIncentiveItem.getBenefit2();

                    if (benefit != null && benefit.isEmpty() == false)
                    {
                        findViewById(R.id.lytLoginBenefit2).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.txtLoginBenefit2)).setText(benefit);
                    }
                    else
                    {
                        findViewById(R.id.lytLoginBenefit2).setVisibility(View.GONE);
                    }

                    // Set benefit 3

                    benefit = signInIncentiveItem.getBenefit3();

                    if (benefit != null && benefit.isEmpty() == false)
                    {
                        findViewById(R.id.lytLoginBenefit3).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.txtLoginBenefit3)).setText(benefit);
                    }
                    else
                    {
                        findViewById(R.id.lytLoginBenefit3).setVisibility(View.GONE);
                    }

                    // Set Why button

                    ((TextView)findViewById(R.id.txtWhy)).setText(listenApp.getLanguageString("login_why"));

                    // Setup login button

                    CardView loginButton = findViewById(R.id.btnLogin);

                    loginButton.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
                    ((TextView)loginButton.findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
                    ((TextView)loginButton.findViewById(R.id.txtButtonTitle)).setText(listenApp.getLanguageString("login_to_listen"));
                    loginButton.findViewById(R.id.lytButton).setOnClickListener(onLoginButtonListener);

                    // Setup skip button

                    CardView skipButton = findViewById(R.id.btnSkip);

                    // For example, 3 total skips with 1 used gives 2, so the button shows and
                    // reads with 2.
                    skipsAvailable = getSkipsAvailable(signInIncentiveItem);

                    if (skipsAvailable > 0 && showSkip)
                    {
                        skipButton.setVisibility(View.VISIBLE);

                        skipButton.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));

                        // The #COUNT# token in the localised text is replaced by the number, for
                        // example 2 gives the text with "2" in place of the token.
                        String skipsString = listenApp.getLanguageString("login_skips_remaining").replace("#COUNT#", String.valueOf(skipsAvailable));

                        ((TextView)skipButton.findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getResources().getColor(R.color.white));
                        ((TextView)skipButton.findViewById(R.id.txtButtonTitle)).setText(skipsString);
                        skipButton.findViewById(R.id.lytButton).setOnClickListener(onSkipButtonListener);
                    }
                    else
                    {
                        skipButton.setVisibility(View.GONE);
                    }

                    // Setup Why button

                    LinearLayout whyButton = findViewById(R.id.btnWhy);

                    // Only URLs beginning with "http", which also covers "https", show the why
                    // button. A null or other value hides it.
                    if (signInIncentiveItem.getWebUrl() != null && signInIncentiveItem.getWebUrl().startsWith("http"))
                    {
                        whyButton.setVisibility(View.VISIBLE);
                        whyButton.setOnClickListener(onWhyButtonListener);

                        // Set Why button

                        ((TextView)findViewById(R.id.txtWhy)).setText(listenApp.getLanguageString("login_why"));
                    }
                    else
                    {
                        whyButton.setVisibility(View.GONE);
                    }
                }

                // Both events are sent whether or not an incentive item was found.
                AnalyticsManager.getInstance().sendEvent("login", "view_login_screen", null, 1);

                AnalyticsManager.getInstance().sendEvent("login","login_skip_bucket", null, skipsAvailable);

                Log.d(TAG, "registerReceiver()");

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");

                // Registered as not exported, so only broadcasts from within this app reach the
                // receiver.
                ContextCompat.registerReceiver(this, clearActivityStackReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
        else
        {
            Log.d(TAG, "Exiting");

            // Cleared before finishing, so a later launch of this screen builds normally.
            exiting = false;

            finish();
        }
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
            // unregisterReceiver throws when nothing was registered, as on the exiting or
            // uninitialised paths, so the exception is swallowed to let super.onDestroy() still
            // run.
            unregisterReceiver(clearActivityStackReceiver);
        }
        catch (Exception ex)
        {
        }

        super.onDestroy();
    }

    /**
     * Overrides the base tint with logging only, so no tinting is applied on this screen.
     */
    @Override
    protected void tint()
    {
        Log.d(TAG, "tint()");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // UI Listeners
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private View.OnClickListener onLoginButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d(TAG, "onLoginButtonListener()");

            Intent intent = new Intent(thisActivity, LoginActivity.class);

            // Extras from this activity's own intent are copied after this line, so a forwarded
            // "fromSettings" value replaces this true.
            intent.putExtra("fromSettings", true);

            // This activity is not finished and stays beneath LoginActivity.
            if (getIntent().getExtras() != null)
            {
                intent.putExtras(getIntent().getExtras());
            }

            startActivity(intent);
        }
    };

    private View.OnClickListener onSkipButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d(TAG, "onSkipButtonListener()");

            skip();
        }
    };

    private View.OnClickListener onWhyButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d(TAG, "onWhyButtonListener()");

            Intent intent = new Intent(LoginSkipActivity.this.thisActivity, BrowserActivity.class);
            // Passes the item's web URL field as the "url" extra. This listener is attached only
            // when that URL began with "http".
            intent.putExtra("url", signInIncentiveItem.signInIncentiveWebUrl);
            startActivity(intent);
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Misc
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private int getSkipsAvailable(SignInIncentiveItem item)
    {
        Log.d(TAG, "getSkipsAvailable()");

        // Returns total minus used when that is positive, otherwise 0, so the result is never
        // negative. For example, total 5 with used 5 or 7 returns 0, and total 0 always returns 0.
        int totalSkips = item.getTotalSkips();
        Log.d(TAG, "totalSkips: " + totalSkips);

        int usedSkips = 0;

        if (app.settings.contains(USED_SKIPS_TAG) == true)
        {
            usedSkips = app.settings.getInt(USED_SKIPS_TAG);
        }

        Log.d(TAG, "usedSkips: " + usedSkips);

        if (totalSkips > 0 && usedSkips < totalSkips)
        {
            // Return the number skips available for use

            return totalSkips - usedSkips;
        }
        else
        {
            // No skips available

            return 0;
        }
    }

    private void skip()
    {
        Log.d(TAG, "skip()");

        int usedSkips = 0;

        if (app.settings.contains(USED_SKIPS_TAG) == true)
        {
            usedSkips = app.settings.getInt(USED_SKIPS_TAG);
        }

        // The count has no upper bound here. getSkipsAvailable() turns any value at or above the
        // total into 0.
        usedSkips++;

        app.settings.set(USED_SKIPS_TAG, usedSkips);

        // Saved before navigating, so the used skip is kept even if the next screen never finishes
        // loading.
        app.settings.save();

        // Continue on

        Intent intent = new Intent(this.thisActivity, listenApp.getMainActivityClass());

        if (getIntent().getExtras() != null)
        {
            intent.putExtras(getIntent().getExtras());
        }

        // Put after the forwarded extras so "skippedSession" is always true, whatever the incoming
        // intent carried.
        intent.putExtra("skippedSession", true);

        startActivity(intent);
    }

    /**
     * Returns true for every key, including back, so all key presses are consumed here and never
     * reach the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return true;
    }
}
