package com.bratebex.listen.controller.adapter;

import com.bratebex.listen.R;
import com.bratebex.listen.model.video.VideoEventItem;

import java.util.List;

/**
 * The video events as a horizontal strip of cards.
 */
public class VideoOdEventAdapter extends VideoEventAdapter {

    public VideoOdEventAdapter(List<VideoEventItem> items) {
        super(items, R.layout.row_video_od_event);
    }
}
