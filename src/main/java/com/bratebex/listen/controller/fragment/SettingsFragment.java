/*
 * Builds the settings page from a layout, giving each control a language string and a click or
 * change handler. Login opens LoginActivity for a result; logout and premium go to the host; two
 * switches write to app.settings; the region button opens the region screen; terms and privacy
 * open a BrowserFragment on top. Whether the switches show depends on the init feed's settings
 * item, and the region button depends on the current station having several locations. onResume
 * refreshes the account buttons, premium buttons and region label, since logging in, buying and
 * choosing a region happen on other screens.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.model.StationManager;

/**
 * The settings tab: log in or out, premium, autoplay, stream quality, the station's region, and
 * the terms and privacy pages.
 */
public class SettingsFragment extends ListenFragment {

    protected static SettingsFragment instance = null;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static SettingsFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        Button btnLogin = rootView.findViewById(R.id.btnLogin);
        btnLogin.setText(app.getLanguageString("settings_account_login"));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag tells LoginActivity it was opened from settings.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("fromSettings", true);
                // The request is started from the activity, so the result with code 1234 reaches
                // the activity's handler, not this fragment's.
                getActivity().startActivityForResult(intent, 1234);
            }
        });

        Button btnLogout = rootView.findViewById(R.id.btnLogout);
        btnLogout.setText(app.getLanguageString("settings_account_logout"));
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).logout();
            }
        });

        Button btnPremium = rootView.findViewById(R.id.btnPremium);
        btnPremium.setText(app.getLanguageString("settings_premium_upgrade"));
        btnPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPremiumDialog(0);
            }
        });

        // "autoplay" 0 resumes the last episode when the app starts
        Switch swAutoplay = rootView.findViewById(R.id.swAutoplay);
        swAutoplay.setText(app.getLanguageString("settings_autoplay"));
        swAutoplay.setVisibility(app.initFeed.settingsItem.autoplay ? View.VISIBLE : View.GONE);
        // The switch is on only when the key exists and holds 0; a missing key shows it off.
        swAutoplay.setChecked(app.settings.contains("autoplay") && app.settings.getInt("autoplay") == 0);
        swAutoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The mapping is inverted: on stores 0 and off stores 1, matching the check above.
                app.settings.set("autoplay", isChecked ? 0 : 1);
                app.settings.save();
            }
        });

        // A station that plays starts again in the quality chosen
        Switch swHqStreams = rootView.findViewById(R.id.swHqStreams);
        swHqStreams.setText(app.getLanguageString("settings_hq_streams"));
        swHqStreams.setVisibility(app.initFeed.settingsItem.hqOptions ? View.VISIBLE : View.GONE);
        // The shown state comes from StationManager.isHq, while a change is stored as a boolean
        // under StationManager.HQ_SETTING.
        swHqStreams.setChecked(StationManager.getInstance().isHq());
        swHqStreams.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.settings.set(StationManager.HQ_SETTING, isChecked);
                app.settings.save();
                // With nothing playing, or no current station, the choice is only saved for the
                // next play.
                if (app.isPlaying() && app.currentStation != null) {
                    StationManager.getInstance().play(app.currentStation);
                }
            }
        });

        Button btnRegion = rootView.findViewById(R.id.btnRegion);
        // The condition is checked once, when the view is built. The button's label is set in
        // onResume.
        if (app.currentStation != null && app.currentStation.hasMultipleLocations()) {
            btnRegion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListenActivity) getActivity()).startRegionActivity(app.currentStation, true);
                }
            });
        } else {
            // Stations with a single location, or no current station at all, get no region button.
            btnRegion.setVisibility(View.GONE);
        }

        Button btnTerms = rootView.findViewById(R.id.btnTerms);
        btnTerms.setText(app.getLanguageString("settings_account_terms"));
        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(app.getTermsUrl(), app.getLanguageString("settings_account_terms"));
            }
        });

        Button btnPrivacy = rootView.findViewById(R.id.btnPrivacy);
        btnPrivacy.setText(app.getLanguageString("settings_account_privacy"));
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(app.getPrivacyUrl(), app.getLanguageString("settings_account_privacy"));
            }
        });

        instance = this;
        return rootView;
    }

    /**
     * Both the terms page and the privacy page open through this, as a BrowserFragment faded in
     * over the settings.
     */
    private void openPage(String url, String title) {
        BrowserFragment browserFragment = BrowserFragment.newInstance();
        browserFragment.setUrl(url);
        browserFragment.setTitle(title);
        addFragmentOnTopWithFade(browserFragment, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both refreshes run on every resume, because logging in and buying happen in other
        // activities.
        updateAccountButtons();
        updatePremiumButtons();
        // the region chosen on the region screen shows when this page comes back
        if (app.currentStation != null && app.currentStation.hasMultipleLocations()) {
            ((Button) rootView.findViewById(R.id.btnRegion)).setText(app.getLanguageString("settings_region") + " " + app.currentStation.getAttribute("name"));
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    public void updateAccountButtons() {
        boolean loggedIn = app.isUserLoggedIn();
        // Exactly one of the two buttons is visible: login when logged out, logout when logged in.
        rootView.findViewById(R.id.btnLogin).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.btnLogout).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    /**
     * A premium user sees the status, others the way to premium; nothing shows when the app has
     * no premium.
     */
    public void updatePremiumButtons() {
        boolean premium = app.isUserPremium();
        TextView txtPremium = rootView.findViewById(R.id.txtPremium);
        txtPremium.setText(app.getLanguageString("settings_premium_active"));
        // The status text is set whether or not it is shown. For example, a user who is not
        // premium, in an app that has premium, gets the upgrade button and a hidden status.
        txtPremium.setVisibility(app.isAppPremium() && premium ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btnPremium).setVisibility(app.isAppPremium() && !premium ? View.VISIBLE : View.GONE);
    }

    /**
     * The layout's root view is cast, so fragment_settings must have a ScrollView as its root.
     */
    public void scrollToTop() {
        ((ScrollView) rootView).smoothScrollTo(0, 0);
    }
}
