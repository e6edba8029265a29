/*
 * Declares the single contract that callers use to drive a cast sender, whichever cast library
 * backs it. A caller runs initialise first, then sets up the stream, playlist, preroll and
 * notification, and finally casts and controls playback on the receiver while reading back its
 * state. addObserver and deleteObserver have the same signatures as java.util.Observable's
 * methods, so an Observable subclass meets them with no extra code.
 */
package com.renvolia.framework.chromecast;

import android.graphics.Bitmap;
import android.view.Menu;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.PreRollListener;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.UrlDecorationListener;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

/**
 * The cast sender, whichever cast library it is built on ({@link AimChromecast} or
 * {@link com.renvolia.framework.chromecast.V3.AimChromecastV3}). Senders are Observables: observers
 * get AimChromecast.ConnectionState values.
 */
public interface AimChromecastType extends AimChromecastService.AimChromecastServiceInterface {

    void addObserver(Observer observer);

    void deleteObserver(Observer observer);

    /**
     * In AimChromecastV3, a null receiverApplicationId keeps the receiver id from the cast
     * options, and a null serviceClass falls back to AimChromecastService. isInitialised turns
     * true only at the end of the call.
     */
    void initialise(AudioServiceListener listener, String receiverApplicationId, Class serviceClass);

    boolean isInitialised();

    void setNamespace(String namespace);

    /**
     * AimChromecastV3 writes this guid into the custom data of every cast. Media whose custom data
     * carries a different guid is treated as another sender's, which posts CHROMECAST_HIJACK and
     * disconnects.
     */
    void setSessionGuid(String sessionGuid);

    String getSessionGuid();

    void setUrlDecorationListener(UrlDecorationListener urlDecorationListener);

    void addAudioEventListener(AudioEventListener listener);

    void removeAudioEventListener(AudioEventListener listener);

    void setOnDemandListener(ChromecastOnDemandListener odListener);

    ChromecastOnDemandListener getOnDemandListener();

    // discovery and the cast button
    void addMediaRouterButton(MediaRouteButton mediaRouteButton);

    /**
     * AimChromecastV3 ignores both button forms until initialise has run.
     */
    void addMediaRouterButton(Menu menu, int menuResId);

    void startCastDiscovery();

    boolean isRouteAvailable();

    String getSelectedCastRoutName();

    /**
     * In AimChromecastV3 this needs a connected session plus its media client; both are set when a
     * session starts or resumes and cleared when it ends or is suspended.
     */
    boolean isConnected();

    /**
     * AimChromecastV3 ends the current session and stops the receiver, and observers get
     * DISCONNECTED through the session-ended path.
     */
    void disconnect();

    void cleanUp();

    // notification, shown by the cast service
    AimChromecastService getChromecastService();

    void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder);

    AimPlayerNotification.Builder getNotificationBuilder();

    void setMediaButtonConfig(MediaButtonConfig config);

    void setMediaButtonOnDemandConfig(MediaButtonConfig config);

    void initNotification(Class serviceClass, String icon, Object image, boolean largeIcon, boolean cancellable);

    void initNotificationOnDemand(Class serviceClass, String icon, Object image, boolean largeIcon, boolean cancellable);

    void initNotificationOnDemand(Class serviceClass, String icon, Object image);

    AimPlayerNotificationProtocol getNotification();

    void updateNotification();

    void updateNotification(String info);

    void updateNotification(int placeholderId, String info);

    void updateNotification(int placeholderId, Bitmap imageBitmap);

    void updateNotification(int placeholderId, Bitmap imageBitmap, String title, String description);

    void updateNotification(int placeholderId, String imageUrl, String title, String description);

    void updateNotification(int placeholderId, Bitmap imageBitmap, String title, String description, String info);

    void showNotification(String showMessage);

    void hideNotification();

    // what to play
    void setSelectedStream(String lqUrl, String name, String description);

    void setSelectedStream(String id, String lqUrl, String name, String description);

    void setSelectedStream(String id, String lqUrl, String hqUrl, String name, String description, String imageUrl);

    void setSelectedStream(OnDemandItem item);

    void setSelectedStreamList(OnDemandItem[] playlist, int initialPlaylistIdx, boolean loop);

    void setSelectedStreamList(ArrayList<? super OnDemandItem> playlist, int initialPlaylistIdx, boolean loop);

    OnDemandItem getSelectedStream();

    int getOnDemandPlaylistIdx();

    void setOnDemandPlaylistIdx(int playlistIdx);

    void updateOnDemandPlaylistIdx(int playlistIdx);

    /**
     * AimChromecastV3 uses this url once: the next load queues it ahead of the media and then
     * clears it.
     */
    void setPreRollUrl(String preRollUrl);

    void setPreRollListener(PreRollListener preRollListener);

    boolean isPreRollPlaying();

    /**
     * In AimChromecastV3 this acts only while a preroll plays, jumping to the media queued behind
     * it.
     */
    void stopPreRoll();

    // playback on the receiver
    void cast(MediaInfo mediaInfo, boolean shouldStartPlayback, int positionToStartPlaying, JSONObject customData);

    void castOnDemand(boolean shouldStartPlayback, int positionToStartPlaying, JSONObject customData);

    void next(int startPoint);

    void previous(int startPoint);

    /**
     * The position is in milliseconds; AimChromecastV3 ignores it for live streams or when no
     * media is loaded.
     */
    void seekTo(int position);

    void setForwardSeekDuration(int seekDuration);

    void setRewindSeekDuration(int seekDuration);

    boolean isMediaLoaded();

    boolean isStopped();

    boolean isLivePlaying();

    boolean isOnDemandPlaying();

    StreamingApplication.PlayerState getOnDemandState();

    /**
     * When nothing is loaded, or a live stream plays with no preroll, AimChromecastV3 returns
     * Integer.MAX_VALUE here and 0 from getOnDemandPosition.
     */
    int getOnDemandDuration();

    int getOnDemandPosition();

    void clearOnDemandInfo();

    OnDemandInfo getOnDemandInfo(String id);
}
