/*
 * Request body that Gson serialises for service-layer posts. The constructor fixes the sender's
 * identity, label, framework version, config version and revision, and package name. Timestamp,
 * cloud token, cvcql version, channel type and the endpoint's data are filled in afterwards
 * through setters and stay null until set.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The body of every service-layer post: who sends it, and the data of the endpoint.
 */
public final class RequestServiceLayer {

    @SerializedName("client_id")
    private final String clientId;
    @SerializedName("framework_id")
    private final String frameworkId;
    @SerializedName("app_label")
    private final String appLabel;
    @SerializedName("framework_version")
    private final String frameworkVersion;
    @SerializedName("config_version")
    private final int configVersion;
    @SerializedName("config_revision")
    private final int configRevision;
    @SerializedName("package_name")
    private final String packageName;
    /**
     * The fields from here on are not final, so a caller sets them per call after construction.
     */
    @SerializedName("timestamp")
    private String timestamp;
    /**
     * The JSON keys cloud_token and cvcql_version match the Java field names, which keep the
     * underscore form, and the setters are named after them.
     */
    @SerializedName("cloud_token")
    private String cloud_token;
    @SerializedName("cvcql_version")
    private String cvcql_version;
    @SerializedName("channel_type")
    private String channelType;
    /**
     * A JsonElement, so an endpoint's payload can be an object, array or primitive without a typed
     * field here.
     */
    @SerializedName("data")
    private JsonElement data;

    public RequestServiceLayer(String clientId, String frameworkId, String appLabel, String frameworkVersion, int configVersion, int configRevision, String packageName) {
        this.clientId = clientId;
        this.frameworkId = frameworkId;
        this.appLabel = appLabel;
        this.frameworkVersion = frameworkVersion;
        this.configVersion = configVersion;
        this.configRevision = configRevision;
        this.packageName = packageName;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setCloud_token(String cloud_token) {
        this.cloud_token = cloud_token;
    }

    public void setCvcql_version(String cvcql_version) {
        this.cvcql_version = cvcql_version;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }
}
