/*
 * Stand-in for the purchase library's PurchasesError (the library is not served). Called members
 * only.
 */
package com.revenuecat.purchases;

public class PurchasesError {

    private final PurchasesErrorCode code;

    public PurchasesError(PurchasesErrorCode code) {
        this.code = code;
    }

    public PurchasesErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return code.getDescription();
    }
}
