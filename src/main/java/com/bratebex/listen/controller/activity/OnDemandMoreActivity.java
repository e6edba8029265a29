/*
 * Shows an overlay of actions for the application's current on-demand item: subscribe or
 * unsubscribe its show, car mode, sleep timer, share and close. When the framework is initialised,
 * onCreate stores the current item and its ShowItem in fields that the subscription and share
 * handlers read. Close, back, car mode, sleep timer and share each hide the root view and finish
 * with no transition. Car mode and sleep timer then start their target activity. Subscription
 * toggles in place when the user is logged in, and otherwise opens LoginActivity for result.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.GlideCircleTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.utils.Log;

public class OnDemandMoreActivity extends ListenOverlayActivity {
	
	// Runs when the activity is first created
	@Override
	public void onCreate(
            Bundle savedInstanceState) {
		Log.d("onCreate()");		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_od_more);
		// If the framework is not initialised, the fields below are left unset and the layout
		// keeps its defaults; subscribe and share then do nothing.
		if (app != null && app.frameworkInitialised)
		{
			setTitle(listenApp.getLanguageString("access_more_on_demand_page"));
			try
			{
				// The screen is locked to portrait. Any exception from this request is swallowed,
				// and setup carries on.
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			catch (Exception e)
			{
				// pass
			}

			// setup the on demand logo
			audibleOnDemandItem = (AudibleOnDemandItem)listenApp.currentOnDemand;
			// The cast requires currentOnDemand to be an AudibleOnDemandItem. The show is then
			// looked up by the item's typeId together with its show type.
			show = listenApp.showsFeed.getShowItem(audibleOnDemandItem.typeId, audibleOnDemandItem.getShowType());
			ImageView imageView = findViewById(R.id.imgLogo);
			try
			{
				// The show's highlighted image is cropped to a circle by GlideCircleTransformation
				// and cross-faded in.
				GlideApp.with(thisActivity)
						.load(show.getHighlightedImageUrl())
						.transform(new GlideCircleTransformation())
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(imageView);
			}
			catch (Exception e)
			{
				imageView.setImageBitmap(null);
			}	

			((TextView)findViewById(R.id.txtTitle)).setText(show.title);
			((TextView)findViewById(R.id.txtInfo)).setText(audibleOnDemandItem.getInfo());

			// set the on demand item's subscription
			TextView txtSubscription = findViewById(R.id.txtSubscription);
			ImageView imgSubscription = findViewById(R.id.imgSubscription);
			// The label, the accessibility description and the icon are all chosen from the
			// current subscription state. For example, a subscribed show gets "more_subscribed"
			// and added_list.
			if (SubscriptionsManager.getInstance().hasSubscription(show)) {
				txtSubscription.setText(listenApp.getLanguageString("more_subscribed"));
				// The two-key form passes access_suffix_button alongside the label key to build
				// the spoken description.
				txtSubscription.setContentDescription(listenApp.getLanguageString("more_subscribed", "access_suffix_button"));
				imgSubscription.setImageResource(R.drawable.added_list);
			}
			else {
				txtSubscription.setText(listenApp.getLanguageString("more_subscribe"));
				txtSubscription.setContentDescription(listenApp.getLanguageString("more_subscribe", "access_suffix_button"));
				imgSubscription.setImageResource(R.drawable.add_list);
			}

			// set the text of the other buttons
			((TextView)findViewById(R.id.txtCarMode)).setText(listenApp.getLanguageString("more_car_mode"));
			findViewById(R.id.txtCarMode).setContentDescription(listenApp.getLanguageString("more_car_mode", "access_suffix_button"));
			((TextView)findViewById(R.id.txtSleepTimer)).setText(listenApp.getLanguageString("more_sleep_timer"));
			findViewById(R.id.txtSleepTimer).setContentDescription(listenApp.getLanguageString("more_sleep_timer", "access_suffix_button"));
			((TextView)findViewById(R.id.txtShare)).setText(listenApp.getLanguageString("more_share"));
			findViewById(R.id.txtShare).setContentDescription(listenApp.getLanguageString("more_share", "access_suffix_button"));
			findViewById(R.id.btnClose).setContentDescription(listenApp.getLanguageString("access_misc_close_button"));
		}
	}
	
	/**
	 * Left empty, so the base overlay's now-playing refresh does not run on this screen.
	 */
	@Override
	public void updateNowPlaying() {
		// dont update this
	}
	
	// Called when the activity is taken out of focus
	@Override
	public void onPause() {
		super.onPause();
	}
	
	// Called when the activity is given focus
	@Override
	public void onResume() {
		super.onResume();
	}
		
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		Log.d("onDestroy()");
		super.onDestroy();
	}
	
	@Override
	protected void tint() {
		super.tint();	
	}
	
    @Override
    public boolean onKeyDown(
    		int keyCode, 
    		KeyEvent event) {
		 // hide the overlay and close on back
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK: {
            // The root is hidden first so the overlay vanishes at once.
            // overridePendingTransition(0, 0) after finish() removes the exit animation.
            // super.onKeyDown then also handles back.
            findViewById(R.id.root).setVisibility(View.GONE);
            finish();
            overridePendingTransition(0, 0);
    		break;
    	} default: {
    		break;
    	}}
        return super.onKeyDown(keyCode, event);
    }
    
    // close button
	public void onCloseButtonListener(
			View view)
	{
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
	}
	
	// subscription button
	public void onSubscriptionButtonListener(
			View view)
	{
		// show stays null when onCreate skipped setup because the framework was not initialised.
		if (show == null) return;
		if (listenApp.isUserLoggedIn()) {
			TextView txtSubscription = findViewById(R.id.txtSubscription);
			ImageView imgSubscription = findViewById(R.id.imgSubscription);
			// The state flips: a subscribed show is removed and the label reverts to
			// "more_subscribe", otherwise it is added. Only the text and icon are changed here.
			if (SubscriptionsManager.getInstance().hasSubscription(show)){
				SubscriptionsManager.getInstance().removeSubscription(show);
				txtSubscription.setText(listenApp.getLanguageString("more_subscribe"));
				imgSubscription.setImageResource(R.drawable.add_list);
			}
			else {
				SubscriptionsManager.getInstance().addSubscription(show);
				txtSubscription.setText(listenApp.getLanguageString("more_subscribed"));
				imgSubscription.setImageResource(R.drawable.added_list);
			}
		}
		else {
			final Intent intent = new Intent(thisActivity, LoginActivity.class);
			intent.putExtra("fromSettings", true);
			// Request code 1234, with fromSettings set to true for LoginActivity.
			startActivityForResult(intent, 1234);
		}
	}

	// car mode button
	public void onCarModeButtonListener(
			View view)
	{
		// The event is logged under the "drawer" category with a null label.
		AnalyticsManager.getInstance().sendEvent("drawer", "car mode", null, 0);
        findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
		Intent intent = new Intent(thisActivity, CarModeActivity.class);
		startActivity(intent);
	}

	// sleep timer button
	public void onSleepTimerButtonListener(
			View view)
	{
		// add analytics event
		AnalyticsManager.getInstance().sendEvent("drawer", "sleep timer", null, 0);
        findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
		Intent intent = new Intent(this, SleepActivity.class);
		startActivity(intent);
	}

	// share button
	public void onShareButtonListener(
			View view)
	{
		if (audibleOnDemandItem == null) return;
		// The #APP# placeholder in the subject is replaced with the app_name resource.
		String title = listenApp.getLanguageString("share_subject").replace("#APP#", getString(R.string.app_name));
        AnalyticsManager.getInstance().sendEvent("drawer", "share", audibleOnDemandItem.id, 0);
		String shareText = "";
		// The template is chosen by type. A podcast episode fills #TITLE#, and a box set episode
		// fills #TITLE# and #BOX_SET#. Other types use the listen-again template when a handle
		// exists, or its no-handle variant. type must be non-null, since equals is called on it.
		if (audibleOnDemandItem.type.equals("podcast_episode")) {
			shareText = listenApp.getLanguageString("share_podcast_episode").replace("#TITLE#", audibleOnDemandItem.getTitle());
		} else if (audibleOnDemandItem.type.equals("boxset_episode")) {
			shareText = listenApp.getLanguageString("share_box_set_episode").replace("#TITLE#", audibleOnDemandItem.getTitle()).replace("#BOX_SET#", audibleOnDemandItem.getShow());
		} else if (audibleOnDemandItem.handle != null) {
			shareText = listenApp.getLanguageString("share_listen_again_show").replace("#HANDLE#", audibleOnDemandItem.getHandle());
		} else {
			shareText = listenApp.getLanguageString("share_listen_again_show_no_handle");
		}
		// #SHOW# comes from the item's show string when present, otherwise from the ShowItem
		// title, or "" if that title is null.
		if (audibleOnDemandItem.show != null)
		{
			Log.d("SHA show1: " + (audibleOnDemandItem.show != null ? audibleOnDemandItem.show : ""));
			shareText = shareText.replace("#SHOW#", audibleOnDemandItem.show != null ? audibleOnDemandItem.show : "");
		}
		else
		{
			Log.d("SHA show2: " + (show.title != null ? show.title : ""));
			shareText = shareText.replace("#SHOW#", show.title != null ? show.title : "");
		}

		String shareUrl = audibleOnDemandItem.getSmartLink();
		// The smart link fills #SHUTTLE_LINK# and is also passed to share as the separate URL
		// argument.
		shareText = shareText.replace("#SHUTTLE_LINK#", shareUrl);

		listenApp.share(this, title, shareText, shareUrl);


		// The overlay is closed as soon as the share request has been handed off.
		findViewById(R.id.root).setVisibility(View.GONE);
		finish();
		overridePendingTransition(0, 0);
	}

	// the current on demand item, taken from the application
	private AudibleOnDemandItem audibleOnDemandItem;
	// keep a separate show item to use for the share text
	private ShowItem show;
}
