/*
 * Stand-in for the purchase library's CustomerInfo (the library is not served): the customer's
 * subscriptions the store took payment for. Called members only.
 */
package com.revenuecat.purchases;

import java.util.Set;

public class CustomerInfo {

    private final Set<String> activeSubscriptions;

    public CustomerInfo(Set<String> activeSubscriptions) {
        this.activeSubscriptions = activeSubscriptions;
    }

    public Set<String> getActiveSubscriptions() {
        return activeSubscriptions;
    }
}
