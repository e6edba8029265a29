/*
 * Reads the logout answer's two flags and its message, then notifies observers with the raw JSON
 * object rather than with this feed.
 */
package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.JSONFeed;

import org.json.JSONObject;

/**
 * The answer to a logout: {"loggedOut": true, "error": false, "popupMessage": "..."}.
 */
public class LogoutFeed extends JSONFeed {

    public boolean error = false;
    public boolean loggedOut = false;
    public String popupMessage;

    @Override
    public void parseData(JSONObject data) {
        error = data.optBoolean("error");
        loggedOut = data.optBoolean("loggedOut");
        // optString gives an empty string, not null, when the key is missing.
        popupMessage = data.optString("popupMessage");
        setChanged();
        notifyObservers(data);
    }
}
