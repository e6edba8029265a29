/*
 * Base class for the app's pages. On attach it takes the application object, and its helpers hand
 * navigation, playback, deep links and the premium dialog to the holding activity, cast to
 * ListenActivity or MainActivity as each call needs. It completes the age gate flow by opening the
 * show once the gate returns OK. It opens show pages by stacking them on the main screen, or, from
 * any other screen, by starting the main activity with a show link. Its audio event handler does
 * nothing, so subclasses can override it.
 */
package com.bratebex.listen.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.controller.fragment.AimFragment;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;

/**
 * Base of the app's pages: hands navigation, playback and upsell on to the screen that holds the
 * page.
 */
public class ListenFragment extends AimFragment implements AudioEventListener {

    /**
     * Used both to start the age gate and to recognise its result when it comes back here.
     */
    protected static final int AGE_GATE_REQUEST_CODE = 1239;

    /**
     * Null until onAttach, so code that uses it must run after the fragment is attached.
     */
    protected ListenMainApplication app;
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        app = ListenMainApplication.getInstance();
    }

    /**
     * Once the age gate is passed, the show it was asked for opens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled gate, another request code, or a result without data opens nothing.
        if (requestCode == AGE_GATE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The show is found by the name the gate returns in its result; if there is no match,
            // nothing opens.
            ShowItem show = app.showsFeed.getShowItemByName(data.getStringExtra("showName"));
            if (show != null) {
                openShow(show);
            }
        }
    }

    /**
     * Opens the show's page over this one.
     */
    protected void openShow(ShowItem show) {
        AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
        // Opened without the shared-image animation, so onCreate sets no bounds transition and
        // prepareExitTransition leaves the list visible.
        audiblesFragment.setAnimEnabled(false);
        audiblesFragment.setShow(show);
        addFragmentOnTopWithFade(audiblesFragment, false);
    }

    /**
     * Only the main screen stacks pages: another screen (search) has it open the show's page
     * through the show's link.
     */
    public void addFragmentOnTopWithFade(Fragment fragment, boolean fromSettings) {
        // For example, from a search screen the page is not stacked. Instead, the main activity
        // starts with app_url set to the app's URL scheme, then ://podcast/, then the show's id.
        // This path casts the fragment to AudiblesFragment to read the show.
        if (!(getActivity() instanceof MainActivity)) {
            startActivity(new Intent(getActivity(), app.getMainActivityClass()).putExtra("app_url",
                    getString(R.string.url_scheme) + "://podcast/" + ((AudiblesFragment) fragment).show.id));
            return;
        }
        ((MainActivity) getActivity()).addFragmentOnTopWithFade(fragment, fromSettings);
    }

    public void addFragmentOnTopShow(Fragment fragment, ImageView sharedElement) {
        ((MainActivity) getActivity()).addFragmentOnTopShow(fragment, sharedElement);
    }

    public void showPremiumDialog(int delayMs) {
        ((ListenActivity) getActivity()).showPremiumDialog(delayMs);
    }

    public void showPremiumDialog(int delayMs, StationListItem station) {
        // Each overload logs where the upsell came from and then opens it with the same delay.
        AnalyticsManager.getInstance().sendEvent("premium_source", "station", station.stationName, 1);
        showPremiumDialog(delayMs);
    }

    public void showPremiumDialog(int delayMs, ShowItem show) {
        // A null show logs the event with no title.
        AnalyticsManager.getInstance().sendEvent("premium_source", "show", show != null ? show.title : null, 1);
        showPremiumDialog(delayMs);
    }

    public void changeStation(StationItem station, boolean keepStopped) {
        ((ListenActivity) getActivity()).changeStation(station, keepStopped);
    }

    public void handleDeepLink(DeepLink deepLink) {
        ((MainActivity) getActivity()).handleDeepLink(deepLink);
    }

    public void updateNowPlaying() {
        // Does nothing when no activity is attached.
        if (getActivity() != null) {
            ((ListenActivity) getActivity()).updateNowPlaying();
        }
    }

    public void scrollToTop(RecyclerView recyclerView) {
        // Does nothing for a null list, as happens before the view exists.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * No reaction here; BrowseFragment overrides this to refresh its rows.
     */
    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
    }
}
