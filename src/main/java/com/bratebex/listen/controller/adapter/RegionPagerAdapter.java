/*
 * Supplies a ViewPager with two RegionFragment pages for one station: page 0 lists the station's
 * locations in the station's own order, and page 1 lists them sorted. Both page titles come from
 * language strings.
 */
package com.bratebex.listen.controller.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.RegionFragment;
import com.bratebex.listen.model.StationItem;

/**
 * The locations of a multi-location station on two tabs: in the station's own order, and A to Z.
 */
public class RegionPagerAdapter extends FragmentStatePagerAdapter {

    private final StationItem station;

    public RegionPagerAdapter(FragmentManager fragmentManager, int behavior, StationItem station) {
        super(fragmentManager, behavior);
        this.station = station;
    }

    @Override
    public Fragment getItem(int position) {
        // position == 1 selects the A to Z page. A new fragment is created for each call, and
        // FragmentStatePagerAdapter saves and restores its state.
        return RegionFragment.newInstance(station.getId(), position == 1);
    }

    @Override
    public int getCount() {
        // Fixed at two pages, which matches the position == 1 tests in getItem and getPageTitle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ListenMainApplication.getInstance().getLanguageString(position == 1 ? "region_tab_az" : "region_tab_all");
    }
}
