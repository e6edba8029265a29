/*
 * Holds one station from a station list, with public fields filled from outside and nested objects
 * for the current track, the on-air episode, splits and related stations. The helpers turn these
 * into display, share and analytics text, preferring the current track over the episode and
 * falling back to the strapline, and treating an image as usable only when it starts with "http".
 * Split lookups match a split by name and fall back to this station. Equality and hashing use only
 * stationId, while natural ordering uses only the lower-cased name.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Objects;

public class StationListItem implements Comparable<StationListItem> {
    /**
     * Shared by every instance; times are parsed in the device's default time zone.
     */
    public static final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Used unless the loaded data sets stationStreamDelay.
     */
    public static final int DEFAULT_STREAM_DELAY_SECS = 60;

    public int stationId;
    public int brandOrder;
    public int stationAppId;
    public int stationStreamDelay = DEFAULT_STREAM_DELAY_SECS;
    public String stationName;
    public String stationCode;
    public String stationType;
    public String stationStrapline;
    public String stationPlaylistUrl;
    public String stationTwitter;
    public String stationSmartLink;
    public String stationListenBarLogo;
    public String stationHeaderLogo;
    private String stationBrandCode;
    public String stationBrandColour;
    /**
     * These int flags use 1 for on; isPremium, for one, checks premiumOnlyStation == 1.
     */
    public int hasSchedule = 0;
    public String stationScheduleURL;
    public String stationStudioEmail;
    public String stationHomepage;
    public int hlsStreamEnabled = 0;
    public int hlsInteractiveStream = 0;
    public int hlsPlayFromShowStart = 0;
    public int hlsPlayFromSongStart = 0;
    public int hlsSuperBuffer = 0;
    public int premiumEnabled = 0;
    public int premiumOnlyStation = 0;
    public int rcsSkipEnabled = 0;
    public int hlsDvrSkipEnabled = 0;
    public ArrayList<StationListItem> stationSplits;
    public ArrayList<StationListItem> stationRelated;
    public StationListNowPlayingItem stationNowPlaying;
    public StationListOnAirItem stationOnAir;
    private StationListBrandItem brand;

    @Override
    public String toString() {
        return "StationListItem{" +
                "stationName='" + stationName + '\'' +
                ", stationCode='" + stationCode + '\'' +
                ", hlsDvrSkipEnabled='" + hlsDvrSkipEnabled + '\'' +
                ", rcsSkipEnabled='" + rcsSkipEnabled + '\'' +
                ", isPremiumOnly='" + isPremium() + '\'' +
                '}';
    }

    // /////////////////
    // Specific Helpers
    // /////////////////

    public String getNowPlayingImageUrl() {
        // The track image wins over the episode image; if neither starts with "http" the result is
        // null rather than a non-link value.
        if ((stationNowPlaying != null) && (stationNowPlaying.nowPlayingImage != null) && stationNowPlaying.nowPlayingImage.startsWith("http")) {
            return stationNowPlaying.nowPlayingImage;
        } else if ((stationOnAir != null) && (stationOnAir.episodeImageUrl != null) && stationOnAir.episodeImageUrl.startsWith("http")) {
            return stationOnAir.episodeImageUrl;
        } else {
            return null;
        }
    }

    /**
     * Same order as above but with the small track image; the episode has no small image, so the
     * full one is the fallback.
     */
    public String getNowPlayingSmallImageUrl() {
        if ((stationNowPlaying != null) && (stationNowPlaying.nowPlayingSmallImage != null) && stationNowPlaying.nowPlayingSmallImage.startsWith("http")) {
            return stationNowPlaying.nowPlayingSmallImage;
        } else if ((stationOnAir != null) && (stationOnAir.episodeImageUrl != null) && stationOnAir.episodeImageUrl.startsWith("http")) {
            return stationOnAir.episodeImageUrl;
        } else {
            return null;
        }
    }

    public String getName() {
        return stationName;
    }

    public String getShowInfo() {
        // A missing or empty episode title falls back to the strapline, which may itself be null.
        if ((stationOnAir != null) && (stationOnAir.episodeTitle != null) && !stationOnAir.episodeTitle.isEmpty()) {
            return stationOnAir.episodeTitle;
        } else {
            return stationStrapline;
        }
    }

    public String getShowImageUrl() {
        if ((stationOnAir != null) && (stationOnAir.episodeImageUrl != null) && stationOnAir.episodeImageUrl.startsWith("http")) {
            return stationOnAir.episodeImageUrl;
        } else {
            return null;
        }
    }

    /**
     * Unlike getShowInfo there is no strapline fallback: without an episode title this returns an
     * empty string.
     */
    public String getShow() {
        String show = ((stationOnAir != null) && (stationOnAir.episodeTitle != null) && !stationOnAir.episodeTitle.isEmpty()) ? stationOnAir.episodeTitle : null;
        return show != null ? show : "";
    }

    public boolean hasShow() {
        return ((stationOnAir != null) && (stationOnAir.episodeTitle != null) && !stationOnAir.episodeTitle.isEmpty());
    }

    public boolean hasTrackInfo() {
        return ((stationNowPlaying != null) && (stationNowPlaying.nowPlayingTrack != null) && !stationNowPlaying.nowPlayingTrack.isEmpty());
    }

    /**
     * Returns the title even when empty; hasTrackInfo is the check that rejects empty titles.
     */
    public String getTrack() {
        return ((stationNowPlaying != null) && (stationNowPlaying.nowPlayingTrack != null)) ? stationNowPlaying.nowPlayingTrack : "";
    }

    public String getArtist() {
        return ((stationNowPlaying != null) && (stationNowPlaying.nowPlayingArtist != null)) ? stationNowPlaying.nowPlayingArtist : "";
    }

    public String getTrackInfo() {
        // Example: track "Song" with artist "Band" gives "Song - Band"; with an empty artist it
        // gives just "Song"; with no track it gives null so callers can fall back to show info.
        if ((stationNowPlaying != null) && (stationNowPlaying.nowPlayingTrack != null) && !stationNowPlaying.nowPlayingTrack.isEmpty()) {
            StringBuilder trackInfoBuilder = new StringBuilder();
            trackInfoBuilder.append(stationNowPlaying.nowPlayingTrack);
            if ((stationNowPlaying.nowPlayingArtist != null) && !stationNowPlaying.nowPlayingArtist.isEmpty()) {
                trackInfoBuilder.append(" - ");
                trackInfoBuilder.append(stationNowPlaying.nowPlayingArtist);
            }
            return trackInfoBuilder.toString();
        } else {
            return null;
        }
    }

    public String getTrackOrShowInfo() {
        String trackInfo = getTrackInfo();
        if (trackInfo != null) {
            return trackInfo;
        } else {
            return getShowInfo();
        }
    }

    public String getStationTwitter() {
        return stationTwitter;
    }

    public String getStationSmartLink() {
        return (stationSmartLink != null) ? stationSmartLink : "";
    }

    /**
     * Picks one of three language templates by which parts are present, fills #TRACK# and
     * #EPISODE#, then fills #STATION# in whichever template was chosen. Example: track "Song -
     * Band" and episode "Breakfast" use the track-and-episode template with both placeholders
     * replaced.
     */
    public String getShareInfo() {
        ListenMainApplication app = ListenMainApplication.getInstance();
        String trackInfo = getTrackInfo();
        String showInfo = getShowInfo();
        String shareInfo;
        if ((trackInfo != null) && (showInfo != null)) {
            shareInfo = app.getLanguageString("share_station_track_episode").replace("#TRACK#", trackInfo).replace("#EPISODE#", showInfo);
        } else if (trackInfo != null) {
            shareInfo = app.getLanguageString("share_station_track").replace("#TRACK#", trackInfo);
        } else {
            // Reached with no track, so showInfo is whatever getShowInfo falls back to, or empty.
            shareInfo = app.getLanguageString("share_station_episode").replace("#EPISODE#", showInfo != null ? showInfo : "");
        }
        return shareInfo.replace("#STATION#", stationName);
    }

    public String getStudioEmail(String splitName) {
        // When splitName matches no split, the lookup returns this station, so these getters then
        // give the parent's own values.
        StationListItem split = getStationListItemInSplit(splitName);
        return split.stationStudioEmail;
    }

    public String getPlaylistUrl(String splitName) {
        StationListItem split = getStationListItemInSplit(splitName);
        return split.stationPlaylistUrl;
    }

    public String getId(String splitName) {
        StationListItem split = getStationListItemInSplit(splitName);
        return split.stationCode;
    }

    public String getRootId() {
        return stationCode;
    }

    public StationListItem getStationListItemInSplit(String splitName) {
        if (this.stationSplits != null) {
            for (StationListItem split : this.stationSplits) {
                // Names are compared exactly and case-sensitively, and the first matching split
                // wins.
                if (split.stationName.equals(splitName)) return split;
            }
        }
        return this;
    }

    public String getBrandCode() {
        // A brand object takes priority over the plain brand code field.
        return (brand != null) ? brand.brandCode : stationBrandCode;
    }

    public String getBrandName() {
        return (brand != null) ? brand.brandName : "";
    }

    public String getAnalyticsId() {
        return "station:" + stationCode;
    }

    /**
     * Example: with showId true, code "abc", artist "A" and track "T" this yields "abc | A | T";
     * without a track it yields "abc | None | None". Artist comes before track here, the reverse
     * of getTrackInfo.
     */
    public String getAnalyticsTrackInfo(boolean showId) {
        StringBuilder trackInfoBuilder = new StringBuilder();
        if (showId) {
            trackInfoBuilder.append(stationCode);
            trackInfoBuilder.append(" | ");
        }
        if (hasTrackInfo()) {
            trackInfoBuilder.append(getArtist());
            trackInfoBuilder.append(" | ");
            trackInfoBuilder.append(getTrack());
        } else {
            trackInfoBuilder.append("None | None");
        }
        return trackInfoBuilder.toString();
    }

    public StationListBrandItem getBrand() {
        return brand;
    }

    public boolean isBrand(String brandCode) {
        // Only stations of type "radio" can match a brand; stationType must be set, as equals is
        // called on it.
        return (stationType.equals("radio") && brandCode.equals(getBrandCode()));
    }

    public boolean isPremium() {
        return (premiumOnlyStation == 1);
    }

    /**
     * The track counts as current until its start time plus its duration in seconds has passed.
     * Example: a start of 12:00:00 with duration 180 stays valid until 12:03:00. A missing or
     * unparsable time gives false.
     */
    public boolean isTrackValid() {
        if ((stationNowPlaying != null) && (stationNowPlaying.nowPlayingTime != null)) {
            try {
                long timeMillis = inputFormat.parse(stationNowPlaying.nowPlayingTime).getTime();
                long endTime = timeMillis + (stationNowPlaying.nowPlayingDuration * 1000);
                if (System.currentTimeMillis() < endTime) {
                    return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Same rule for the episode: start plus episodeDuration seconds must still lie ahead of the
     * current time.
     */
    public boolean isShowValid() {
        if ((stationOnAir != null) && (stationOnAir.episodeStart != null)) {
            try {
                long timeMillis = inputFormat.parse(stationOnAir.episodeStart).getTime();
                long endTime = timeMillis + (stationOnAir.episodeDuration * 1000);
                if (System.currentTimeMillis() < endTime) {
                    return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    public boolean isEpisodeSkippable() {
        if ((stationOnAir != null) && stationOnAir.episodeIsSkippable) {
            return true;
        } else {
            return false;
        }
    }

    // //////////////////////
    // Equality / Comparison
    // //////////////////////

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        StationListItem that = (StationListItem) o;

        // Only stationId takes part, so two items with different names but the same id are equal,
        // and hashCode follows the same single field.
        return Objects.equals(stationId, that.stationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stationId);
    }

    @Override
    public int compareTo(StationListItem other) {
        // Compares lower-cased names, so stations with equal names compare as 0 even when their
        // ids differ and equals is false.
        return stationName.toLowerCase().compareTo(other.stationName.toLowerCase());
    }

    // ///////////////////////////
    // Conversion to NowPlayingItem
    // ///////////////////////////

    public NowPlayingItem toNowPlayingItem() {
        Log.d("NOW toNowPlayingItem()");
        // Returns null unless a non-empty track title exists, so callers can tell there is nothing
        // to show.
        if ((stationNowPlaying == null) || (stationNowPlaying.nowPlayingTrack == null) || stationNowPlaying.nowPlayingTrack.isEmpty()) { return null; }

        NowPlayingItem nowPlayingItem = new NowPlayingItem();
        Log.d("NOW nowPlayingTrack:" + stationNowPlaying.nowPlayingTrack);
        nowPlayingItem.eventSongTitle = stationNowPlaying.nowPlayingTrack;
        Log.d("NOW nowPlayingArtist:" + stationNowPlaying.nowPlayingArtist);
        nowPlayingItem.eventSongArtist = stationNowPlaying.nowPlayingArtist;
        // Copies the image links as they are, without the "http" check used by
        // getNowPlayingImageUrl.
        nowPlayingItem.eventImageUrl = stationNowPlaying.nowPlayingImage;
        nowPlayingItem.eventImageUrlSmall = stationNowPlaying.nowPlayingSmallImage;
        return nowPlayingItem;
    }
}
