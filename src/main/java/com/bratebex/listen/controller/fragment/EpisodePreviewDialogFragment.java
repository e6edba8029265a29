/*
 * Shows an episode's title, show name, info and image in a dialog with a play button. Before
 * showing it, the caller sets the episode, an optional show and the click listener through
 * setters. A tap passes the button to that listener and then closes the dialog. Because the
 * button's tag is the episode, a listener that reads an AudibleOnDemandItem from the tag, such as
 * BrowseFragment's play listener, works as it is.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.utils.GlideApp;

/**
 * An episode's details with a play button; the button carries the episode as its tag.
 */
public class EpisodePreviewDialogFragment extends DialogFragment {

    /**
     * Held only in a field, not in the arguments Bundle. If it is null when the view is built, the
     * dialog closes at once.
     */
    private AudibleOnDemandItem episode;
    private ShowItem show;
    private View.OnClickListener onPlayClickListener;

    public static EpisodePreviewDialogFragment newInstance() {
        EpisodePreviewDialogFragment fragment = new EpisodePreviewDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setEpisode(AudibleOnDemandItem episode) {
        this.episode = episode;
    }

    public void setShow(ShowItem show) {
        this.show = show;
    }

    public void setOnPlayClickListener(View.OnClickListener onPlayClickListener) {
        this.onPlayClickListener = onPlayClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The show line uses the title of the show that was set, or the episode's own show name
        // when no show was set.
        View view = inflater.inflate(R.layout.dialog_episode_preview, container, false);
        // Without an episode nothing is filled in, and the bare layout is returned while the
        // dismiss takes effect.
        if (episode == null) {
            dismiss();
            return view;
        }
        ((TextView) view.findViewById(R.id.txtTitle)).setText(episode.title);
        ((TextView) view.findViewById(R.id.txtShow)).setText(show != null ? show.title : episode.show);
        ((TextView) view.findViewById(R.id.txtInfo)).setText(episode.getInfo());
        // The episode's own image is used first, then the show's, and otherwise none, in which
        // case the view keeps the layout's default. For example, an episode without an image, in a
        // show that has one, shows the show's image.
        String imageUrl = episode.imageUrl != null ? episode.imageUrl : (show != null ? show.imageUrl : null);
        if (imageUrl != null) {
            GlideApp.with(this).load(imageUrl).into((ImageView) view.findViewById(R.id.imgEpisode));
        }
        Button btnPlay = view.findViewById(R.id.btnPlay);
        btnPlay.setText(ListenMainApplication.getInstance().getLanguageString("talkback_play_button"));
        btnPlay.setTag(episode);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the button only closes the dialog.
                if (onPlayClickListener != null) {
                    onPlayClickListener.onClick(v);
                }
                // Dismissed after the listener has run, so the listener receives the button while
                // the dialog is still showing.
                dismiss();
            }
        });
        return view;
    }
}
