package com.norrilor.serendipity.api;

import static org.junit.Assert.fail;

import android.app.Application;

import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import stubs.server.ContentServer;
import stubs.server.SerendipityServer;
import stubs.server.Start;

/**
 * The SDK as an app starts it: the Application (a plain one, not the app's, which starts the SDK
 * itself) on the start host's device, the SDK's client configuration pointing at the server
 * stand-in, and a way to wait for the SDK's background work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class SdkTestBase {

    public static final ClientConfiguration CONFIG = new ClientConfiguration("listen", "listen-secret", ContentServer.BASE + "/serendipity");

    public Application app;
    public Serendipity sdk;

    @Before
    public void startServer() throws Exception {
        ContentServer.start();
        SerendipityServer.reset();
        app = RuntimeEnvironment.getApplication();
        Start.device();
        sdk = new Serendipity(app);
    }

    public SerendipityStorage storage() {
        return new SerendipityStorage(app);
    }

    public boolean registered() {
        return storage().preferences.getBoolean("IS_FRAMEWORK_REGISTERED", false);
    }

    /** Consent, then the first start, which registers. */
    public void register() {
        sdk.enableNorrilor(true);
        Serendipity.with(app, CONFIG);
        await("registration", this::registered);
    }

    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
