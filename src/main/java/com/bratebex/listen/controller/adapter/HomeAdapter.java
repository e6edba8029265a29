/*
 * Binds the home page's PageItem rows into RecyclerView views: a layout is picked for each
 * PageItemType, then each row is filled from the item's station, block, show or video event, or
 * from app-wide state for the current-station and continue-listening rows. Click handling comes
 * from the owner through the setters, and each bind passes the stored listener to the views along
 * with their tags. Listeners are read at bind time, so they must be set before binding or be
 * followed by a notify call. The promo-list row shows one of its blocks, chosen by promoIdx.
 * notifyPromoListChanged advances promoIdx, and notifyDataSetChanged(true) resets it.
 */
package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BlockItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.StationListItem;
import com.google.android.gms.ads.AdSize;

import java.util.List;

/**
 * The home page's rows. Every clickable view carries the item its listener needs as its tag.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {

    /**
     * Count passed to ListeningManager.getAudibles when the continue-listening row is bound.
     */
    private static final int CONTINUE_LISTENING_ITEMS = 3;

    /**
     * Called by notifyDataSetChanged(true) right after promoIdx goes back to 0, and before the
     * RecyclerView is told to refresh.
     */
    public interface PromoListListener {
        void onChange();
    }

    /**
     * Kept as given, not copied, so changes to the caller's list reach the screen only through one
     * of the notify methods.
     */
    private final List<PageItem> items;
    private final ListenMainApplication app = ListenMainApplication.getInstance();

    private View.OnClickListener moreStationsButtonListener;
    private View.OnClickListener stationButtonListener;
    private View.OnClickListener stationMoreListener;
    private View.OnClickListener messageStationButtonListener;
    private View.OnClickListener playlistButtonListener;
    private View.OnClickListener promoGenericButtonListener;
    private View.OnClickListener promoAudioButtonListener;
    private View.OnClickListener promoTopCloseButtonListener;
    private View.OnClickListener promoPremiumButtonListener;
    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener playButtonListener;
    private View.OnClickListener viewAllButtonListener;
    private View.OnClickListener videoEventButtonListener;
    private View.OnClickListener showButtonListener;
    private PromoListListener promoListListener;
    /**
     * Stays null until setAdSize is called; until then, AD rows keep the minimum height from their
     * layout.
     */
    private AdSize adSize;

    /**
     * The highlighted promo shown now; the promo list moves on to the next one every few seconds.
     */
    private int promoIdx = 0;

    public HomeAdapter(List<PageItem> items) {
        this.items = items;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the enum ordinal, and onCreateViewHolder turns it back with
        // PageItemType.values()[viewType], so both sides must keep using the ordinal.
        return items.get(position).type.ordinal();
    }

    @Override
    public long getItemId(int position) {
        PageItem item = items.get(position);
        // The position is the fallback key when the item has no station, block, show or video
        // event; otherwise the first of those present, in this order, supplies the id.
        long key = position;
        if (item.station != null) {
            key = item.station.stationId;
        } else if (item.block != null) {
            key = item.block.id;
        } else if (item.show != null) {
            key = item.show.id;
        } else if (item.videoEvent != null) {
            key = item.videoEvent.id;
        }
        // The type ordinal fills the high 32 bits and the key the low 32, so equal keys of
        // different types give different ids. Example: ordinal 2 and key 7 give (2 << 32) | 7 =
        // 8589934599. The mask keeps a negative key out of the type bits, so key -1 becomes
        // 0xFFFFFFFF.
        return ((long) item.type.ordinal() << 32) | (key & 0xFFFFFFFFL);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        // Types not listed here, such as the promo types and VIDEO_EVENT, share row_home_block,
        // whose imgImage, btnClose and lytButtons are filled by bindBlock or the VIDEO_EVENT case.
        switch (PageItemType.values()[viewType]) {
            case STATION: layout = R.layout.row_home_station; break;
            case CURRENT_STATION: layout = R.layout.row_home_current_station; break;
            case MORE_STATIONS: layout = R.layout.row_home_button; break;
            case CONTINUE_LISTENING: layout = R.layout.row_home_continue_listening; break;
            case SHOW: layout = R.layout.row_home_show; break;
            case AD: layout = R.layout.row_home_ad; break;
            default: layout = R.layout.row_home_block; break;
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PageItem item = items.get(position);
        View view = holder.itemView;
        switch (item.type) {
            case STATION:
                BrowseAdapter.bindStation(view, item.station, stationButtonListener, stationMoreListener);
                break;
            case CURRENT_STATION:
                bindCurrentStation(view);
                break;
            case MORE_STATIONS:
                Button btnAction = view.findViewById(R.id.btnAction);
                btnAction.setText(app.getLanguageString("home_more_stations"));
                btnAction.setOnClickListener(moreStationsButtonListener);
                break;
            // promoIdx only grows, and the modulo wraps it: with 3 blocks and promoIdx 4, block 1
            // is shown. An empty block list binds nothing.
            case PROMO_LIST:
                if (!item.blocks.isEmpty()) {
                    bindBlock(view, item.blocks.get(promoIdx % item.blocks.size()), promoGenericButtonListener, false);
                }
                break;
            // PROMO_TOP is the only case that passes closable as true, so only it shows the close
            // button.
            case PROMO_TOP:
                bindBlock(view, item.block, promoGenericButtonListener, true);
                break;
            case PROMO_PREMIUM:
                bindBlock(view, item.block, promoPremiumButtonListener, false);
                break;
            case PROMO_AUDIO:
                // The row body gets no listener here; for audio blocks, only the per-button
                // listeners added in bindBlock act.
                bindBlock(view, item.block, null, false);
                break;
            // This row reuses the block layout, so the close button is hidden and the button area
            // emptied, because a recycled view may still hold a promo's buttons.
            case VIDEO_EVENT:
                BrowseAdapter.bindText(view, item.videoEvent.title, item.videoEvent.description, item.videoEvent.imageHeroSmall, R.id.imgImage);
                view.findViewById(R.id.btnClose).setVisibility(View.GONE);
                ((LinearLayout) view.findViewById(R.id.lytButtons)).removeAllViews();
                view.setTag(item.videoEvent);
                view.setOnClickListener(videoEventButtonListener);
                break;
            case CONTINUE_LISTENING:
                bindContinueListening(view);
                break;
            case SHOW:
                BrowseAdapter.bindShow(view, item, showButtonListener);
                break;
            case AD:
                // This only reserves the ad's height in pixels as the row's minimum height.
                if (adSize != null) {
                    view.setMinimumHeight(adSize.getHeightInPixels(view.getContext()));
                }
                break;
            default:
                // Any other type is bound as a generic promo from item.block, with no close
                // button.
                bindBlock(view, item.block, promoGenericButtonListener, false);
                break;
        }
    }

    /**
     * Reads the current station and now-playing state from the app, not from the PageItem, so
     * rebinding the row picks up a change of station or track. The subtitle is the track info,
     * joined with the language's "by" word, or null when nothing is playing. The playlist button
     * shows only when the station has a playlist URL. The more button shows only when the station
     * feed has an entry for the current station's id, and that entry (or null when the button is
     * hidden) becomes its tag.
     */
    private void bindCurrentStation(View view) {
        String stationName = app.getCurrentStationName();
        NowPlayingItem nowPlaying = app.getNowPlayingItem();
        BrowseAdapter.bindText(view, stationName, nowPlaying != null ? nowPlaying.getTrackInfo(app.getLanguageString("by")) : null, null, 0);
        Button btnPlaylist = view.findViewById(R.id.btnPlaylist);
        btnPlaylist.setText(app.getLanguageString("more_playlist").replace("#STATION#", stationName));
        btnPlaylist.setVisibility(app.getCurrentStationPlaylistUrl() != null ? View.VISIBLE : View.GONE);
        btnPlaylist.setOnClickListener(playlistButtonListener);
        Button btnMessage = view.findViewById(R.id.btnMessage);
        btnMessage.setText(app.getLanguageString("more_message").replace("#STATION#", stationName));
        btnMessage.setOnClickListener(messageStationButtonListener);
        StationListItem station = app.appStationsFeed.getStationListItem(app.currentStation.getRootAttribute("id"));
        View btnMore = view.findViewById(R.id.btnMore);
        btnMore.setVisibility(station != null ? View.VISIBLE : View.GONE);
        btnMore.setTag(station);
        btnMore.setOnClickListener(stationMoreListener);
    }

    /**
     * The row and its close button both carry the block as their tag. The close listener is
     * attached even when the button is hidden.
     */
    private void bindBlock(View view, BlockItem block, View.OnClickListener listener, boolean closable) {
        BrowseAdapter.bindText(view, block.title, block.description, block.imageUrl, R.id.imgImage);
        view.setTag(block);
        view.setOnClickListener(listener);
        View btnClose = view.findViewById(R.id.btnClose);
        btnClose.setVisibility(closable ? View.VISIBLE : View.GONE);
        btnClose.setTag(block);
        btnClose.setOnClickListener(promoTopCloseButtonListener);
        LinearLayout lytButtons = view.findViewById(R.id.lytButtons);
        // Cleared on every bind because the view is recycled; without this, buttons from earlier
        // binds would pile up.
        lytButtons.removeAllViews();
        if (BlockItem.TYPE_AUDIO.equals(block.type)) {
            for (int i = 0; i < block.buttonTitles.size(); i++) {
                Button button = new Button(view.getContext());
                button.setText(block.buttonTitles.get(i));
                // Each audio button carries two keyed tags: the block and its button index, so one
                // promoAudioButtonListener can tell which button of which block was tapped. The
                // keys are resource ids, as setTag(int, Object) requires.
                button.setTag(R.string.block_button_1, block);
                button.setTag(R.string.block_button_2, i);
                button.setOnClickListener(promoAudioButtonListener);
                lytButtons.addView(button);
            }
        }
    }

    /**
     * Rebuilds the list of inner rows on every bind: the container is emptied, then one
     * row_home_audible is inflated for each audible that ListeningManager returns. Each row's play
     * and options buttons carry that audible as their tag.
     */
    private void bindContinueListening(View view) {
        ((TextView) view.findViewById(R.id.txtTitle)).setText(app.getLanguageString("home_continue_listening"));
        LinearLayout lytItems = view.findViewById(R.id.lytItems);
        lytItems.removeAllViews();
        for (AudibleOnDemandItem audible : ListeningManager.getInstance().getAudibles(CONTINUE_LISTENING_ITEMS)) {
            View row = LayoutInflater.from(view.getContext()).inflate(R.layout.row_home_audible, lytItems, false);
            BrowseAdapter.bindText(row, audible.title, audible.show, null, 0);
            View btnPlay = row.findViewById(R.id.btnPlay);
            btnPlay.setTag(audible);
            btnPlay.setOnClickListener(playButtonListener);
            View btnOptions = row.findViewById(R.id.btnOptions);
            btnOptions.setTag(audible);
            btnOptions.setOnClickListener(audibleButtonListener);
            lytItems.addView(row);
        }
        Button btnViewAll = view.findViewById(R.id.btnViewAll);
        btnViewAll.setText(app.getLanguageString("home_view_all"));
        btnViewAll.setOnClickListener(viewAllButtonListener);
    }

    /**
     * A linear scan that returns the first position holding this type, or -1 when there is none.
     * Only the first match is ever refreshed.
     */
    private int indexOf(PageItemType type) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == type) return i;
        }
        return -1;
    }

    /**
     * @param promoListChanged the highlighted promos may have changed: show the first again
     */
    public void notifyDataSetChanged(boolean promoListChanged) {
        // promoIdx is reset before the full refresh so that the rebind shows block 0 of the new
        // list.
        if (promoListChanged) {
            promoIdx = 0;
            if (promoListListener != null) {
                promoListListener.onChange();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Moves the promo list on to its next promo.
     */
    public void notifyPromoListChanged() {
        // promoIdx moves on only when a promo-list row exists. Example: at promoIdx 1 with 3
        // blocks, the rebind shows block 2.
        int position = indexOf(PageItemType.PROMO_LIST);
        if (position >= 0) {
            promoIdx++;
            notifyItemChanged(position);
        }
    }

    public void notifyContinueListeningChanged() {
        // Rebinding the row makes bindContinueListening read ListeningManager again.
        int position = indexOf(PageItemType.CONTINUE_LISTENING);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void setMoreStationsButtonListener(View.OnClickListener listener) { moreStationsButtonListener = listener; }

    public void setStationButtonListener(View.OnClickListener listener) { stationButtonListener = listener; }

    public void setStationMoreListener(View.OnClickListener listener) { stationMoreListener = listener; }

    public void setMessageStationButtonListener(View.OnClickListener listener) { messageStationButtonListener = listener; }

    public void setPlaylistButtonListener(View.OnClickListener listener) { playlistButtonListener = listener; }

    public void setPromoGenericButtonListener(View.OnClickListener listener) { promoGenericButtonListener = listener; }

    public void setPromoAudioButtonListener(View.OnClickListener listener) { promoAudioButtonListener = listener; }

    public void setPromoTopCloseButtonListener(View.OnClickListener listener) { promoTopCloseButtonListener = listener; }

    public void setPromoPremiumButtonListener(View.OnClickListener listener) { promoPremiumButtonListener = listener; }

    public void setPromoListListener(PromoListListener listener) { promoListListener = listener; }

    public void setAudibleButtonListener(View.OnClickListener listener) { audibleButtonListener = listener; }

    public void setPlayButtonListener(View.OnClickListener listener) { playButtonListener = listener; }

    public void setViewAllButtonListener(View.OnClickListener listener) { viewAllButtonListener = listener; }

    public void setVideoEventButtonListener(View.OnClickListener listener) { videoEventButtonListener = listener; }

    public void setShowButtonListener(View.OnClickListener listener) { showButtonListener = listener; }

    /**
     * Takes effect at the next bind of an AD row.
     */
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
}
