/*
 * Stand-in for the purchase library's StoreProduct (the library is not served): a product of the
 * store. Called members only.
 */
package com.revenuecat.purchases.models;

public class StoreProduct {

    private final String title;
    private final String price;

    public StoreProduct(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    /** The price as the store shows it, with its currency. */
    public String getPrice() {
        return price;
    }
}
