/*
 * Takes the first step of sign-in: the user enters an email, and a valid one starts a VerifyFeed
 * for that address. update() reads the feed's boolean and opens LoginPasswordActivity when it is
 * true, or AccountSetupActivity when it is false or cannot be read. Both screens receive the
 * email, the linkAlexa flag and the showEventFlow extra. onCreate picks the info text and decides
 * whether Skip is shown from intent extras and app settings. It also registers the
 * clear-activity-stack receiver that onDestroy unregisters, and the back key sends that same
 * broadcast unless the screen was opened from settings. onDestroy also stops or restarts audio
 * preview playback depending on whether Chromecast is connected.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bratebex.listen.R;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.VerifyFeed;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.chromecast.AimChromecast;

import java.util.Observable;

public class LoginActivity extends ListenActivity {

    private final static String TAG = "LoginActivity";

    private EditText edtEmail;
    private CardView btnContinue;

    private VerifyFeed verifyFeed;

    /**
     * Set only when a non-null alexaReasonText extra chose the info text, and passed on to
     * whichever screen update() opens.
     */
    private Boolean linkAlexa = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        if (app != null && app.frameworkInitialised) {

            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

            // Access
            setTitle(listenApp.getLanguageString("access_login_page"));
            AnalyticsManager.getInstance().sendPageView("/login/");

            edtEmail = findViewById(R.id.edtEmail);
            edtEmail.setOnEditorActionListener(actionListener);
            edtEmail.setContentDescription(listenApp.getLanguageString("access_login_email_edit"));
            edtEmail.addTextChangedListener(textWatcher);

            btnContinue = findViewById(R.id.btnContinue);
            // The button starts in the disabled colour, and textWatcher switches its colours as
            // the typed text becomes a valid or invalid address.
            btnContinue.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
            ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());

            ImageView imgLogo = findViewById(R.id.imgLogo);
            try {
                GlideApp
                        .with(thisActivity)
                        .load(listenApp.getSplashLogoUrl())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imgLogo);
            } catch (Exception e) {
                // If Glide throws, the logo is left empty rather than failing the screen.
                imgLogo.setImageBitmap(null);
            }

            String appName = app.config.getValue("text", "appName");

            // Info text is chosen in priority order: audio preview text, incentive text, Alexa
            // reason, premium flow, event flow, settings incentive text, and finally login_info1
            // or login_info2 depending on whether appName starts with a vowel. #APP_NAME# or
            // #BRAND# is substituted where present.
            if (this.getIntent().hasExtra("audioPreviewIncentiveText")) {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(this.getIntent().
                        getStringExtra("audioPreviewIncentiveText").
                        replace("#APP_NAME#", appName));
            } else if (this.getIntent().hasExtra("incentiveText") &&
                    this.getIntent().getStringExtra("incentiveText") != null) {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(this.getIntent().
                        getStringExtra("incentiveText").
                        replace("#APP_NAME#", appName));
            } else if (this.getIntent().hasExtra("alexaReasonText") &&
                    this.getIntent().getStringExtra("alexaReasonText") != null) {

                ((TextView) findViewById(R.id.txtLoginInfo)).setText(this.getIntent().
                        getStringExtra("alexaReasonText").
                        replace("#APP_NAME#", appName));
                // Only this branch requests Alexa linking.
                linkAlexa = true;
            } else if (this.getIntent().getBooleanExtra("showPremiumFlow", false)) {
                String incentiveText = listenApp.getLanguageString("login_premium_info");
                incentiveText = incentiveText.replace("#BRAND#", listenApp.getBrandName());
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(incentiveText);

                ((TextView) findViewById(R.id.txtPremiumAccount)).setText(listenApp.getLanguageString("login_premium_account"));
                ((TextView) findViewById(R.id.txtPremiumPremium)).setText(listenApp.getLanguageString("login_premium_premium"));

                ((ImageView) findViewById(R.id.imgPremiumAccountIcon)).setColorFilter(app.getResources().getColor(R.color.white));

                // Zero saturation turns the premium icon grey, while the account icon is tinted
                // white.
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                ((ImageView) findViewById(R.id.imgPremiumPremiumIcon)).setColorFilter(filter);

                // The premium layout is revealed only for the premium and event flows.
                findViewById(R.id.lytPremium).setVisibility(View.VISIBLE);
            } else if (this.getIntent().getBooleanExtra("showEventFlow", false)) {
                String incentiveText = listenApp.getLanguageString("login_video_event_info");
                incentiveText = incentiveText.replace("#BRAND#", listenApp.getBrandName());
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(incentiveText);

                ((TextView) findViewById(R.id.txtPremiumAccount)).setText(listenApp.getLanguageString("login_video_event_account"));
                ((TextView) findViewById(R.id.txtPremiumPremium)).setText(listenApp.getLanguageString("login_video_event_events"));

                ((ImageView) findViewById(R.id.imgPremiumAccountIcon)).setColorFilter(app.getResources().getColor(R.color.white));


                ((ImageView) findViewById(R.id.imgPremiumPremiumIcon)).setImageResource(R.drawable.login_events);
                ((ImageView) findViewById(R.id.imgPremiumAccountIcon)).setColorFilter(app.getResources().getColor(R.color.white));

                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

                findViewById(R.id.lytPremium).setVisibility(View.VISIBLE);
            } else if (listenApp.initFeed.settingsItem.appIncentiveText != null && listenApp.initFeed.settingsItem.appIncentiveText.length() > 0) {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(listenApp.initFeed.settingsItem.appIncentiveText);
            } else if (isVowel(appName.charAt(0))) {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(listenApp.getLanguageString("login_info1").
                        replace("#APP_NAME#", appName));
            } else {
                ((TextView) findViewById(R.id.txtLoginInfo)).setText(listenApp.getLanguageString("login_info2").
                        replace("#APP_NAME#", appName));
            }

            // Skip is hidden when the screen was opened from a station, or from settings without
            // incentiveText, or when the settings login type is ENABLED. Those cases also announce
            // the no-skip title for accessibility.
            if (this.getIntent().getBooleanExtra("fromStation", false)) {
                com.renvolia.framework.utils.Log.d("LOG fromStation");
                findViewById(R.id.btnSkip).setVisibility(View.GONE);
                findViewById(R.id.lytHeading).setVisibility(View.VISIBLE);
                setTitle(listenApp.getLanguageString("access_login_no_skip_page"));
            } else if (this.getIntent().getBooleanExtra("fromSettings", false) &&
                    !this.getIntent().hasExtra("incentiveText")) {
                com.renvolia.framework.utils.Log.d("LOG fromSettings");
                findViewById(R.id.btnSkip).setVisibility(View.GONE);
                findViewById(R.id.lytHeading).setVisibility(View.VISIBLE);
                setTitle(listenApp.getLanguageString("access_login_no_skip_page"));
            } else {
                findViewById(R.id.lytHeading).setVisibility(View.GONE);
                // Outside the station and settings entry points, an ENABLED login type also makes
                // sign-in compulsory by removing Skip.
                if (listenApp.initFeed.settingsItem.appLoginType == SettingsItem.AppLoginType.ENABLED) {
                    com.renvolia.framework.utils.Log.d("appLoginType: enabled");
                    findViewById(R.id.btnSkip).setVisibility(View.GONE);
                    setTitle(listenApp.getLanguageString("access_login_no_skip_page"));
                }
            }
            // Accessibility label combines the button text with a language string for the button
            // suffix.
            findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("login_continue_button", "access_suffix_button"));

            ((TextView) findViewById(R.id.txtHeadingTitle)).setText(null);
            ((TextView) findViewById(R.id.txtEmail)).setText(listenApp.getLanguageString("login_email_label"));
            ((TextView) findViewById(R.id.txtButtonTitle)).setText(listenApp.getLanguageString("login_continue_button"));
            findViewById(R.id.lytButton).setOnClickListener(onContinueButtonListener);
            ((Button) findViewById(R.id.btnSkip)).setText(listenApp.getLanguageString("login_skip_button"));

            try {
                findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));
            } catch (Exception e) {
            }

            // A default station that has several locations and none chosen opens the region picker
            // first, except in the Unity app.
            StationItem station = listenApp.getDefaultStation();
            if (station != null && station.hasMultipleLocations() && !station.isLocationSet() && !listenApp.isUnityApp())
                startRegionActivity(station, false);

            Log.d(TAG, "registerReceiver()");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
            // The receiver is not exported, so other apps cannot trigger it.
            ContextCompat.registerReceiver(this, clearActivityStackReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is set up again on every resume, not just once in onCreate.
        onActionBarInit();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        try {
            // If onCreate skipped registration, unregisterReceiver throws and the empty catch also
            // skips the audio handling below.
            unregisterReceiver(clearActivityStackReceiver);
            if (listenApp != null) {
                // Without Chromecast, the preview message stops, and paused on-demand audio
                // resumes only when audio preview is disabled. With Chromecast, a pending preview
                // login restarts the stored playlist index.
                if (AimChromecast.getInstance().isConnected() == false) {
                    listenApp.stopAudioPreviewAudioMessage();
                    if (listenApp.isOnDemandPaused() == true && listenApp.isAudioPreviewEnabled() == false) {
                        listenApp.pauseResumeOnDemand();
                    }
                } else {
                    if (listenApp.pendingAudioPreviewLogin == true) {
                        listenApp.pendingAudioPreviewLogin = false;
                        listenApp.restartAudibleOnDemand(listenApp.pendingAudioPreviewPlaylistIdx, !listenApp.isAudioPreviewEnabled());
                    }
                }
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Validates the email twice over: empty text shows one warning, a failed EMAIL_ADDRESS match
     * shows another, and only a match starts the verify feed.
     */
    private View.OnClickListener onContinueButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "onContinueButtonListener()");
            edtEmail = findViewById(R.id.edtEmail);
            Log.d(TAG, "edtEmail: " + edtEmail);
            if (edtEmail != null) {
                if (edtEmail.length() == 0) {
                    Toast.makeText(thisActivity, listenApp.getLanguageString("login_enter_email_empty_warning"), Toast.LENGTH_SHORT).show();
                } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString()).matches()) {
                    Toast.makeText(thisActivity, listenApp.getLanguageString("login_enter_email_valid_warning"), Toast.LENGTH_SHORT).show();
                } else {
                    startFeeds(edtEmail.getText().toString());
                }
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (btnContinue != null) {
                // Only colours change here; the button stays clickable, which is why
                // onContinueButtonListener checks the address again.
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    btnContinue.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
                    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
                } else {
                    btnContinue.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
                    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard's Next action runs the same validation as the button; a null view is
            // passed because the listener never reads it.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                onContinueButtonListener.onClick(null);
                return true; // consume.
            } else {
                return false; // pass on to other listeners.
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home clears postLoginStation before closing; every item returns true, so none is passed
        // on.
        if (id == android.R.id.home) {
            listenApp.postLoginStation = null;
            finish();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unless opened from settings, back broadcasts the clear-stack action so the activities
        // registered for it close too. The super call then handles the key itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.getIntent().getBooleanExtra("fromSettings", false) == false) {
                Intent intent = new Intent();
                intent.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
                sendBroadcast(intent);
            }
            listenApp.postLoginStation = null;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onBackButtonListener(View v) {
        finish();
    }

    /**
     * From a station, Skip just returns to it; otherwise the main activity is brought to the front
     * with REORDER_TO_FRONT instead of being created anew.
     */
    public void onSkipButtonListener(View v) {
        AnalyticsManager.getInstance().sendEvent("login", "skipped", null, 0);
        boolean fromStation = this.getIntent().getBooleanExtra("fromStation", false);
        if (fromStation == true) {
            finish();
        } else {
            Intent intent = new Intent(thisActivity, listenApp.getMainActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The base class still handles its own observables before this activity checks for the
        // verify result.
        super.update(observable, data);
        // Identity comparison means only the most recently created verifyFeed is acted on.
        if (observable == verifyFeed) {
            Log.d(TAG, "observable == verifyFeed");
            try {
                // A null or non-Boolean result throws here and falls through to account setup.
                boolean available = ((boolean) data);
                if (available == true) {
                    Intent intent = new Intent(thisActivity, LoginPasswordActivity.class);
                    intent.putExtra("email", edtEmail.getText().toString());
                    intent.putExtra("linkAlexa", linkAlexa);
                    intent.putExtra("showEventFlow", this.getIntent().getBooleanExtra("showEventFlow", false));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(thisActivity, AccountSetupActivity.class);
                    intent.putExtra("email", edtEmail.getText().toString());
                    intent.putExtra("linkAlexa", linkAlexa);
                    intent.putExtra("showEventFlow", this.getIntent().getBooleanExtra("showEventFlow", false));
                    startActivity(intent);
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getMessage());
                try {
                    // The nested try keeps a failure in this fallback from propagating.
                    Intent intent = new Intent(thisActivity, AccountSetupActivity.class);
                    intent.putExtra("email", edtEmail.getText().toString());
                    intent.putExtra("linkAlexa", linkAlexa);
                    intent.putExtra("showEventFlow", this.getIntent().getBooleanExtra("showEventFlow", false));
                    startActivity(intent);
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Each submission creates a new VerifyFeed, so update() responds to the latest email only.
     */
    private void startFeeds(String email) {
        Log.d(TAG, "startFeeds(" + email + ")");

        verifyFeed = new VerifyFeed();
        verifyFeed.addObserver(thisActivity);
        verifyFeed.setUpdateInterval(-1);
        verifyFeed.setMaxLoadErrors(1);
        verifyFeed.setUrl(APIManager.getVerifyUrl(email));
        Log.d(TAG, "verifyUrl: " + APIManager.getVerifyUrl(email));
        verifyFeed.startFeed();
    }

    /**
     * Checks the character against the ASCII vowels in both cases; for example, "Orbit" selects
     * login_info1 and "Radio" selects login_info2.
     */
    private boolean isVowel(char character) {
        String vowels = "AEIOUaeiou";
        return (vowels.indexOf(character) != -1);
    }

    /**
     * Replaces the inherited tint() with just a log call.
     */
    @Override
    protected void tint() {
        com.renvolia.framework.utils.Log.d("tint()");
    }
}
