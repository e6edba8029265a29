/*
 * Stand-in for the purchase library's Offering (the library is not served). Called members only.
 */
package com.revenuecat.purchases;

import java.util.List;

public class Offering {

    private final String identifier;
    private final List<Package> availablePackages;

    Offering(String identifier, List<Package> availablePackages) {
        this.identifier = identifier;
        this.availablePackages = availablePackages;
    }

    public String getIdentifier() {
        return identifier;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
