package com.bratebex.listen.model.video;

import java.io.Serializable;

/**
 * The link that shares an event, for one app and station.
 */
public class EventsShuttleLink implements Serializable {

    public int appId;
    public int stationId;
    public String shuttlelinkUrl;
}
