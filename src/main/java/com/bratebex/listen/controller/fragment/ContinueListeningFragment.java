/*
 * Turns each episode that ListeningManager returns into an episode row, in the order it returns
 * them. The rows are rebuilt whenever ListeningManager notifies its observers; an empty list gives
 * an empty page.
 */
package com.bratebex.listen.controller.fragment;

import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * My list: the episodes begun and not finished, with how far each was listened to.
 */
public class ContinueListeningFragment extends BrowseFragment {

    @Override
    protected List<PageItem> getItems() {
        List<PageItem> items = new ArrayList<>();
        for (AudibleOnDemandItem audible : ListeningManager.getInstance().getAudibles()) {
            items.add(new PageItem(PageItemType.AUDIBLE, audible));
        }
        return items;
    }

    @Override
    protected List<Observable> getObservables() {
        return Arrays.asList(ListeningManager.getInstance());
    }
}
