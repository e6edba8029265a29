/*
 * Stand-in for the purchase library's Purchases (the library is not served) and the store's billing
 * behind it. Called members only. The store takes no payment here: a purchase answers with
 * PurchaseNotAllowedError, and the customer's info never holds an active subscription. Answers
 * arrive on the main thread, as the library's do.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Purchases {

    private static Purchases sharedInstance;

    /** The store's one subscription, offered as the current offering's monthly package. */
    private final Offerings offerings = new Offerings(new Offering(Collections.singletonList(
            new Package("$rc_monthly", new StoreProduct("Premium (monthly)", "£4.99")))));
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String appUserID;
    private final Map<String, String> attributes = new HashMap<>();

    protected Purchases(PurchasesConfiguration configuration) {
        appUserID = configuration.appUserID;
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases(configuration);
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("There is no singleton instance. Make sure you configure Purchases before trying to get the default instance.");
        }
        return sharedInstance;
    }

    /** The customer's info: the subscriptions the store has taken payment for, none here. */
    protected CustomerInfo customerInfo() {
        return new CustomerInfo(Collections.<String>emptySet());
    }

    /** Kept with the customer for the store's reports. */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    public void logIn(String newAppUserID, final LogInCallback callback) {
        final boolean created = !newAppUserID.equals(appUserID);
        appUserID = newAppUserID;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(customerInfo(), created);
            }
        });
    }

    public void logOut(ReceiveCustomerInfoCallback callback) {
        appUserID = null;
        getCustomerInfo(callback);
    }

    public void getCustomerInfo(final ReceiveCustomerInfoCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(customerInfo());
            }
        });
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        getCustomerInfo(callback);
    }

    public void getOfferings(final ReceiveOfferingsCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(offerings);
            }
        });
    }

    public void purchasePackage(Activity activity, Package packageToPurchase, final PurchaseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError), false);
            }
        });
    }
}
