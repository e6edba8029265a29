package com.norrilor.serendipity.api.initialise;

import com.google.gson.annotations.SerializedName;

/**
 * This class holds the configuration information required to authenticate your application.
 */
public class ClientConfiguration {

    /**
     * The serialized names are the JSON keys read by Gson. Neither constructor sets the signature,
     * so it stays null until setSignature is called.
     */
    @SerializedName("signature")
    private String signature;

    @SerializedName("clientId")
    private final String clientId;

    @SerializedName("clientSecret")
    private final String clientSecret;

    @SerializedName("clientApi")
    private final String clientApi;

    /**
     * Creates a new ClientConfiguration object.
     *
     * @param clientId The app id to use.
     * @param clientSecret The client secret matching the app id.
     * @param clientApi The Serendipity API to use.
     */

    public ClientConfiguration(String clientId, String clientSecret, String clientApi){
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientApi = clientApi;
    }

    public String getClientApi() {
        return clientApi;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret(){
        return clientSecret;
    }
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Sets clientApi to an empty string rather than null, so getClientApi never returns null for
     * objects built this way.
     */
    @Deprecated
    public ClientConfiguration(String clientId, String clientSecret){
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientApi ="";
    }
}
