/*
 * Stand-in for the purchase library's StoreTransaction (the library is not served): a payment the
 * store took. Called members only.
 */
package com.revenuecat.purchases.models;

public class StoreTransaction {

    private final String orderId;

    public StoreTransaction(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
