/*
 * Runs a three-page premium upgrade flow (info, plan, success) in a ViewPager2 that the user
 * cannot swipe, so pages change only through setCurrentItem calls in code. While resumed, the
 * activity listens to the purchase manager and to the init feed. subscribe either starts a
 * purchase of the premium package or, for a logged-out user, opens the login screen with request
 * code 1234, whose result onActivityResult handles. A purchase or a restore with a valid
 * subscription starts the premium-status feed, and that feed's update moves the pager to the
 * success page on the UI thread.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.premium.PremiumInfoFragment;
import com.bratebex.listen.controller.fragment.premium.PremiumPlanFragment;
import com.bratebex.listen.controller.fragment.premium.PremiumSuccessFragment;
import com.bratebex.listen.model.AlexaPromotionManager;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.bratebex.listen.view.OnSwipeTouchListener;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PremiumActivity extends ListenActivity implements RevenueCatManager.RevenueCatListener, Observer {
    private static final String TAG = "PremiumActivity";
    /**
     * Set true only at the end of the initialised branch of onCreate and cleared in onDestroy, so
     * it stays false if the framework was not ready.
     */
    public static boolean isOpen = false;

    private PremiumPagerAdapter pagerAdapter;
    private ViewPager2 pgrPremium;

    /**
     * Page count and the three indices must agree with the cases in createFragment: ViewPager2
     * asks for positions 0 to NUM_PAGES - 1.
     */
    private static final int NUM_PAGES = 3;
    private static final int INFO_PAGE_IDX = 0;
    private static final int PLAN_PAGE_IDX = 1;
    private static final int SUCCESS_PAGE_IDX = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium);

        // When the framework is not initialised, only the layout is set: the pager, header swipe
        // and isOpen are left untouched.
        if (app != null && listenApp != null && listenApp.frameworkInitialised) {

            // A downward swipe on the header closes the screen the same way the close button does;
            // a press only logs.
            findViewById(R.id.lytHeader).setOnTouchListener(new OnSwipeTouchListener(this) {
                @Override
                public void onSwipeDown() {
                    Log.d(TAG, "onSwipeDown()");
                    close();
                }

                @Override
                public void onPressDown(MotionEvent e) {
                    Log.d(TAG, "onPressDown()");
                }
            });

            pagerAdapter = new PremiumPagerAdapter(PremiumActivity.this);
            pgrPremium = findViewById(R.id.pgrPremium);
            pgrPremium.setAdapter(pagerAdapter);
            pgrPremium.registerOnPageChangeCallback(onPageChangeCallback);
            // With user input off, choosePlan, the FromLogin jump and the premium-status update
            // are the only things that turn pages.
            pgrPremium.setUserInputEnabled(false);

            // Coming back from login skips the info page: after a 100 ms delay on the pager's
            // message queue the plan page is shown.
            if (getIntent().getBooleanExtra("FromLogin", false)) {
                Log.d(TAG, "FromLogin");
                pgrPremium.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pgrPremium.setCurrentItem(PLAN_PAGE_IDX);
                    }
                }, 100);
            }

            isOpen = true;
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");

        // Both registrations are removed here and re-added in onResume under the same check, so
        // purchase and feed callbacks only reach this activity while it is in the foreground.
        if (listenApp != null && listenApp.initFeed != null) {
            listenApp.initFeed.deleteObserver(this);
            RevenueCatManager.getInstance().removeEventListener(this);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");

        if (listenApp != null && listenApp.initFeed != null) {
            listenApp.initFeed.addObserver(this);
            RevenueCatManager.getInstance().addEventListener(this);
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        isOpen = false;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult()");

        // 1234 is the code subscribe uses for the login screen. A premium user gets a toast and
        // the screen closes; a logged-in user who is not premium goes back through subscribe,
        // whose login check now passes and starts the purchase.
        if (requestCode == 1234) {
            Log.d(TAG, "requestCode == MainActivity.LOGIN_ACTIVITY_ID");
            Log.d(TAG, "isUserPremium(): " + listenApp.isUserPremium());
            if (listenApp.isUserPremium()) {
                Toast.makeText(listenApp, listenApp.getLanguageString("rc_restore_completed"), Toast.LENGTH_LONG).show();
                close();
            } else if (listenApp.isUserLoggedIn()) {
                subscribe("???");
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged(" + hasFocus + ")");
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs close() (finish plus slide-down animation) and still hands the event on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onCloseButtonListener(View v) {
        Log.d(TAG, "onCloseButtonListener()");
        close();
    }

    @Override
    public void close() {
        Log.d(TAG, "onCloseButtonListener()");
        finish();
        overridePendingTransition(R.anim.transition_nothing, R.anim.transition_slide_down);
    }

    private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected()");
            Log.d(TAG, "position: " + position);
            // The close button is hidden only on the success page (index 2); positions 0 and 1
            // show it.
            findViewById(R.id.btnClose).setVisibility(position == SUCCESS_PAGE_IDX ? View.GONE : View.VISIBLE);
            super.onPageSelected(position);
        }
    };

    private class PremiumPagerAdapter extends FragmentStateAdapter {
        public PremiumPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int idx) {
            // getItemCount returns 3, so only indices 0 to 2 are requested and the trailing null
            // is not reached through the pager.
            switch (idx) {
                case INFO_PAGE_IDX:
                    return new PremiumInfoFragment();
                case PLAN_PAGE_IDX:
                    return new PremiumPlanFragment();
                case SUCCESS_PAGE_IDX:
                    return new PremiumSuccessFragment();
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }
    }

    public void choosePlan() {
        Log.d(TAG, "choosePlan()");
        // Depends on pgrPremium having been set in the initialised branch of onCreate.
        pgrPremium.setCurrentItem(PLAN_PAGE_IDX);
    }

    /**
     * The id argument is only logged: a logged-in user always buys the manager's premium package,
     * and anyone else is sent to login with flags marking the premium flow.
     */
    public void subscribe(String id) {
        Log.d(TAG, "subscribe()");
        Log.d(TAG, "id: " + id);
        if (listenApp.isUserLoggedIn()) {
            RevenueCatManager.getInstance().makePurchase(this, RevenueCatManager.getInstance().getPremiumPackage());
        } else {
            Intent intent = new Intent(thisActivity, LoginActivity.class);
            intent.putExtra("fromSettings", true);
            intent.putExtra("showPremiumFlow", true);
            startActivityForResult(intent, 1234);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d(TAG, "update()");
        // check if this update is from the premiumStatusFeed
        if (observable == listenApp.initFeed.premiumStatusFeed) {
            Log.d(TAG, "observable == listenApp.initFeed.premiumStatusFeed");
            // stop observing the premiumStatusFeed - we now have the data
            listenApp.initFeed.premiumStatusFeed.deleteObserver(this);
            Log.d(TAG, "premiumStatusItem: " + listenApp.initFeed.premiumStatusFeed.getPremiumStatusItem().toString());

            SerendipityManager.getInstance().updateMetadata();

            // update UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Dismiss the dialog");
                    try {
                        Log.d(TAG, "isUserPremium: " + listenApp.isUserPremium());
                        pgrPremium.setCurrentItem(SUCCESS_PAGE_IDX);
                    } catch (Exception e) {
                        Log.d(TAG, "Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onSubscriptions(List<StoreProduct> list) {

    }

    @Override
    public void onSubscriptionsError(PurchasesError purchasesError) {
        // Offering and subscription load failures are shown as a long toast with the manager's
        // text for the error.
        String message = RevenueCatManager.getInstance().getErrorText(purchasesError);
        Toast.makeText(listenApp, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onOfferings(Offerings offerings) {

    }

    @Override
    public void onOfferingsError(PurchasesError purchasesError) {
        String message = RevenueCatManager.getInstance().getErrorText(purchasesError);
        Toast.makeText(listenApp, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLogin(CustomerInfo customerInfo) {

    }

    @Override
    public void onPurchase(final StoreTransaction transaction, final CustomerInfo customerInfo) {
        Log.d(TAG, "onPurchase()");
        // After a purchase the promotion manager's counter is set to 2 and the premium-status feed
        // is started; that feed's update then shows the success page.
        AlexaPromotionManager.getInstance().setStartsUntilNextDisplay(2);
        listenApp.initFeed.startPremiumStatusFeed(PremiumActivity.this);
    }

    @Override
    public void onPurchaseError(PurchasesError e, boolean success) {
        Log.e(TAG, "onPurchaseError()");
        // A true success flag suppresses the toast entirely.
        if (success) {
            return;
        }
        String errMessage = listenApp.getLanguageString("rc_purchase_error");
        // The #ERROR_CODE# placeholder takes the error code's enum name, or "???" when no error
        // object is passed.
        if (e != null) {
            errMessage = errMessage.replace("#ERROR_CODE#", e.getCode().name());
        } else {
            errMessage = errMessage.replace("#ERROR_CODE#", "???");
        }

        Toast.makeText(listenApp, errMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRestore(CustomerInfo customerInfo) {
        // A restore counts only if the manager reports an active subscription; otherwise the
        // restore error text gets NO_VALID_SUBSCRIPTION as its code.
        if (RevenueCatManager.getInstance().isSubscribed()) {
            Toast.makeText(listenApp, listenApp.getLanguageString("rc_restore_completed"), Toast.LENGTH_LONG).show();
            listenApp.initFeed.startPremiumStatusFeed(this);
        } else {
            String errMessage = listenApp.getLanguageString("rc_restore_error");
            errMessage = errMessage.replace("#ERROR_CODE#", "NO_VALID_SUBSCRIPTION");
            Toast.makeText(listenApp, errMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRestoreError(PurchasesError purchasesError) {
        String errMessage = listenApp.getLanguageString("rc_restore_error");
        // Unlike onPurchaseError, purchasesError is used without a null check.
        errMessage = errMessage.replace("#ERROR_CODE#", purchasesError.getCode().name());
        Toast.makeText(listenApp, errMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onInitComplete(boolean variantChanged, boolean cacheClearBuild) {

    }
}
