package com.renvolia.framework.analytics;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device values written into analytics events. The carrier values are empty when there is no
 * mobile network, as the event writer takes no null.
 */
public class AnalyticsUtils {

    public static String getEventId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Music volume as a fraction of its maximum, as the volume events send it.
     */
    public static float getCurrentVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The first three digits of the network operator code.
     */
    public static String getCarrierMobileCountryCode(Context context) {
        String operator = getNetworkOperator(context);
        return operator.length() > 3 ? operator.substring(0, 3) : "";
    }

    /**
     * The network operator code after the country code.
     */
    public static String getCarrierMobileNetworkCode(Context context) {
        String operator = getNetworkOperator(context);
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    public static String getCarrierName(Context context) {
        String name = telephony(context).getNetworkOperatorName();
        return name != null ? name : "";
    }

    private static String getNetworkOperator(Context context) {
        String operator = telephony(context).getNetworkOperator();
        return operator != null ? operator : "";
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
