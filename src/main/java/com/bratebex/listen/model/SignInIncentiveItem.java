package com.bratebex.listen.model;

/**
 * The init feed's signInIncentive settings: the benefits the login-skip screen lists, its "why"
 * page, images and how many times login may be skipped.
 */
public class SignInIncentiveItem {

    public String signInIncentiveBenefit1;
    public String signInIncentiveBenefit2;
    public String signInIncentiveBenefit3;
    public String signInIncentiveWebUrl;
    public String signInIncentiveTotalSkips;
    public String signInIncentiveMobileImage;
    public String signInIncentiveTabletImage;

    public String getBenefit1() {
        return signInIncentiveBenefit1;
    }

    public String getBenefit2() {
        return signInIncentiveBenefit2;
    }

    public String getBenefit3() {
        return signInIncentiveBenefit3;
    }

    public String getWebUrl() {
        return signInIncentiveWebUrl;
    }

    public String getMobileImage() {
        return signInIncentiveMobileImage;
    }

    /**
     * Missing or non-numeric text gives 0, so no skips.
     */
    public int getTotalSkips() {
        try {
            return Integer.parseInt(signInIncentiveTotalSkips.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "SignInIncentiveItem{totalSkips=" + signInIncentiveTotalSkips + ", webUrl=" + signInIncentiveWebUrl + "}";
    }
}
