/*
 * Shows a no-data message with a single exit button. Its text comes from the application's
 * language strings when a ListenMainApplication instance exists, and from bundled string resources
 * when it does not. Both the button and the back key run the same exit path. That path clears
 * frameworkInitialised, broadcasts the clear-activity-stack action and finishes.
 */
package com.bratebex.listen.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

public class NoDataActivity extends Activity {

	@Override
	public void onCreate(
            Bundle savedInstanceState) {
		Log.d("onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_data);	

        // Both font files are registered before the typeface lookup below. The face actually
        // applied is the one named by the font_400_weight resource.
        TypefaceManager.addTypeface(getApplicationContext(), "Montserrat-SemiBold.ttf");
        TypefaceManager.addTypeface(getApplicationContext(), "Montserrat-Regular.ttf");
        TextView txtNoData = findViewById(R.id.txtNoData);
		Button btnExit = findViewById(R.id.btnExit);
		ListenMainApplication app = ListenMainApplication.getInstance();
		// Without an application instance no language strings can be fetched, so resource strings
		// are used and the default typefaces stay.
		if (null == app)
		{
			setTitle(R.string.access_no_internet_page);
			txtNoData.setText(R.string.no_data_info);
			btnExit.setText(R.string.no_data_exit_button);
		}
		else
		{
			setTitle(app.getLanguageString("access_no_internet_page"));
			txtNoData.setText(app.getLanguageString("no_data_info"));
			txtNoData.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
			btnExit.setText(app.getLanguageString("no_data_exit_button"));
			btnExit.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
		}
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
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// The exit handler is given a null view because it never reads the view. super.onKeyDown
		// still runs afterwards for the same key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onExitButtonListener(null);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// exit button
	public void onExitButtonListener(
			View view)
	{
		if (ListenMainApplication.getInstance() != null)
			ListenMainApplication.getInstance().frameworkInitialised = false;
		final Intent intent = new Intent();
		// This is an implicit broadcast with a custom action, delivered to any receiver registered
		// for that action.
		intent.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
		sendBroadcast(intent);
		finish();
	}
}
