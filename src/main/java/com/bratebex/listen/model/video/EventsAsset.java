package com.bratebex.listen.model.video;

import java.io.Serializable;

/**
 * The files of a video or live stream: its HLS playlist and its thumbnail image.
 */
public class EventsAsset implements Serializable {

    public String hls;
    public String thumbnail;

    @Override
    public String toString() {
        return "EventsAsset{" +
                "hls='" + hls + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                '}';
    }
}
