/*
 * Stand-in for the purchase library's Offerings (the library is not served). Called members only.
 */
package com.revenuecat.purchases;

public class Offerings {

    private final Offering current;

    Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }
}
