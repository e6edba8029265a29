/*
 * Adapts a list of PageItems for a RecyclerView, using the item type to pick the row layout and
 * the binding. Click listeners are set from outside and given to the rows as they bind. Each
 * clickable view is tagged with its item, so one shared listener can tell rows apart. The static
 * bind helpers use only the view and the arguments passed in, so they can fill a row without an
 * adapter instance. Episode rows also read listening progress, bookmarks and play state from their
 * singletons when they bind.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.GlideApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the station, show and episode lists: stations, shows, episodes and buttons. Every
 * clickable view carries the item its listener needs as its tag: a station its StationListItem, an
 * episode its AudibleOnDemandItem, a show or a button its PageItem.
 */
public class BrowseAdapter extends RecyclerView.Adapter<BrowseAdapter.ViewHolder> {

    private final ListenMainApplication app = ListenMainApplication.getInstance();
    /**
     * Replaced as a whole by setItems, which keeps the caller's list rather than a copy.
     */
    private List<PageItem> items = new ArrayList<>();

    /**
     * A listener that is null when a row binds leaves that view with no click action; the setters
     * do not rebind rows that are already shown.
     */
    private View.OnClickListener stationButtonListener;
    private View.OnClickListener stationMoreListener;
    private View.OnClickListener showButtonListener;
    private View.OnClickListener playButtonListener;
    private View.OnClickListener laterButtonListener;
    private View.OnClickListener buttonListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setItems(List<PageItem> items) {
        this.items = items;
        // Rebinds every row, since nothing says which items changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum's ordinal is the view type; onCreateViewHolder turns it back with
        // values()[viewType], so the two must keep using the same enum.
        return items.get(position).type.ordinal();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        switch (PageItemType.values()[viewType]) {
            case STATION: layout = R.layout.row_home_station; break;
            case SHOW: layout = R.layout.row_home_show; break;
            case AUDIBLE: layout = R.layout.row_audible; break;
            // Every type other than station, show and episode gets the button row.
            default: layout = R.layout.row_home_button; break;
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PageItem item = items.get(position);
        View view = holder.itemView;
        switch (item.type) {
            case STATION:
                bindStation(view, item.station, stationButtonListener, stationMoreListener);
                break;
            case SHOW:
                bindShow(view, item, showButtonListener);
                break;
            case AUDIBLE:
                bindAudible(view, item.audible);
                break;
            default:
                Button btnAction = view.findViewById(R.id.btnAction);
                // The PageItem is the tag, so buttonListener can read the clicked item's type and
                // title.
                btnAction.setText(item.title);
                btnAction.setTag(item);
                btnAction.setOnClickListener(buttonListener);
                break;
        }
    }

    /**
     * A row's title, its subtitle (hidden when empty) and its image, where the row has them.
     */
    static void bindText(View view, String title, String subtitle, String imageUrl, int imageId) {
        ((TextView) view.findViewById(R.id.txtTitle)).setText(title);
        // Rows without a subtitle view skip it; in rows that have one, both null and "" hide it.
        TextView txtSubtitle = view.findViewById(R.id.txtSubtitle);
        if (txtSubtitle != null) {
            txtSubtitle.setText(subtitle);
            txtSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Zero means the row has no image view. An image view is kept as it is when the URL is
        // null.
        ImageView image = imageId != 0 ? view.findViewById(imageId) : null;
        if (image != null && imageUrl != null) {
            GlideApp.with(view.getContext()).load(imageUrl).into(image);
        }
    }

    /**
     * A station row: a tap plays it, its more button opens the station's menu.
     */
    static void bindStation(View view, StationListItem station, View.OnClickListener stationListener, View.OnClickListener moreListener) {
        bindText(view, station.stationName, station.getTrackOrShowInfo(), station.stationListenBarLogo, R.id.imgLogo);
        // The row and its more button carry the same station, so either listener can tell which
        // station was tapped.
        view.setTag(station);
        view.setOnClickListener(stationListener);
        View btnMore = view.findViewById(R.id.btnMore);
        btnMore.setTag(station);
        btnMore.setOnClickListener(moreListener);
    }

    static void bindShow(View view, PageItem item, View.OnClickListener showListener) {
        bindText(view, item.show.title, null, item.show.imageUrl, R.id.imgShowBack);
        View btnShow = view.findViewById(R.id.btnShow);
        // Tagged with the PageItem rather than the show, so the listener gets the whole item.
        btnShow.setTag(item);
        btnShow.setOnClickListener(showListener);
    }

    /**
     * The bar shows how far the episode was listened to; the play button pauses the episode that
     * plays.
     */
    private void bindAudible(View view, AudibleOnDemandItem audible) {
        bindText(view, audible.title, audible.show, null, 0);
        ProgressBar prgProgress = view.findViewById(R.id.prgProgress);
        int progressMs = ListeningManager.getInstance().getProgressMs(audible.id);
        // Visibility is set both ways because rows are recycled; a bar shows only when there is
        // both saved progress and a known duration.
        prgProgress.setVisibility(progressMs > 0 && audible.getDurationMs() > 0 ? View.VISIBLE : View.GONE);
        // The max is at least 1, so a zero duration never gives the bar a max of zero. With a
        // 60000 ms duration and 15000 ms heard, the bar is a quarter full.
        prgProgress.setMax(Math.max(audible.getDurationMs(), 1));
        prgProgress.setProgress(progressMs);
        Button btnPlay = view.findViewById(R.id.btnPlay);
        // Pause shows only for the selected episode while it plays; every other episode shows
        // play.
        boolean playing = app.isOnDemandSelected(audible) && app.isOnDemandPlaying();
        btnPlay.setText(playing ? R.string.browse_pause : R.string.browse_play);
        btnPlay.setTag(audible);
        btnPlay.setOnClickListener(playButtonListener);
        ImageButton btnLater = view.findViewById(R.id.btnLater);
        // With no later listener the button is hidden, so screens that don't offer bookmarking
        // don't show it.
        btnLater.setVisibility(laterButtonListener != null ? View.VISIBLE : View.GONE);
        // The icon shows whether the episode is already bookmarked, read again each time the row
        // binds.
        btnLater.setImageResource(BookmarkManager.getInstance().containsBookmarkAudible(audible.id) ? R.drawable.added_list : R.drawable.add_list);
        btnLater.setTag(audible);
        btnLater.setOnClickListener(laterButtonListener);
    }

    public void setStationButtonListener(View.OnClickListener listener) { stationButtonListener = listener; }

    public void setStationMoreListener(View.OnClickListener listener) { stationMoreListener = listener; }

    public void setShowButtonListener(View.OnClickListener listener) { showButtonListener = listener; }

    public void setPlayButtonListener(View.OnClickListener listener) { playButtonListener = listener; }

    public void setLaterButtonListener(View.OnClickListener listener) { laterButtonListener = listener; }

    public void setButtonListener(View.OnClickListener listener) { buttonListener = listener; }
}
