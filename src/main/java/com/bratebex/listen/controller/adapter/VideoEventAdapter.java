/*
 * Binds a list of VideoEventItem into rows whose layout is chosen at construction. The public
 * constructor uses row_video_event, and subclasses pass their own layout. Each bind sets the
 * title, a status text and an image loaded by Glide, then attaches the owner's listener.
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
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.utils.GlideApp;

import java.util.List;

/**
 * Rows of video events: image, title, and "live" or the live start date. A tapped row carries its
 * VideoEventItem as its tag.
 */
public class VideoEventAdapter extends RecyclerView.Adapter<VideoEventAdapter.ViewHolder> {

    private final List<VideoEventItem> items;
    /**
     * Must contain txtTitle, txtStatus and imgEvent, because onBindViewHolder looks up those ids.
     */
    private final int rowLayout;
    private View.OnClickListener eventButtonListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public VideoEventAdapter(List<VideoEventItem> items) {
        this(items, R.layout.row_video_event);
    }

    /**
     * Protected so that subclasses can supply a different row layout for the same binding.
     */
    protected VideoEventAdapter(List<VideoEventItem> items, int rowLayout) {
        this.items = items;
        this.rowLayout = rowLayout;
    }

    public void setEventButtonListener(View.OnClickListener listener) {
        eventButtonListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VideoEventItem item = items.get(position);
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.txtTitle)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.txtStatus)).setText(item.isLive()
                ? ListenMainApplication.getInstance().getLanguageString("video_event_live") : item.getLiveStartAtDate());
        // Glide loads the image asynchronously; calling into() again on a recycled ImageView
        // cancels that view's earlier request.
        GlideApp.with(view.getContext()).load(item.getImageHeroSmallUrl()).into((ImageView) view.findViewById(R.id.imgEvent));
        view.setTag(item);
        // The listener is read at bind time, so rows bound before setEventButtonListener keep the
        // older value.
        view.setOnClickListener(eventButtonListener);
    }
}
