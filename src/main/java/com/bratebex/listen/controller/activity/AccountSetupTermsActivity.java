/*
 * Final registration step: shows the terms and privacy text with in-app links, gates the
 * create-account button on a checkbox, and posts the details passed from earlier screens to the
 * register endpoint. update() then drives a chain of feeds, each observed in turn: the register
 * result saves the user id and starts the settings feed, the settings feed starts the shared init
 * feed, and the init feed triggers the hidden web view load. onHiddenWebViewLoaded opens the
 * success screen and optionally the Alexa link, then reinitialises the current station stream.
 * onCancel stops the feeds.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.ProgressDialogFragment;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.SettingsFeed;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class AccountSetupTermsActivity extends ListenActivity implements ProgressDialogFragment.ProgressDialogListener {

    /**
     * update() compares each feed field by identity to tell which step finished.
     */
    private InitFeed registerFeed = new InitFeed();
    private SettingsFeed settingsFeed = new SettingsFeed();

    private String email = null;
    private String name = null;
    private String password = null;
    private String gender = null;
    private String age = null;
    private String termsUrl = null;
    private String privacyUrl = null;
    private ProgressDialogFragment loadingDialog;
    /**
     * Stays false unless onCreate reaches its initialised branch and the intent carries linkAlexa
     * set to true.
     */
    private Boolean linkAlexa = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_setup_terms);

        // When the app or framework is not ready, the screen stays unpopulated and password stays
        // null, so the create-account handler then does nothing.
        if (app != null && app.frameworkInitialised) {

            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
            setTitle(listenApp.getLanguageString("access_account_setup_terms_page"));
            AnalyticsManager.getInstance().sendPageView("/login/register/consent/");

            // Expects the fields from earlier setup screens in the extras. With no extras,
            // getExtras() returns null and this line throws.
            Bundle extras = getIntent().getExtras();
            email = extras.getString("email");
            name = extras.getString("name");
            password = extras.getString("password");
            gender = extras.getString("gender");
            age = extras.getString("age");



            TextView txtInfo = findViewById(R.id.txtAccountSetupTermsInfo);

            String infoText = listenApp.getLanguageString("account_setup_terms_info");
            // A null URL makes String.replace throw, and the empty catch absorbs it. Any
            // replacement not yet made leaves its placeholder in the text, e.g. a missing privacy
            // URL keeps #PRIVACY_URL# after the terms URL was substituted.
            try {
                termsUrl = listenApp.getTermsUrl();
                infoText = infoText.replace("#TERMS_URL#", termsUrl);
                privacyUrl = listenApp.getPrivacyUrl();
                infoText = infoText.replace("#PRIVACY_URL#", privacyUrl);
            }
            catch (Exception e){

            }

            // Html.fromHtml turns anchor tags into URLSpans, and LinkMovementMethod lets taps
            // reach whatever clickable spans end up on the view.
            txtInfo.setText(Html.fromHtml(infoText));
            txtInfo.setMovementMethod(LinkMovementMethod.getInstance());

            CharSequence text = txtInfo.getText();
            // Every URLSpan is swapped for a LinkClick over the same range, so links open
            // BrowserActivity instead of the default handler.
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable spannable = (Spannable)txtInfo.getText();
                URLSpan[] urlSpans = spannable.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                // clearSpans drops every span, including styling from the HTML, so the rebuilt
                // text carries only the LinkClick spans.
                builder.clearSpans(); // should clear old spans
                for (URLSpan urlSpan : urlSpans) {
                    // The start and end offsets come from the original spannable; they stay valid
                    // because the builder holds the same characters.
                    builder.setSpan(new LinkClick(urlSpan.getURL()), spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                txtInfo.setText(builder);
            }

            TextView txtHeadingTitle = findViewById(R.id.txtHeadingTitle);
            txtHeadingTitle.setText(listenApp.getLanguageString("account_setup_terms_header"));

            CheckBox chkAgree = findViewById(R.id.chkAgree);
            chkAgree.setText(listenApp.getLanguageString("account_setup_terms_agree_button"));

            Button btnRegister = findViewById(R.id.btnCreateAccount);
            btnRegister.setText(listenApp.getLanguageString("account_setup_terms_register_button"));
            btnRegister.setTextColor(listenApp.getAppColor());

            linkAlexa = getIntent().getBooleanExtra("linkAlexa", false);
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

        // initFeed belongs to listenApp rather than this activity, so the observer added by
        // startInitFeed is removed here.
        listenApp.initFeed.deleteObserver(thisActivity);
    }

    // OnClick Listeners
    public void onBackButtonListener(View v) {
        finish();
    }

    /**
     * OnClickListener for checkbox
     * Toggles the creat account button if user is ticked or not
     *
     * @param view The clicked checkbox.
     */
    public void onCheckboxClicked(View view){
        // Is the view now checked?
        CheckBox checkBox = (CheckBox)view;
        Button btnCreateAccount = findViewById(R.id.btnCreateAccount);
        // The create-account button's enabled state follows the checkbox on every click.
        if(checkBox.isChecked()){
            btnCreateAccount.setEnabled(true);
        }else{
            btnCreateAccount.setEnabled(false);
        }
    }

    public void onCreateAccountButtonListener(View v) {
        if(v.isEnabled()) {
            // password is null when onCreate skipped its setup or the intent lacked it; the tap is
            // then ignored without feedback.
            if (password != null) {

                // The dialog is shown before the request starts. It is dismissed on the register
                // error path and in onCancel.
                loadingDialog = new ProgressDialogFragment();
                loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

                RequestBody postData = new FormBody.Builder()
                        .add("fullname", name)
                        .add("email", email)
                        .add("gender", gender)
                        .add("age", age)
                        .add("password", password)
                        .add("appid", APIManager.getAppId())
                        .build();
                startRegisterFeed(APIManager.getRegisterUrl(), postData);
            }
        }
        else{
            Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_terms_warning"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void update(Observable observable, Object data) {

        super.update(observable, data);

        if (observable == registerFeed) {
            Log.d("REG observable == registerFeed");

            // The register feed is stopped and stripped of all observers first, so no observer
            // hears from it again once its single result is handled.
            registerFeed.stopFeed();
            registerFeed.deleteObservers();

            if (registerFeed.error) {
                // The toast and the dialog dismissal are posted to the UI thread, whichever thread
                // delivered this update.
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(thisActivity, registerFeed.toastMessage, Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }
                });
            } else {
                // The new user id is saved as userIdv9 and read back from settings for analytics
                // and the RevenueCat login.
                app.settings.set("userIdv9", registerFeed.getUserId());
                app.settings.save();

                AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(app.settings.getString("userIdv9"));
                RevenueCatManager.getInstance().login(app.settings.getString("userIdv9"), listenApp.initFeed.getBrandCode());

                // The settings feed uses this activity as its observer; its next notification
                // moves the chain on in the branch below.
                String settingsUrl =         APIManager.getSettingsSaveUrl(registerFeed.getUserId(), true, true, true);
                Log.d("REG settingsUrl: " + settingsUrl);
                settingsFeed.setUrl(settingsUrl);
                settingsFeed.setUpdateInterval(-1);
                settingsFeed.setMaxLoadErrors(0);
                settingsFeed.addObserver(this);
                settingsFeed.startFeed();
            }
        } else if (observable == settingsFeed) {

            // The settings result is not inspected: any notification from this feed, success or
            // failure, goes on to the init feed with the registered user id.
            settingsFeed.deleteObserver(this);

            startInitFeed(APIManager.getInitUrl(app.currentLocation, registerFeed.getUserId()));

        } else if (observable == listenApp.initFeed) {
            Log.d("REG observable == listenApp.initFeed");

            AnalyticsManager.getInstance().sendEvent("login", "registered", null, 0L);

            // This is the last step of the chain. Removing the observer keeps later notifications
            // of the shared init feed from reaching this branch again.
            listenApp.initFeed.deleteObserver(this);

            loadHiddenWebView();

        }
    }

    // Convenience methods
    private void startRegisterFeed(String url, RequestBody postData) {
        registerFeed.stopFeed();
        registerFeed.addObserver(thisActivity);
        registerFeed.setUpdateInterval(-1);
        registerFeed.setMaxLoadErrors(0);
        registerFeed.setUrl(url);
        registerFeed.setPostData(postData);
        registerFeed.startFeed();
    }

    private void startInitFeed(String url) {
        Log.d("REG startInitFeed()");
        // The shared init feed is stopped and re-pointed at the URL carrying the new user id.
        listenApp.initFeed.stopFeed();
        listenApp.initFeed.addObserver(thisActivity);
        listenApp.initFeed.setUpdateInterval(-1);
        listenApp.initFeed.setMaxLoadErrors(0);
        listenApp.initFeed.setUrl(url);
        listenApp.initFeed.startFeed();
    }

    @Override
    public void onHiddenWebViewLoaded() {
        Log.d("AUTH onHiddenWebViewLoaded()");
        Intent i = new Intent(thisActivity, SuccessActivity.class);
        i.putExtra("successInfo", listenApp.getLanguageString("success_account_created_info"));
        startActivity(i);
        // The Alexa intent is launched after SuccessActivity, so it is the last of the two to
        // start.
        if(linkAlexa) {
            Intent linkAlexaIntent = AlexaAccountManager.getInstance().getAlexaAppToAppIntent(this);
            startActivity(linkAlexaIntent);
        }

        // Any exception here is swallowed, which skips the station refresh after the screens above
        // have already started.
        try {
            boolean hq = StationManager.getInstance().isHq();
            Log.d("HQ/LQ: HQ: " + hq);

            if (listenApp.currentStation != null) {

                // The current station is looked up again by name in the reloaded init feed.
                StationManager.getInstance().setCurrentStation(listenApp.initFeed.getRootStationByName(listenApp.currentStation.getRootAttribute("name")));
                // A playing stream is stopped, reinitialised with the same station's details and
                // restarted. An idle stream is only reinitialised.
                if (listenApp.isPlaying()) {
                    stopStreaming();
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), hq, true);
                    startStreaming();
                } else {
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), hq, true);
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onCancel(DialogFragment dialog) {
        // The register, settings and init feeds are stopped here, and loadingDialog must already
        // have been shown.
        registerFeed.deleteObserver(thisActivity);
        registerFeed.stopFeed();
        settingsFeed.deleteObserver(thisActivity);
        settingsFeed.stopFeed();
        listenApp.initFeed.stopFeed();
        loadingDialog.dismiss();
    }


    @Override
    protected void tint() {
        Log.d("tint()");

    }

    /**
     * Replaces the HTML links so each one opens BrowserActivity without controls and with a
     * localised title.
     */
    private class LinkClick extends ClickableSpan {
        private String mUrl;
        LinkClick(String url) {
            mUrl = url;
        }
        @Override
        public void onClick(View widget) {

            Intent browser = new Intent(thisActivity, BrowserActivity.class);
            browser.putExtra("url", mUrl);
            browser.putExtra("showControls", false);
            // Only an exact match with termsUrl gets the terms title. Every other URL, including
            // any URL when termsUrl is null, gets the privacy title.
            if (mUrl.equals(termsUrl)){
                browser.putExtra("title", listenApp.getLanguageString("settings_account_terms"));
            }else{
                browser.putExtra("title", listenApp.getLanguageString("settings_account_privacy"));
            }

            browser.putExtra("appTint",true);
            startActivity(browser);
        }
    }

}
