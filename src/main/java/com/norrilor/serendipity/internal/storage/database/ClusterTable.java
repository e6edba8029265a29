/*
 * Keeps each cluster as a JSON row in the records table, with its type's ordinal as the category
 * and the insertion time. It reads them back in insertion order, either all of them or only those
 * of one type.
 */
package com.norrilor.serendipity.internal.storage.database;

import android.content.Context;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;

import java.util.ArrayList;
import java.util.List;

/**
 * Location clusters, with their type as the category.
 */
public final class ClusterTable extends RecordTable {

    public ClusterTable(final Context context) {
        super(context, "clusters");
    }

    @Override
    public void insert(final List clusters) {
        final List<Object[]> rows = new ArrayList<>();
        // Each element is cast to Cluster, so any other object in the raw list throws
        // ClassCastException.
        for (final Object cluster : clusters) {
            // The category is the enum ordinal, so reordering the Cluster.ClusterType constants
            // would make stored rows match a different type in loadByType.
            rows.add(new Object[]{GSON.toJson(cluster), ((Cluster) cluster).type.ordinal(), System.currentTimeMillis()});
        }
        exec("INSERT INTO records (value, category, timestamp) VALUES (?, ?, ?)", rows);
    }

    @Override
    public ArrayList loadAll() {
        return clusters(strings("SELECT value FROM records ORDER BY _id"));
    }

    public ArrayList loadByType(final Cluster.ClusterType clusterType) {
        return clusters(strings("SELECT value FROM records WHERE category = ? ORDER BY _id", String.valueOf(clusterType.ordinal())));
    }

    /**
     * @return the first cluster stored, or null
     */
    public Cluster load() {
        final ArrayList<Cluster> clusters = loadAll();
        return clusters.isEmpty() ? null : clusters.get(0);
    }

    private static ArrayList<Cluster> clusters(final ArrayList<String> values) {
        final ArrayList<Cluster> clusters = new ArrayList<>();
        for (final String value : values) {
            clusters.add(GSON.fromJson(value, Cluster.class));
        }
        return clusters;
    }
}
