package com.norrilor.serendipity.internal.servicelayer.serialisable.framework;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a registration: the framework's ids and its token, valid for expiresIn
 * seconds.
 */
public final class FrameworkData {

    @SerializedName("client_id")
    private String clientId;
    @SerializedName("framework_id")
    private String frameworkId;
    @SerializedName("authentication_token")
    private String authenticationToken;
    @SerializedName("expires_in")
    private long expiresIn;

    public String getClientId() {
        return clientId;
    }

    public String getFrameworkId() {
        return frameworkId;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
