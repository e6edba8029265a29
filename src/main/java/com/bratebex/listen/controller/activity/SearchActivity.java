/*
 * Runs a search screen with two parts: a toolbar SearchView and a pager of SearchListFragment
 * pages, one page per SearchType. A submitted query, or the query of an ACTION_SEARCH intent, goes
 * to the shared SearchPageManager singleton. onCreate fixes the page count: four pages with Shows
 * last when the manager has shows enabled, otherwise three. Tabs are attached once, after the
 * first layout pass, and each use the adapter's custom text view. Every page selection restyles
 * all tabs so the current one gets the semi-bold font and the selected colour.
 */
package com.bratebex.listen.controller.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.SearchListFragment;
import com.bratebex.listen.model.search.SearchPageManager;
import com.bratebex.listen.model.search.SearchType;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renvolia.framework.view.TypefaceManager;

public class SearchActivity extends ListenActivity
{
    private static final String TAG = SearchActivity.class.getSimpleName();

    /**
     * Pager positions. The adapter maps each one to a SearchType and a tab label, so this order is
     * the tab order. Shows is last, so leaving it out only trims the end.
     */
    private static final int ALL_PAGE_IDX = 0;
    private static final int STATIONS_PAGE_IDX = 1;
    private static final int PODCASTS_PAGE_IDX = 2;
    private static final int SHOWS_PAGE_IDX = 3;
    private static final int NUM_PAGES = 4;
    private static final int NUM_PAGES_NO_SHOWS = 3;

    /**
     * getItemCount reads this value. onCreate sets it before the adapter is created.
     */
    private int numPages = NUM_PAGES;

    /**
     * Assigned in onCreateOptionsMenu. queryListener is registered on this view and calls
     * clearFocus on it when a query is submitted.
     */
    private SearchView searchView = null;

    private SearchPagerAdapter pagerAdapter;

    private ViewPager2 pgrSearch;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

        setSupportActionBar((Toolbar) findViewById(R.id.tlbMain));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
        }

        // With shows disabled, numPages is 3, so the pager only asks for positions 0 to 2 and
        // SHOWS_PAGE_IDX is never created.
        if (SearchPageManager.getInstance().isEnabledShows()) {
            numPages = NUM_PAGES;
        }
        else {
            numPages = NUM_PAGES_NO_SHOWS;
        }

        Log.d(TAG, "numPages: " + numPages);


        pgrSearch = findViewById(R.id.pgrSearch);
        pagerAdapter = new SearchPagerAdapter(this);
        pgrSearch.setAdapter(pagerAdapter);
        pgrSearch.registerOnPageChangeCallback(onPageChangeCallback);
        // Swiping is off, so pages change only when a tab is tapped through the mediator.
        pgrSearch.setUserInputEnabled(false);
        // Tab setup waits for the first global layout. The listener removes itself first, so the
        // setup runs only once.
        findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                findViewById(R.id.root).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                TabLayout tabs = findViewById(R.id.lytTab);
                tabs.setTabTextColors(getResources().getColor(R.color.my_list_tab_unselected_text), getResources().getColor(R.color.my_list_tab_selected_text));
                // Attaching creates one tab per adapter item, with an empty configure step. The
                // custom views below can only be set after this, because the tabs don't exist
                // until attach.
                new TabLayoutMediator(tabs, pgrSearch, (tab, position) -> {}).attach();
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    tabs.getTabAt(i).setCustomView(pagerAdapter.getTabView(i));
                }
            }
        });

        // Handles the intent that started the activity. onNewIntent covers intents that arrive
        // later while this instance is reused.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        Log.d(TAG, "handleIntent()");

        // Intents other than ACTION_SEARCH are ignored. The query extra is passed on as it is.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            search(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.menSearchView);
        if (searchItem != null) {
            // Expanding the item and un-iconifying the view opens the search field as soon as the
            // menu appears.
            searchItem.expandActionView();
            searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setIconified(false);
                searchView.setOnQueryTextListener(queryListener);
                searchView.setQueryHint(listenApp.getLanguageString("search_hint"));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow closes the screen instead of going to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            Log.d(TAG, "onQueryTextSubmit()");
            Log.d(TAG, "query: " + query);

            // hide keyboard
            searchView.clearFocus();
            search(query);

            // Returning false lets SearchView also carry out its default submit handling.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            Log.d(TAG, "onQueryTextChange()");
            Log.d(TAG, "newText: " + newText);
            // Typing does not search; only a submit reaches search().
            return false;
        }
    };

    private void search(String query)
    {
        Log.d(TAG, "search()");
        Log.d(TAG, "query: " + query);
        // The shared manager receives the query. Nothing is returned here or passed directly to
        // the fragments.
        SearchPageManager.getInstance().search(query);
    }

    private void updateTabs()
    {
        TabLayout tabs = findViewById(R.id.lytTab);
        // One try covers the whole loop, so an exception on one tab leaves the later tabs
        // unstyled.
        try {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                updateTab(tabs.getTabAt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTab(TabLayout.Tab tab)
    {
        try {
            TextView txtTab = (TextView) tab.getCustomView();
            // The tab matching the pager's current item is styled as selected and every other tab
            // as unselected. If a tab has no custom view, the setter call throws and the exception
            // is only printed.
            if (tab.getPosition() == pgrSearch.getCurrentItem()) {
                txtTab.setTypeface(TypefaceManager.getTypeface("Montserrat-SemiBold.ttf"), Typeface.NORMAL);
                txtTab.setTextColor(getResources().getColor(R.color.my_list_tab_selected_text));
            }
            else {
                txtTab.setTypeface(TypefaceManager.getTypeface("Montserrat-Regular.ttf"), Typeface.NORMAL);
                txtTab.setTextColor(getResources().getColor(R.color.my_list_tab_unselected_text));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class SearchPagerAdapter extends FragmentStateAdapter
    {
        public SearchPagerAdapter(@NonNull FragmentActivity fragmentActivity)
        {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position)
        {
            // Only positions 0 to 3 map to a fragment. getItemCount keeps the requested positions
            // below numPages.
            Fragment result = null;
            switch (position) {
                case ALL_PAGE_IDX: {
                    result = SearchListFragment.newInstance(SearchType.ALL);
                    break;
                }
                case STATIONS_PAGE_IDX: {
                    result = SearchListFragment.newInstance(SearchType.STATIONS);
                    break;
                }
                case PODCASTS_PAGE_IDX: {
                    result = SearchListFragment.newInstance(SearchType.PODCASTS);
                    break;
                }
                case SHOWS_PAGE_IDX: {
                    result = SearchListFragment.newInstance(SearchType.SHOWS);
                    break;
                }
            }
            return result;
        }

        @Override
        public int getItemCount()
        {
            return numPages;
        }

        public View getTabView(int position)
        {
            // Inflated without a parent because the tab takes it as its custom view. The label
            // text view comes from the same layout.
            View result = LayoutInflater.from(SearchActivity.this).inflate(R.layout.tab_my_list, null);
            TextView txtTab = result.findViewById(R.id.txtTab);
            // A position without a case keeps the layout's default text.
            switch (position) {
                case(ALL_PAGE_IDX): {
                    txtTab.setText(listenApp.getLanguageString("search_tab_all"));
                    break;
                }
                case(STATIONS_PAGE_IDX): {
                    txtTab.setText(listenApp.getLanguageString("search_tab_stations"));
                    break;
                }
                case(PODCASTS_PAGE_IDX): {
                    txtTab.setText(listenApp.getLanguageString("search_tab_podcasts"));
                    break;
                }
                case(SHOWS_PAGE_IDX): {
                    txtTab.setText(listenApp.getLanguageString("search_tab_shows"));
                    break;
                }
            }
            return result;
        }
    }

    private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Each selection restyles every tab, not just the old and new ones.
            updateTabs();
        }
    };
    
}
