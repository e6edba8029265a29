/*
 * A home tab variant that adds only its own factory and a typed accessor on top of HomeFragment.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

/**
 * The home tab of the multi-brand app.
 */
public class HomeAggregatorFragment extends HomeFragment {

    public static HomeAggregatorFragment newInstance() {
        HomeAggregatorFragment fragment = new HomeAggregatorFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static HomeAggregatorFragment getInstance() {
        // instance comes from HomeFragment. When it holds another kind of page, null is returned
        // instead of attempting a cast.
        return instance instanceof HomeAggregatorFragment ? (HomeAggregatorFragment) instance : null;
    }
}
