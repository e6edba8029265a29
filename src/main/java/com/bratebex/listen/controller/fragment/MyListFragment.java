/*
 * Hosts a ViewPager2 with three pages (bookmarks, continue listening and subscriptions), linked to
 * a TabLayout whose labels are language strings keyed by TAB_KEYS. The static instance is set once
 * the view is built and cleared in onDestroy, so getInstance returns null outside that span.
 * scrollToTop finds the page on screen by the tag FragmentStateAdapter gives its fragments and
 * passes the call on.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * The my list tab: episodes to listen later, episodes to continue, and followed shows, a tab each.
 */
public class MyListFragment extends ListenFragment {

    /**
     * The key order must match the positions in createFragment, and the array's length sets the
     * number of pages.
     */
    private static final String[] TAB_KEYS = {"my_list_later", "my_list_continue_listening", "my_list_subscriptions"};

    protected static MyListFragment instance = null;

    private ViewPager2 pgrMyList;

    public static MyListFragment newInstance() {
        MyListFragment fragment = new MyListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static MyListFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list, container, false);
        pgrMyList = rootView.findViewById(R.id.pgrMyList);
        pgrMyList.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Position 0 gives bookmarks and 1 gives continue listening. Position 2, and any
                // other value, falls through to subscriptions.
                if (position == 0) {
                    return new BookmarksFragment();
                } else if (position == 1) {
                    return new ContinueListeningFragment();
                }
                return new SubscriptionsFragment();
            }

            @Override
            public int getItemCount() {
                return TAB_KEYS.length;
            }
        });
        TabLayout lytTab = rootView.findViewById(R.id.lytTab);
        // The first colour is for unselected tabs and the second for the selected one.
        lytTab.setTabTextColors(getResources().getColor(R.color.my_list_tab_unselected_text), getResources().getColor(R.color.my_list_tab_selected_text));
        new TabLayoutMediator(lytTab, pgrMyList, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(app.getLanguageString(TAB_KEYS[position]));
            }
        }).attach();
        instance = this;
        return rootView;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Scrolls the page that shows.
     */
    public void scrollToTop() {
        // FragmentStateAdapter tags each page "f" plus its item id, which by default is the
        // position, so the second page is "f1".
        Fragment page = getChildFragmentManager().findFragmentByTag("f" + pgrMyList.getCurrentItem());
        // A page not yet created gives null and fails this check, just like a page that is not a
        // BrowseFragment, so neither is scrolled.
        if (page instanceof BrowseFragment) {
            ((BrowseFragment) page).scrollToTop();
        }
    }
}
