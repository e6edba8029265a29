/*
 * Holds the brand's code, name, colour, logo image urls, and privacy and terms urls, each with a
 * getter and a setter. podcastContentPriority has only a setter, so nothing in this class reads it
 * back.
 */
package com.bratebex.listen.model;

/**
 * The brand section of the init feed.
 */
public class BrandItem {

    private String code;
    private String name;
    /**
     * Stored as the string the feed delivers; it is not parsed into a colour here.
     */
    private String color;
    private String whiteLogoImageUrl;
    private String splashLogoImageUrl;
    private String privacyUrl;
    private String termsUrl;
    private String podcastContentPriority;

    public String getCode() { return code; }

    public void setCode(String code) { this.code = code; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }

    public String getWhiteLogoImageUrl() { return whiteLogoImageUrl; }

    public void setWhiteLogoImageUrl(String whiteLogoImageUrl) { this.whiteLogoImageUrl = whiteLogoImageUrl; }

    public String getSplashLogoImageUrl() { return splashLogoImageUrl; }

    public void setSplashLogoImageUrl(String splashLogoImageUrl) { this.splashLogoImageUrl = splashLogoImageUrl; }

    public String getPrivacyUrl() { return privacyUrl; }

    public void setPrivacyUrl(String privacyUrl) { this.privacyUrl = privacyUrl; }

    public String getTermsUrl() { return termsUrl; }

    public void setTermsUrl(String termsUrl) { this.termsUrl = termsUrl; }

    public void setPodcastContentPriority(String podcastContentPriority) { this.podcastContentPriority = podcastContentPriority; }
}
