/*
 * Binds a list of EventsVideo into row_video_highlight rows. Each row shows its title, its
 * duration text as returned by the item, and a thumbnail loaded by Glide. The row carries the
 * video as its tag, and its click goes to the listener set through setVideoButtonListener.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.video.EventsVideo;
import com.bratebex.listen.utils.GlideApp;

import java.util.List;

/**
 * Rows of an event's highlight videos: thumbnail, title and length. A tapped row carries its
 * EventsVideo as its tag.
 */
public class VideoHighlightAdapter extends RecyclerView.Adapter<VideoHighlightAdapter.ViewHolder> {

    private final List<EventsVideo> items;
    private View.OnClickListener videoButtonListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public VideoHighlightAdapter(List<EventsVideo> items) {
        this.items = items;
    }

    public void setVideoButtonListener(View.OnClickListener listener) {
        videoButtonListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_highlight, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        EventsVideo item = items.get(position);
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.txtTitle)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.txtDuration)).setText(item.getDuration());
        // The thumbnail loads asynchronously into imgThumbnail; a recycled view's earlier request
        // is replaced.
        GlideApp.with(view.getContext()).load(item.getThumbnailUrl()).into((ImageView) view.findViewById(R.id.imgThumbnail));
        view.setTag(item);
        view.setOnClickListener(videoButtonListener);
    }
}
