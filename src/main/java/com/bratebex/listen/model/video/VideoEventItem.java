/*
 * Describes one video event and decides, from its time strings and the current clock, which phase
 * it is in: before the live start, live, on demand after the live window, or expired. Each time
 * check parses its fields again with a pattern that needs milliseconds and a numeric zone offset,
 * so updateTimezones has to run on Z-suffixed times before those checks can succeed. Each method
 * returns its own fixed answer when parsing fails. The class also picks stream, highlight and
 * shuttle link URLs from its nested lists, builds countdowns for display, and compares equal by id
 * alone.
 */
package com.bratebex.listen.model.video;

import android.graphics.Color;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class VideoEventItem implements Serializable {

    private static final String TAG = VideoEventItem.class.getSimpleName();

    public int id;
    public ArrayList<Integer> appIds;
    public ArrayList<Integer> regionIds;
    public ArrayList<Integer> stationIds;
    public String title;
    public String slug;
    public String description;
    public String eventType; // onDemand or livestream
    public String startAt;
    public String endAt;
    public String liveStartAt;
    public String liveEndAt;
    public String imageHeroSmall;
    public String imageHeroLarge;
    public String livePopupTitle;
    public String livePopupDescription;
    public String livePopupImageHero;
    public String livePopupButtonText;
    public String livePopupButtonUrl;
    public String status;
    public String highlightColour;
    public boolean isLivePopupEnabled;
    public boolean isFeaturedEvent;
    public boolean isPremiumOnly;
    public boolean isLoginRequired;
    /**
     * Scanned by getVideoUrl; the first entry that has assets supplies the stream URL.
     */
    public ArrayList<EventsLiveStream> eventsLivestreams;
    public ArrayList<EventsVideo> videos;
    /**
     * Searched by getShuttleLinkUrl by app id and station id.
     */
    public ArrayList<EventsShuttleLink> eventsShuttlelinks;
    public String createdAt;
    public String updatedAt;

    private static final int MS_IN_AN_HOUR = 3600000;

    /**
     * Rewrites a Z zone marker as +0000 in each non-null time field, so a value ending in .000Z
     * ends in .000+0000 and fits the numeric Z letter in the parse patterns below. Null fields are
     * left as they are.
     */
    public void updateTimezones() {
        if (startAt != null) {
            startAt = startAt.replace("Z", "+0000");
        }
        if (endAt != null) {
            endAt = endAt.replace("Z", "+0000");
        }
        if (liveStartAt != null) {
            liveStartAt = liveStartAt.replace("Z", "+0000");
        }
        if (liveEndAt != null) {
            liveEndAt = liveEndAt.replace("Z", "+0000");
        }
        if (createdAt != null) {
            createdAt = createdAt.replace("Z", "+0000");
        }
        if (updatedAt != null) {
            updatedAt = updatedAt.replace("Z", "+0000");
        }
    }

    public String getId() {
        return String.valueOf(id);
    }

    public String getTitle() {
        if (title != null) {
            return title.trim();
        } else {
            return null;
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * highlightColour must be in a form Color.parseColor accepts, such as #RRGGBB; any other value
     * makes the call throw.
     */
    public int getHighlightColor() {
        return Color.parseColor(highlightColour);
    }

    /**
     * Parses createdAt with the ISO pattern and reformats it as day, short month and 12-hour time
     * in the default zone and locale. Any failure, including a null field, yields the <Unknown
     * date> text.
     */
    public String getCreatedAtDate() {
        SimpleDateFormat displayFormat = new SimpleDateFormat("d MMM, h:mma");
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            Date d = isoFormat.parse(createdAt);
            return displayFormat.format(d);
        } catch (Exception e) {
            return "<Unknown date>";
        }
    }

    /**
     * Same parse-and-reformat as getCreatedAtDate, applied to endAt.
     */
    public String getEndAtDate() {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat displayFormat = new SimpleDateFormat("d MMM, h:mma");
        try {
            Date d = isoFormat.parse(endAt);
            return displayFormat.format(d);
        } catch (Exception e) {
            return "<Unknown date>";
        }
    }

    public String getLiveStartAtDate() {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat displayFormat = new SimpleDateFormat("d MMM, h:mma");
        try {
            Date d = isoFormat.parse(liveStartAt);
            return displayFormat.format(d);
        } catch (Exception e) {
            return "<Unknown date>";
        }
    }

    /**
     * recordedTodayText is a template whose #DAY# marker is replaced with the live start's day and
     * short month. If liveStartAt can't be parsed, the template comes back unchanged, marker
     * included.
     */
    public String getRecordedDate(String recordedTodayText) {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat dayFormat = new SimpleDateFormat("d MMM");
        try {
            Date d = isoFormat.parse(liveStartAt);
            String date = dayFormat.format(d);
            return recordedTodayText.replace("#DAY#", date);
        } catch (Exception e) {
            return recordedTodayText;
        }
    }

    /**
     * Length of the live window in whole seconds, truncated; a 90-minute window gives 5400.
     * Returns 0 if either live time fails to parse, and a negative value if liveEndAt comes before
     * liveStartAt.
     */
    public int getDurationSecs() {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            Date start = isoFormat.parse(liveStartAt);
            Date end = isoFormat.parse(liveEndAt);
            return (int)((end.getTime() - start.getTime()) / 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getImageHeroSmallUrl() {
        return imageHeroSmall;
    }

    public String getImageHeroLargeUrl() {
        return imageHeroLarge;
    }

    /**
     * True only strictly inside the live window, after liveStartAt and before liveEndAt. At either
     * boundary instant, or on a parse failure, the result is false.
     */
    public boolean isLive() {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            Date now = new Date();
            Date startAtDate = isoFormat.parse(liveStartAt);
            Date endAtDate = isoFormat.parse(liveEndAt);
            if (now.after(startAtDate) && now.before(endAtDate)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * endAt is parsed first, so an unparsable endAt makes this false whichever branch would
     * otherwise apply.
     */
    public boolean isOnDemand() {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            Date now = new Date();
            Date endAtDate = isoFormat.parse(endAt);

            // With a live end, the event is on demand once the live window is over and either
            // endAt is still ahead or the type is onDemand, and only if there is at least one
            // highlight video. For an onDemand event the after-liveEndAt case does not look at
            // endAt, so it can stay true after endAt.
            if (liveEndAt != null) {
                Date liveEndAtDate = isoFormat.parse(liveEndAt);
                boolean isPostDuration = now.after(liveEndAtDate) && now.before(endAtDate);
                boolean isPostStartGap = eventType != null && eventType.equals("onDemand") && now.after(liveEndAtDate);
                return (isPostDuration || isPostStartGap) && (videos != null && videos.size() > 0);
            } else {
                // Without a live end, only onDemand events count, and only until endAt; videos are
                // not required in this case.
                if (eventType != null && eventType.equals("onDemand") && now.before(endAtDate)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public boolean hasVideos() {
        return videos != null && videos.size() > 0;
    }

    /**
     * True while now is before liveStartAt; false once the live start has passed or when
     * liveStartAt fails to parse.
     */
    public boolean isEarly() {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            Date now = new Date();
            Date startAtDate = isoFormat.parse(liveStartAt);
            if (now.before(startAtDate)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * A missing liveEndAt counts as already past, while an unparsable one counts as not past.
     */
    public boolean isPost() {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            Date now = new Date();
            if (liveEndAt != null) {
                Date endAtDate = isoFormat.parse(liveEndAt);
                return now.after(endAtDate);
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike the other checks, a parse failure here gives true, so an event with a bad or missing
     * endAt is treated as expired.
     */
    public boolean isExpired() {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            Date now = new Date();
            Date endAtDate = isoFormat.parse(endAt);
            return now.after(endAtDate);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Uses the overall startAt/endAt window rather than the live window, and only for eventType
     * livestream. Putting the literal on the left makes the case-sensitive comparison null-safe.
     */
    public boolean isLivestream() {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if ("livestream".equals(eventType)) {
            try {
                Date now = new Date();
                Date startAtDate = isoFormat.parse(startAt);
                Date endAtDate = isoFormat.parse(endAt);
                if (now.after(startAtDate) && now.before(endAtDate)) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Same strict live-window test as isLive, applied only when isFeaturedEvent is set.
     */
    public boolean isFeaturedLive() {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if (isFeaturedEvent) {
            try {
                Date now = new Date();
                Date startAtDate = isoFormat.parse(liveStartAt);
                Date endAtDate = isoFormat.parse(liveEndAt);
                if (now.after(startAtDate) && now.before(endAtDate)) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public boolean hasLivePopup() {
        return isLivePopupEnabled;
    }

    /**
     * Returns the hls URL of the first livestream entry that has assets, even if that URL is null;
     * later entries are not looked at in that case.
     */
    public String getVideoUrl() {
        if (eventsLivestreams != null && eventsLivestreams.size() > 0) {
            for (EventsLiveStream els : eventsLivestreams) {
                if (els.assets != null)
                    return els.assets.hls;
            }
        }
        return null;
    }

    public boolean hasHighlights() {
        return videos != null && videos.size() > 0;
    }

    /**
     * Sorts the list in place by publish time, oldest first, using EventsVideo.compareTo, and
     * returns that same list, so callers see the new order; null stays null.
     */
    public List<EventsVideo> getHighlights() {
        if (videos != null) {
            Collections.sort(videos);
        }
        return videos;
    }

    /**
     * An exact app and station match is returned at once; otherwise the first link for the app is
     * the fallback. With links (1,5), (1,7) and (2,7): asking for (1,7) gives the second link,
     * (1,9) gives the first, and (3,7) gives null.
     */
    public String getShuttleLinkUrl(int appId, int stationId) {
        Log.d(TAG, "getShuttleLinkUrl(" + appId + ", " + stationId + ")");
        if (eventsShuttlelinks != null && eventsShuttlelinks.size() > 0) {
            EventsShuttleLink defaultShuttlelink = null;
            for (EventsShuttleLink esl : eventsShuttlelinks) {
                // The null check keeps the earliest app match rather than the last.
                if (defaultShuttlelink == null && esl.appId == appId) {
                    defaultShuttlelink = esl;
                }
                if (esl.appId == appId && esl.stationId == stationId) {
                    return esl.shuttlelinkUrl;
                }
            }
            if (defaultShuttlelink != null) {
                return defaultShuttlelink.shuttlelinkUrl;
            }
        }
        return null;
    }

    /**
     * Breaks the time left until liveStartAt into days, hours and minutes by taking off each unit
     * in turn. For 90061000 ms left that is 1 day, 1 hour and 1 minute. TimeUnit conversion
     * truncates toward zero, so once the start has passed the parts are zero or negative. On a
     * parse failure the countdown is returned without any setter having been called.
     */
    public VideoEventCountdown getCountdown() {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat displayFormat = new SimpleDateFormat("d MMM, H:mma");
        SimpleDateFormat dayFormat = new SimpleDateFormat("d MMM");

        VideoEventCountdown countdown = new VideoEventCountdown();
        try {
            Date startAtDate = isoFormat.parse(liveStartAt);
            long diff = startAtDate.getTime() - System.currentTimeMillis();
            int days = (int)TimeUnit.MILLISECONDS.toDays(diff);
            diff = diff - TimeUnit.DAYS.toMillis(days);
            int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
            diff = diff - TimeUnit.HOURS.toMillis(hours);
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
            diff = diff - TimeUnit.MINUTES.toMillis(minutes);
            int seconds = (int)TimeUnit.MILLISECONDS.toSeconds(diff);
            countdown.setDays(days);
            countdown.setHours(hours);
            countdown.setMinutes(minutes);
        } catch (Exception e) {
            return countdown;
        }
        return countdown;
    }

    /**
     * Same unit-by-unit split as getCountdown, measured to endAt instead of liveStartAt.
     */
    public VideoEventCountdown getCountdownUntilExpiry() {
        // # TODO: Replace formats with constants
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat displayFormat = new SimpleDateFormat("d MMM, H:mma");
        SimpleDateFormat dayFormat = new SimpleDateFormat("d MMM");

        VideoEventCountdown countdown = new VideoEventCountdown();
        try {
            Date endAtDate = isoFormat.parse(endAt);
            long diff = endAtDate.getTime() - System.currentTimeMillis();
            int days = (int)TimeUnit.MILLISECONDS.toDays(diff);
            diff = diff - TimeUnit.DAYS.toMillis(days);
            int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
            diff = diff - TimeUnit.HOURS.toMillis(hours);
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
            diff = diff - TimeUnit.MINUTES.toMillis(minutes);
            int seconds = (int)TimeUnit.MILLISECONDS.toSeconds(diff);
            countdown.setDays(days);
            countdown.setHours(hours);
            countdown.setMinutes(minutes);
        } catch (Exception e) {
            return countdown;
        }
        return countdown;
    }

    /**
     * Identity is the numeric id alone, so two items with different content but the same id are
     * equal; getMoreEvents in VideoManager depends on this to drop duplicates.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoEventItem that = (VideoEventItem) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "VideoEventItem{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", liveStartAt='" + liveStartAt + '\'' +
                ", imageHeroSmall='" + imageHeroSmall + '\'' +
                '}';
    }
}
