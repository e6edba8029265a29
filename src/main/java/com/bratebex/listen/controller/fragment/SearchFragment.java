/*
 * Runs the search screen: a toolbar SearchView sends accepted queries to the shared
 * SearchPageManager, and a ViewPager2 shows one SearchListFragment page per SearchType under tabs
 * drawn as custom views. onCreateView builds the pager and its adapter, onViewCreated then sets
 * the page count from whether shows are enabled and attaches the TabLayout, and
 * onPrepareOptionsMenu wires up the search box and puts back the last accepted query. A static
 * instance reference lets list pages change tabs through switchPage; it is set in onCreateView and
 * cleared in onDestroyView, along with the manager's results. Each page selection restyles every
 * tab so only the current one looks selected.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.search.SearchType;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renvolia.framework.utils.Utils;
import com.renvolia.framework.view.TypefaceManager;

public class SearchFragment extends ListenFragment {

    /**
     * Page indices shared by createFragment, getTabView and switchPage, so the order must stay the
     * same in all three; shows is last so that a three-page count drops only the shows tab.
     */
    private static final int ALL_PAGE_IDX = 0;
    private static final int STATIONS_PAGE_IDX = 1;
    private static final int PODCASTS_PAGE_IDX = 2;
    private static final int SHOWS_PAGE_IDX = 3;

    private static final int NUM_PAGES = 4;
    /**
     * With shows disabled the count is 3, which keeps indices 0 to 2 and leaves out
     * SHOWS_PAGE_IDX.
     */
    private static final int NUM_PAGES_NO_SHOWS = 3;
    /**
     * getItemCount reads this field each time it is called, so the value set in onViewCreated is
     * what the mediator sees when it builds the tabs.
     */
    private int numPages = NUM_PAGES;

    private ViewPager2 pgrSearch;
    private SearchPagerAdapter pagerAdapter;

    private SearchView searchView = null;
    /**
     * Last query that passed the checks in onQueryTextSubmit; set back to null when the text is
     * cleared or the view is destroyed, and put back into the SearchView in onPrepareOptionsMenu.
     */
    private String currentQuery = null;

    /**
     * Only non-null from onCreateView until onDestroyView, so getInstance returns null outside
     * that window.
     */
    private static SearchFragment instance;
    private static final String TAG = SearchFragment.class.getSimpleName();

    // ----------------------------------------------------------------------------------------------------

    public static SearchFragment newInstance() {
        // The arguments bundle is empty; the fragment takes no parameters.
        SearchFragment frag = new SearchFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    public static SearchFragment getInstance() {
        return instance;
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        rootView.setBackgroundColor(app.getAppBackgroundColor());

        pgrSearch = rootView.findViewById(R.id.pgrSearch);
        // Built on this fragment, so the pages live in its child manager and go with it.
        pagerAdapter = new SearchPagerAdapter(this);
        pgrSearch.setAdapter(pagerAdapter);
        pgrSearch.registerOnPageChangeCallback(onPageChangeCallback);
        // Swiping is off, so pages change only by selecting a tab or by calling switchPage.
        pgrSearch.setUserInputEnabled(false);

        // Needed so the options menu callbacks run and onPrepareOptionsMenu can set up the search
        // item.
        setHasOptionsMenu(true);

        instance = this;

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
        if (SearchPageManager.getInstance().isEnabledShows()) {
            numPages = NUM_PAGES;
        }
        else {
            numPages = NUM_PAGES_NO_SHOWS;
        }
        Log.d(TAG, "numPages: " + numPages);

        TabLayout tabLayout = view.findViewById(R.id.lytTab);
        // The tab config callback is left empty because attach only creates one tab per adapter
        // item; the loop below then replaces each tab's content with a custom view.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pgrSearch, (tab, position) -> {
            // Tab views are set below
        });
        tabLayoutMediator.attach();

        // After attach the tab count equals numPages, so only the tabs that exist get a custom
        // view.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.getTabView(i));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu()");
        // The search item may be missing from the current menu, so each step checks for null.
        MenuItem searchMenuItem = menu.findItem(R.id.menSearchView);
        if (searchMenuItem != null) {
            // Expanding the item and un-iconifying the view opens the search field at once instead
            // of leaving just an icon.
            searchMenuItem.expandActionView();
            searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null) {
                searchView.setIconified(false);
                searchView.setOnQueryTextListener(queryListener);
                searchView.setQueryHint(app.getLanguageString("search_hint"));
                // Puts back the last accepted query without submitting it, so showing the menu
                // again does not start a new search.
                if(currentQuery != null) {
                    searchView.setQuery(currentQuery, false);
                }
                // The largest width lets the search field fill the toolbar rather than the
                // SearchView default width.
                searchView.setMaxWidth(Integer.MAX_VALUE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        if (searchView != null) {
            // Drops focus from the search field before the views go away.
            searchView.clearFocus();
        }
        // Empties the shared results and forgets the query so the next search screen starts blank.
        SearchPageManager.getInstance().clear();
        currentQuery = null;
        instance = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Clears focus when the screen pauses so the search field is not left focused.
        if (searchView != null) {
            searchView.clearFocus();
        }
        super.onPause();
    }

    // ----------------------------------------------------------------------------------------------------

    public void switchPage(SearchType contentType) {
        // Maps a SearchType to its page index; types with no case leave the current page
        // unchanged.
        switch (contentType) {
            case ALL:
                pgrSearch.setCurrentItem(ALL_PAGE_IDX);
                break;
            case STATIONS:
                pgrSearch.setCurrentItem(STATIONS_PAGE_IDX);
                break;
            case PODCASTS:
                pgrSearch.setCurrentItem(PODCASTS_PAGE_IDX);
                break;
            case SHOWS:
                pgrSearch.setCurrentItem(SHOWS_PAGE_IDX);
                break;
        }
    }

    /**
     * Made as a field initializer, so it already exists when onCreateView registers it.
     */
    private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // By the time this runs, pgrSearch.getCurrentItem() already equals position, which
            // updateTab compares against.
            updateTabs();
        }
    };

    // ----------------------------------------------------------------------------------------------------
    // ViewPager2 adapter

    private class SearchPagerAdapter extends FragmentStateAdapter {
        public SearchPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // Positions follow the *_PAGE_IDX constants; getItemCount never goes above 4, so the
            // default branch is not reached through the pager.
            switch (position) {
                case ALL_PAGE_IDX:
                    return SearchListFragment.newInstance(SearchType.ALL);
                case STATIONS_PAGE_IDX:
                    return SearchListFragment.newInstance(SearchType.STATIONS);
                case PODCASTS_PAGE_IDX:
                    return SearchListFragment.newInstance(SearchType.PODCASTS);
                case SHOWS_PAGE_IDX:
                    return SearchListFragment.newInstance(SearchType.SHOWS);
                default:
                    return null;
            }
        }

        @Override
        public int getItemCount() {
            return numPages;
        }

        public View getTabView(int position) {
            // updateTab later casts the returned view to TextView, so the tab layout is expected
            // to be that TextView; if the cast fails, the exception is caught and the tab is left
            // unstyled.
            View customTab = LayoutInflater.from(SearchFragment.this.getContext()).inflate(R.layout.tab_my_list, null);
            TextView txtTab = customTab.findViewById(R.id.txtTab);
            // Starts empty; a position outside 0 to 3 leaves the text as the layout set it.
            String tabTitle = "";
            switch (position) {
                case ALL_PAGE_IDX:
                    tabTitle = app.getLanguageString("search_all");
                    // Short titles are padded with two spaces on each side to widen the tab: a
                    // four-letter title becomes eight characters, while a title of six or more
                    // characters is shown as it is.
                    if (tabTitle.length() < 6) {
                        txtTab.setText("  " + tabTitle + "  ");
                    }
                    else {
                        txtTab.setText(tabTitle);
                    }
                    break;
                case STATIONS_PAGE_IDX:
                    tabTitle = app.getLanguageString("search_stations");
                    txtTab.setText(tabTitle);
                    break;
                case PODCASTS_PAGE_IDX:
                    tabTitle = app.getLanguageString("search_podcasts");
                    txtTab.setText(tabTitle);
                    break;
                case SHOWS_PAGE_IDX:
                    tabTitle = app.getLanguageString("search_shows");
                    txtTab.setText(tabTitle);
                    break;
            }

            return customTab;
        }
    }

    // ----------------------------------------------------------------------------------------------------

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            Log.d(TAG, "onQueryTextSubmit()");

            Log.d(TAG, "query: " + query);

            // The network check comes first, so when offline the error toast shows whatever the
            // query length.
            if (Utils.isNetworkConnected(getContext())) {
                // Accepted lengths run from 2 to 100 inclusive: a one-character query or a
                // 101-character query gets a toast and is not searched.
                if (query.length() < 2) {
                    Toast.makeText(getActivity(), app.getLanguageString("search_query_short"), Toast.LENGTH_LONG).show();
                }
                else if (query.length() > 100) {
                    Toast.makeText(getActivity(), app.getLanguageString("search_query_long"), Toast.LENGTH_LONG).show();
                }
                else {
                    searchView.clearFocus();
                    SearchPageManager.getInstance().search(query);
                    // Recorded only after the search has started, so a rejected query is never put
                    // back into the box.
                    currentQuery = query;
                }
            }
            else {
                Toast.makeText(getActivity(), app.getLanguageString("search_error"), Toast.LENGTH_LONG).show();
            }

            // Returning true marks the submit as handled, so the SearchView does not run its own
            // default submit action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Clearing the text empties the shared results and forgets the query; other edits do
            // nothing until a submit.
            if (query == null || query.length() == 0) {
                SearchPageManager.getInstance().clear();
                currentQuery = null;
            }

            // Returning false lets the SearchView handle text changes its default way.
            return false;
        }
    };

    // ----------------------------------------------------------------------------------------------------
    // helpers

    private void updateTabs() {
        // Tab views are looked up again from rootView on each call rather than stored.
        TabLayout tabLayout = rootView.findViewById(R.id.lytTab);

        // A failure stops the loop for the remaining tabs; updateTab catches its own errors, so
        // this outer catch covers failures outside it.
        try {
            for (int index = 0; index < tabLayout.getTabCount(); index++) {
                updateTab(tabLayout.getTabAt(index));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTab(TabLayout.Tab tab) {
        try {
            TextView txtTab = (TextView) tab.getCustomView();
            // A tab counts as selected when its position matches the pager's current item, which
            // gives it the semibold font and the selected color.
            if (tab.getPosition() == pgrSearch.getCurrentItem()) {
                txtTab.setTypeface(TypefaceManager.getTypeface("Montserrat-SemiBold.ttf"), Typeface.NORMAL);
                txtTab.setTextColor(getResources().getColor(R.color.my_list_tab_selected_text));
            }
            else  {
                txtTab.setTypeface(TypefaceManager.getTypeface("Montserrat-Regular.ttf"), Typeface.NORMAL);
                txtTab.setTextColor(getResources().getColor(R.color.my_list_tab_unselected_text));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
