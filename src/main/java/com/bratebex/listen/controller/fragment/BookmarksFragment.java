/*
 * Turns each bookmarked episode from BookmarkManager into one episode row, in the order the
 * manager returns them. The rows are rebuilt whenever the bookmarks or ListeningManager change.
 */
package com.bratebex.listen.controller.fragment;

import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * My list: the episodes queued to listen later.
 */
public class BookmarksFragment extends BrowseFragment {

    @Override
    protected List<PageItem> getItems() {
        List<PageItem> items = new ArrayList<>();
        // An empty bookmark list gives an empty page with no placeholder row.
        for (AudibleOnDemandItem audible : BookmarkManager.getInstance().getBookmarkAudibles()) {
            items.add(new PageItem(PageItemType.AUDIBLE, audible));
        }
        return items;
    }

    @Override
    protected List<Observable> getObservables() {
        // ListeningManager is observed too, even though the rows come only from bookmarks, so the
        // rows are rebuilt when the listening state changes.
        return Arrays.asList(BookmarkManager.getInstance(), ListeningManager.getInstance());
    }
}
