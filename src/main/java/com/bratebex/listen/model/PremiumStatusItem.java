package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user's premium status: premium now, or lapsed (premium once, not any more).
 */
public class PremiumStatusItem {

    @SerializedName("isPremium")
    private boolean premium;
    @SerializedName("isLapsed")
    private boolean lapsed;

    public boolean isPremium() {
        return premium;
    }

    public boolean isLapsed() {
        return lapsed;
    }

    @Override
    public String toString() {
        return "PremiumStatusItem{" +
                "premium=" + premium +
                ", lapsed=" + lapsed +
                '}';
    }
}
