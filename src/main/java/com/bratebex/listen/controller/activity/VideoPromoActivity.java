package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bratebex.listen.R;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * An overlay promoting a VideoEventItem. Its button hands the item's deep link to MainActivity,
 * then broadcasts a request to clear the activity stack.
 */
public class VideoPromoActivity extends ListenOverlayActivity {

	// We need to be able to identify our log entries
	private static final String TAG = VideoPromoActivity.class.getSimpleName();
	private VideoEventItem videoEventItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_promo);

		// The layout is set before this check, so the overlay still inflates even when nothing is
		// populated.
		if ((this.app == null) || (this.app.frameworkInitialised == false)) {
			return;
		}

		try {
			// Any exception from locking the orientation is ignored, so the promo still shows.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception e) {
			// Ignore failures to lock the orientation
		}

		// Process intent
		Bundle extras = getIntent().getExtras();

		videoEventItem = (VideoEventItem) extras
				.getSerializable("videoEventItem");

		// Without an item, the views keep their layout defaults and the button gets no click
		// listener.
		if (videoEventItem != null) {
			Log.d(TAG, "videoEventItem: " + videoEventItem.toString());

			ImageView imgEventPromo = findViewById(R.id.imgEventPromo);
			GlideApp
					.with(app)
					.load(videoEventItem.livePopupImageHero)
					.transition(DrawableTransitionOptions.withCrossFade())
					.into(imgEventPromo);

			TextView txtEventPromoTitle = findViewById(R.id.txtEventPromoTitle);
			txtEventPromoTitle.setText(videoEventItem.livePopupTitle);

			TextView txtEventPromoDescription = findViewById(R.id.txtEventPromoDescription);
			txtEventPromoDescription.setText(videoEventItem.livePopupDescription);

			CardView carButton = findViewById(R.id.carButton);
			FrameLayout lytButton = findViewById(R.id.lytButton);
			TextView txtButton = findViewById(R.id.txtButton);
			txtButton.setText(videoEventItem.livePopupButtonText);

			// The item is stored as the view's tag, so the shared onLinkListener reads it back in
			// onClick.
			lytButton.setTag(videoEventItem);
			lytButton.setOnClickListener(onLinkListener);

			carButton.setCardBackgroundColor(videoEventItem.getHighlightColor());
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
		// The receiver is registered as not exported and is unregistered in onDestroy.
		ContextCompat.registerReceiver(this, clearActivityStackReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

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

		Log.d(TAG, "onDestroy()");

		try {
			// This throws if onCreate returned before registering. The exception is caught and
			// logged so super.onDestroy still runs.
			unregisterReceiver(clearActivityStackReceiver);
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}

		super.onDestroy();
	}

	/**
	 * Special event for Back button - exit
	 *
	 * @param keyCode
	 *            The key code of the key that the user pressed
	 * @param event
	 *            A value supplied by the operating system with details of the
	 *            key event
	 * @return A flag to say if we have processed this event. If we haven't then
	 *         the OS can.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Hiding the root and passing 0, 0 to overridePendingTransition closes the overlay at
			// once, without an exit animation.
			findViewById(R.id.root).setVisibility(View.GONE);

			finish();
			overridePendingTransition(0, 0);

			return true;
		} else {
			// We still want the system to process this event
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * When user clicks Back button
	 *
	 * @param view
	 */
	public void onBackButtonListener(View view) {
		Log.d(TAG, "onBackButtonListener()");
		findViewById(R.id.root).setVisibility(View.GONE);

		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Listen for promo button clicks
	 */
	public View.OnClickListener onLinkListener = new View.OnClickListener() {

		public void onClick(View v) {
			Log.d(TAG, "onLinkListener()");

			VideoEventItem videoEventItem = (VideoEventItem) v.getTag();

			// The link is parsed into DeepLinkManager first, and getDeepLink then returns it for
			// dispatch.
			DeepLinkManager.getInstance().setLink(Uri.parse(videoEventItem.livePopupButtonUrl));

			Log.d(TAG, "livePopupButtonUrl: " + videoEventItem.livePopupButtonUrl);

			DeepLink deepLink = DeepLinkManager.getInstance().getDeepLink();
			deepLink.setFromBlocksFeed(true);

			// Go straight to the deep link
			MainActivity mainActivity = MainActivity.getMainActivityInstance();
			mainActivity.handleDeepLink(deepLink);

			// This is sent only after MainActivity has handled the link.
			Intent intent = new Intent();
			intent.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
			sendBroadcast(intent);

		}
	};
}
