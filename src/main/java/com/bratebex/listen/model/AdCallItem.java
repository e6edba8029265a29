package com.bratebex.listen.model;

/**
 * The ad unit ids of the init feed's adcall section.
 */
public class AdCallItem {

    public String appAndroidInterstitialAdId;
    public String appAndroidBannerAdId;
    public String appAndroidTransitionalAdId;
}
