/*
 * Walks the account screens under Robolectric against a local content server. The tests cover
 * logging in by e-mail and password, creating an account directly or through the terms screen,
 * resetting a password, skipping login, logging out, and the age gate before an adult show. Each
 * test starts the server and clears the app's singletons first, then launches to the main screen
 * where needed. Screens are built by hand from the intents the app starts, since Robolectric only
 * records those starts, and the web session page's load is signalled by hand. Accounts and
 * analytics events are read back from the server stubs' static state.
 */
package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.TestLaunch.app;
import static com.bratebex.listen.TestLaunch.open;
import static com.bratebex.listen.TestLaunch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import com.bratebex.listen.R;
import com.bratebex.listen.TestLaunch;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.SettingsItem;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Accounts;
import stubs.server.AnalyticsEvents;
import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Set by the tests that launch the app; later screens are opened with it as their context.
     */
    private MainActivity main;
    /**
     * A fresh random address per test, so accounts made on the shared server never collide.
     */
    private final String email = UUID.randomUUID() + "@listen.example";

    @Before
    public void setUp() throws Exception {
        // The server is up before the managers are reset and before any screen launches.
        ContentServer.start();
        TestLaunch.resetManagers();
    }

    @After
    public void tearDown() {
        // The global media router and the server are torn down so the next test starts both anew.
        MediaRouter.resetGlobalRouter();
        ContentServer.stop();
    }

    /** The next start of a screen of this type; the app's other screens (adverts...) pass by. */
    private static Intent nextStarted(Class<? extends Activity> type) throws InterruptedException {
        // Drains the started-activity queue on each poll and discards starts of other types, so a
        // match is consumed and a later call waits for a newer start. The one-element array
        // carries the intent out of the lambda, which can capture only effectively final
        // variables.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                // Intents with no component are skipped.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The host's part: the web session page loads in the hidden web view. */
    private static void webSessionLoaded(ListenActivity screen) throws InterruptedException {
        // The hidden web view appears only after the screen's request, so the test waits for it
        // first. It then calls the client's onPageFinished with the last loaded URL, as a finished
        // page load would.
        waitFor(() -> screen.hiddenWebView != null);
        WebView web = screen.hiddenWebView;
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Creates the account by posting the registration form straight to the server, past the app's
     * screens; any non-success status fails the test.
     */
    private void register(String password) throws Exception {
        FormBody form = new FormBody.Builder().add("email", email).add("fullname", "Kim").add("age", "40")
                .add("password", password).add("gender", "f").build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(ContentServer.BASE + "/account/register").post(form).build()).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    @Test
    public void logInWithEmailThenPassword() throws Exception {
        register("Secret99!");
        main = TestLaunch.launchMain();
        // Events received before this point are left out of the later checks.
        int before = AnalyticsEvents.received().size();
        main.onSettingsButtonListener(null);
        LoginActivity login = open(new Intent(main, LoginActivity.class).putExtra("fromSettings", true));
        // With the e-mail field empty, the button shows a toast asking for the address.
        click(login, R.id.lytButton);
        assertEquals("Please enter your e-mail address", ShadowToast.getTextOfLatestToast());

        // An address with no account leads to account setup with the address passed along; an
        // existing one leads to the password screen.
        type(login, R.id.edtEmail, "new." + email);
        click(login, R.id.lytButton);
        Intent setup = nextStarted(AccountSetupActivity.class);
        assertEquals("new." + email, setup.getStringExtra("email"));

        type(login, R.id.edtEmail, email);
        click(login, R.id.lytButton);
        LoginPasswordActivity password = open(nextStarted(LoginPasswordActivity.class));
        type(password, R.id.edtPassword, "wrong-one");
        click(password, R.id.lytButton);
        TextView info = password.findViewById(R.id.txtLoginPasswordInfo);
        // The wrong password's message is polled in the info text because the answer comes from
        // the server; the user stays logged out.
        waitFor(() -> "The e-mail address or password is incorrect.".contentEquals(info.getText()));
        assertFalse(app().isUserLoggedIn());

        type(password, R.id.edtPassword, "Secret99!");
        click(password, R.id.lytButton);
        // Login completes once the web session page has loaded. After that the user id, the init
        // feed's user and the token are all set, and the app moves to the main screen, finishing
        // the password screen.
        webSessionLoaded(password);
        assertTrue(app().isUserLoggedIn());
        assertEquals(app().getLoggedInUserId(), app().initFeed.getUserId());
        assertTrue(app().getAuthorizationToken() != null);
        nextStarted(MainActivity.class);
        assertTrue(password.isFinishing());
        // Gson's lenient parser accepts unquoted names and single quotes, and JsonObject equality
        // compares members, so contains matches an event with exactly these fields.
        JsonObject userId = JsonParser.parseString("{userId: '" + Accounts.byEmail.get(email).id + "'}").getAsJsonObject();
        waitFor(() -> AnalyticsEvents.received().contains(userId));
        List<JsonObject> sent = AnalyticsEvents.received().subList(before, AnalyticsEvents.received().size());
        // The settings tab, settings screen and login screen events must be among those sent after
        // before.
        for (String record : new String[]{"{name: 'menu', params: {action: 'tab', label: 'settings', value: 0}}",
                "{name: 'screen_view', params: {screen_name: '/settings/'}}", "{name: 'screen_view', params: {screen_name: '/login/'}}"}) {
            assertTrue(record, sent.contains(JsonParser.parseString(record)));
        }
    }

    /**
     * Fills in the setup form and checks two validation toasts in order: the weak password first,
     * then the age under 16. Age 15 is rejected and 16 is left in place. Age and password are then
     * valid, but the form is not submitted again.
     */
    private AccountSetupActivity fillInSetup() throws Exception {
        main = TestLaunch.launchMain();
        AccountSetupActivity setup = open(new Intent(main, AccountSetupActivity.class).putExtra("email", email));
        type(setup, R.id.edtName, "Robin");
        type(setup, R.id.edtAge, "15");
        type(setup, R.id.edtPassword, "abcdef");
        ((Spinner) setup.findViewById(R.id.spiGender)).setSelection(3);
        click(setup, R.id.lytButton);
        assertEquals("Please choose a stronger password: mix letters, numbers and symbols", ShadowToast.getTextOfLatestToast());
        type(setup, R.id.edtPassword, "Abcdef12!");
        click(setup, R.id.lytButton);
        assertEquals("You must be 16 or over to create an account", ShadowToast.getTextOfLatestToast());
        type(setup, R.id.edtAge, "16");
        return setup;
    }

    @Test
    public void registerThenLogIn() throws Exception {
        AccountSetupActivity setup = fillInSetup();
        // The why-age button reveals the explanation text.
        setup.onWhyAgeButtonListener(null);
        TextView whyAge = setup.findViewById(R.id.txtAccountSetupAgeWhyInfo);
        assertEquals(View.VISIBLE, whyAge.getVisibility());
        assertEquals("Your age lets us suggest what suits you.", whyAge.getText().toString());
        ((CheckBox) setup.findViewById(R.id.chkAgree)).setChecked(true);
        click(setup, R.id.lytButton);
        webSessionLoaded(setup);
        assertEquals(app().getLoggedInUserId(), Accounts.byEmail.get(email).id);
        nextStarted(MainActivity.class);

        // Logging in again must replace the token issued at registration.
        String token = app().getAuthorizationToken();
        LoginPasswordActivity password = open(new Intent(main, LoginPasswordActivity.class).putExtra("email", email));
        type(password, R.id.edtPassword, "Abcdef12!");
        click(password, R.id.lytButton);
        webSessionLoaded(password);
        assertFalse(token.equals(app().getAuthorizationToken()));
    }

    @Test
    public void registerThroughTheTermsScreen() throws Exception {
        AccountSetupActivity setup = fillInSetup();
        // With the agree box left unticked, the button opens the terms screen.
        click(setup, R.id.lytButton);
        AccountSetupTermsActivity terms = open(nextStarted(AccountSetupTermsActivity.class));
        View register = terms.findViewById(R.id.btnCreateAccount);
        // The create button stays disabled until the agree box on this screen is ticked.
        assertFalse(register.isEnabled());
        click(terms, R.id.chkAgree);
        register.performClick();
        webSessionLoaded(terms);
        Accounts.Account account = Accounts.byEmail.get(email);
        // Registering through the terms screen records terms, newsletter and spam as true on the
        // server's account.
        assertTrue(account.terms && account.newsletter && account.spam);
        SuccessActivity success = open(nextStarted(SuccessActivity.class));
        assertEquals("Your account is ready.", ((TextView) success.findViewById(R.id.txtSuccess)).getText().toString());
        click(success, R.id.btnStartListening);
        nextStarted(MainActivity.class);
        assertTrue(success.isFinishing());
    }

    @Test
    public void resetPassword() throws Exception {
        register("Secret99!");
        main = TestLaunch.launchMain();
        // An address with no account shows an error toast, polled because the check is a server
        // request.
        ResetPasswordActivity reset = open(new Intent(main, ResetPasswordActivity.class).putExtra("email", "nobody." + email));
        click(reset, R.id.lytButton);
        waitFor(() -> "No account uses this e-mail address.".equals(ShadowToast.getTextOfLatestToast()));

        reset = open(new Intent(main, ResetPasswordActivity.class).putExtra("email", email));
        click(reset, R.id.lytButton);
        Intent success = nextStarted(SuccessActivity.class);
        assertEquals("Check your e-mail to set a new password.", success.getStringExtra("successInfo"));
        // The server stub records a reset mail for the real address.
        assertTrue(Accounts.resetMails.contains(email));
    }

    @Test
    public void skipLoginWhileSkipsRemain() throws Exception {
        main = TestLaunch.launchMain();
        LoginSkipActivity skip = open(new Intent(main, LoginSkipActivity.class));
        View skipButton = skip.findViewById(R.id.btnSkip);
        // Three skips remain at first. One skip raises the used count to 1 and starts the main
        // screen with skippedSession set.
        assertEquals("Not now (3 left)", ((TextView) skipButton.findViewById(R.id.txtButtonTitle)).getText().toString());
        skipButton.findViewById(R.id.lytButton).performClick();
        assertEquals(1, app().settings.getInt(LoginSkipActivity.USED_SKIPS_TAG));
        assertTrue(nextStarted(MainActivity.class).getBooleanExtra("skippedSession", false));

        // With the used count at 3 and saved before a new skip screen opens, the skip button is
        // gone.
        app().settings.set(LoginSkipActivity.USED_SKIPS_TAG, 3);
        app().settings.save();
        skip = open(new Intent(main, LoginSkipActivity.class));
        assertEquals(View.GONE, skip.findViewById(R.id.btnSkip).getVisibility());
    }

    @Test
    public void logOutWhereLoginIsMandatory() throws Exception {
        TestLaunch.logIn();
        String token = app().getAuthorizationToken();
        String userId = app().getLoggedInUserId();
        main = TestLaunch.launchMain();
        main.logout();
        assertFalse(app().isUserLoggedIn());
        // the logout's answer is handled once the reloaded init feed says login is mandatory
        long end = System.currentTimeMillis() + 30000;
        // Polls with plain sleeps until the init feed has no observers and the token is cleared.
        while (app().initFeed.countObservers() > 0 || app().getAuthorizationToken() != null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // With the login type set to ENABLED, the app must start the login-skip screen and finish
        // the main screen.
        app().initFeed.settingsItem.appLoginType = SettingsItem.AppLoginType.ENABLED;
        nextStarted(LoginSkipActivity.class);
        assertTrue(main.isFinishing());
        // The old token and user id no longer get a user from the server's init feed, so the
        // session also ended on the server.
        try (Response init = new OkHttpClient().newCall(new Request.Builder().url(ContentServer.BASE + "/init.xml?userId=" + userId)
                .header("Authorization", token).build()).execute()) {
            assertFalse(init.body().string().contains("<userID>"));
        }
    }

    @Test
    public void ageGateOpensTheShowOnlyForAdults() throws Exception {
        main = TestLaunch.launchMain();
        // A row view tagged with the show stands in for a tap on the home page's show button.
        PageItem item = new PageItem(PageItemType.SHOW, app().showsFeed.getShowItemByName("Late Night Talk"));
        View row = new View(main);
        row.setTag(item);
        HomeFragment.getInstance().onShowButtonListener.onClick(row);
        // The same request intent is opened twice. Birth year 2015 shows the under-18 panel and
        // stores no AgeOver18 setting; 1990 stores it as true.
        Intent request = nextStarted(AgeGateActivity.class);
        AgeGateActivity gate = open(request);
        ((NumberPicker) gate.findViewById(R.id.numAgeYear)).setValue(2015);
        click(gate, R.id.btnEnter);
        assertEquals(View.VISIBLE, gate.findViewById(R.id.lytAgeGateUnder18).getVisibility());
        assertFalse(app().settings.contains("AgeOver18"));

        gate = open(request);
        ((NumberPicker) gate.findViewById(R.id.numAgeYear)).setValue(1990);
        click(gate, R.id.btnEnter);
        assertTrue(app().settings.getBoolean("AgeOver18"));
        // The gate's result is handed back to the main screen by hand, since Robolectric does not
        // deliver activity results itself. The show's page must then fill the content frame.
        shadowOf(main).receiveResult(request, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
        TestLaunch.run(500);
        AudiblesFragment show = (AudiblesFragment) main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
        assertEquals("Late Night Talk", ((TextView) show.getView().findViewById(R.id.txtTitle)).getText().toString());
    }
}
