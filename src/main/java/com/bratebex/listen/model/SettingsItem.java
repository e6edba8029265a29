/*
 * Plain holder of the init feed's settings as public fields. A field that is never set keeps
 * Java's default of null, false or 0, except appLoginType, which starts as DISABLED.
 */
package com.bratebex.listen.model;

import java.util.Date;

/**
 * The settings section of the init feed.
 */
public class SettingsItem {

    public enum AppLoginType {
        ENABLED,
        OPTIONAL,
        DISABLED
    }

    public int newPodcasts;
    /**
     * Null until something assigns it; check before use.
     */
    public SignInIncentiveItem signInIncentiveItem;
    public boolean hqOptions;
    public boolean shouldNag;
    public boolean skipLogin;
    public AppLoginType appLoginType = AppLoginType.DISABLED;
    public String streamParams;
    public Date expireTime;
    public boolean newsletter;
    public boolean spam;
    public String appIncentiveText;
    public String appRateMeTitle;
    public String appRateMeMessage;
    public String appRateMeYes;
    public String appRateMeNo;
    public String appRateMeLater;
    public String appLanguage;
    public int audioPreviewLength;
    public String audioPreviewExpiryText;
    public boolean autoplay;
    public boolean isPremiumEnabled;
    public String adswizzInstallId;
    public String adswizzPlayerId;
    public boolean adswizzGdpr;
    public String appType;
}
