/*
 * Serializable model of a notification button with a label and a URI, whose Gson names follow the
 * JSON keys uri and button_text.
 */
package com.norrilor.serendipity.api.notification;

import text.StringFormatter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Object model for SerendipityNotification Button
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class SerendipityNotificationButton implements Serializable {

    // A fixed serial version keeps serialized buttons readable while the fields stay compatible.
    private static final long serialVersionUID = 8222352156857594914L;

    @SerializedName("uri")
    private String uri;

    @SerializedName("button_text")
    private String buttonText;


    // Starts the URI as an empty string, so a button built here has a non-null URI while its text
    // stays null.
    public SerendipityNotificationButton() {
        this.uri = "";
    }


    public String getButtonText() {
        return this.buttonText;
    }



    public String getUri() {
        return this.uri;
    }


    @Override
    public String toString() {
        return StringFormatter.concat(new StringBuilder("SerendipityNotificationButton{buttonText='").append(buttonText)
                .append("', uri='"), uri, "'}");
    }

    // Passes the URI through unchanged, so a null URI stays null here.
    public SerendipityNotificationButton(String buttonText, String uri) {
        this.buttonText = buttonText;
        this.uri = uri;
    }
}
