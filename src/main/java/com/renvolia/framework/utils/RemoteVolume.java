package com.renvolia.framework.utils;

import androidx.media.VolumeProviderCompat;
import androidx.mediarouter.media.MediaRouter;

/**
 * Volume of a remote route (the cast device), for the media session while playback is remote: the
 * volume keys and the system volume panel set the route's volume.
 */
public class RemoteVolume extends VolumeProviderCompat {

    private final MediaRouter.RouteInfo route;

    public RemoteVolume(MediaRouter.RouteInfo route) {
        super(route.getVolumeHandling() == MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE ? VOLUME_CONTROL_ABSOLUTE : VOLUME_CONTROL_FIXED,
                route.getVolumeMax(), route.getVolume());
        this.route = route;
    }

    @Override
    public void onSetVolumeTo(int volume) {
        volume = Math.max(0, Math.min(getMaxVolume(), volume));
        route.requestSetVolume(volume);
        setCurrentVolume(volume);
    }

    @Override
    public void onAdjustVolume(int direction) {
        onSetVolumeTo(getCurrentVolume() + direction);
    }
}
