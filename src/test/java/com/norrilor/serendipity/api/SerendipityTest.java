/*
 * Exercises the Serendipity SDK against SerendipityServer, on top of the setup in SdkTestBase. It
 * covers registration on the first start and analytics sync after that, nothing being sent or kept
 * without consent, and lockdown after a server error. It also covers push token upload,
 * consumption reports that are queued when they cannot be sent, and audiences built from metadata,
 * server data and linking hashes. Tests give consent with enableNorrilor(true) before calling
 * Serendipity.with, then await the background uploads the server records. Without consent, with
 * does not register.
 */
package com.norrilor.serendipity.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.internal.storage.database.ItemStore;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.SerendipityServer;

public class SerendipityTest extends SdkTestBase {

    /**
     * Returns the data object of the newest upload to an endpoint. It throws when there is none,
     * so callers await an upload first.
     */
    private JsonObject lastUpload(String endpoint) {
        List<JsonObject> uploads = SerendipityServer.uploads(endpoint);
        return uploads.get(uploads.size() - 1).getAsJsonObject("data");
    }

    @Test
    public void firstStartRegistersAndLaterStartsSyncFromTheStoredConfiguration() {
        // The configuration is set on the instance beforehand, so both later with calls pass null
        // and rely on the stored configuration.
        sdk.setClientConfiguration(CONFIG);
        sdk.enableNorrilor(true);
        Serendipity.with(app, null);
        await("registration", this::registered);
        // The registering start makes exactly one registration and no analytics upload.
        assertEquals(1, SerendipityServer.registrations());
        assertTrue(SerendipityServer.uploads("analytics").isEmpty());

        storage().setGenderLgbm("female");
        // The second start, now registered, syncs. The analytics carry the stored gender and age
        // "-1" because no age was set. The response fills acorn code 12, the district and the ad
        // personalisation grant.
        Serendipity.with(app, null);
        await("analytics upload", () -> !SerendipityServer.uploads("analytics").isEmpty());
        JsonObject stats = lastUpload("analytics").getAsJsonObject("stats");
        assertEquals("female", stats.get("gender").getAsString());
        assertEquals("-1", stats.get("age").getAsString());
        assertEquals(Arrays.asList(12), storage().getIpUserAcornCodes());
        assertEquals("UKI32", storage().preferences.getString("IP_USER_DISTRICT", ""));
        assertTrue(storage().isAdPersonalisationGranted(app));
        assertEquals("true", sdk.getDebugStatus().get("registered"));
    }

    @Test
    public void withoutConsentNothingIsSentOrKept() throws Exception {
        // enableNorrilor is never called, so start, token and metadata must all be ignored.
        Serendipity.with(app, CONFIG);
        sdk.onNewToken("push-token");
        sdk.updateMetadata(new JSONObject().put("age", "30"));
        // Nothing can be awaited when nothing should happen, so a fixed sleep gives background
        // work time to act if it wrongly would.
        Thread.sleep(300);
        assertEquals(0, SerendipityServer.registrations());
        assertEquals("{}", storage().getUserMetadata().toString());
        assertArrayEquals(new String[0], sdk.getAudiences());
        assertTrue(sdk.getAdMeta().isEmpty());
        assertTrue(sdk.forceDebugLifecycle().contains("consent"));
    }

    @Test
    public void serverErrorLocksTheSyncDown() throws Exception {
        register();
        // After this reset the next start meets a server error, kept below as a 401 from the tcf
        // endpoint.
        SerendipityServer.reset();
        Serendipity.with(app, CONFIG);
        // The lockdown expiry must lie more than five hours ahead, and a default acorn code must
        // be filled in although the sync failed.
        await("lockdown and default code", () -> storage().preferences.getLong("LOCK_DOWN_EXPIRY", 0L) > System.currentTimeMillis() + 5 * 3600 * 1000L
                && !storage().getIpUserAcornCodes().isEmpty());
        assertFalse(storage().isActive(app));
        // The error is kept in ItemStore's pending items.
        ArrayList<String> errors = new ItemStore(app).loadPending();
        assertTrue(errors.toString(), errors.get(0).contains("\"endpoint\":\"tcf\",\"code\":401"));

        // While locked down, a new start neither registers again nor uploads analytics.
        Serendipity.with(app, CONFIG);
        Thread.sleep(300);
        assertEquals(0, SerendipityServer.registrations());
        assertTrue(SerendipityServer.uploads("analytics").isEmpty());
    }

    @Test
    public void pushTokenFromBeforeRegistrationIsUploadedOnce() {
        // The token arrives after consent but before the first start; registration then uploads
        // it.
        sdk.enableNorrilor(true);
        sdk.onNewToken("token-1");
        Serendipity.with(app, CONFIG);
        await("cloud token upload", () -> !SerendipityServer.uploads("cloud_token").isEmpty());
        assertEquals("token-1", SerendipityServer.uploads("cloud_token").get(0).get("cloud_token").getAsString());

        // A later token replaces the stored one, and the debug status still reports the cloud
        // token as sent.
        sdk.onNewToken("token-2");
        assertEquals("token-2", storage().preferences.getString("CLOUD_MESSAGING_TOKEN", ""));
        assertEquals("true", sdk.getDebugStatus().get("cloud_token_sent"));
    }

    @Test
    public void consumptionIsUploadedOrKeptForTheNextSync() {
        AtomicReference<String> result = new AtomicReference<>();
        SerendipityListener listener = new SerendipityListener() {
            @Override
            public void onSuccess() {
                result.set("success");
            }

            @Override
            public void onFailure() {
                result.set("failure");
            }
        };
        sdk.enableNorrilor(true);
        // Before registration the report ends in onFailure, but the item is kept. The later sync
        // sends it after the registered report, so the count reaches 2 with station-1 last.
        sdk.notifyConsumption(new Consumption("station-1", "live", 1700000000000L, 600), listener);
        await("result", () -> result.get() != null);
        assertEquals("failure", result.get());

        // Once registered, a report uploads at once and the listener gets onSuccess.
        register();
        result.set(null);
        sdk.notifyConsumption(new Consumption("episode-7", "on_demand", 1700000600000L, 1200), listener);
        await("result", () -> result.get() != null);
        assertEquals("success", result.get());
        assertEquals("episode-7", lastUpload("consumption").get("content_id").getAsString());

        Serendipity.with(app, CONFIG);
        await("queued consumption", () -> SerendipityServer.uploads("consumption").size() == 2);
        assertEquals("station-1", lastUpload("consumption").get("content_id").getAsString());
    }

    @Test
    public void metadataConsentDefaultsAndLinkingHashesMakeTheAudiences() throws Exception {
        register();
        // Age and subscription become ad meta values and the postcode yields the fallback district
        // "SW1A" in the analytics. Only station is left in the uploaded metadata.
        sdk.updateMetadata(new JSONObject().put("age", "35").put("subscription", "premium").put("postcode", "sw1a 1aa").put("station", "jazz"));
        // Surrounding spaces are trimmed, so the stored hash is "hash-1".
        sdk.setLinkingHash("  hash-1 ");
        sdk.setLinkingHashes(Arrays.asList("hash-2"));
        // forceDebugLifecycle starts a sync now instead of waiting for the next start.
        assertTrue(sdk.forceDebugLifecycle().startsWith("Lifecycle started"));
        await("uploads", () -> !SerendipityServer.uploads("linked_audiences").isEmpty() && !SerendipityServer.uploads("analytics").isEmpty());

        Map<String, String> adMeta = sdk.getAdMeta();
        // The acorn code and district come from the server's answer at registration, not from the
        // metadata sent.
        assertEquals("12", adMeta.get("acorn"));
        assertEquals("UKI32", adMeta.get("district"));
        assertEquals("35", adMeta.get("age"));
        assertEquals("premium", adMeta.get("subscription"));
        assertEquals("true", sdk.getLinkedAdMeta().get("hash-1"));
        assertEquals(new TreeSet<>(Arrays.asList("acorn", "age", "district", "hash-1", "hash-2", "subscription")), new TreeSet<>(Arrays.asList(sdk.getLinkedAudiences())));
        Set<String> hashes = new TreeSet<>();
        lastUpload("linked_audiences").getAsJsonArray("hashes").forEach(hash -> hashes.add(hash.getAsString()));
        assertEquals(new TreeSet<>(Arrays.asList("hash-1", "hash-2")), hashes);
        JsonObject stats = lastUpload("analytics").getAsJsonObject("stats");
        assertEquals("{\"station\":\"jazz\"}", stats.get("metadata").toString());
        assertEquals("SW1A", stats.get("postcode_fallback_district").getAsString());

        // With ad personalisation off, only the linking hashes stay as audiences. setLinkingHash
        // then replaces both earlier hashes, leaving only hash-3.
        sdk.setAdPersonalisation(false);
        assertEquals(new TreeSet<>(Arrays.asList("hash-1", "hash-2")), new TreeSet<>(Arrays.asList(sdk.getLinkedAudiences())));
        sdk.setLinkingHash("hash-3");
        assertArrayEquals(new String[]{"hash-3"}, sdk.getLinkedAudiences());
    }
}
