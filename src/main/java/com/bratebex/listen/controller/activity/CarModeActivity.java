/*
 * Runs a full-screen, always-awake car-mode player that has big controls for either a live station
 * or an on-demand playlist. Which mode applies depends on whether listenApp.playlist is empty:
 * empty means live radio, and otherwise the item at the current playlist index is shown. onResume
 * subscribes the screen as an observer of the current station feed and onPause unsubscribes it, so
 * feed updates reach update() only while the screen is in the foreground. Navigation buttons, feed
 * updates and on-demand audio events all lead to updateNowPlaying, which redraws artwork and text.
 * tint then reapplies toolbar, background and logo branding through updateStationBranding.
 */
package com.bratebex.listen.controller.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

public class CarModeActivity extends ListenActivity {

	/**
	 * Set by initToolbar; updateStationBranding writes its background colour, so branding must not
	 * run before onCreate has initialised it.
	 */
	private Toolbar tlbMain;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_mode);

        // When the framework is not initialised, none of the setup below runs, and the screen
        // keeps only the bare layout.
        if (app != null && listenApp != null && listenApp.frameworkInitialised) {

            hideSystemUI();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setTitle(listenApp.getLanguageString("access_car_mode_page"));

            AnalyticsManager.getInstance().sendPageView("/carmode/");

            initToolbar();

            // Swaps the inherited play, pause and stop drawables for the car-mode variants before
            // any play/stop button refresh uses them.
            pauseButtonResourceId = R.drawable.car_mode_pause;
            stopButtonResourceId = R.drawable.car_mode_stop;
            playButtonResourceId = R.drawable.car_mode_play;

            setupLanguageStrings();

            // With no station selected, the first entry of the init feed is started; an empty
            // stationItems list would throw here.
            if (app.currentStation == null) {

                changeStation(listenApp.initFeed.stationItems.get(0), false);
            }
        }
    }

    @Override
    public void onPause() {
        try {

            // Unsubscribing on pause pairs with the addObserver call in onResume, so a
            // backgrounded screen receives no feed callbacks; any failure is ignored.
            if (listenApp != null && listenApp.currentStationFeed != null) {

                listenApp.currentStationFeed.deleteObserver(this);
            }

        } catch (Exception e) {
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        try {

            if (listenApp != null && listenApp.currentStationFeed != null) {

                listenApp.currentStationFeed.addObserver(this);
            }

            refresh();

        } catch (Exception e) {
        }

        // The Glide calls in updateNowPlaying and updateToolbarLogo use thisActivity as their
        // context, so it is assigned on every resume.
        thisActivity = this;

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restores the system bars and lets the screen sleep again, undoing the setup done in
        // onCreate.
        showSystemUI();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hiding the bars again on every focus gain brings back the immersive state after bars
        // were revealed, for example by a swipe or a dialog.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void initToolbar() {

        tlbMain = findViewById(R.id.tlbMain);

        // The listener fires on every toolbar layout, including the first, so colours and logo are
        // applied once the views have real bounds.
        tlbMain.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateStationBranding();
            }
        });

        tlbMain.setBackgroundColor(listenApp.getCurrentStationColor());

        setSupportActionBar(tlbMain);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setTitle("");
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable upArrow = getResources().getDrawable(R.drawable.close_toolbar);
            // SRC_IN keeps the close icon's shape but replaces its colour with white.
            upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

            actionBar.setHomeAsUpIndicator(upArrow);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clearing first stops repeated menu creation from adding duplicate items and cast
        // buttons.
        menu.clear();

        getMenuInflater().inflate(R.menu.car_mode_menu, menu);

        initCastButton(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar close icon and the back key both route to close(), so leaving car mode
            // follows one path.
            case android.R.id.home:

                close();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                close();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onPreviousButtonListener(View sender) {

        // An empty playlist means live radio, so the station changes and this screen plus any
        // HomeFragment are redrawn at once. In on-demand mode only the playlist moves, and
        // audioEventReceived drives the redraw.
        if (listenApp.playlist.size() == 0) {

            StationManager.getInstance().previous();

            updateNowPlaying();
            tint();

            if (HomeFragment.getInstance() != null) {
                HomeFragment.getInstance().refresh();
            }

        } else {

            listenApp.previousOnDemand();
        }
    }

    public void onNextButtonListener(View sender) {

        if (listenApp.playlist.size() == 0) {

            StationManager.getInstance().next();

            updateNowPlaying();
            tint();

            if (HomeFragment.getInstance() != null) {
                HomeFragment.getInstance().refresh();
            }

        } else {

            listenApp.nextOnDemand();
        }
    }

    public void onVolumeDownButtonListener(View sender) {

        // The volume drops by one stream step, floored at zero; with volume 0 nothing changes.
        // Flags 0 means no system volume panel is shown.
        currentVolume = app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume > 0) {
            currentVolume--;
            app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
    }

    public void onVolumeUpButtonListener(View sender) {

        currentVolume = app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume rises by one step, capped at the stream maximum; with max 15 and current 15,
        // nothing changes.
        if (currentVolume < app.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            currentVolume++;
            app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
    }

    @Override
	public void updateNowPlaying() {
		Log.d("NOWP updateNowPlaying()");

		// The UI work is posted with runOnUiThread, so feed observers and audio callbacks can call
		// this method from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

                ImageView imgNowPlaying = findViewById(R.id.imgNowPlaying);
				TextView txtNowPlaying = findViewById(R.id.txtNowPlaying);
                ImageButton btnPrevious = findViewById(R.id.btnPrevious);
                ImageButton btnNext = findViewById(R.id.btnNext);

				// Radio mode: HLS streams get the seekable control row, other streams get the
				// plain radio row, and the podcast row is hidden.
				if (listenApp.playlist.size() == 0) {

					lytControls.findViewById(R.id.lytRadioSeekableControls).setVisibility(StationManager.getInstance().isHls() ? View.VISIBLE : View.GONE);
					lytControls.findViewById(R.id.lytRadioControls).setVisibility(StationManager.getInstance().isHls() ? View.GONE : View.VISIBLE);

                    lytControls.findViewById(R.id.lytRadioSeekableControls).setVisibility(StationManager.getInstance().isHls() ? View.VISIBLE : View.GONE);
                    lytControls.findViewById(R.id.lytPodcastControls).setVisibility(View.GONE);

					// Previous and next appear only for stations that support stepping.
					btnPrevious.setVisibility(listenApp.isCurrentStationNextPreviousSupported() ? View.VISIBLE : View.GONE);
					btnNext.setVisibility(listenApp.isCurrentStationNextPreviousSupported() ? View.VISIBLE : View.GONE);

					Log.d("NOWP listenApp.isPlaying(): " + listenApp.isPlaying());

					// The lookup in the current station feed is replaced by a lookup in the app
					// stations feed when the current station is an app station.
					StationListItem stationListItem = listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId());
					if (listenApp.isCurrentStationAppStation()) {
						stationListItem = listenApp.appStationsFeed.getStationListItem(listenApp.currentStation.getId());
					}

					// Artwork priority is the now-playing event image, then the station hero
					// image. The text shows track info only when both song title and artist are
					// non-empty, and otherwise the station name.
					NowPlayingItem nowPlaying = listenApp.getNowPlayingItem();
					if (nowPlaying != null) {

						String eventImageUrl = nowPlaying.eventImageUrl;

						try {
							if (eventImageUrl != null) {

								GlideApp.with(thisActivity)
										.load(nowPlaying.eventImageUrl)
										.transition(DrawableTransitionOptions.withCrossFade())
										.into(imgNowPlaying);

							} else {

								GlideApp.with(thisActivity)
										.load(listenApp.currentStation.getHeroUrl())
										.transition(DrawableTransitionOptions.withCrossFade())
										.into(imgNowPlaying);
							}

						} catch (Exception e) {
						}

						if (nowPlaying.eventSongTitle == null
								|| nowPlaying.eventSongTitle.isEmpty()
								|| nowPlaying.eventSongArtist == null
								|| nowPlaying.eventSongArtist.isEmpty()) {

							txtNowPlaying.setText(listenApp.currentStation.getName());

						} else {

							txtNowPlaying.setText(nowPlaying.getTrackInfo(listenApp.getLanguageString("by")));
						}

					} else {
						// With no now-playing data, show artwork and show info are used when a
						// show image exists; otherwise the station hero image and name are used.
						if (stationListItem != null) {

							if (stationListItem.getShowImageUrl() != null) {

                                try {
                                    GlideApp.with(thisActivity)
                                            .load(stationListItem.getShowImageUrl())
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .into(imgNowPlaying);

                                } catch (Exception e) {
                                }

                                txtNowPlaying.setText(stationListItem.getShowInfo());

							} else {

                                try {
                                    GlideApp.with(thisActivity)
                                            .load(listenApp.currentStation.getHeroUrl())
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .into(imgNowPlaying);

                                } catch (Exception e) {
                                }

                                txtNowPlaying.setText(listenApp.currentStation.getName());
							}

						} else {

                            try {
                                GlideApp.with(CarModeActivity.this)
                                        .load(listenApp.currentStation.getHeroUrl())
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(imgNowPlaying);

                            } catch (Exception e) {
                            }

                            txtNowPlaying.setText(listenApp.currentStation.getName());
                        }
					}

				} else {
					// On-demand mode: both radio rows are hidden and the podcast row is shown
					// instead.
					lytControls.findViewById(R.id.lytRadioSeekableControls).setVisibility(View.GONE);
					lytControls.findViewById(R.id.lytRadioControls).setVisibility(View.GONE);

					findViewById(R.id.lytPodcastControls).setVisibility(View.VISIBLE);

                    int currentPlaylistIdx = listenApp.getOnDemandPlaylistIdx();

                    Log.d("CAR currentPlaylistIdx: " + currentPlaylistIdx);

                    // Index bounds hide the buttons at the ends. For a playlist of 3, index 0
                    // hides previous, index 2 hides next, and a single-item playlist hides both.
                    btnPrevious.setVisibility(currentPlaylistIdx <= 0 ? View.GONE : View.VISIBLE);
                    btnNext.setVisibility(currentPlaylistIdx >= listenApp.playlist.size() - 1 ? View.GONE : View.VISIBLE);

					// The index comes from the player through getOnDemandPlaylistIdx, not from
					// listenApp.playlistIdx.
					AudibleOnDemandItem currentOnDemand = (AudibleOnDemandItem) listenApp.playlist.get(currentPlaylistIdx);
					if (currentOnDemand != null) {

                        Log.d("currentOnDemand.type: " + currentOnDemand.type);

						String imageUrl = currentOnDemand.imageUrl;

                        try {
                            if (currentOnDemand.imageUrl != null) {

								GlideApp.with(thisActivity)
										.load(imageUrl)
										.transition(DrawableTransitionOptions.withCrossFade())
										.into(imgNowPlaying);

							} else {

								// Without item artwork, the hero image of the station named by the
								// global config key deepLinkDefaultStation for the base app id is
								// used. Any exception from that lookup is swallowed below and
								// leaves the old image.
								GlideApp.with(thisActivity)
										.load(listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation")).getHeroUrl())
										.transition(DrawableTransitionOptions.withCrossFade())
										.into(imgNowPlaying);
							}

						} catch (Exception e) {
						}

						txtNowPlaying.setText(currentOnDemand.title);

                        Log.d("CAR currentOnDemand.title: " + currentOnDemand.title);
					}
				}

				// The play/stop button state is refreshed in both modes from the on-demand state.
				updatePlayStopButton(listenApp.getCurrentOnDemandState());
			}
		});
	}

    /**
     * Loads the header logo into imgStation; load failures are ignored, and the previous logo
     * stays.
     */
    private void updateToolbarLogo(String imageUrl) {

        try {
            GlideApp.with(thisActivity)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into((ImageView) findViewById(R.id.imgStation));

        } catch (Exception e) {
        }
    }

    private void updateStationBranding() {

        if (listenApp != null) {

            // Defaults come from the current station info and are then overridden by mode. Radio
            // uses the current station's header logo, falling back to the app logo. On-demand uses
            // the item's station colour and logo when its station code is in the init feed, and
            // otherwise the app background colour with the default logo.
            listenApp.setCurrentStationInfo();

            int currentStationColor = listenApp.getCurrentStationBackgroundColor();
            String logoUrl = listenApp.getHeaderLogoUrl();

            if (listenApp.playlist.size() == 0) {

                if (listenApp.currentStation != null) {
                    logoUrl = listenApp.currentStation.getHeaderLogoUrl();
                } else {
                    logoUrl = listenApp.getHeaderLogoUrl();
                }

            } else {

                // This reads listenApp.playlistIdx, which audioEventReceived syncs from the player
                // before calling tint.
                AudibleOnDemandItem currentOnDemand = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.playlistIdx);
                if (currentOnDemand.stationCode != null) {

                    if (listenApp.initFeed.containsStation(currentOnDemand.stationCode)) {

                        StationItem station = listenApp.initFeed.getStation(currentOnDemand.stationCode);

                        currentStationColor = listenApp.getStationColor(station.getId());
                        logoUrl = listenApp.getStationHeaderLogoUrl(station.getId());

                    } else {

                        currentStationColor = listenApp.getAppBackgroundColor();
                    }

                } else {

                    currentStationColor = listenApp.getAppBackgroundColor();
                }
            }

            updateToolbarLogo(logoUrl);
            tlbMain.setBackgroundColor(currentStationColor);

            try {
                // The root view and control panel take the same colour as the toolbar, so the
                // whole screen matches the current branding.
                findViewById(R.id.root).setBackground(new ColorDrawable(currentStationColor));
                lytControls.setBackgroundColor(currentStationColor);

            } catch (Exception e) {
            }
        }
    }

    private void setupLanguageStrings() {

        // Accessibility labels reflect the playback state at creation only; nothing else in this
        // class calls this method.
        if (app.isPlaying()) {

            findViewById(R.id.btnPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_stop_button"));
            findViewById(R.id.btnRadioPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_stop_button"));

        } else {

            findViewById(R.id.btnPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_play_button"));
            findViewById(R.id.btnRadioPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_play_button"));
        }

        if (app.isOnDemandPlaying() || app.isOnDemandPaused()) {

            findViewById(R.id.btnPodcastPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_pause_button"));

        } else {
            findViewById(R.id.btnPodcastPlayerPlayStop).setContentDescription(listenApp.getLanguageString("talkback_play_button"));
        }

        findViewById(R.id.btnVolumeUp).setContentDescription(listenApp.getLanguageString("access_volume_up_button"));
        findViewById(R.id.btnVolumeDown).setContentDescription(listenApp.getLanguageString("access_volume_down_button"));

        findViewById(R.id.btnPrevious).setContentDescription(listenApp.getLanguageString("access_now_playing_previous_station_button"));
        findViewById(R.id.btnNext).setContentDescription(listenApp.getLanguageString("access_now_playing_next_station_button"));
    }

	/**
	 * Called from onResume; it only logs.
	 */
	public void refresh() {
		Log.d("refresh()");
	}

	@Override
	public void update(Observable observable, Object data) {
		Log.d("update()");
		super.update(observable, data);

		// Only changes to the current station feed matter, and they redraw only in radio mode
		// because on-demand artwork does not come from that feed.
		if (observable == listenApp.currentStationFeed) {

			Log.d("SHA observable == listenApp.currentStationFeed");

			if (listenApp.playlist.size() == 0) {
				updateNowPlaying();
			}
		}
	}

    @Override
    public void audioEventReceived(AudioEvent event) {
        super.audioEventReceived(event);

        // Only ON_DEMAND events in the NEXT or BUFFERING state trigger a redraw here; every other
        // event is handled by the superclass alone.
        if (event.type == AudioEvent.AudioType.ON_DEMAND) {

            switch (event.state) {

                case NEXT:
                case BUFFERING:
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Syncing the index first keeps updateStationBranding, reached through
                            // tint, on the same item that updateNowPlaying shows.
                            listenApp.playlistIdx = app.getOnDemandPlaylistIdx();

                            updateNowPlaying();
                            tint();
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    @Override
	protected void tint() {
		Log.d("tint()");
		super.tint();

		// Extends the base tint so every re-tint also reapplies the station colours and logo.
		updateStationBranding();
	}

    private void hideSystemUI() {

        // The layout flags let content draw behind the bars, and the hide and immersive flags
        // remove the status and navigation bars until the user swipes.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    private void showSystemUI() {

        // Keeps the stable fullscreen layout flags but drops the hide flags, so the bars return
        // without the content shifting.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }
}
