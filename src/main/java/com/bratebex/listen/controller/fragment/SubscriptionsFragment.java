/*
 * Turns the shows from SubscriptionsManager into SHOW items, in the manager's order, and observes
 * both the manager and the shows feed.
 */
package com.bratebex.listen.controller.fragment;

import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * My list: the shows the user follows.
 */
public class SubscriptionsFragment extends BrowseFragment {

    @Override
    protected List<PageItem> getItems() {
        List<PageItem> items = new ArrayList<>();
        // Each followed show becomes one item; an empty list leaves the page empty.
        for (ShowItem show : SubscriptionsManager.getInstance().getShows()) {
            items.add(new PageItem(PageItemType.SHOW, show));
        }
        return items;
    }

    @Override
    protected List<Observable> getObservables() {
        return Arrays.asList(SubscriptionsManager.getInstance(), app.showsFeed);
    }
}
