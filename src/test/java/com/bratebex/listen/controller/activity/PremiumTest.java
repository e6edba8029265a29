/*
 * Robolectric tests walk the premium upsell from the app's entry points through its pager pages,
 * using a stub content server that is started before each test and stopped after it. opened drains
 * the app's started-activity queue until it reaches the wanted screen. page waits for a pager
 * page's fragment and then its view, and text and click read and press views on those pages.
 * openPlan combines these to open the upsell, check the info page and move on to the plan page.
 * One test follows a premium-only episode through login to an unpaid purchase and a failed
 * restore; the other swaps the shared Purchases instance so that buying succeeds and the success
 * page shows.
 */
package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.open;
import static com.bratebex.listen.TestLaunch.run;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.RevenueCatManager;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ContentServer;
import stubs.server.Premium;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Each test assigns its own launched main screen here, so no test relies on a value left by
     * another.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The stub content server must be up before any test launches the app; tearDown stops it
        // so the next test starts its own.
        ContentServer.start();
        TestLaunch.resetManagers();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    /** The next screen the app started of this kind, opened. */
    private static <T extends Activity> T opened(Class<T> type) throws Exception {
        // Each pass runs the looper for 100 ms and takes the next started intent, discarding
        // intents for other screens; for example, a login screen started ahead of the upsell is
        // skipped over.
        Intent next;
        do {
            run(100);
            next = shadowOf(app()).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(type.getName()));
        assertTrue("no " + type.getSimpleName(), next != null);
        return open(next);
    }

    private static View page(PremiumActivity premium, int idx) throws InterruptedException {
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which by
        // default is its position, so index 0 is the first page; the fragment is added before its
        // view exists, hence the two waits.
        waitFor(() -> premium.getSupportFragmentManager().findFragmentByTag("f" + idx) != null);
        Fragment page = premium.getSupportFragmentManager().findFragmentByTag("f" + idx);
        waitFor(() -> page.getView() != null);
        return page.getView();
    }

    private static String text(View view, int id) {
        // The id must name a TextView in the view, otherwise the cast or the lookup fails the
        // test.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(View page, int card) {
        // Each card holds its own lytButton, and the press goes to that inner button, not to the
        // card itself.
        page.findViewById(card).findViewById(R.id.lytButton).performClick();
    }

    private PremiumActivity openPlan() throws Exception {
        PremiumActivity premium = opened(PremiumActivity.class);
        View info = page(premium, 0);
        assertEquals("Listen Premium", text(info, R.id.txtTitle));
        assertTrue(text(info, R.id.txtBenefits).contains("Premium-only shows and events"));
        click(info, R.id.btnChoosePlan);
        // The 200 ms let the pager settle, so that current item 1 means the plan page is showing.
        run(200);
        assertEquals(1, ((ViewPager2) premium.findViewById(R.id.pgrPremium)).getCurrentItem());
        return premium;
    }

    @Test
    public void premiumOnlyShowOpensTheUpsellAndBuyingAsksToLogInThenFailsUnpaid() throws Exception {
        main = TestLaunch.launchMain();
        // Podcast 102 is premium-only in the stub content, so playing its first episode leads to
        // the upsell instead of playback.
        main.handleDeepLink(new DeepLink(Uri.parse("listen://podcast/102")));
        waitFor(() -> AudiblesFragment.getInstance() != null && AudiblesFragment.getInstance().getView() != null);
        RecyclerView episodes = AudiblesFragment.getInstance().getView().findViewById(R.id.recItems);
        // The first row has no view holder until the list has bound it, so the click waits for it.
        waitFor(() -> episodes.findViewHolderForAdapterPosition(0) != null);
        episodes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPlay).performClick();

        PremiumActivity premium = openPlan();
        View plan = page(premium, 1);
        assertEquals("Premium (monthly)\n£4.99", text(plan, R.id.txtProduct));
        assertEquals("Start your free trial", text(plan, R.id.txtButtonTitle));
        // The user is not logged in, so subscribing starts LoginActivity with showPremiumFlow set
        // instead of buying.
        click(plan, R.id.btnSubscribe);
        Intent login = shadowOf(premium).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("showPremiumFlow", false));

        // Logging in and then returning RESULT_OK for that login intent resumes the purchase,
        // which fails because the user never paid.
        TestLaunch.logIn();
        shadowOf(premium).receiveResult(login, Activity.RESULT_OK, null);
        run(200);
        assertEquals("The purchase did not go through (PurchaseNotAllowedError)", ShadowToast.getTextOfLatestToast());

        // Restoring finds no subscription, and the pager stays on the plan page (item 1) instead
        // of turning to the success page.
        plan.findViewById(R.id.btnRestore).performClick();
        run(200);
        assertEquals("There is no purchase to restore (NO_VALID_SUBSCRIPTION)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewPager2) premium.findViewById(R.id.pgrPremium)).getCurrentItem());
    }

    @Test
    public void paidPurchaseShowsTheSuccessPageOnceTheStatusSaysPremium() throws Exception {
        TestLaunch.logIn();
        main = TestLaunch.launchMain();
        RevenueCatManager.getInstance();
        // the store takes the payment, and tells the premium server of the subscription
        final String userId = app().getLoggedInUserId();
        // The private static sharedInstance is replaced with a subclass built with an empty API
        // key that overrides only purchasePackage, so no store is reached.
        ReflectionHelpers.setStaticField(Purchases.class, "sharedInstance", new Purchases(new PurchasesConfiguration.Builder(app(), "").build()) {
            @Override
            public void purchasePackage(Activity activity, Package premiumPackage, PurchaseCallback callback) {
                // The user is recorded as a subscriber on the stub premium server before
                // completion is reported, so any status check made after the callback finds
                // premium.
                Premium.SUBSCRIBERS.put(userId, true);
                callback.onCompleted(new StoreTransaction(), new CustomerInfo(Collections.singleton(premiumPackage.getIdentifier())));
            }
        });
        // Precondition: the user starts out not premium, so the success page below can only come
        // from the purchase.
        assertTrue(!app().isUserPremium());

        main.showPremiumDialog(0);
        PremiumActivity premium = openPlan();
        click(page(premium, 1), R.id.btnSubscribe);
        // The success page is item 2, and the pager reaches it only after the purchase completes,
        // so the test polls for it instead of reading it once.
        waitFor(() -> ((ViewPager2) premium.findViewById(R.id.pgrPremium)).getCurrentItem() == 2);
        assertTrue(app().isUserPremium());
        assertEquals("Welcome to Premium", text(page(premium, 2), R.id.txtTitle));
        // The close button is hidden while the success page shows.
        assertEquals(View.GONE, premium.findViewById(R.id.btnClose).getVisibility());
    }
}
