/*
 * Immutable profile that Gson serialises with each analytics upload. It holds permissions, device
 * details, subscription, user id, client apps, hash, demographic values with their sources, acorn
 * codes and districts from several derivations, free metadata, notification flags and the SIM
 * operator. The one constructor takes all 32 values by position, so callers must pass them in the
 * declared order. Swapping two arguments of the same type, such as two ints or two Strings, still
 * compiles and sends each value under the other key.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The device and user profile sent with each analytics upload.
 */
public final class OperativeSystemStats {

    /**
     * Each permission entry is its own string map, and its keys are whatever the caller puts in.
     */
    @SerializedName("permissions")
    public final List<Map<String, String>> permissions;
    @SerializedName("device")
    public final Map<String, String> device;
    /**
     * Nested Device object, serialised as its own JSON object holding the peripherals list.
     */
    @SerializedName("device_details")
    public final Device deviceDetails;
    @SerializedName("subscription_plan")
    public final String subscriptionPlan;
    @SerializedName("acorn")
    public final int acorn;
    @SerializedName("stats_version")
    public final int statsVersion;
    @SerializedName("postcode_fallback_district")
    public final String postcodeFallbackDistrict;
    @SerializedName("home_fallback")
    public final int homeFallback;
    @SerializedName("user_id")
    public final String userId;
    @SerializedName("active")
    public final boolean active;
    @SerializedName("client_apps")
    public final List<String> clientApps;
    @SerializedName("hash")
    public final String hash;
    @SerializedName("age")
    public final String age;
    /**
     * The source fields are boxed Integer rather than int, so each can be null apart from its
     * value. Age and gender themselves are Strings.
     */
    @SerializedName("age_source")
    public final Integer ageSource;
    @SerializedName("gender")
    public final String gender;
    @SerializedName("gender_source")
    public final Integer genderSource;
    @SerializedName("meta_gender")
    public final String metaGender;
    @SerializedName("meta_gender_source")
    public final Integer metaGenderSource;
    /**
     * The acorn fields are plain ints, so they always hold a number. A caller with no code has to
     * choose one, as ResponseDefaultSocioeconomic does with -1 for an unknown address.
     */
    @SerializedName("most_frequent_acorn")
    public final int mostFrequentAcorn;
    @SerializedName("ip_district")
    public final String ipDistrict;
    @SerializedName("ip_network")
    public final String ipNetwork;
    @SerializedName("meta_acorn")
    public final int metaAcorn;
    @SerializedName("meta_district")
    public final String metaDistrict;
    @SerializedName("meta_haunt_acorn")
    public final int metaHauntAcorn;
    @SerializedName("meta_haunt_district")
    public final String metaHauntDistrict;
    @SerializedName("meta_location_acorn")
    public final int metaLocationAcorn;
    @SerializedName("meta_location_district")
    public final String metaLocationDistrict;
    @SerializedName("location_acorn")
    public final int locationAcorn;
    @SerializedName("location_district")
    public final String locationDistrict;
    /**
     * A raw JsonObject, so its keys go into the upload exactly as the caller built them.
     */
    @SerializedName("metadata")
    public final JsonObject metadata;
    @SerializedName("notifications")
    public final Map<String, Boolean> notifications;
    @SerializedName("sim_operator")
    public final Map<String, String> simOperator;

    /**
     * Assigns each parameter to the same-named field with no checks or copies. A list or map
     * changed by the caller after construction therefore shows those changes if it is serialised
     * later.
     */
    public OperativeSystemStats(List<Map<String, String>> permissions, Map<String, String> device, Device deviceDetails,
                                String subscriptionPlan, int acorn, int statsVersion, String postcodeFallbackDistrict,
                                int homeFallback, String userId, boolean active, List<String> clientApps, String hash,
                                String age, Integer ageSource, String gender, Integer genderSource, String metaGender,
                                Integer metaGenderSource, int mostFrequentAcorn, String ipDistrict, String ipNetwork,
                                int metaAcorn, String metaDistrict, int metaHauntAcorn, String metaHauntDistrict,
                                int metaLocationAcorn, String metaLocationDistrict, int locationAcorn,
                                String locationDistrict, JsonObject metadata, Map<String, Boolean> notifications,
                                Map<String, String> simOperator) {
        this.permissions = permissions;
        this.device = device;
        this.deviceDetails = deviceDetails;
        this.subscriptionPlan = subscriptionPlan;
        this.acorn = acorn;
        this.statsVersion = statsVersion;
        this.postcodeFallbackDistrict = postcodeFallbackDistrict;
        this.homeFallback = homeFallback;
        this.userId = userId;
        this.active = active;
        this.clientApps = clientApps;
        this.hash = hash;
        this.age = age;
        this.ageSource = ageSource;
        this.gender = gender;
        this.genderSource = genderSource;
        this.metaGender = metaGender;
        this.metaGenderSource = metaGenderSource;
        this.mostFrequentAcorn = mostFrequentAcorn;
        this.ipDistrict = ipDistrict;
        this.ipNetwork = ipNetwork;
        this.metaAcorn = metaAcorn;
        this.metaDistrict = metaDistrict;
        this.metaHauntAcorn = metaHauntAcorn;
        this.metaHauntDistrict = metaHauntDistrict;
        this.metaLocationAcorn = metaLocationAcorn;
        this.metaLocationDistrict = metaLocationDistrict;
        this.locationAcorn = locationAcorn;
        this.locationDistrict = locationDistrict;
        this.metadata = metadata;
        this.notifications = notifications;
        this.simOperator = simOperator;
    }
}
