/*
 * Stand-in for the purchase library's configuration (the library is not served). Called members
 * only.
 */
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {

    final String appUserID;

    private PurchasesConfiguration(Builder builder) {
        appUserID = builder.appUserID;
    }

    /** The store account's key is not checked here. */
    public static class Builder {
        private String appUserID;

        public Builder(Context context, String apiKey) {
        }

        public Builder appUserID(String appUserID) {
            this.appUserID = appUserID;
            return this;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(this);
        }
    }
}
