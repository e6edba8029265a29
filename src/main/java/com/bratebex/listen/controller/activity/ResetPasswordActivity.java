/*
 * Requests a password reset by email. The email field, prefilled from the "email" intent extra, is
 * checked against Patterns.EMAIL_ADDRESS on each change only to recolour the button; a tap on the
 * button or the keyboard's send action calls startFeeds with the reset URL. startFeeds points the
 * shared init feed at that URL for a single load with this activity as observer. update then stops
 * the feed, removes all its observers and, on the UI thread, shows the feed's error toast or a
 * success toast followed by the login, login-skip or success screen.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;

import java.util.Observable;

public class ResetPasswordActivity extends ListenActivity {
    private static final String TAG = "ResetPasswordActivity";

    private EditText edtEmail;
    private CardView btnResetPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        if (app != null && app.frameworkInitialised) {
            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

            setTitle(listenApp.getLanguageString("access_reset_password_page"));
            AnalyticsManager.getInstance().sendPageView("/login/password/forgot/");

            findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));

            edtEmail = findViewById(R.id.edtEmail);
            edtEmail.setOnEditorActionListener(actionListener);
            // The prefill happens before the text watcher is attached, so it does not recolour the
            // button.
            edtEmail.setText(getIntent().getStringExtra("email"));
            edtEmail.setContentDescription(listenApp.getLanguageString("access_reset_password_email_edit"));
            edtEmail.addTextChangedListener(textWatcher);

            btnResetPassword = findViewById(R.id.btnResetPassword);
            // The button starts in the enabled colours whatever the prefilled text is; only later
            // edits can switch it to the disabled look.
            btnResetPassword.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
            ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());


            findViewById(R.id.lytButton).setContentDescription(
                    listenApp.getLanguageString("reset_password_button", "access_suffix_button"));
            ((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("reset_password_header"));
            ((TextView) findViewById(R.id.txtResetPasswordInfo)).setText(listenApp.getLanguageString("reset_password_info"));
            ((TextView) findViewById(R.id.txtEmail)).setText(listenApp.getLanguageString("login_email_label"));
            ((TextView) findViewById(R.id.txtButtonTitle)).setText(listenApp.getLanguageString("reset_password_button"));
            findViewById(R.id.lytButton).setOnClickListener(onResetPasswordButtonListener);


            // Sets the same back-button description as above, but inside a try that ignores
            // failures.
            try {
                findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onBackButtonListener(View v) {
        finish();
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watcher is attached before btnResetPassword is assigned, so any change in that
            // gap must skip the recolouring.
            if (btnResetPassword != null) {
                if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    btnResetPassword.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
                    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
                } else {
                    btnResetPassword.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
                    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public View.OnClickListener onResetPasswordButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The raw field text goes to the reset URL with no check here; the validity test above
            // affects only the colours.
            startFeeds(APIManager.getResetUrl(edtEmail.getText().toString()));
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        // The base class sees every notification first; the reset result is handled only for the
        // init feed.
        super.update(observable, data);

        if (observable == listenApp.initFeed) {
            // Stopping the feed and removing every observer, not only this activity, ends the
            // one-off request so later loads of the shared feed reach no one registered before.
            listenApp.initFeed.stopFeed();
            listenApp.initFeed.deleteObservers();

            thisActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // error and toastMessage are read from the feed after its load; on failure the
                    // user stays on this screen.
                    if (listenApp.initFeed.error) {
                        Toast.makeText(thisActivity, listenApp.initFeed.toastMessage, Toast.LENGTH_LONG).show();
                    } else {
                        AnalyticsManager.getInstance().sendEvent("login", "forgot password", null, 0L);
                        Toast.makeText(thisActivity, "Password reset. Check your email for a new password.", Toast.LENGTH_LONG).show();

                        // After a successful reset, a user who must log in and is not logged in
                        // goes to the login-skip screen when the feed has a sign-in incentive
                        // item, otherwise to login; everyone else sees the success screen with the
                        // localised reset text.
                        if (listenApp.isUserLogInRequired() && !listenApp.isUserLoggedIn()) {
                            if (listenApp.initFeed.hasSignInIncentiveItem()) {
                                Log.d(TAG, "LoginSkipActivity [Migration]");
                                Intent intent = new Intent(thisActivity, LoginSkipActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(thisActivity, LoginActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(thisActivity, SuccessActivity.class);
                            intent.putExtra("successInfo", listenApp.getLanguageString("success_reset_password_info"));
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    private void startFeeds(String url) {
        // request the password reset through a one-off load of the init feed
        listenApp.initFeed.stopFeed();
        listenApp.initFeed.addObserver(thisActivity);
        listenApp.initFeed.setUpdateInterval(-1);
        listenApp.initFeed.setMaxLoadErrors(0);
        listenApp.initFeed.setUrl(url);
        listenApp.initFeed.startFeed();
    }

    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard's send action takes the same path as a button tap; the null view is
            // fine because that listener never reads it, and returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                onResetPasswordButtonListener.onClick(null);
                return true;
            }
            return false;
        }
    };

    @Override
    protected void tint() {
        // Overrides tint with only a log, so super.tint() is not run for this screen.
        com.renvolia.framework.utils.Log.d("tint()");
    }
}
