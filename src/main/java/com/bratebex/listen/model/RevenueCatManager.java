/*
 * Wraps the purchase library in one lazily created instance whose constructor configures the
 * library and fetches the offerings. Login, purchase and restore store the returned customer info
 * and pass it to every registered listener. Logout and updateCustomerInfo store it through one
 * shared callback without telling anyone. The offerings are kept for getPremiumPackage, and
 * isSubscribed reads the last stored customer info, so it changes only after one of those calls
 * answers.
 */
package com.bratebex.listen.model;

import android.app.Activity;
import android.util.Log;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single instance around the purchase library: the user's purchase account, the premium offering,
 * purchases and restores. Each answer goes to the listeners; the last customer info tells whether
 * the user is subscribed.
 */
public class RevenueCatManager {

    private static final String TAG = RevenueCatManager.class.getSimpleName();

    public interface RevenueCatListener {
        void onSubscriptions(List<StoreProduct> products);

        void onSubscriptionsError(PurchasesError error);

        void onOfferings(Offerings offerings);

        void onOfferingsError(PurchasesError error);

        void onLogin(CustomerInfo customerInfo);

        void onPurchase(StoreTransaction transaction, CustomerInfo customerInfo);

        void onPurchaseError(PurchasesError error, boolean userCancelled);

        void onRestore(CustomerInfo customerInfo);

        void onRestoreError(PurchasesError error);

        void onInitComplete(boolean variantChanged, boolean cacheClearBuild);
    }

    /**
     * Made by the first getInstance() call, which therefore also configures the purchase library.
     */
    private static RevenueCatManager instance = null;

    /**
     * Callbacks iterate a snapshot of this list, so a listener can add or remove itself while
     * being notified without a ConcurrentModificationException.
     */
    private final List<RevenueCatListener> listeners = new CopyOnWriteArrayList<>();
    private Offerings offerings = null;
    /**
     * Null until a login, logout, purchase, restore or updateCustomerInfo call answers; until then
     * isSubscribed returns false.
     */
    private CustomerInfo customerInfo = null;

    /**
     * The purchase account is the logged-in user's, else an anonymous one until login.
     */
    private RevenueCatManager() {
        ListenMainApplication app = ListenMainApplication.getInstance();
        // Configure must run before any Purchases.getSharedInstance() call, which is why
        // updateOfferings comes after it.
        Purchases.configure(new PurchasesConfiguration.Builder(app, app.getString(R.string.purchases_api_key))
                .appUserID(app.isUserLoggedIn() ? app.getLoggedInUserId() : null).build());
        // This is the only call to updateOfferings, so offerings are fetched once per instance and
        // later readers rely on the stored value.
        updateOfferings();
    }

    public static RevenueCatManager getInstance() {
        if (instance == null) {
            instance = new RevenueCatManager();
        }
        return instance;
    }

    public void addEventListener(RevenueCatListener listener) {
        // Without this check the same listener would be added twice and hear every event twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(RevenueCatListener listener) {
        listeners.remove(listener);
    }

    /**
     * The offerings, and the products of the current one as the subscriptions on sale.
     */
    private void updateOfferings() {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings received) {
                offerings = received;
                List<StoreProduct> products = new ArrayList<>();
                // With no current offering the list stays empty, and listeners still get
                // onSubscriptions with zero products.
                if (received.getCurrent() != null) {
                    for (Package p : received.getCurrent().getAvailablePackages()) {
                        products.add(p.getProduct());
                    }
                }
                for (RevenueCatListener listener : listeners) {
                    // Each listener hears onOfferings first, then onSubscriptions with the
                    // products gathered above.
                    listener.onOfferings(received);
                    listener.onSubscriptions(products);
                }
            }

            @Override
            public void onError(PurchasesError error) {
                Log.e(TAG, "getOfferings: " + error.getMessage());
                for (RevenueCatListener listener : listeners) {
                    listener.onOfferingsError(error);
                    listener.onSubscriptionsError(error);
                }
            }
        });
    }

    /**
     * Moves the purchases to the user's account; the brand goes with it as an attribute.
     */
    public void login(String userId, String brandCode) {
        Log.d(TAG, "login(" + userId + ", " + brandCode + ")");
        Purchases.getSharedInstance().setAttributes(Collections.singletonMap("brand", brandCode));
        Purchases.getSharedInstance().logIn(userId, new LogInCallback() {
            @Override
            public void onReceived(CustomerInfo received, boolean created) {
                customerInfo = received;
                for (RevenueCatListener listener : listeners) {
                    listener.onLogin(received);
                }
            }

            @Override
            public void onError(PurchasesError error) {
                // A failed login is only logged: listeners hear nothing and customerInfo keeps its
                // earlier value.
                Log.e(TAG, "logIn: " + error.getMessage());
            }
        });
    }

    public void logout() {
        Log.d(TAG, "logout()");
        // The shared callback stores the new customer info but notifies no listener.
        Purchases.getSharedInstance().logOut(customerInfoCallback);
    }

    public void updateCustomerInfo() {
        Purchases.getSharedInstance().getCustomerInfo(customerInfoCallback);
    }

    private final ReceiveCustomerInfoCallback customerInfoCallback = new ReceiveCustomerInfoCallback() {
        @Override
        public void onReceived(CustomerInfo received) {
            customerInfo = received;
        }

        @Override
        public void onError(PurchasesError error) {
            Log.e(TAG, "customerInfo: " + error.getMessage());
        }
    };

    /**
     * The current offering's first package; null until the offerings have arrived.
     */
    public Package getPremiumPackage() {
        // Example: offerings whose current offering has no packages give null here, and passing
        // that null to makePurchase ends in onPurchaseError(null, false).
        if (offerings == null || offerings.getCurrent() == null || offerings.getCurrent().getAvailablePackages().isEmpty()) {
            return null;
        }
        return offerings.getCurrent().getAvailablePackages().get(0);
    }

    /**
     * Without a package to buy, listeners hear of a purchase error with no error object.
     */
    public void makePurchase(Activity activity, Package premiumPackage) {
        if (premiumPackage == null) {
            for (RevenueCatListener listener : listeners) {
                // Listeners must accept a null error here; getErrorText calls getMessage on its
                // argument, so it cannot take this one.
                listener.onPurchaseError(null, false);
            }
            return;
        }
        Log.d(TAG, "makePurchase(" + premiumPackage.getIdentifier() + ")");
        Purchases.getSharedInstance().purchasePackage(activity, premiumPackage, new PurchaseCallback() {
            @Override
            public void onCompleted(StoreTransaction transaction, CustomerInfo received) {
                customerInfo = received;
                for (RevenueCatListener listener : listeners) {
                    listener.onPurchase(transaction, received);
                }
            }

            @Override
            public void onError(PurchasesError error, boolean userCancelled) {
                // A user cancellation also lands here and is logged as an error, with
                // userCancelled set so listeners can tell it apart from a failure.
                Log.e(TAG, "purchase: " + error.getMessage());
                for (RevenueCatListener listener : listeners) {
                    listener.onPurchaseError(error, userCancelled);
                }
            }
        });
    }

    public void restorePurchases() {
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo received) {
                customerInfo = received;
                for (RevenueCatListener listener : listeners) {
                    listener.onRestore(received);
                }
            }

            @Override
            public void onError(PurchasesError error) {
                // Unlike the other error paths, restore failures are not logged, and customerInfo
                // keeps its earlier value.
                for (RevenueCatListener listener : listeners) {
                    listener.onRestoreError(error);
                }
            }
        });
    }

    /**
     * Whether the last customer info holds an active subscription.
     */
    public boolean isSubscribed() {
        // Reads only the stored info and makes no request, so call updateCustomerInfo, which
        // answers through its callback, to refresh it. Example: stored info with no active
        // subscriptions, or no info stored yet, gives false.
        return customerInfo != null && !customerInfo.getActiveSubscriptions().isEmpty();
    }

    public String getErrorText(PurchasesError error) {
        return error.getMessage();
    }
}
