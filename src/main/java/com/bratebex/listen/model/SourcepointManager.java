/*
 * isEnabled reads the config flag, and buildGDPRConsentLib creates the consent library for an
 * activity. loadMessage then shows its prompt with texts from the app's language strings, so
 * buildGDPRConsentLib must run first.
 */
package com.bratebex.listen.model;

import android.app.Activity;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.norrilor.serendipity.api.Serendipity;
import com.sourcepoint.cmplibrary.GDPRConsentLib;

/**
 * The user's consent, asked through the consent service when the global config enables it
 * ("sourcepointEnabled"). The answer, given or refused, goes to the Serendipity SDK and its ad
 * personalisation; then the activity hears consentReady().
 */
public class SourcepointManager {

    public interface SourcepointEventHandler {
        void consentReady();
    }

    private static SourcepointManager instance;

    /**
     * Null until buildGDPRConsentLib runs; calling loadMessage before that throws a
     * NullPointerException.
     */
    private GDPRConsentLib consentLib;

    public static SourcepointManager getInstance() {
        if (instance == null) {
            instance = new SourcepointManager();
        }
        return instance;
    }

    public boolean isEnabled() {
        // The literal comes first, so a missing (null) config value counts as disabled rather than
        // throwing.
        return "true".equalsIgnoreCase(ListenMainApplication.getInstance().globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointEnabled"));
    }

    /**
     * @param activity hears consentReady() when it is a SourcepointEventHandler
     */
    public void buildGDPRConsentLib(final Activity activity) {
        consentLib = new GDPRConsentLib(activity, APIManager.getBaseAppId(), new GDPRConsentLib.OnConsentReady() {
            @Override
            public void onConsentReady(boolean granted, boolean asked) {
                ListenMainApplication app = ListenMainApplication.getInstance();
                Serendipity serendipity = new Serendipity(app);
                serendipity.enableNorrilor(granted);
                serendipity.setAdPersonalisation(granted);
                // The SDK session starts only when both granted and asked are true; otherwise only
                // the two flags above change.
                if (granted && asked) {
                    SerendipityManager.getInstance().start(app);
                }
                // The activity is told in both the granted and the refused case, after the flags
                // are set.
                if (activity instanceof SourcepointEventHandler) {
                    ((SourcepointEventHandler) activity).consentReady();
                }
            }
        });
    }

    public void loadMessage() {
        ListenMainApplication app = ListenMainApplication.getInstance();
        consentLib.loadMessage(app.getLanguageString("gdpr_consent_info"), app.getLanguageString("gdpr_consent_dismiss"),
                app.getLanguageString("gdpr_consent_reject"));
    }
}
