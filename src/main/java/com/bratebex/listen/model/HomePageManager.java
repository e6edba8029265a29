/*
 * Rebuilds the home page's rows from the given stations and blocks plus app-wide state: the
 * current station, the video manager, the listening manager, the shows feed and the init feed's
 * banner ad id. The rows follow a fixed order. Top blocks come first, and the other block types
 * appear in a later pass.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the rows of the home page: top promos, the station playing, the featured stations, the
 * highlighted promos, video events, continue listening, the promo blocks, featured shows and a
 * banner ad.
 */
public class HomePageManager {

    private final List<PageItem> items = new ArrayList<>();

    /**
     * Rebuilds the rows in place, so the adapter holding the list sees them.
     */
    public void updateItems(List<StationListItem> featuredStations, List<BlockItem> highlightedBlocks, List<BlockItem> blocks) {
        ListenMainApplication app = ListenMainApplication.getInstance();
        // Each call starts from an empty list, so calling it twice doesn't duplicate rows.
        items.clear();

        for (BlockItem block : blocks) {
            // Top blocks the user closed are dropped here, and the second pass below skips every
            // top block, closed or not.
            if (BlockItem.TYPE_TOP.equals(block.type) && !block.closed) {
                items.add(new PageItem(PageItemType.PROMO_TOP, block));
            }
        }
        if (app.currentStation != null) {
            items.add(new PageItem(PageItemType.CURRENT_STATION));
        }
        for (StationListItem station : featuredStations) {
            items.add(new PageItem(PageItemType.STATION, station));
        }
        // The more-stations row is always added, even when there are no featured stations.
        items.add(new PageItem(PageItemType.MORE_STATIONS));
        if (!highlightedBlocks.isEmpty()) {
            items.add(new PageItem(PageItemType.PROMO_LIST, highlightedBlocks));
        }

        if (VideoManager.getInstance().isEnabled()) {
            for (VideoEventItem event : VideoManager.getInstance().getFeaturedEvents()) {
                items.add(new PageItem(PageItemType.VIDEO_EVENT, event));
            }
        }
        if (ListeningManager.getInstance().containsAudibles()) {
            items.add(new PageItem(PageItemType.CONTINUE_LISTENING));
        }

        for (BlockItem block : blocks) {
            if (BlockItem.TYPE_AUDIO.equals(block.type)) {
                items.add(new PageItem(PageItemType.PROMO_AUDIO, block));
            } else if (BlockItem.TYPE_PREMIUM.equals(block.type)) {
                // A premium block shows only when the app offers premium and the user doesn't have
                // it.
                if (app.isAppPremium() && !app.isUserPremium()) {
                    items.add(new PageItem(PageItemType.PROMO_PREMIUM, block));
                }
            } else if (!BlockItem.TYPE_TOP.equals(block.type)) {
                // Every other type, null included, becomes a generic promo.
                items.add(new PageItem(PageItemType.PROMO_GENERIC, block));
            }
        }

        for (ShowItem show : app.showsFeed.getShows()) {
            if (show.featured) {
                items.add(new PageItem(PageItemType.SHOW, show));
            }
        }

        // The ad row depends only on the banner ad id being set, not on its value.
        if (app.initFeed.adCallItem.appAndroidBannerAdId != null) {
            items.add(new PageItem(PageItemType.AD));
        }
    }

    public List<PageItem> getItems() {
        return items;
    }
}
