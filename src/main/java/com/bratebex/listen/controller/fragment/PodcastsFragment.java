/*
 * Narrows the shows tab to shows whose type is "podcast", reusing the static instance field that
 * ShowsFragment declares.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

import com.bratebex.listen.model.ShowItem;

/**
 * The podcasts tab of the multi-brand app: the shows that are podcasts.
 */
public class PodcastsFragment extends ShowsFragment {

    public static PodcastsFragment newInstance() {
        PodcastsFragment fragment = new PodcastsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static PodcastsFragment getInstance() {
        // The instance field belongs to ShowsFragment, so this returns null whenever the live
        // fragment is a plain ShowsFragment.
        return instance instanceof PodcastsFragment ? (PodcastsFragment) instance : null;
    }

    @Override
    protected boolean isListed(ShowItem show) {
        // Calling equals on the constant lets a show with a null type be skipped without an
        // exception.
        return "podcast".equals(show.type);
    }
}
