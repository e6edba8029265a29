package app.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumption;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.storage.SerendipityStorage;
import com.norrilor.serendipity.internal.storage.database.ConsumptionStore;
import com.norrilor.serendipity.internal.storage.database.ContainerActionTable;
import com.norrilor.serendipity.internal.storage.database.DualListStore;
import com.norrilor.serendipity.internal.storage.database.ItemStore;
import com.norrilor.serendipity.internal.storage.database.ListStore;
import com.norrilor.serendipity.internal.storage.database.StoreLocks;
import com.norrilor.serendipity.internal.storage.database.TripleListStore;

import java.util.ArrayList;
import java.util.List;

import api.ApiFactory;
import api.SerendipityApi;
import meta.AdMetaCollector;
import retrofit2.Call;
import serendipity.util.DateUtils2;
import serendipity.util.DeviceStatsBuilder;
import time.TimeFormatter;

/**
 * One sync pass: what is pending in the upload queues goes to the service layer, and each
 * callback settles its queue with the outcome.
 */
public final class SessionState {

    /**
     * Held while a pass runs, so passes run one after another.
     */
    public static final Object LOCK = new Object();

    public final Context context;
    public final SerendipityStorage storage;
    public FrameworkData frameworkData;

    public SessionState(final Context context, final SerendipityStorage storage) {
        this.context = context;
        this.storage = storage;
        this.frameworkData = storage.getFrameworkData();
    }

    /**
     * The service-layer body with the framework's details and the endpoint's data.
     */
    public RequestServiceLayer request(final JsonElement data) {
        final RequestServiceLayer body = new RequestServiceLayer(
                frameworkData.getClientId(),
                frameworkData.getFrameworkId(),
                DeviceStatsBuilder.getAppLabel(context),
                DeviceStatsBuilder.getFrameworkVersion(context),
                storage.preferences.getInt("CONFIG_VERSION", 1),
                storage.preferences.getInt("CONFIG_REVISION", 2),
                context.getPackageName());
        body.setTimestamp(TimeFormatter.format(System.currentTimeMillis(), DateUtils2.ISO_FORMAT_ZONE));
        body.setData(data);
        return body;
    }

    /**
     * Uploads analytics (the device profile with the errors kept since the last pass), then,
     * where something is pending, sessions, consumptions, action states, lists and linked
     * audiences.
     */
    public void sync() {
        final Gson gson = new Gson();
        final SerendipityApi api = ApiFactory.create(storage).api;
        final String token = frameworkData.getAuthenticationToken();
        final List<String> audiences = new ArrayList<>(new AdMetaCollector(context, storage).collect().keySet());

        final ArrayList<String> errors;
        synchronized (StoreLocks.ITEM) {
            errors = new ItemStore(context).loadPending();
        }
        final JsonObject analytics = new JsonObject();
        analytics.add("stats", gson.toJsonTree(DeviceStatsBuilder.buildOperativeSystemStats(context, storage)));
        analytics.add("errors", tree(errors));
        Call call = api.post2ServiceLayer(token, request(analytics), "core", "analytics");
        call.enqueue(new AnalyticsCallback(this, new ItemPersister(this, errors), url(call)));

        final ArrayList<String> sessions;
        synchronized (StoreLocks.DUAL) {
            sessions = new DualListStore(context).loadPending();
        }
        if (!sessions.isEmpty()) {
            final JsonObject data = new JsonObject();
            data.add("sessions", tree(sessions));
            data.add("audiences", gson.toJsonTree(audiences));
            call = api.post2ServiceLayer(token, request(data), "core", "sessions");
            call.enqueue(new SessionsCallback(this, new DualListPersister(this, sessions, new ArrayList<>(audiences)), url(call)));
        }

        final ArrayList<String> consumptions;
        synchronized (StoreLocks.CONSUMPTION) {
            consumptions = new ConsumptionStore(context).loadPending();
        }
        for (final String value : consumptions) {
            final RetrofitConsumption consumption = gson.fromJson(value, RetrofitConsumption.class);
            call = api.post2ServiceLayer(token, request(gson.toJsonTree(consumption)), "core", "consumption");
            call.enqueue(new EndpointCallback(this, "consumption", gson, new ConsumptionPersister(this, consumption), url(call)));
        }

        final ArrayList<String> states;
        final ArrayList<String> lists;
        final ArrayList<String> pendingAudiences;
        synchronized (StoreLocks.TRIPLE) {
            states = new TripleListStore(context).loadPending();
            lists = new ContainerActionTable(context).loadPending(ContainerActionTable.LISTS);
            pendingAudiences = new ContainerActionTable(context).loadPending(ContainerActionTable.AUDIENCES);
        }
        if (!states.isEmpty() || !lists.isEmpty() || !pendingAudiences.isEmpty()) {
            final JsonObject data = new JsonObject();
            data.add("actions", tree(states));
            data.add("lists", gson.toJsonTree(lists));
            data.add("audiences", gson.toJsonTree(pendingAudiences));
            call = api.post2ServiceLayer(token, request(data), "core", "actions");
            call.enqueue(new EndpointCallback(this, "actions", gson, new TripleListPersister(this, states, lists, pendingAudiences), url(call)));
        }

        final ArrayList<String> items;
        synchronized (StoreLocks.LIST) {
            items = new ListStore(context).loadPending();
        }
        if (!items.isEmpty()) {
            final JsonObject data = new JsonObject();
            data.add("items", tree(items));
            call = api.post2ServiceLayer(token, request(data), "core", "lists");
            call.enqueue(new EndpointCallback(this, "lists", gson, new ListPersister(this, items), url(call)));
        }

        final List<String> hashes = new ArrayList<>(storage.getClientHashes().keySet());
        if (!hashes.isEmpty()) {
            final JsonObject data = new JsonObject();
            data.add("hashes", gson.toJsonTree(hashes));
            data.add("audiences", gson.toJsonTree(audiences));
            call = api.post2ServiceLayer(token, request(data), "core", "linked_audiences");
            call.enqueue(new LinkedAudiencesCallback(this, new NoOpListener(), url(call)));
        }

        storage.setLifeCycleTimestamp(System.currentTimeMillis());
    }

    private static JsonArray tree(final List<String> values) {
        final JsonArray array = new JsonArray();
        for (final String value : values) {
            array.add(JsonParser.parseString(value));
        }
        return array;
    }

    private static String url(final Call call) {
        return call.request().url().toString();
    }
}
