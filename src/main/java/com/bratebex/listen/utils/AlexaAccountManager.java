package com.bratebex.listen.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;

/**
 * Links the user's account to the voice assistant, app to app: the assistant's linking page (the
 * alexa_link_url setting) opens with the app's return link, and the assistant answers through that
 * link, scheme://alexa/linked/TOKEN. The token is kept as the refresh token of the link.
 */
public class AlexaAccountManager {

    public static final int STATUS_UNAVAILABLE = 0;
    public static final int STATUS_AVAILABLE = 1;
    public static final int STATUS_LINKED = 2;

    private static final String REFRESH_TOKEN = "alexa_refresh_token";
    private static final String LINKED = "linked";

    private static AlexaAccountManager instance;

    /**
     * STATUS_UNAVAILABLE without a linking page, else whether the account is linked.
     */
    public int status = STATUS_UNAVAILABLE;

    public static AlexaAccountManager getInstance() {
        if (instance == null) {
            instance = new AlexaAccountManager();
        }
        ListenMainApplication app = ListenMainApplication.getInstance();
        instance.status = app.getString(R.string.alexa_link_url).isEmpty() ? STATUS_UNAVAILABLE
                : app.settings.contains(REFRESH_TOKEN) ? STATUS_LINKED : STATUS_AVAILABLE;
        return instance;
    }

    /**
     * Opens the assistant's linking page, which answers to the app's return link.
     */
    public Intent getAlexaAppToAppIntent(Context context) {
        String returnLink = context.getString(R.string.url_scheme) + "://alexa/" + LINKED;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.alexa_link_url))
                .buildUpon().appendQueryParameter("redirect_uri", returnLink).build());
    }

    /**
     * The assistant's answer waiting among the app's links, or null.
     */
    public DeepLink getLink() {
        DeepLink link = DeepLinkManager.getInstance().getDeepLink();
        if (link != null && link.action == DeepLink.Action.ALEXA_FLOW && LINKED.equals(link.segment1) && link.segment2 != null) {
            return link;
        }
        return null;
    }

    /**
     * Completes the link the assistant answered with.
     */
    public void linkAppToApp() {
        DeepLink link = getLink();
        if (link != null) {
            ListenMainApplication app = ListenMainApplication.getInstance();
            app.settings.set(REFRESH_TOKEN, link.segment2);
            app.settings.save();
            DeepLinkManager.getInstance().clearLink();
            status = STATUS_LINKED;
        }
    }
}
