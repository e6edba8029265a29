/*
 * Shows the region pages for one station in a tabbed ViewPager. onCreate reads stationId,
 * fromSettings and stationBrandCode from the intent, looks the station up in the init feed, loads
 * its splash logo and builds a RegionPagerAdapter for it with the tab strip bound to the pager.
 * tint colours the header and tabs with the station's colour, and the back key only leaves the
 * screen when it was opened from settings.
 */
package com.bratebex.listen.controller.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.RegionPagerAdapter;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.GlideApp;
import com.google.android.material.tabs.TabLayout;
import com.renvolia.framework.utils.Log;

public class RegionActivity extends ListenOverlayActivity {
    private RegionPagerAdapter regionPagerAdapter;
    private ViewPager viewPager;
    private StationItem station;

    /**
     * Decides whether back may close the screen; when false, the back key is swallowed and the
     * user stays here.
     */
    private boolean fromSettings = false;
    private String stationBrandCode = null;

    @Override
    public void updateNowPlaying() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_region);

        // Without an initialised framework only the layout is set and station stays null.
        if (app != null && app.frameworkInitialised) {

            setTitle(listenApp.getLanguageString("access_region_page"));

            // A failure to lock the screen to portrait is ignored and the current orientation is
            // kept.
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
            }

            String stationId = getIntent().getStringExtra("stationId");
            fromSettings = getIntent().getBooleanExtra("fromSettings", false);
            stationBrandCode = getIntent().getStringExtra("stationBrandCode");

            station = listenApp.initFeed.getStation(stationId);

            ImageView logo = findViewById(R.id.imgLogo);
            // Any exception while loading the logo, including one from a station the feed did not
            // find, leaves the logo empty.
            try {
                GlideApp.with(thisActivity)
                        .load(station.getSplashLogoUrl())
                        .into(logo);
            } catch (Exception e) {
                logo.setImageBitmap(null);
            }

            ((TextView) findViewById(R.id.txtInfo)).setText(listenApp.getLanguageString("region_message"));

            regionPagerAdapter = new RegionPagerAdapter(getSupportFragmentManager(), -1, station);
            viewPager = findViewById(R.id.viewPager);
            viewPager.setAdapter(regionPagerAdapter);
            // Keeps up to three pages on each side of the current one alive instead of recreating
            // them on every tab change.
            viewPager.setOffscreenPageLimit(3);
            TabLayout tabLayout = findViewById(R.id.tabLayout);
            // The tabs take their titles from the adapter's page titles and follow the pager's
            // position.
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        Log.d("onDestroy()");

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back when not opened from settings, so super never sees it and
        // the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // consume the event unless opened from settings
            if (fromSettings) {
                // The root is hidden and the transition set to 0, 0 so the screen disappears at
                // once with no exit animation.
                findViewById(R.id.root).setVisibility(View.GONE);
                finish();
                overridePendingTransition(0, 0);
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void tint() {
        super.tint();

        FrameLayout lytHeader = findViewById(R.id.lytHeader);
        // station.getColor() must be a string Color.parseColor accepts, such as "#RRGGBB";
        // otherwise parseColor throws IllegalArgumentException.
        lytHeader.setBackgroundColor(Color.parseColor(station.getColor()));

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(station.getColor()));
        // Unselected tab text uses the fixed dark grey #3B3B3B and the selected tab uses the
        // station colour.
        tabLayout.setTabTextColors(Color.parseColor("#3B3B3B"), Color.parseColor(station.getColor()));
    }
}
