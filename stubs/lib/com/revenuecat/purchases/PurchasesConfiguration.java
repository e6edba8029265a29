/*
 * Stand-in for the purchase library's configuration (the library is not served). Called members
 * only.
 */
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {

    final String apiKey;
    final String appUserID;

    private PurchasesConfiguration(Builder builder) {
        apiKey = builder.apiKey;
        appUserID = builder.appUserID;
    }

    public static class Builder {
        private final String apiKey;
        private String appUserID;

        public Builder(Context context, String apiKey) {
            this.apiKey = apiKey;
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
