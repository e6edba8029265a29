/*
 * Collects name, age, gender, password and terms consent for a new account tied to an email passed
 * in the intent, then posts them as a form to the register URL. Every edit in the form runs
 * check() through the shared textWatcher, which enables or greys out the create button; a second
 * watcher rates the password's strength. A tap on the button repeats the checks and shows a toast
 * for the first one that fails. If all pass it creates the account; if only the terms box is
 * unticked it hands the entered values to AccountSetupTermsActivity. The register feed, then the
 * shared init feed, answer through update(). After that the hidden web view loads, and
 * onHiddenWebViewLoaded picks the next screen and rebuilds the current stream.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.ProgressDialogFragment;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Implements ProgressDialogListener so that cancelling the loading dialog shown by createAccount
 * reaches onCancel.
 */
public class AccountSetupActivity extends ListenActivity implements ProgressDialogFragment.ProgressDialogListener {

    private static final String TAG = "AccountSetupActivity";

    /**
     * Filled in onCreate from listenApp. LinkClick compares each clicked URL with termsUrl to pick
     * the browser title, so any link that does not match it is titled as the privacy page.
     */
    private String termsUrl = null;
    private String privacyUrl = null;

    /**
     * Shared by checkPassword, checkPasswordStrength, the strength label and the button's toast
     * choice, so changing it moves all four together.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private TextView txtPasswordStrength;
    private EditText edtPassword;

    /**
     * Created on every createAccount call; it is dismissed on a register error and in onCancel.
     */
    private ProgressDialogFragment loadingDialog;

    /**
     * Starts in the disabled colour. Only the check() results in textWatcher and onCheckboxClicked
     * change its colour and enabled state afterwards.
     */
    private CardView btnCreateAccount;

    /**
     * Used only for the register POST. This activity observes it from startRegisterFeed until its
     * first update, which removes every observer.
     */
    private InitFeed registerFeed = new InitFeed();

    /**
     * Read from the intent; the screen has no field for it. It is sent in the form and also
     * forwarded to the terms screen.
     */
    private String email = null;
    /**
     * Defaults to false when the extra is absent. When true, onHiddenWebViewLoaded also starts the
     * intent from AlexaAccountManager.
     */
    private Boolean linkAlexa = false;

    // Spinner selected
    AdapterView.OnItemSelectedListener genderSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String selectedItem = parent.getSelectedItem().toString();
            // The spinner entries are localized labels, so the custom field appears only when the
            // shown text equals the same "create_account_gender_custom" string that onCreate added
            // to the list.
            if (selectedItem != null && selectedItem.equals(listenApp.getLanguageString("create_account_gender_custom"))) {
                findViewById(R.id.lytGenderCustomContainer).setVisibility(View.VISIBLE);
            } else { // Hide custom gender if not selected
                findViewById(R.id.lytGenderCustomContainer).setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_account_setup);

        // Check framework was initialised correctly
        if (app == null || !app.frameworkInitialised)
            return;

        findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

        setTitle(listenApp.getLanguageString("access_account_setup_page"));

        AnalyticsManager.getInstance().sendPageView("/login/register/");

        email = getIntent().getExtras().getString("email");

        findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));

        // Forwarded unchanged to AccountSetupTermsActivity and read again in
        // onHiddenWebViewLoaded.
        linkAlexa = getIntent().getBooleanExtra("linkAlexa", false);

        btnCreateAccount = findViewById(R.id.btnCreateAccount);
        // The colour is set here, but enabling waits until check() first passes in a watcher or
        // checkbox handler.
        btnCreateAccount.setCardBackgroundColor(this.getResources().getColor(R.color.onboarding_button_disabled));

        TextView txtButtonTitle = findViewById(R.id.txtButtonTitle);
        txtButtonTitle.setTextColor(listenApp.getAppSemiColor());

        EditText edtName = findViewById(R.id.edtName);
        edtName.setContentDescription(listenApp.getLanguageString("access_account_setup_name_edit"));
        // Name, age, password and custom gender all share textWatcher, so an edit in any of them
        // re-runs the whole check().
        edtName.addTextChangedListener(textWatcher);

        EditText edtAge = findViewById(R.id.edtAge);
        edtAge.setContentDescription(listenApp.getLanguageString("access_account_setup_age_edit"));
        edtAge.addTextChangedListener(textWatcher);

        edtPassword = findViewById(R.id.edtPassword);
        edtPassword.setContentDescription(listenApp.getLanguageString("access_account_setup_password_edit"));
        edtPassword.addTextChangedListener(textWatcher);

        // The show/hide choice is read from persisted settings, so the mode picked with the eye
        // button carries over between visits. The input type, icon and accessibility text are set
        // to match it.
        if (app.settings.getBoolean("showPassword")) {
            app.settings.set("showPassword", true);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // The typeface is applied after setInputType so that the field keeps the app font in
            // both modes.
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
            findViewById(R.id.btnCheck).setContentDescription(listenApp.getLanguageString("access_login_hide_password_button"));
        } else {
            app.settings.set("showPassword", false);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
            findViewById(R.id.btnCheck).setContentDescription(listenApp.getLanguageString("access_login_show_password_button"));
        }
        // The password field carries two watchers: textWatcher for the button state and
        // passwordWatcher for the strength label.
        edtPassword.addTextChangedListener(passwordWatcher);

        txtPasswordStrength = findViewById(R.id.txtPasswordStrength);
        txtPasswordStrength.setTextColor(getResources().getColor(R.color.white_transparent_40pct));

        Spinner spiGender = findViewById(R.id.spiGender);
        List<String> list = new ArrayList<String>();
        // The blank first entry is the initial selection, and checkGender rejects it, so the user
        // must choose an entry.
        list.add("");
        list.add(listenApp.getLanguageString("create_account_gender_woman"));
        list.add(listenApp.getLanguageString("create_account_gender_man"));
        String limitGenderOptions = listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "limitGenderOptions");

        // Extra gender options only when the limit flag is missing or "false"
        boolean showAllGenderOptions = true;
        // For example, a missing value or "false" gives six entries. "true", or any other string,
        // leaves three: blank, woman and man.
        if (limitGenderOptions != null && !limitGenderOptions.equals("false")) {
            showAllGenderOptions = false;
        }

        if (showAllGenderOptions) {
            list.add(listenApp.getLanguageString("create_account_gender_non_binary"));
            list.add(listenApp.getLanguageString("create_account_gender_not_say"));
            list.add(listenApp.getLanguageString("create_account_gender_custom"));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.row_spinner_item, list);
        dataAdapter.setDropDownViewResource(R.layout.row_spinner_dropdown_item);
        spiGender.setAdapter(dataAdapter);
        spiGender.setOnItemSelectedListener(genderSelectedListener);

        ((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("account_setup_header"));
        ((TextView) findViewById(R.id.txtAccountSetupInfo)).setText(listenApp.getLanguageString("account_setup_info").replace("#APP_NAME#", app.config.getValue("text", "appName")));
        ((TextView) findViewById(R.id.txtPasswordStrength)).setText(listenApp.getLanguageString("account_setup_password_strength_none"));

        // Gender custom
        EditText edtGenderCustom = findViewById(R.id.edtGenderCustom);
        edtGenderCustom.addTextChangedListener(textWatcher);
        // The filter only shows or hides the warning label. It returns null, so typed text is
        // always accepted as entered.
        edtGenderCustom.setFilters(new InputFilter[]{filter});

        ((TextView) findViewById(R.id.txtName)).setText(listenApp.getLanguageString("create_account_name_label"));
        ((TextView) findViewById(R.id.txtAge)).setText(listenApp.getLanguageString("create_account_age_label"));
        ((TextView) findViewById(R.id.txtGender)).setText(listenApp.getLanguageString("create_account_gender_label"));
        ((TextView) findViewById(R.id.txtGenderCustom)).setText(listenApp.getLanguageString("create_account_gender_custom_label"));
        ((TextView) findViewById(R.id.txtPassword)).setText(listenApp.getLanguageString("create_account_password_label"));

        // Terms
        TextView txtAccountSetupTermsInfo = findViewById(R.id.txtAccountSetupTermsInfo);
        // Placeholders are replaced one at a time. If a URL lookup throws, the exception is
        // swallowed and any placeholder not yet replaced stays in the text; termsUrl or privacyUrl
        // then stays null.
        String terms = listenApp.getLanguageString("account_setup_terms_info");
        try {
            termsUrl = listenApp.getTermsUrl();
            terms = terms.replace("#TERMS_URL#", termsUrl);
            privacyUrl = listenApp.getPrivacyUrl();
            terms = terms.replace("#PRIVACY_URL#", privacyUrl);
        } catch (Exception e) {

        }
        // Html.fromHtml turns each anchor in the localized string into a URLSpan, which the block
        // below replaces.
        txtAccountSetupTermsInfo.setText(Html.fromHtml(terms));

        // Without LinkMovementMethod the TextView would not pass taps to the clickable spans.
        txtAccountSetupTermsInfo.setMovementMethod(LinkMovementMethod.getInstance());

        // Replace URL spans with in-app link handlers
        CharSequence termsText = txtAccountSetupTermsInfo.getText();
        if (termsText instanceof Spannable) {
            int length = termsText.length();
            Spannable spannable = (Spannable) txtAccountSetupTermsInfo.getText();
            // The spans are read from the original text because clearSpans below wipes the copy.
            // The start and end offsets are taken from the original as well.
            URLSpan[] urlSpans = spannable.getSpans(0, length, URLSpan.class);
            SpannableStringBuilder builder = new SpannableStringBuilder(termsText);
            // clearSpans removes every span, so styling from the HTML is dropped too and only the
            // link ranges are restored, as LinkClick spans.
            builder.clearSpans();
            for (URLSpan urlSpan : urlSpans) {
                builder.setSpan(new LinkClick(urlSpan.getURL()), spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            txtAccountSetupTermsInfo.setText(builder);
        }

        // Button
        txtButtonTitle.setText(listenApp.getLanguageString("create_account_button"));
        // The click handler is attached to lytButton, not to the CardView held in
        // btnCreateAccount.
        findViewById(R.id.lytButton).setOnClickListener(onCreateAccountButtonListener);
        findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("access_account_setup_create_account_button", "access_suffix_button"));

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and just closes the screen; anything entered is discarded.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Go back
    public void onBackButtonListener(View v) {
        // Finishes the activity without keeping the entered values.
        finish();
    }

    // Show/hide password text
    public void onCheckButtonListener(View v) {
        Log.d("onCheckButtonListener()");
        Log.d("showPassword: " + app.settings.getBoolean("showPassword"));
        // Flips the persisted flag and applies the matching input type, icon and accessibility
        // text. The flag is saved so the next onCreate starts in the same mode.
        if (app.settings.getBoolean("showPassword")) {
            app.settings.set("showPassword", false);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
            findViewById(R.id.btnCheck).setContentDescription(listenApp.getLanguageString("access_login_show_password_button"));
        } else {
            app.settings.set("showPassword", true);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
            findViewById(R.id.btnCheck).setContentDescription(listenApp.getLanguageString("access_login_hide_password_button"));
        }
        app.settings.save();
    }

    // Why Ask Button
    public void onWhyAskButtonListener(View v) {
        Log.d("onWhyAskButtonListener()");
        TextView txtAccountSetupGenderWhyInfo = findViewById(R.id.txtAccountSetupGenderWhyInfo);

        // The text is set on every tap before visibility is toggled, so it always shows the
        // current localized string.
        txtAccountSetupGenderWhyInfo.setText(listenApp.getLanguageString("account_setup_gender_why_ask_info"));

        if (txtAccountSetupGenderWhyInfo.getVisibility() == View.VISIBLE)
            txtAccountSetupGenderWhyInfo.setVisibility(View.GONE);
        else
            txtAccountSetupGenderWhyInfo.setVisibility(View.VISIBLE);
    }

    // Why Ask Age Button
    public void onWhyAgeButtonListener(View v) {
        Log.d("onWhyAgeButtonListener()");
        TextView txtAccountSetupAgeWhyInfo = findViewById(R.id.txtAccountSetupAgeWhyInfo);

        // Same toggle as the gender explanation, applied to the age explanation.
        txtAccountSetupAgeWhyInfo.setText(listenApp.getLanguageString("account_setup_age_why_ask_info"));

        if (txtAccountSetupAgeWhyInfo.getVisibility() == View.VISIBLE) {
            txtAccountSetupAgeWhyInfo.setVisibility(View.GONE);
        } else
            txtAccountSetupAgeWhyInfo.setVisibility(View.VISIBLE);
    }

    // Check boxes
    public void onCheckboxClicked(View view) {
        // check() includes checkTerms, so ticking or unticking the box can be the change that
        // enables or disables the button.
        if (check()) {
            btnCreateAccount.setCardBackgroundColor(this.getResources().getColor(R.color.onboarding_button_enabled));

            TextView txtButtonTitle = findViewById(R.id.txtButtonTitle);
            txtButtonTitle.setTextColor(listenApp.getAppColor());
            btnCreateAccount.setEnabled(true);
        } else {
            btnCreateAccount.setCardBackgroundColor(this.getResources().getColor(R.color.onboarding_button_disabled));

            TextView txtButtonTitle = findViewById(R.id.txtButtonTitle);
            txtButtonTitle.setTextColor(listenApp.getAppSemiColor());
            btnCreateAccount.setEnabled(false);
        }
    }

    // Create new account
    public void createAccount() {
        android.util.Log.d(TAG, "onCreateAccountButtonListener()");
        // Show loading dialog
        loadingDialog = new ProgressDialogFragment();
        // The dialog is shown before the request is built. Only a register error or onCancel
        // dismisses it here.
        loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        FormBody.Builder builder = new FormBody.Builder();
        // UDID
        builder.add("udid", Installation.id(getApplicationContext()));
        // App
        builder.add("appid", APIManager.getAppId());

        // getLocation falls back to the saved "LastLocation" setting. When that is null too, the
        // field is omitted from the form.
        String location = getLocation();
        if (location != null)
            builder.add("location", location);

        builder.add("fullname", getName());
        // Email
        builder.add("email", email);
        // The age goes as the raw text the click handler already parsed and checked to lie in
        // 16–120.
        builder.add("age", getAge());
        builder.add("password", getPassword());

        // Sends the single-letter code or the "o"-prefixed custom text from getGenderEncoded, not
        // the displayed label.
        builder.add("gender", getGenderEncoded());

        RequestBody postData = builder.build();

        // The response arrives later in update(), in the registerFeed branch.
        startRegisterFeed(APIManager.getRegisterUrl(), postData);
    }

    // Terms not agreed here: the terms screen asks for consent and registers
    private void startTermsActivity() {
        // The terms screen gets every entered value, the raw password included, so it can register
        // once the user consents.
        Intent intent = new Intent(thisActivity, AccountSetupTermsActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("name", getName());
        intent.putExtra("password", getPassword());
        intent.putExtra("gender", getGenderEncoded());
        intent.putExtra("age", getAge());
        intent.putExtra("linkAlexa", linkAlexa);
        startActivity(intent);
    }

    ////// TEXT WATCHER //////

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // txtPasswordStrength is assigned after this watcher is attached, hence the null
            // check.
            if (txtPasswordStrength != null) {
                if (s.length() < MIN_PASSWORD_LENGTH) {
                    txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_none"));
                } else {
                    // The bands below are inclusive. For example, "abcdef" scores 20 (poor),
                    // "abc123" scores 47 (ok), "Abcdef12" scores 75 (good) and "Abcdef12!?" scores
                    // 105 (best).
                    int passwordStrength = checkPasswordStrength(s.toString());
                    if (passwordStrength <= 25) {
                        txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_poor"));
                    } else if (passwordStrength <= 50) {
                        txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_ok"));
                    } else if (passwordStrength <= 75) {
                        txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_good"));
                    } else
                        txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_best"));
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-evaluates the whole form on each keystroke in any of the four fields that share
            // this watcher.
            if (btnCreateAccount != null) {
                if (check()) {
                    btnCreateAccount.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));

                    TextView txtButtonTitle = findViewById(R.id.txtButtonTitle);
                    txtButtonTitle.setTextColor(listenApp.getAppColor());
                    btnCreateAccount.setEnabled(true);
                } else {
                    btnCreateAccount.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));

                    TextView txtButtonTitle = findViewById(R.id.txtButtonTitle);
                    txtButtonTitle.setTextColor(listenApp.getAppSemiColor());
                    btnCreateAccount.setEnabled(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    ////// CHECKS //////

    private View.OnClickListener onCreateAccountButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Checks run in a fixed order: name, password, age, gender, terms. Only the first
            // failure gets a toast.
            if (checkName()) {
                String password = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
                if (checkPassword()) {

                    //////   AGE   /////
                    try {
                        // An empty or non-numeric age makes parseInt throw, and the catch below
                        // shows age warning 1.
                        int age = Integer.parseInt(((EditText) findViewById(R.id.edtAge)).getText().toString());
                        // Bounds are inclusive, 16 to 120, the same as checkAge, so the button
                        // state and this tap agree.
                        if (age < 16) {
                            Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning2"), Toast.LENGTH_SHORT).show();
                        } else if (age > 120) {
                            Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning3"), Toast.LENGTH_SHORT).show();
                        } else {
                            if (checkGender()) {
                                if (checkTerms()) {
                                    createAccount(); // CREATE NEW ACCOUNT
                                } else {
                                    Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_terms_warning"), Toast.LENGTH_SHORT).show();
                                    // With the terms unticked, no account is created here. The
                                    // user is sent to the terms screen with the entered values.
                                    startTermsActivity();
                                }
                            } else
                                Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_gender_warning"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning1"), Toast.LENGTH_SHORT).show();
                    }
                } else if (password.length() < MIN_PASSWORD_LENGTH)
                    Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_create_password_minimum"), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_password_warning"), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_name_warning"), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Scores a password by length and character classes. Each character counts in exactly one
     * class: digit, lowercase, uppercase, or any other defined Unicode character (spaces and
     * punctuation count as special). The highest possible score is 25+10+10+25+25+10 = 105.
     */
    private int checkPasswordStrength(String password) {
        int counter = 0;
        int nUpper = 0;
        int nLower = 0;
        int nNumbers = 0;
        int nSpecial = 0;

        for (int i = 0; i < password.length(); i++) {
            if (Character.isDigit(password.charAt(i))) {
                nNumbers++;
            } else if (Character.isLowerCase(password.charAt(i))) {
                nLower++;
            } else if (Character.isUpperCase(password.charAt(i))) {
                nUpper++;
            } else if (Character.isDefined(password.charAt(i))) {
                nSpecial++;
            }
        }

        // Passwords with less than 6 chars are automatically rated as Poor.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return 0;
        }

        // 10 Points for length between 6 and 7
        if (password.length() >= MIN_PASSWORD_LENGTH && password.length() <= 7) {
            counter += 10;
        } else if (password.length() >= 8) {
            counter += 25;
        }

        // 10 Points for Lower Case characters
        if (nLower > 0) {
            counter += 10;
        }
        // 10 Points for Upper Case characters
        if (nUpper > 0) {
            counter += 10;
        }

        // 10 Points for one number, 25 for more
        if (nNumbers == 1) {
            counter += 10;
        } else if (nNumbers > 1) {
            counter += 25;
        }
        // 10 Points for one special character, 25 for more
        if (nSpecial == 1) {
            counter += 10;
        } else if (nSpecial > 1) {
            counter += 25;
        }

        // 2 points for a letter/digit combo
        if (nNumbers > 0) {
            if (nLower > 0 || nUpper > 0) {
                int bonus = 2;

                // 5 points instead if it has both lower and upper case
                if (nLower > 0 && nUpper > 0) {
                    bonus = 5;
                    // 10 points instead if it also has special chars
                    if (nSpecial > 0) {
                        bonus = 10;
                    }
                }

                counter += bonus;
            }
        }

        return counter;
    }

    private boolean checkName() {
        String name = ((EditText) findViewById(R.id.edtName)).getText().toString();
        // Any non-empty text passes, including text that is only spaces.
        return (name.length() > 0);
    }

    private boolean checkAge() {
        boolean validAge;
        try {
            // For example, "16" and "120" pass, while "15", "121", "" and "abc" fail; the last two
            // fail through the parse exception.
            int age = Integer.parseInt(((EditText) findViewById(R.id.edtAge)).getText().toString());
            if (age < 16)
                validAge = false;
            else if (age > 120)
                validAge = false;
            else {
                validAge = true;
            }
        } catch (Exception e) {
            validAge = false;
        }
        return validAge;
    }

    private boolean checkGender() {

        // Matches the shown text against the localized labels, so the outcome depends on the
        // current language strings.
        String gender = ((Spinner) findViewById(R.id.spiGender)).getSelectedItem().toString();

        if (gender == null || gender.equals("")) {
            return false;
        } else if (gender != null && gender.equals(listenApp.getLanguageString("create_account_gender_custom"))) {
            // Check if custom gender is filled
            String genderCustom = ((EditText) findViewById(R.id.edtGenderCustom)).getText().toString();
            // When "custom" is selected, the custom text must also be non-empty.
            if (genderCustom != null && genderCustom.length() > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    private boolean checkPassword() {
        String password = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return false;
        } else if (checkPasswordStrength(password) <= 20) // passwords weaker than "ok"
            return false;
        return true;
    }

    private boolean checkTerms() {
        return ((CheckBox) findViewById(R.id.chkAgree)).isChecked();
    }

    private boolean check() {
        // The checks short-circuit left to right, so later ones, including the strength scoring,
        // run only when earlier ones pass.
        return (checkName() && checkAge() && checkGender() && checkPassword() && checkTerms());
    }

    private String getName() {
        return ((EditText) findViewById(R.id.edtName)).getText().toString();
    }

    private String getAge() {
        return ((EditText) findViewById(R.id.edtAge)).getText().toString();
    }

    private String getGender() {
        String gender = ((Spinner) findViewById(R.id.spiGender)).getSelectedItem().toString();
        // A custom selection is replaced by the typed text. If that is empty, the custom label
        // itself is kept, and getGenderEncoded then sends it as "o" plus the label.
        if (gender != null && gender.equals(listenApp.getLanguageString("create_account_gender_custom"))) {
            gender = ((EditText) findViewById(R.id.edtGenderCustom)).getText().toString();
            if (gender.isEmpty()) {
                gender = listenApp.getLanguageString("create_account_gender_custom");
            }
        }
        return gender;
    }

    // Encode gender as f/m/n/u, or "o" followed by the custom gender.
    // Send "u" when there is no gender
    private String getGenderEncoded() {
        String gender = getGender();
        if (gender != null) {
            // The comparisons ignore case. For example, the woman label gives "f", while custom
            // text "Agender" gives "oAgender". Custom text equal to a fixed label, ignoring case,
            // is sent as that label's code.
            if (gender.equalsIgnoreCase(listenApp.getLanguageString("create_account_gender_woman")))
                return "f";
            else if (gender.equalsIgnoreCase(listenApp.getLanguageString("create_account_gender_man")))
                return "m";
            else if (gender.equalsIgnoreCase(listenApp.getLanguageString("create_account_gender_non_binary")))
                return "n";
            else if (gender.equalsIgnoreCase(listenApp.getLanguageString("create_account_gender_not_say")))
                return "u";
            else {
                return "o" + gender;
            }
        }
        return "u";
    }

    private String getPassword() {
        return ((EditText) findViewById(R.id.edtPassword)).getText().toString();
    }

    private String getLocation() {
        if (app.currentLocation == null) {
            // May be null when no location was ever saved; createAccount then leaves the field
            // out.
            return app.settings.getString("LastLocation");
        } else
            return app.currentLocation.getLatitude() + "," + app.currentLocation.getLongitude();
    }

    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            TextView txtGenderCustomNoSpecialChars = findViewById(R.id.txtGenderCustomNoSpecialChars);

            // Only the newly inserted text in source is examined, so the warning reflects the
            // latest insertion. A deletion passes an empty source and hides the warning.
            if (containsSpecialCharacters(source.toString())) {
                txtGenderCustomNoSpecialChars.setVisibility(View.VISIBLE);
            } else {
                txtGenderCustomNoSpecialChars.setVisibility(View.GONE);
            }

            return null;
        }
    };

    private boolean containsSpecialCharacters(String displayName) {
        for (int i = 0; i < displayName.length(); i++) {
            // Only letters and hyphens are allowed. For example, "Non-binary" passes, while "two
            // spirit" is flagged for its space, and so is any text with a digit.
            if (!Character.isLetter(displayName.charAt(i)) && displayName.charAt(i) != '-')
                return true;
        }
        return false;
    }

    ////// RECEIVER(s) //////

    @Override
    public void update(Observable observable, Object data) {

        // The base handler runs first for every observable; the branches below only add this
        // screen's handling of the two feeds.
        super.update(observable, data);

        // Observable FEED has been updated
        if (observable == registerFeed) {

            Log.d("REG observable == registerFeed");

            // The feed is stopped and every observer removed before the result is read, so this
            // branch runs once per startRegisterFeed.
            registerFeed.stopFeed();
            registerFeed.deleteObservers();

            if (registerFeed.error) {
                // The toast and dismiss go through runOnUiThread, so they run on the UI thread
                // whichever thread delivered the update. The user stays on the form and can try
                // again.
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(thisActivity, registerFeed.toastMessage, Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }
                });
                return;
            } else {
                // Store user ID
                app.settings.set("userIdv9", registerFeed.getUserId());
                app.settings.save();

                AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(app.settings.getString("userIdv9"));
                SerendipityManager.getInstance().updateMetadata();
                RevenueCatManager.getInstance().login(app.settings.getString("userIdv9"), listenApp.initFeed.getBrandCode());

                // Fetching init with the new user id leads to the second branch below. The
                // subscription, bookmark and listening feeds are started at the same time.
                startInitFeed(APIManager.getInitUrl(app.currentLocation, registerFeed.getUserId()));
                SubscriptionsManager.getInstance().startSubscriptionsFeed();
                BookmarkManager.getInstance().startSubscriptionsFeed();
                ListeningManager.getInstance().startSubscriptionsFeed();

            }

        }
        // Observable FEED has been updated
        else if (observable == listenApp.initFeed) {

            Log.d("REG observable == listenApp.initFeed");

            AnalyticsManager.getInstance().sendEvent("login", "registered", null, 0L);

            // Detaching here stops later init refreshes from repeating the registered event and
            // the navigation.
            listenApp.initFeed.deleteObserver(this);

            // POP LOGIN ACTIVITY / LOAD MAIN ACTIVITY
            loadHiddenWebView();
        }
    }


    ////// REGISTER FEED //////

    private void startRegisterFeed(String urlStr, RequestBody postData) {

        // Stopped before being reconfigured, then this activity is added as an observer so the
        // response reaches update().
        registerFeed.stopFeed();
        registerFeed.addObserver(thisActivity);
        registerFeed.setUpdateInterval(-1);
        registerFeed.setMaxLoadErrors(0);

        registerFeed.setUrl(urlStr);
        registerFeed.setPostData(postData);

        registerFeed.startFeed();
    }

    ////// INIT FEED //////

    private void startInitFeed(String urlStr) {

        Log.d("REG startInitFeed()");

        // Follows the same stop, observe and start sequence as startRegisterFeed, but on the
        // app-wide init feed that other screens may also use.
        listenApp.initFeed.stopFeed();
        listenApp.initFeed.addObserver(thisActivity);
        listenApp.initFeed.setUpdateInterval(-1);
        listenApp.initFeed.setMaxLoadErrors(0);

        listenApp.initFeed.setUrl(urlStr);

        listenApp.initFeed.startFeed();
    }

    @Override
    public void onHiddenWebViewLoaded() {

        Log.d("AUTH onHiddenWebViewLoaded()");

        // If premium screen is open adapt accordingly
        if (PremiumActivity.isOpen) {
            Intent premiumIntent = new Intent(thisActivity, PremiumActivity.class);
            premiumIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            premiumIntent.putExtra("FromLogin", true);
            startActivity(premiumIntent);
        } else {
            if (NowPlayingActivity.isOpen) { // If now playing screen is open
                Intent mainIntent = new Intent(thisActivity, NowPlayingActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            } else {
                // Open video event screen if flagged or main screen
                boolean showEventFlow = getIntent().getBooleanExtra("showEventFlow", false);
                Intent mainIntent = new Intent(thisActivity, showEventFlow ? VideoEventActivity.class : listenApp.getMainActivityClass());
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }
        }

        // Send Alexa success callbacks if coming from setup flow
        if (linkAlexa) {
            // Started after the main navigation intent, only when this screen was opened with
            // linkAlexa set.
            Intent alexaIntent = AlexaAccountManager.getInstance().getAlexaAppToAppIntent(this);
            startActivity(alexaIntent);
        }

        try {
            // Change stream (after log in) to HQ if appropriate
            boolean stationIsHq = StationManager.getInstance().isHq();
            Log.d("HQ/LQ: HQ: " + stationIsHq);

            if (listenApp.currentStation != null) {
                // The current station is looked up again by name in the fresh init feed. If audio
                // is playing it is stopped, the stream is rebuilt with the HQ choice, and playback
                // restarts; otherwise the stream is only rebuilt. Any exception here is swallowed.
                StationManager.getInstance().setCurrentStation(listenApp.initFeed.getRootStationByName(listenApp.currentStation.getRootAttribute("name")));
                if (listenApp.isPlaying()) {
                    stopStreaming();
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), stationIsHq, true);
                    startStreaming();
                } else
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), stationIsHq, true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        // Stops the shared init feed and closes the dialog; the user stays on the form.
        listenApp.initFeed.stopFeed();
        loadingDialog.dismiss();
    }

    /**
     * Opens the terms and privacy links in BrowserActivity with controls hidden, instead of
     * handing them to an external app.
     */
    private class LinkClick extends ClickableSpan {
        private String mUrl;

        LinkClick(String url) {
            this.mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(thisActivity, BrowserActivity.class);
            intent.putExtra("url", mUrl);
            intent.putExtra("showControls", false);
            // Only an exact match with termsUrl gets the terms title; every other link is titled
            // as privacy.
            if (mUrl.equals(termsUrl))
                intent.putExtra("title", listenApp.getLanguageString("settings_account_terms"));
            else
                intent.putExtra("title", listenApp.getLanguageString("settings_account_privacy"));
            intent.putExtra("appTint", true);
            startActivity(intent);
        }
    }

    @Override
    protected void tint() {
        Log.d("tint()");
    }

}
