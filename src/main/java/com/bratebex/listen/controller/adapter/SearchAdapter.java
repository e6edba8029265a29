/*
 * Shows search results as PageItem rows in a ListAdapter. When submitList hands it a new list,
 * DiffUtil works out the changes from the old list through DIFF_CALLBACK. Each row type maps to a
 * layout, and binding fills the texts and attaches the tag and listener that the owner installed.
 * Section titles get only text, and divider rows are not bound at all.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.StationListItem;

/**
 * The rows of a search page: stations, shows, episodes, section titles, dividers and "more
 * results" buttons. Every clickable view carries what its listener needs as its tag: a station its
 * StationListItem, an episode its AudibleOnDemandItem, a show its PageItem, a button its SearchType.
 */
public class SearchAdapter extends ListAdapter<PageItem, SearchAdapter.ViewHolder> {

    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener playButtonListener;
    private View.OnClickListener stationButtonListener;
    private View.OnClickListener showButtonListener;
    private View.OnClickListener loadMoreButtonListener;

    /**
     * A row is the same when it shows the same thing; the lists are rebuilt on every search.
     */
    private static final DiffUtil.ItemCallback<PageItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<PageItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull PageItem oldItem, @NonNull PageItem newItem) {
            return oldItem.toString().equals(newItem.toString());
        }

        @Override
        public boolean areContentsTheSame(@NonNull PageItem oldItem, @NonNull PageItem newItem) {
            return oldItem.toString().equals(newItem.toString());
        }
    };

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public SearchAdapter() {
        super(DIFF_CALLBACK);
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is turned back into the type in onCreateViewHolder, so both methods must
        // agree on it.
        return getItem(position).type.ordinal();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        // Any type not listed here gets the divider layout.
        switch (PageItemType.values()[viewType]) {
            case STATION: layout = R.layout.row_home_station; break;
            case SHOW: layout = R.layout.row_home_show; break;
            case AUDIBLE: layout = R.layout.row_home_audible; break;
            case TITLE: layout = R.layout.row_search_title; break;
            case LOAD_MORE_BUTTON: layout = R.layout.row_home_button; break;
            default: layout = R.layout.row_search_divider; break;
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PageItem item = getItem(position);
        View view = holder.itemView;
        // Types with no case here, such as dividers, have nothing to bind.
        switch (item.type) {
            case STATION:
                StationListItem station = item.station;
                // Reuses the home station layout, with the logo placed in imgLogo.
                BrowseAdapter.bindText(view, station.stationName, station.getTrackOrShowInfo(), station.stationListenBarLogo, R.id.imgLogo);
                // The more button is hidden, so a tap on the row itself is the only action on a
                // station row.
                view.findViewById(R.id.btnMore).setVisibility(View.GONE);
                view.setTag(station);
                view.setOnClickListener(stationButtonListener);
                break;
            case SHOW:
                BrowseAdapter.bindShow(view, item, showButtonListener);
                break;
            case AUDIBLE:
                AudibleOnDemandItem audible = item.audible;
                BrowseAdapter.bindText(view, audible.title, audible.show, null, 0);
                View btnPlay = view.findViewById(R.id.btnPlay);
                btnPlay.setTag(audible);
                btnPlay.setOnClickListener(playButtonListener);
                View btnOptions = view.findViewById(R.id.btnOptions);
                btnOptions.setTag(audible);
                btnOptions.setOnClickListener(audibleButtonListener);
                break;
            case TITLE:
                ((TextView) view.findViewById(R.id.txtTitle)).setText(item.title);
                break;
            case LOAD_MORE_BUTTON:
                Button btnAction = view.findViewById(R.id.btnAction);
                btnAction.setText(item.title);
                // The search type is the tag, so a single loadMoreButtonListener can tell which
                // category to load more of.
                btnAction.setTag(item.searchType);
                btnAction.setOnClickListener(loadMoreButtonListener);
                break;
        }
    }

    public void setAudibleButtonListener(View.OnClickListener listener) { audibleButtonListener = listener; }

    public void setPlayButtonListener(View.OnClickListener listener) { playButtonListener = listener; }

    public void setStationButtonListener(View.OnClickListener listener) { stationButtonListener = listener; }

    public void setShowButtonListener(View.OnClickListener listener) { showButtonListener = listener; }

    public void setLoadMoreButtonListener(View.OnClickListener listener) { loadMoreButtonListener = listener; }
}
