/*
 * Builds the home screen as one vertical RecyclerView whose rows come from HomePageManager, which
 * merges featured stations, highlighted blocks and blocks into a single item list for HomeAdapter.
 * Taps on adapter rows reach the listener fields below, which read their payload from the tapped
 * view's tag and then change station, show premium dialogs, open browser or show fragments, follow
 * deep links, start on-demand playback or launch other activities. onResume registers the fragment
 * with several feeds, managers and audio sources, and onPause removes it. Their callbacks lead
 * back to refresh, which rebuilds the items on the UI thread and notifies the adapter. While
 * resumed, a handler loop notifies the promo list every three seconds.
 */
package com.bratebex.listen.controller.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.VideoEventActivity;
import com.bratebex.listen.controller.adapter.HomeAdapter;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BlockItem;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.HomePageManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.model.video.VideoManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.google.android.gms.ads.AdSize;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.net.URI;
import java.util.Observable;
import java.util.Observer;

public class HomeFragment extends ListenFragment implements Observer {

    /**
     * Set only when the whole of onCreateView's try block succeeds and cleared in onDestroy, so
     * getInstance returns null before the first view is built and after destruction.
     */
    protected static HomeFragment instance = null;

    protected RecyclerView recItems;

    protected HomePageManager homePageManager;
    protected HomeAdapter homeAdapter;

    /**
     * Attaches an empty argument bundle; nothing in this class reads arguments back.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static HomeFragment getInstance() {
        return instance;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        android.util.Log.d("OUTB", "onCreateView()");
        // If any step throws, the message is logged and the inflated view is still returned, and
        // instance is not assigned because that assignment is the last statement in the block.
        try {

            app.setCurrentStationInfo();

            recItems = rootView.findViewById(R.id.recItems);

            // Each later rebuild in this class repeats this updateItems call with the same three
            // sources and then notifies the existing homeAdapter rather than creating a new
            // adapter.
            homePageManager = new HomePageManager();
            homePageManager.updateItems(app.getFeaturedStations(),
                    app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());

            homeAdapter = new HomeAdapter(homePageManager.getItems());

            // The listener fields are initialized when the fragment object is constructed, so none
            // of them is null by the time they are handed to the adapter here.
            homeAdapter.setMoreStationsButtonListener(onMoreStationsButtonListener);
            homeAdapter.setStationButtonListener(onStationButtonListener);
            homeAdapter.setStationMoreListener(onStationMoreButtonListener);
            homeAdapter.setMessageStationButtonListener(onMessageStationButtonListener);
            homeAdapter.setPlaylistButtonListener(onPlaylistButtonListener);
            homeAdapter.setPromoGenericButtonListener(onPromoGenericButtonListener);
            homeAdapter.setPromoAudioButtonListener(onPromoAudioButtonListener);
            homeAdapter.setPromoTopCloseButtonListener(onPromoTopCloseButtonListener);
            homeAdapter.setPromoPremiumButtonListener(onPremiumButtonListener);
            homeAdapter.setPromoListListener(promoListListener);
            homeAdapter.setAudibleButtonListener(onOptionsButtonListener);
            homeAdapter.setPlayButtonListener(onPlayButtonListener);
            homeAdapter.setViewAllButtonListener(onViewAllButtonListener);
            homeAdapter.setVideoEventButtonListener(onVideoEventButtonListener);
            homeAdapter.setShowButtonListener(onShowButtonListener);

            // getAdSize reads the window through getActivity, which is attached while onCreateView
            // runs.
            homeAdapter.setAdSize(getAdSize());

            // Stable ids let RecyclerView match rows across the full notifyDataSetChanged calls
            // that this fragment uses for every rebuild.
            homeAdapter.setHasStableIds(true);

            SpeedLinearLayoutManager linearLayoutManager = new SpeedLinearLayoutManager(app);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            // The number of rows changes between rebuilds, for example when a block is closed, so
            // the size is not declared fixed.
            recItems.setHasFixedSize(false);
            recItems.setLayoutManager(linearLayoutManager);

            // With no change animation, the frequent in-place notifications, such as the promo
            // refresh every three seconds, redraw rows without cross-fading.
            recItems.getItemAnimator().setChangeDuration(0); // Disable change animations.

            // Start at the second item, then smoothly scroll back to the top after a short delay.
            if (!app.isPromoDisplayed()) {
                // The flag lives on app and is set before scrolling, so recreating this fragment
                // later does not repeat the scroll-down-and-back sequence.
                app.setPromoDisplayed(true);
                // This is requested before setAdapter; RecyclerView keeps the pending position and
                // applies it on the first layout, and the smooth scroll back to 0 follows 500 ms
                // later.
                recItems.scrollToPosition(1);
                recItems.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        recItems.smoothScrollToPosition(0);
                    }

                }, 500);
            }

            recItems.setAdapter(homeAdapter);

            instance = this;

        } catch (Exception e) {
            android.util.Log.e("OUTP", "Exception: " + e.getMessage());
        }

        return rootView;

    }

    /**
     * Converts the display width from pixels to density-independent units by dividing by density
     * and truncating; for example 1080 px at density 2.75 gives 392.7, which becomes an ad width
     * of 392.
     */
    protected AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /*********************************************************************************************
     * Listeners
     *********************************************************************************************/

    public View.OnClickListener onMoreStationsButtonListener = new View.OnClickListener() {

        // Opens the more-stations screen on top of this one with a fade.
        @Override
        public void onClick(View v) {

            addFragmentOnTopWithFade(MoreStationsFragment.newInstance(), false);

        }

    };

    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A premium station tapped by a non-premium user only opens the premium dialog.
            // Otherwise the station is looked up in the init feed by its name, playback switches
            // to it, and the page is rebuilt, passing false to notifyDataSetChanged where refresh
            // passes true.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            StationListItem station = (StationListItem) v.getTag();
            if (station.isPremium() && !app.isUserPremium()) {
                showPremiumDialog(0, station);
            } else {

                changeStation(app.initFeed.getRootStationByName(station.stationName), false);
                homePageManager.updateItems(app.getFeaturedStations(),
                        app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
                homeAdapter.notifyDataSetChanged(false);

            }
        }

    };

    protected void notifyStationsChanged() {
    }

    public View.OnClickListener onPremiumButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showPremiumDialog(0);
        }

    };

    /**
     * The tag holds the tapped StationListItem, and only its station code is passed to the host
     * activity, which must be a ListenActivity for the cast to succeed.
     */
    public View.OnClickListener onStationMoreButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StationListItem station = (StationListItem) v.getTag();
            ((ListenActivity) getActivity()).startStationMoreActivity(station.stationCode);
        }

    };

    public View.OnClickListener onMessageStationButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The analytics value is the id of the currently playing station, not that of a tapped
            // row.
            AnalyticsManager.getInstance().sendEvent("station list", "message studio", app.currentStation.getId(),0);

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            // The message/rfc822 type limits the chooser to apps that handle email. When no such
            // app exists, startActivity throws ActivityNotFoundException, which is caught to show
            // a localized toast.
            emailIntent.setType("message/rfc822");
            // When the app has no studio address for the current station, a fixed fallback
            // recipient is used instead.
            String stationEmail = app.getCurrentStationStudioEmail();
            if (stationEmail == null) {
                stationEmail = "studio@station.example";
            }
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {stationEmail});

            try {
                startActivity(Intent.createChooser(emailIntent, "Send Mail"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), app.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT).show();
            }

        }

    };

    public View.OnClickListener onPlaylistButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            AnalyticsManager.getInstance().sendEvent("station list", "playlist", null, 0);

            // The browser title is the current station name followed by the localized playlist
            // title, and the header takes the station's background colour.
            BrowserFragment browserFragment = BrowserFragment.newInstance();
            browserFragment.setUrl(app.getCurrentStationPlaylistUrl());
            browserFragment.setTitle(app.getCurrentStationName() + " " + app.getLanguageString("settings_playlist_title"));
            browserFragment.setHeaderColor(app.getCurrentStationBackgroundColor());

            addFragmentOnTopWithFade(browserFragment, true);

        }

    };

    public View.OnClickListener onOptionsButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The preview dialog's play action reuses onPlayButtonListener, which reads the
            // episode from the clicked view's tag, so the dialog's play view has to carry the
            // episode as its tag.
            EpisodePreviewDialogFragment episodePreviewDialog = EpisodePreviewDialogFragment.newInstance();
            AudibleOnDemandItem episode = (AudibleOnDemandItem) v.getTag();
            episodePreviewDialog.setEpisode(episode);
            episodePreviewDialog.setShow(app.showsFeed.getShowItemByName(episode.getShow()));
            episodePreviewDialog.setOnPlayClickListener(onPlayButtonListener);
            episodePreviewDialog.show(getChildFragmentManager(), "EpisodePreviewDialog");

        }

    };

    /**
     * Delay in milliseconds between automatic promo list notifications; the countdown also
     * restarts whenever the adapter reports a promo list change.
     */
    private final static int PROMO_UPDATE_INTERVAL_MS = 3000;
    public View.OnClickListener onPromoGenericButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            final BlockItem block = (BlockItem) view.getTag();

            // Premium-only blocks stop at the premium dialog for non-premium users before their
            // URL is looked at.
            if (block.isPremiumOnly && !app.isUserPremium()) {
                showPremiumDialog(0);
            } else {
                String url = block.url;
                // The startsWith("http") test matches both http and https links, which open in the
                // in-app browser. The link is logged to analytics with its query removed by
                // stripParameters.
                if (url != null && url.startsWith("http")) {

                    AnalyticsManager.getInstance().sendEvent("feed", "open", stripParameters(url),0);

                    BrowserFragment browserFragment = BrowserFragment.newInstance();
                    browserFragment.setUrl(url);
                    browserFragment.setTitle(block.title);
                    addFragmentOnTopWithFade(browserFragment, true);

                } else if (url != null && url.startsWith(getString(R.string.url_scheme))) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    Uri uri = Uri.parse(url);
                    DeepLinkManager.getInstance().setLink(uri);
                    DeepLink deepLink = DeepLinkManager.getInstance().getDeepLink();
                    deepLink.setFromBlocksFeed(true);
                    handleDeepLink(deepLink);
                }
            }

        }

    };

    public View.OnClickListener onPromoAudioButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            Log.d("HAP onPromoAudioButtonListener()");

            // This button stores two tags, keyed by resource ids: the block, and the index of the
            // tapped button within it, which selects the URL.
            BlockItem block = (BlockItem) view.getTag(R.string.block_button_1);

            Integer buttonIdx = (Integer) view.getTag(R.string.block_button_2);

            String url = block.getButtonUrl(buttonIdx);

            Log.d("HAP url: " + url);

            if (url != null) {

                Uri uri = Uri.parse(url);

                DeepLinkManager.getInstance().setLink(uri);

                DeepLink deepLink = DeepLinkManager.getInstance().getDeepLink();

                if (deepLink != null) {

                    deepLink.setFromBlocksFeed(true);

                    // Unlike the generic promo, the deep link is resolved before the premium check
                    // so the dialog can name a show. The show is looked up by segment1 as a show,
                    // then through a box-set station's id, then as a show app URL, with the
                    // generic dialog as the fallback.
                    if (block.isPremiumOnly && !app.isUserPremium()) {
                        ShowItem show = app.showsFeed.getShowItem(deepLink.segment1);

                        if (show == null) {
                            StationListItem station = app.boxSetStationsFeed.getStationListItem(deepLink.segment1);
                            Log.d("DEEP station: " + station);
                            if (station != null) {
                                show = app.showsFeed.getShowItemByStationId(station.stationId);
                            }
                            if (show == null) {
                                show = app.showsFeed.getShowItemByAppUrl(deepLink.segment1);
                            }
                        }

                        if (show != null) {
                            showPremiumDialog(0, show);
                        } else {
                            showPremiumDialog(0);
                        }
                    } else {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        handleDeepLink(deepLink);
                    }
                }
            }


        }

    };

    public View.OnClickListener onPromoTopCloseButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.d("onPromoTopCloseButtonListener()");

            BlockItem block = (BlockItem) view.getTag();
            // Marks the tapped block closed on the shared block object, then rebuilds the page
            // items from the feeds and redraws the whole list.
            block.closed = true;

            homePageManager.updateItems(app.getFeaturedStations(),
                    app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
            homeAdapter.notifyDataSetChanged();

        }

    };

    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            AudibleOnDemandItem onDemandItem = (AudibleOnDemandItem) v.getTag();
            Log.d("AUD onPlayButtonListener()");
            Log.d("AUD onDemandItem: " + onDemandItem.toString());

            // Premium-only episodes open the premium dialog for non-premium users with the show
            // found by name. Expired episodes fall through both branches, so the tap does nothing.
            if (!app.isUserPremium() && onDemandItem.isPremiumOnly) {
                ShowItem show = app.showsFeed.getShowItemByName(onDemandItem.show);
                showPremiumDialog(0, show);
            } else if (!onDemandItem.isExpired()) {
                    // A live stream is stopped first so live audio and on-demand audio never play
                    // together from this tap.
                    if (app.isPlaying()) {
                        app.stopStreaming();
                    }

                    if (!app.isOnDemandSelected(onDemandItem)) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    // Tapping the episode that is already playing toggles pause and resume, and
                    // logs a play event only when the result is not paused.
                    if (app.isOnDemandSelected(onDemandItem) && app.isOnDemandPlaying()) {
                        app.pauseResumeOnDemand();
                        if (!app.isOnDemandPaused()) {
                            AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0);
                        }
                    } else {

                        AnalyticsManager.getInstance().sendEvent("queue", "play", onDemandItem.getAnalyticsId(), 0);

                        // Any other tap replaces the whole queue with this single episode at index
                        // 0 and updates the now-playing display before the player is initialized.
                        app.stopOnDemand();
                        app.playlist.clear();
                        app.playlist.add(onDemandItem);
                        app.playlistIdx = 0;
                        updateNowPlaying();

                        app.initOnDemand(app.playlist, 0, false);

                        // Resume 15 seconds before the saved position, unless near the start or end.
                        int seekPos = 0;
                        // Positions are in milliseconds. A saved position of 100000 resumes at
                        // 85000, and one of 10000 or less resumes at 0. After the subtraction, the
                        // position is reset to 0 only when it exceeds duration minus 15000, which
                        // happens only when the saved position is past the duration: 598000 of
                        // 600000 resumes at 583000. With no saved info, playback starts at 0.
                        OnDemandInfo info = app.getOnDemandInfo(onDemandItem.id);
                        if (info != null) {
                            seekPos = info.position;
                            if (seekPos > 15 * 1000) {
                                seekPos = seekPos - (15 * 1000);
                                if (seekPos > info.duration - (15 * 1000)) {
                                    seekPos = 0;
                                }
                            } else {
                                seekPos = 0;
                            }
                        }
                        app.startOnDemand(seekPos);

                    }
                }
            }


    };

    public View.OnClickListener onViewAllButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.d("onViewAllButtonListener()");
            // Delegates to the main activity's own later-list handler, passing a null view.
            // Nothing happens when no MainActivity instance is registered.
            MainActivity mainActivity = MainActivity.getMainActivityInstance();
            if (mainActivity != null) {
                mainActivity.onLaterButtonListener(null);
            }
        }

    };

    public View.OnClickListener onVideoEventButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            Log.d("onVideoEventButtonListener()");

            // The event travels to VideoEventActivity as an intent extra, which requires
            // VideoEventItem to be Serializable or Parcelable for putExtra to accept it.
            VideoEventItem videoEvent = (VideoEventItem) view.getTag();

            AnalyticsManager.getInstance().sendEvent("event", "click_event_signposting_homescreen", videoEvent.title, 1);

            Intent intent = new Intent(getActivity(), VideoEventActivity.class);
            intent.putExtra("videoEventItem", videoEvent);
            startActivity(intent);

        }

    };

    public View.OnClickListener onShowButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            PageItem pageItem = (PageItem) v.getTag();

            // An adults-only show is gated until the settings contain the AgeOver18 key. The age
            // gate is started for a result under the inherited request code, and the show is not
            // opened from this tap.
            if (pageItem.show.isAdultsOnly() && !app.settings.contains("AgeOver18")) {
                Intent intent = new Intent(getActivity(), AgeGateActivity.class);
                intent.putExtra("showName", pageItem.show.title);
                startActivityForResult(intent, AGE_GATE_REQUEST_CODE);
            } else {

                if (pageItem.type == PageItemType.SHOW) {

                    // SHOW rows expect the tapped view's parent to be a RelativeLayout containing
                    // the imgShowBack image, which is passed to addFragmentOnTopShow for the
                    // opening transition. Other row types open the same fragment with its
                    // animation disabled and a plain fade.
                    RelativeLayout relHeader = (RelativeLayout) v.getParent();

                    ImageView imgBack = relHeader.findViewById(R.id.imgShowBack);

                    AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                    audiblesFragment.setShow(pageItem.show);

                    addFragmentOnTopShow(audiblesFragment, imgBack);

                } else {

                    AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                    audiblesFragment.setAnimEnabled(false);
                    audiblesFragment.setShow(pageItem.show);

                    addFragmentOnTopWithFade(audiblesFragment, false);

                }

            }

        }

    };

    /*********************************************************************************************
     * Resume / Pause...
     *********************************************************************************************/

    @Override
    public void onDestroy() {
        // Clears the static reference so getInstance no longer returns a destroyed fragment.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Undoes everything onResume registers and stops the promo timer, so no feed, player or
        // timer calls back into the fragment while it is paused.
        super.onPause();
        try {
            ListeningManager.getInstance().deleteObserver(this);
            app.removeAudioEventListener(this);
            AimChromecast.getInstance().removeAudioEventListener(this);
            cancelPromoListUpdateTimer();
            app.appStationsFeed.deleteObserver(this);
            app.blocksFeed.deleteObserver(this);
            app.currentStationFeed.deleteObserver(this);
            VideoManager.getInstance().deleteObserver(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The promo timer starts on every resume. Refreshing and registering happen only when the
        // fragment is marked visible to the user.
        setPromoListUpdateTimer();
        if (getUserVisibleHint()) {
            try {
                refresh();
                if (app != null) {
                    // java.util.Observable.addObserver ignores an observer that is already
                    // registered, and removing first keeps this fragment at one registration on
                    // the stations feed.
                    app.appStationsFeed.deleteObserver(this);
                    app.appStationsFeed.addObserver(this);
                    app.blocksFeed.addObserver(this);
                    app.currentStationFeed.addObserver(this);
                    ListeningManager.getInstance().addObserver(this);
                    app.addAudioEventListener(this);
                    AimChromecast.getInstance().addAudioEventListener(this);
                    VideoManager.getInstance().addObserver(this);
                    refreshContinueListening();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the handler, then posts to the RecyclerView's queue to notify the promo list and
     * re-arm the timer. This repeats every PROMO_UPDATE_INTERVAL_MS until
     * cancelPromoListUpdateTimer runs or homeAdapter is null.
     */
    private Runnable promoUpdateTask = new Runnable() {

        public void run() {
            try {

                if (recItems != null) {
                    recItems.post(new Runnable() {
                        public void run() {

                            try {

                                if (homeAdapter != null) {

                                    homeAdapter.notifyPromoListChanged();

                                    setPromoListUpdateTimer();

                                }

                            } catch (Exception e) {
                            }

                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Each change reported by the adapter restarts the full three-second countdown, pushing back
     * the next automatic promo notification.
     */
    protected HomeAdapter.PromoListListener promoListListener = new HomeAdapter.PromoListListener() {

        @Override
        public void onChange() {

            setPromoListUpdateTimer();

        }

    };

    /**
     * Removing the pending task first means at most one promoUpdateTask is queued, however often
     * this is called.
     */
    private void setPromoListUpdateTimer() {
        handler.removeCallbacks(promoUpdateTask);
        handler.postDelayed(promoUpdateTask, PROMO_UPDATE_INTERVAL_MS);
    }

    public void cancelPromoListUpdateTimer() {
        handler.removeCallbacks(promoUpdateTask);
    }

    /**
     * Sources are matched by reference and the data argument is ignored. The four feed and video
     * sources trigger a full rebuild, while listening history updates only the continue-listening
     * part.
     */
    @Override
    public void update(Observable observable, Object data) {
        Log.d("UPD update()");
        if (observable == app.appStationsFeed) {

            Log.d("observable == appStationsFeed");

            refresh();

        } else if (observable == app.blocksFeed) {

            Log.d("UPD observable == app.blocksFeed");

            refresh();

        } else if (observable == app.currentStationFeed) {

            Log.d("observable == app.currentStationFeed");

            refresh();

        } else if (observable == VideoManager.getInstance()) {

            Log.d("observable == VideoManager.getInstance()");

            refresh();

        } else if (observable == ListeningManager.getInstance()) {

            refreshContinueListening();

        }
    }

    /**
     * The now-playing station appears in the page items, so a full rebuild is used.
     */
    public void updateNowPlayingStation() {

        refresh();

    }

    /**
     * Posts to the UI thread through the host activity, so it needs an attached activity;
     * runOnUiThread runs the task at once when already on the UI thread. Rebuilds the items from
     * the same three sources and notifies the adapter with true. Exceptions inside the task are
     * swallowed.
     */
    public void refresh() {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {

                    if (app != null && app.appStationsFeed != null) {
                        homePageManager.updateItems(app.getFeaturedStations(),
                                app.blocksFeed.getHighlightedBlocks(), app.blocksFeed.getBlocks());
                        homeAdapter.notifyDataSetChanged(true);
                    }

                }

                catch (Exception e) {
                }

            }

        });

    }

    /**
     * With more than one audible in the listening history, only the continue-listening section is
     * notified. With one or none, for example a count of 1, the whole page is rebuilt instead.
     */
    public void refreshContinueListening() {


        android.util.Log.d("IMD", "refreshContinueListening()");

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    boolean continueListeningShouldShow = ListeningManager.getInstance().countAudibles() > 1;

                    if (continueListeningShouldShow) {
                        homeAdapter.notifyContinueListeningChanged();
                    } else {
                        refresh();
                    }

                }

                catch (Exception e) {
                    android.util.Log.e("IMD", "Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }

        });


    }

    /**
     * Only live and seekable-live events whose state is playing, paused or stopped trigger a
     * rebuild. Other states and on-demand events are left to the inherited handling in super.
     */
    @Override
    public void audioEventReceived(AudioEvent audioEvent) {

        super.audioEventReceived(audioEvent);

        if (audioEvent.type == AudioEvent.AudioType.LIVE || audioEvent.type == AudioEvent.AudioType.LIVE_SEEKABLE) {

            switch (audioEvent.state) {
                case PLAYING:
                case PAUSED:
                case STOPPED:

                    refresh();

                    break;
                default:
                    break;
            }

        }

    }

    protected String stripParameters(String urlWithParameters) {

        Log.d("FA stripParameters(" + urlWithParameters + ")");

        String urlWithoutParameters = urlWithParameters;

        try {
            URI uri = new URI(urlWithParameters);
            urlWithoutParameters = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()).toString();
        } catch (Exception e) {

        }

        return urlWithoutParameters;

    }

    /*********************************************************************************************
     * Utility
     *********************************************************************************************/

    public void scrollToTop() {
        // Delegates to the inherited scrollToTop with this fragment's list, which is null if
        // onCreateView never reached its findViewById call.
        Log.d("SCR scrollToTop()");
        scrollToTop(recItems);
    }

}
