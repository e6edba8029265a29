/*
 * Serves the car a two-level browse tree: a root with a stations folder and an episodes folder,
 * each listing playable items built from the framework application's stations feed or on-demand
 * playlist. A media id carries its type after a pipe. That type decides which list becomes the
 * queue on play, and whether the request starts a live stream or an on-demand item. Player states
 * from the application monitor update the car's playback state. Live metadata titles replace the
 * station description as the now playing subtitle.
 */
package com.cyrolio.kisskube;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.util.Pair;

import com.bratebex.listen.R;
import com.renvolia.framework.androidauto.AimAndroidAutoService;
import com.renvolia.framework.androidauto.MediaIDHelper;
import com.renvolia.framework.androidauto.QueueHelper;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

/**
 * This app's in-car media browser: the stations of the stations feed and the episodes of the
 * current on-demand playlist, played through the framework. Media ids are "&lt;id&gt;|live" and
 * "&lt;id&gt;|od".
 */
public class BauerAndroidAutoService extends AimAndroidAutoService<Station, OnDemandItem> {

    /**
     * These are the browse ids of the root and its two folders; any parent id other than the root
     * is treated as a folder.
     */
    private static final String ROOT = "__ROOT__", STATIONS = "__STATIONS__", EPISODES = "__EPISODES__";
    /**
     * These type suffixes follow the pipe in media ids, for example "42|live"; the type that
     * playFromMediaId extracts selects which list is rebuilt.
     */
    private static final String LIVE = "live", ON_DEMAND = "od";

    /**
     * Holds the latest live metadata title. It is cleared on each play request, so a new station
     * shows its description until its own title arrives.
     */
    private String nowPlaying;

    @Override
    public void onCreate() {
        super.onCreate();
        configUrl = getString(R.string.config_url);
        // the player's states reach the car also while the stream's binder is not yet bound
        MainApplication.getInstance().monitor.addObserver(this);
    }

    @Override
    public void onDestroy() {
        // The observer is removed before the base class tears down, so no player state reaches a
        // destroyed service.
        MainApplication.getInstance().monitor.deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Player states are mirrored into the car's playback state after the base class has
        // handled every notification.
        if (data instanceof StreamingApplication.PlayerState) setState((StreamingApplication.PlayerState) data);
    }

    @Override
    protected void initialiseFramework() {
        // where the launcher finds them too
        MainApplication.getInstance().setStationsLocation(getString(R.string.stations_url), 0);
        super.initialiseFramework();
    }

    @Override
    public boolean isAppInitialised() {
        MainApplication app = MainApplication.getInstance();
        // The feed must be loaded too, because list(LIVE) reads the stations feed directly.
        return app.frameworkInitialised && app.stationsFeed != null;
    }

    @Override
    protected void initialiseApp() {
        // There is nothing app-specific to set up, so initialisation is reported complete at once.
        appInitialised();
    }

    @Override
    protected Pair<Boolean, List<MediaBrowserCompat.MediaItem>> getChildren(String parentId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        if (ROOT.equals(parentId)) {
            items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(STATIONS).setTitle(getString(R.string.car_stations)).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(EPISODES).setTitle(getString(R.string.car_episodes)).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        } else {
            // The stations folder lists live items; any other parent id, EPISODES included, lists
            // the on-demand playlist.
            for (MediaMetadataCompat item : list(STATIONS.equals(parentId) ? LIVE : ON_DEMAND))
                items.add(new MediaBrowserCompat.MediaItem(item.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return new Pair<>(false, items);
    }

    /** The stations, or the episodes of the on-demand playlist, as metadata with their media ids. */
    private List<MediaMetadataCompat> list(String type) {
        MainApplication app = MainApplication.getInstance();
        List<MediaMetadataCompat> list = new ArrayList<>();
        // With no playlist the episodes folder comes back empty rather than failing.
        if (LIVE.equals(type)) {
            for (Station station : app.stationsFeed.getStations())
                list.add(metadata(station.getValue("id"), LIVE, station.getValue("name"), station.getValue("description"), station.getValue("logo")));
        } else if (app.playlist != null) {
            for (OnDemandItem item : app.playlist)
                list.add(metadata(item.id, ON_DEMAND, item.title, item.description, item.imageUrl));
        }
        return list;
    }

    private static MediaMetadataCompat metadata(String id, String type, String title, String subtitle, String imageUrl) {
        // The title goes into both TITLE and DISPLAY_TITLE; search matches against TITLE.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id + "|" + type)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl)
                .build();
    }

    /** The list the item is in becomes the queue, and the item plays. */
    @Override
    protected void playFromMediaId(String mediaId, Bundle extras) {
        String type = MediaIDHelper.extractMusicTypeFromMediaID(mediaId);
        ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        // The lookup map is rebuilt from scratch so it holds only the chosen list, keyed by full
        // media ids such as "42|live".
        mCurrentList = new HashMap<>();
        for (MediaMetadataCompat item : list(type)) {
            mCurrentList.put(item.getDescription().getMediaId(), item);
            // Queue ids are positions in the list: the first item gets 0 and the second gets 1.
            queue.add(new MediaSessionCompat.QueueItem(item.getDescription(), queue.size()));
        }
        setQueue(queue, type);
        startPlayingQueue(mediaId);
    }

    /** A voice search plays the first station whose name holds the query. */
    @Override
    protected void search(String query, Bundle extras) {
        for (MediaMetadataCompat item : list(LIVE)) {
            // Matching ignores case using the service locale, so the query "radio" matches a
            // station titled "City Radio".
            if (item.getString(MediaMetadataCompat.METADATA_KEY_TITLE).toLowerCase(getLocale()).contains(query.toLowerCase(getLocale()))) {
                playFromMediaId(item.getDescription().getMediaId(), extras);
                return;
            }
        }
        // With no matching station, the base class handles the search.
        super.search(query, extras);
    }

    @Override
    protected void playRequestFromQueue(String stringId, QueueHelper.QueueWrapper queueWrapper, String musicType) {
        MainApplication app = MainApplication.getInstance();
        // Cleared first so a stale live title is not shown for the newly requested item.
        nowPlaying = null;
        if (LIVE.equals(musicType)) {
            Station station = app.stationsFeed.getStation("id", stringId);
            // An unknown station id ends the request without touching current playback.
            if (station == null) return;
            // another station may be playing: it stops before the new one starts
            app.stopStreaming();
            // The on-demand item is cleared so the live station is what the app reports as
            // playing.
            app.currentOnDemand = null;
            app.currentStation = station;
            app.initStream(station.getValue("name"), station.getValue("description"),
                    station.getValue("hqUrl"), station.getValue("lqUrl"), true, true);
        } else {
            int idx = -1;
            // If ids repeat, the last match wins; with no playlist, idx stays -1.
            for (int i = 0; app.playlist != null && i < app.playlist.size(); i++)
                if (stringId.equals(app.playlist.get(i).id)) idx = i;
            // An id not found in the playlist ends the request with nothing stopped.
            if (idx < 0) return;
            app.stopOnDemand();
            app.initOnDemand(app.playlist, idx, false);
            app.currentOnDemand = app.playlist.get(idx);
        }
        // Once the app's stream or on-demand item is set, the base class finishes the request.
        playRequestFromQueue();
    }

    @Override
    protected Pair<String, String> getNowPlayingText() {
        Station station = MainApplication.getInstance().currentStation;
        // With no current station there is no live text, and null is returned.
        if (station == null) return null;
        // The subtitle prefers the latest live metadata title and falls back to the station
        // description.
        return new Pair<>(station.getValue("name"), nowPlaying != null ? nowPlaying : station.getValue("description"));
    }

    @Override
    protected String getNowPlayingImage() {
        Station station = MainApplication.getInstance().currentStation;
        return station == null ? null : station.getValue("logo");
    }

    @Override
    protected Pair<String, String> getODNowPlaying() {
        OnDemandItem item = MainApplication.getInstance().currentOnDemand;
        return new Pair<>(item.title, item.description);
    }

    @Override
    protected String getODNowPlayingImage() {
        return MainApplication.getInstance().currentOnDemand.imageUrl;
    }

    /** The live stream's now playing text shows in the car. */
    @Override
    public void setMetadata(String metaDataTitle) {
        super.setMetadata(metaDataTitle);
        nowPlaying = metaDataTitle;
        // The current metadata is rebuilt so the new title reaches the car at once.
        updateMetadata(getCurrentMetadata());
    }

    @Override
    public void addCustomActions(PlaybackStateCompat.Builder playbackStateBuilder) {
        // no custom actions
    }
}
