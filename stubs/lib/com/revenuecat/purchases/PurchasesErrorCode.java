/*
 * Stand-in for the purchase library's error codes (the library is not served): the one its
 * stand-in store gives.
 */
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    PurchaseNotAllowedError("The device or user is not allowed to make the purchase.");

    private final String description;

    PurchasesErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
