package com.norrilor.serendipity.api.consumption;

/**
 * One consumption of content, e.g. a listen to a station or an episode.
 */
public class Consumption {

    private final String contentId;
    private final String contentType;
    private final long startTimestamp;
    private final long duration;

    /**
     * @param contentId      the id of the content
     * @param contentType    the kind of content, e.g. "live" or "on_demand"
     * @param startTimestamp when the consumption started, in epoch milliseconds
     * @param duration       how long it lasted, in seconds
     */
    public Consumption(String contentId, String contentType, long startTimestamp, long duration) {
        this.contentId = contentId;
        this.contentType = contentType;
        this.startTimestamp = startTimestamp;
        this.duration = duration;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getDuration() {
        return duration;
    }
}
