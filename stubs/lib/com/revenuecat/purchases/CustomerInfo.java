/*
 * Stand-in for the purchase library's CustomerInfo (the library is not served): the customer and
 * the subscriptions the store took payment for. Called members only.
 */
package com.revenuecat.purchases;

import java.util.Set;

public class CustomerInfo {

    private final String originalAppUserId;
    private final Set<String> activeSubscriptions;

    public CustomerInfo(String originalAppUserId, Set<String> activeSubscriptions) {
        this.originalAppUserId = originalAppUserId;
        this.activeSubscriptions = activeSubscriptions;
    }

    public String getOriginalAppUserId() {
        return originalAppUserId;
    }

    public Set<String> getActiveSubscriptions() {
        return activeSubscriptions;
    }
}
