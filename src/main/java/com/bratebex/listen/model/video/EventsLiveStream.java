package com.bratebex.listen.model.video;

import java.io.Serializable;

/**
 * A live stream of an event.
 */
public class EventsLiveStream implements Serializable {

    public EventsAsset assets;
}
