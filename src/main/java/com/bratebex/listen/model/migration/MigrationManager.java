package com.bratebex.listen.model.migration;

import com.bratebex.listen.utils.APIManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The migration to a replacement app that the init feed announces. It is active while its status
 * is "on" and the app is in one of its segments: in an "on" segment the user must migrate, in a
 * "skip" segment the user may skip it for this start.
 */
public class MigrationManager {

    private static final String STATUS_ON = "on";

    private static MigrationManager instance;

    private String status;
    private MigrationItem migrationItem;
    private final List<String> segmentsOn = new ArrayList<>();
    private final List<String> segmentsSkip = new ArrayList<>();
    private boolean skipping = false;

    public static MigrationManager getInstance() {
        if (instance == null) {
            instance = new MigrationManager();
        }
        return instance;
    }

    /**
     * Forgets the migration read before; a new one follows from the feed.
     */
    public void init() {
        status = null;
        migrationItem = new MigrationItem();
        segmentsOn.clear();
        segmentsSkip.clear();
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        migrationItem.title = title;
    }

    public void setDescription(String description) {
        migrationItem.description = description;
    }

    public void setAppIconUrl(String appIconUrl) {
        migrationItem.appIconUrl = appIconUrl;
    }

    public void setAppName(String appName) {
        migrationItem.appName = appName;
    }

    public void setAppPublisher(String appPublisher) {
        migrationItem.appPublisher = appPublisher;
    }

    public void setPlayStoreUrl(String playStoreUrl) {
        migrationItem.playStoreUrl = playStoreUrl;
    }

    public void setPlayStoreButtonText(String playStoreButtonText) {
        migrationItem.playStoreButtonText = playStoreButtonText;
    }

    /**
     * @param segment an app id that must migrate
     */
    public void addSegmentOn(String segment) {
        segmentsOn.add(segment.trim());
    }

    /**
     * @param segment an app id that may skip the migration
     */
    public void addSegmentSkip(String segment) {
        segmentsSkip.add(segment.trim());
    }

    /**
     * True when this app must be shown the migration: announced, in a segment, and not skipped.
     */
    public boolean isMigrationActive() {
        return !skipping && STATUS_ON.equalsIgnoreCase(status)
                && (segmentsOn.contains(APIManager.getAppId()) || canSkip());
    }

    public boolean canSkip() {
        return segmentsSkip.contains(APIManager.getAppId());
    }

    public void setSkipping(boolean skipping) {
        this.skipping = skipping;
    }

    public MigrationItem getMigrationItem() {
        return status != null ? migrationItem : null;
    }

    public String getMigrationUrl() {
        return migrationItem != null ? migrationItem.playStoreUrl : null;
    }
}
