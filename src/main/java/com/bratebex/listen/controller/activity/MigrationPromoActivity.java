/*
 * Shows a promotional screen filled from the item held by MigrationPromoManager: a hero image, a
 * logo, a title, a description, a promo button and a cancel button. onCreate installs the toolbar
 * and then fills each view from that item. With no item, the layout keeps its defaults and no
 * click listeners are attached. The promo button sends an analytics event, finishes this screen
 * and opens BrowserActivity at the item's promo URL, while cancel only finishes. Because onDestroy
 * sends the dismissed event, a promo tap records both a click and a dismissal.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.migration.MigrationPromoItem;
import com.bratebex.listen.model.migration.MigrationPromoManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class MigrationPromoActivity extends ListenActivity {
	private static final String TAG = "MigrationPromoActivity";

	// Runs when the activity is first created
	@Override
	public void onCreate(
            Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_migration_promo);
		// make sure the action bar's setup AFTER setContentView
        Toolbar toolbar = findViewById(R.id.tlbMain);
        setSupportActionBar(toolbar);
        // get the action bar after it's been installed
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
            // The title and subtitle are blanked, so the toolbar shows only the up arrow and no
            // text.
            actionBar.setTitle("");
            actionBar.setSubtitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
        }

		final MigrationPromoItem item = MigrationPromoManager.getInstance().getItem();
		if (item != null) {
			// Only URLs beginning with "http" are loaded, which also covers "https". A null or
			// other value hides the whole hero background container instead of leaving an empty
			// frame.
			if (item.heroImageUrl != null && item.heroImageUrl.startsWith("http")) {
				ImageView imageView = findViewById(R.id.imgHero);
				try {
					GlideApp.with(thisActivity)
							.load(item.heroImageUrl)
							.transition(DrawableTransitionOptions.withCrossFade())
							.into(imageView);
				} catch (Exception e) {
					// If Glide throws while building the request, the view is cleared so it shows
					// no image.
					imageView.setImageBitmap(null);
				}
			} else {
				findViewById(R.id.lytHeroBackground).setVisibility(View.GONE);
			}

			// Same rule as the hero image. A non-http or null logo URL hides the logo background
			// container.
			if (item.imageUrl != null && item.imageUrl.startsWith("http")) {
				ImageView imageView = findViewById(R.id.imgLogo);
				try {
					GlideApp.with(thisActivity)
							.load(item.imageUrl)
							.transition(DrawableTransitionOptions.withCrossFade())
							.into(imageView);
				} catch (Exception e) {
					imageView.setImageBitmap(null);
				}
			} else {
				findViewById(R.id.lytLogoBackground).setVisibility(View.GONE);
			}

			((TextView)findViewById(R.id.txtTitle)).setText(item.title);
			((TextView)findViewById(R.id.txtDescription)).setText(item.description);

			final CardView promoButton = findViewById(R.id.btnPromo);
			// The card takes the application's colour, and its label is set to white on top of it.
			promoButton.setCardBackgroundColor(listenApp.getAppColor());
			((TextView)promoButton.findViewById(R.id.txtButtonTitle)).setTextColor(getResources().getColor(R.color.white));
			((TextView)promoButton.findViewById(R.id.txtButtonTitle)).setText(item.promoButtonText);
			// The listener is attached to the inner lytButton layout, not to the card itself, so
			// taps must land on that layout.
			promoButton.findViewById(R.id.lytButton).setOnClickListener(onPromoButtonListener);

			final TextView cancelButton = findViewById(R.id.btnCancel);
			cancelButton.setText(item.cancelButtonText);
			cancelButton.setOnClickListener(onCancelButtonListener);
			// The cancel button is made visible only on this path, that is, when the manager has
			// an item.
			cancelButton.setVisibility(View.VISIBLE);
		}
	}
	
	// Runs whenever the activity is directed to from another activity
	@Override
	protected void onNewIntent(
			Intent intent) {
		super.onNewIntent(intent);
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
	public void onDestroy() {
		// This runs on every destroy, including the finish() after a promo tap and after cancel.
		AnalyticsManager.getInstance().sendEvent("migration",
				"promo_dismissed", "", 0);
		super.onDestroy();
	}

	// Manage on button pressed
	public View.OnClickListener onPromoButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			Log.d(TAG, "onPromoButtonListener()");

			// The item is fetched again at tap time instead of being captured in onCreate. If the
			// manager no longer holds one, the tap does nothing.
			MigrationPromoItem item = MigrationPromoManager.getInstance().getItem();
			if (item != null) {
				AnalyticsManager.getInstance().sendEvent("migration",
						"promo_webpage_click", "", 0);
				// finish() is called before the browser starts, so this screen is not on the back
				// stack beneath it.
				finish();
				Intent intent = new Intent(thisActivity, BrowserActivity.class);
				intent.putExtra("url", item.promoUrl);
				// BrowserActivity receives the URL, a flag hiding its controls, the promo title
				// and a tint flag, all under these extra keys.
				intent.putExtra("showControls", false);
				intent.putExtra("title", item.title);
				intent.putExtra("appTint", true);
				startActivity(intent);
			}
		}
	};

	public View.OnClickListener onCancelButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			Log.d(TAG, "onCancelButtonListener()");
			finish();
		}
	};
}
