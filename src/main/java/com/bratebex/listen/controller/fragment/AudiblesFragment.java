/*
 * Shows one show's page: its title, description, highlighted image, a subscribe button, and a row
 * for each episode that the feed for that show returns. The caller sets the show and the animation
 * flag through setters before the fragment is created. onCreate points the feed at the show's URL,
 * onResume starts it and onDestroy stops it. Each refresh inherited from BrowseFragment rebuilds
 * the episode rows and then, on the UI thread, relabels the subscribe button from
 * SubscriptionsManager. The page whose view was built last can be reached through a static
 * instance.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.GlideApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * A show's page: the show, its subscribe button, and its episodes from the server, each to play
 * or to listen to later.
 */
public class AudiblesFragment extends BrowseFragment {

    /**
     * The page whose view was created last. It is set in onCreateView and cleared in onDestroy
     * only by that same page, so it is null when no such page is alive.
     */
    protected static AudiblesFragment instance = null;

    /**
     * Set through setShow before the fragment is created, because onCreate and onCreateView both
     * read it. It lives only in this field, not in the arguments Bundle.
     */
    ShowItem show;
    /**
     * Whether the show's image moves in from the row that opened the page.
     */
    private boolean animEnabled = true;
    /**
     * One feed per page, kept final so that getObservables returns the same object on resume and
     * on pause, and the observer added in onResume is removed again.
     */
    private final AudiblesFeed audiblesFeed = new AudiblesFeed();

    /**
     * The arguments are an empty Bundle; the show and the animation flag are set through the
     * setters instead.
     */
    public static AudiblesFragment newInstance() {
        AudiblesFragment fragment = new AudiblesFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static AudiblesFragment getInstance() {
        return instance;
    }

    public void setShow(ShowItem show) {
        this.show = show;
    }

    /**
     * ListenFragment.openShow turns this off. When it is on, onCreate installs a bounds transition
     * for the shared image, and prepareExitTransition hides the list.
     */
    public void setAnimEnabled(boolean animEnabled) {
        this.animEnabled = animEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only when animation is on is a ChangeBounds shared-element enter transition set up.
        if (animEnabled) {
            setSharedElementEnterTransition(new ChangeBounds());
        }
        // The feed is configured here, with a URL built from the show, before onResume starts it.
        audiblesFeed.setShow(show);
        audiblesFeed.setUpdateInterval(-1);
        audiblesFeed.setMaxLoadErrors(0);
        audiblesFeed.setUrl(APIManager.getAudiblesUrl(show));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_audibles;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates getLayoutId, so rootView here is fragment_audibles, and it wires
        // the shared row listeners; this page adds only the later-button listener.
        super.onCreateView(inflater, container, savedInstanceState);
        adapter.setLaterButtonListener(onLaterButtonListener);
        ((TextView) rootView.findViewById(R.id.txtTitle)).setText(show.title);
        ((TextView) rootView.findViewById(R.id.txtInfo)).setText(show.description);
        // Without a highlighted image, the background view keeps whatever the layout gives it.
        if (show.getHighlightedImageUrl() != null) {
            GlideApp.with(this).load(show.getHighlightedImageUrl()).into((ImageView) rootView.findViewById(R.id.imgShowBack));
        }
        rootView.findViewById(R.id.btnSubscribe).setOnClickListener(onSubscribeButtonListener);
        // Published only once the view is built.
        instance = this;
        return rootView;
    }

    @Override
    public void onResume() {
        // BrowseFragment.onResume adds this page as an observer of the feed and builds the rows
        // from whatever the feed already holds; only after that is the feed started.
        super.onResume();
        // the feed loads once something observes it
        audiblesFeed.startFeed();
    }

    @Override
    public void onDestroy() {
        // Stopped here and not in onPause, so between pause and destroy the feed keeps running but
        // is not observed.
        audiblesFeed.stopFeed();
        // A newer page may already have replaced instance, so it is cleared only if it still
        // points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * On the way back the episodes go at once, so that only the show's image moves back.
     */
    public void prepareExitTransition() {
        // recItems is null before onCreateView; the check lets this run on a page that has no view
        // yet.
        if (animEnabled && recItems != null) {
            recItems.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected List<PageItem> getItems() {
        // Each episode is converted to its on-demand form, the same AudibleOnDemandItem type that
        // the play and later listeners cast their tags to.
        List<PageItem> items = new ArrayList<>();
        for (AudibleItem audible : audiblesFeed.getAudibles()) {
            items.add(new PageItem(PageItemType.AUDIBLE, audible.toAudibleOnDemandItem()));
        }
        return items;
    }

    @Override
    protected List<Observable> getObservables() {
        // The three managers are listed so that changes in bookmarks, listening and subscriptions
        // all trigger refresh. audiblesFeed is the final field, so the same object is removed in
        // onPause.
        return Arrays.asList(audiblesFeed, BookmarkManager.getInstance(), ListeningManager.getInstance(), SubscriptionsManager.getInstance());
    }

    @Override
    public void refresh() {
        // The base refresh rebuilds the rows; the extra UI-thread task below then sets the
        // button's text and icon.
        super.refresh();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page may have been detached between posting and running, so rootView and
                    // app are used only while it is added.
                    if (isAdded()) {
                        boolean subscribed = SubscriptionsManager.getInstance().hasSubscription(show);
                        Button btnSubscribe = rootView.findViewById(R.id.btnSubscribe);
                        // The label key is more_subscribed while following and more_subscribe
                        // otherwise; the left icon switches the same way between added_list and
                        // add_list.
                        btnSubscribe.setText(app.getLanguageString(subscribed ? "more_subscribed" : "more_subscribe"));
                        btnSubscribe.setCompoundDrawablesWithIntrinsicBounds(subscribed ? R.drawable.added_list : R.drawable.add_list, 0, 0, 0);
                    }
                }
            });
        }
    }

    /**
     * Follows or unfollows the show; a logged-out user logs in first.
     */
    public View.OnClickListener onSubscribeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Login is started from the activity, so its result with code 1234 goes to the
            // activity's onActivityResult and not to this fragment's.
            if (!app.isUserLoggedIn()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("fromSettings", true);
                getActivity().startActivityForResult(intent, 1234);
            } else if (SubscriptionsManager.getInstance().hasSubscription(show)) {
                // The button is not relabelled here; it changes when SubscriptionsManager notifies
                // its observers and refresh runs.
                SubscriptionsManager.getInstance().removeSubscription(show);
            } else {
                SubscriptionsManager.getInstance().addSubscription(show);
            }
        }
    };
}
