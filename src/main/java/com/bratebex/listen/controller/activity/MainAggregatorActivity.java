/*
 * Main activity variant that relabels the shows tab as podcasts and hides the later and shows tabs
 * when the shows feed is empty. switchPage() swaps in a fresh root fragment for the chosen tab,
 * records it on the tab back stack on request, and sends analytics and an accessibility
 * announcement. Choosing the tab already shown instead unwinds that tab's fragment stack or
 * scrolls it to the top via scrollToTop(). Page constants, navigation views and fragment helpers
 * come from MainActivity.
 */
package com.bratebex.listen.controller.activity;

import android.view.View;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.HomeAggregatorFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.PodcastsFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.bratebex.listen.utils.AnalyticsManager;

public class MainAggregatorActivity extends MainActivity
{
    protected void initNavBar()
    {
        // The base navigation bar is built first, so the text and visibility changes below
        // overwrite its defaults.
        super.initNavBar();

        txtMenuShows.setText(listenApp.getLanguageString("main_navbar_podcasts"));
        // The accessibility label is built from two language keys, a podcasts-tab key and a tab
        // suffix key.
        txtMenuShows.setContentDescription(listenApp.getLanguageString("access_podcasts_tab","access_suffix_tab"));

        if (listenApp.showsFeed.hasShows() == false)
        {
            final View lytMenuLater = navMenu.findViewById(R.id.lytMenuLater);
            lytMenuLater.setVisibility(View.GONE);

            final View lytMenuShows = navMenu.findViewById(R.id.lytMenuShows);
            lytMenuShows.setVisibility(View.GONE);

            // Two tabs are removed here, so the weight sum is lowered to spread the remaining tabs
            // across the bar.
            navMenu.setWeightSum(3);
        }
    }

    public void switchPage(int newPage, boolean backEnabled)
    {
        // Any exception in the switch is caught and ignored. currentPage may therefore already
        // hold the new page when a later step such as the fragment swap throws.
        try
        {
            if (currentPage != newPage)
            {
                // Calculate direction of change

                boolean isBackward = false;
                // Direction comes from comparing page numbers: moving from a higher number to a
                // lower one, for example 3 to 1, counts as backward and is passed to
                // setFragmentRoot for the transition.
                if (currentPage > newPage)
                {
                    isBackward = true;
                }

                // Updated before tint() and the fragment swap run, so both see the new page.
                currentPage = newPage;

                // Update back stack

                if (backEnabled)
                {
                    // The page is added only when the caller allows back navigation. A page equal
                    // to currentPage never reaches here, so two identical entries are never added
                    // back to back.
                    tabBackStack.add(newPage);
                }

                // Each branch below creates a new fragment instance, then sends a menu tab event,
                // a page view and a localised accessibility announcement.
                tint();

                if (newPage == HOME_PAGE)
                {
                    // Home
                    setFragmentRoot(HomeAggregatorFragment.newInstance(), newPage, isBackward);

                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "home", 0);
                    AnalyticsManager.getInstance().sendPageView("/home/");

                    listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_home_page"));
                }
                else if (newPage == STATIONS_PAGE)
                {
                    // Stations
                    setFragmentRoot(StationsFragment.newInstance(), newPage, isBackward);

                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "stations", 0);
                    AnalyticsManager.getInstance().sendPageView("/stations/");

                    listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_stations_page"));
                }
                else if (newPage == SHOWS_PAGE)
                {
                    // Podcasts
                    setFragmentRoot(PodcastsFragment.newInstance(), newPage, isBackward);
                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "podcasts", 0);
                    AnalyticsManager.getInstance().sendPageView("/podcast/");

                    listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_podcasts_page"));
                }
                else if (newPage == LATER_PAGE)
                {
                    // My list
                    setFragmentRoot(MyListFragment.newInstance(), newPage, isBackward);
                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "later", 0);
                    AnalyticsManager.getInstance().sendPageView("/queue/");

                    listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_my_list_page"));
                }
                else
                {
                    // Settings
                    setFragmentRoot(SettingsFragment.newInstance(), newPage, isBackward);
                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "settings", 0);
                    AnalyticsManager.getInstance().sendPageView("/settings/");

                    listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_settings_page"));
                }
            }
            else
            {
                // Same tab selected again. popBackStackImmediate runs synchronously, so the loop
                // re-reads the count and stops at one entry: with 3 entries, it pops twice.
                int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

                if (backStackCount > 1)
                {
                    // Not just on root, go back to that

                    while (getSupportFragmentManager().getBackStackEntryCount() > 1)
                    {
                        getSupportFragmentManager().popBackStackImmediate();
                    }
                }
                else
                {
                    // On root, scroll to top instead

                    scrollToTop(newPage);
                }
            }

            // Runs after both the switch and the same-tab paths.
            updateToolbarParent(1);

        }
        catch (Exception ex)
        {
        }
    }

    public void scrollToTop(int pageID)
    {
        // Each branch reaches the fragment through its static getInstance(). As in switchPage(),
        // any page value that is not one of the four named constants is treated as settings.
        if (pageID == HOME_PAGE)
        {
            // Home

            HomeAggregatorFragment.getInstance().scrollToTop();
        }
        else if (pageID == STATIONS_PAGE)
        {
            // Stations

            StationsFragment.getInstance().scrollToTop();
        }
        else if (pageID == SHOWS_PAGE)
        {
            // Podcasts

            PodcastsFragment.getInstance().scrollToTop();
        }
        else if (pageID == LATER_PAGE)
        {
            // My List

            MyListFragment.getInstance().scrollToTop();
        }
        else
        {
            // Settings

            SettingsFragment.getInstance().scrollToTop();
        }

    }
}
