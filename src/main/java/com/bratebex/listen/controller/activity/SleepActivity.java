/*
 * Runs a sleep-timer overlay around a fixed-width "mm:ss" field. Set parses the field to seconds
 * and starts the app-wide timer through listenApp.sleep. A handler task then writes
 * listenApp.sleepTimerSecondsRemaining back into the field once a second until the value drops
 * below zero. The buttons switch between a Set state and an Edit/Cancel state. The text watcher
 * rewrites each keystroke so the field stays five characters and the minute and second tens digits
 * stay at 5 or below.
 */
package com.bratebex.listen.controller.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SleepActivity extends ListenOverlayActivity {
	/**
	 * setSleepTimer posts this task. It reposts itself every 1000 ms while the remaining time is 0
	 * or more. At -1 it stops and brings the Set button back. The watcher is detached around
	 * setText so these updates are not treated as typing.
	 */
	protected Runnable startSleepUpdateTask = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (listenApp.sleepTimerSecondsRemaining > -1) {
						edtTime.removeTextChangedListener(textWatcher);
						edtTime.setText(formatElapsedTime(listenApp.sleepTimerSecondsRemaining));
						edtTime.addTextChangedListener(textWatcher);
						handler.postDelayed(startSleepUpdateTask, 1000);
					} else {
						findViewById(R.id.btnCancel).setVisibility(View.GONE);
						findViewById(R.id.btnEdit).setVisibility(View.GONE);
						findViewById(R.id.btnSet).setVisibility(View.VISIBLE);
					}
				}
			});
		}
	};

	private EditText edtTime;

	/**
	 * 3600 s is exactly one hour. "mm:ss" would show it as "00:00", so formatElapsedTime returns
	 * "60:00" instead.
	 */
	private static final int ONE_HOUR_IN_SECONDS = 3600;
	private static final String ONE_HOUR = "60:00";
	private TextWatcher textWatcher = new TextWatcher() {
		// Text from before the current edit, restored when the edit is rejected.
		String beforeText = null;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			beforeText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Detached so the setText calls below don't re-enter this method. It is reattached at
			// the end.
			edtTime.removeTextChangedListener(textWatcher);
			// onTextChanged is triggered on each digit change
			// s = the string with the new text
			// start = the start index of where the change happened, or the cursor position
			// before: usually 0
			// count: usually 1
			if (s.length() < 5) {// Remove a char
				// Deletions are undone so the field keeps its five "mm:ss" characters.
				edtTime.setText(beforeText);
				edtTime.setSelection(start);
			} else {
				StringBuilder textNew = new StringBuilder(s);
				// Typing on the colon overwrites the first seconds digit, capped at 5. Example:
				// "12:34" plus '7' at index 2 gives "127:34". Removing index 2 gives "12:34",
				// setting index 3 to '5' gives "12:54", and the cursor moves to 4.
				if (start == 2) {// only add a digit when the cursor is in position 2! else remove one
					char charRemoved = textNew.charAt(start);
					textNew.deleteCharAt(start);
					if(Character.getNumericValue(charRemoved) > 5) {
						textNew.setCharAt(start + 1, '5');
					} else {
						textNew.setCharAt(start + 1, charRemoved);
					}
					edtTime.setText(textNew.toString());
					edtTime.setSelection(start + 2);
				} else if(start > 4) {
					// Add char
					edtTime.setText(beforeText);
					// A keystroke after the last digit would make the text longer than five
					// characters, so the earlier text is put back.
					edtTime.setSelection(start);
				} else {
					// Overwrite mode: the character after the typed one is dropped. Example:
					// "12:34" plus '8' at index 3 gives "12:834", then "12:84", and the clamp
					// below makes it "12:54".
					textNew.deleteCharAt(start + 1);
					// check for mm/ss ints
					if(start == 3 && Character.getNumericValue(textNew.charAt(start)) > 5) {
						textNew.setCharAt(start, '5');
					}
					edtTime.setText(textNew.toString());
					edtTime.setSelection(start + 1);
				}
				// check for > 60 mins
				if(Character.getNumericValue(textNew.charAt(0)) > 5) {
					// A first digit above 5 means 60 minutes or more, so the field is set to
					// "60:00". Example: '9' typed at index 0 of "12:34" gives "92:34", which
					// becomes "60:00".
					textNew.setLength(0);
					textNew.append(ONE_HOUR);
					edtTime.setText(textNew.toString());
					edtTime.setSelection(0);
				}
			}
			edtTime.addTextChangedListener(textWatcher);
		}
		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep);
		// When the framework isn't ready, the method returns before edtTime is assigned and before
		// any labels are set.
		if(app == null) return;
		if (! app.frameworkInitialised) return;

		setTitle(listenApp.getLanguageString("access_sleep_page"));

		AnalyticsManager.getInstance().sendPageView("/sleeptimer/");

		try {
			// If locking the orientation fails, the exception is ignored and the screen still
			// opens.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception e) {
			// ignore
		}

		// A timer is already running. The Edit/Cancel state is shown, and setSleepTimer(-1) starts
		// only the display task without restarting the app timer.
		if(listenApp.sleepTimerSecondsRemaining > 0) {
			findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
			findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
			findViewById(R.id.btnSet).setVisibility(View.GONE);
			setSleepTimer(-1);
		} else {
			findViewById(R.id.btnCancel).setVisibility(View.GONE);
			findViewById(R.id.btnEdit).setVisibility(View.GONE);
			findViewById(R.id.btnSet).setVisibility(View.VISIBLE);
		}

		edtTime = findViewById(R.id.edtTime);
		edtTime.addTextChangedListener(textWatcher);

		findViewById(R.id.btnClose).setContentDescription(listenApp.getLanguageString("access_misc_close_button", "access_suffix_button"));
		((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("sleep_header"));
		((Button) findViewById(R.id.btnEdit)).setText(listenApp.getLanguageString("sleep_edit_button"));
		((Button) findViewById(R.id.btnCancel)).setText(listenApp.getLanguageString("sleep_cancel_button"));
		((Button) findViewById(R.id.btnSet)).setText(listenApp.getLanguageString("sleep_set_button"));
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
		// Only the display task stops. The app-wide timer keeps running because sleepCancel is not
		// called here.
		cancelSleepTimer();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//android back device
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Hiding the root and passing a zero transition makes the overlay vanish at once.
			findViewById(R.id.root).setVisibility(View.GONE); // hide instantly
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBackButtonListener(View v) {
		findViewById(R.id.root).setVisibility(View.GONE); // hide instantly
		finish();
		overridePendingTransition(0, 0);
	}

	public void onSetButtonListener(View v) {
		Log.d("TIM onSetButtonListener()");
		edtTime.clearFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Parsing "mm:ss" in UTC gives milliseconds since the epoch, which equal the duration. The
		// lenient parse rolls 60 minutes into an hour, so "60:00" gives 3600000 ms, which is 3600
		// s.
		DateFormat formatter = new SimpleDateFormat("mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = formatter.parse(edtTime.getText().toString());
			int seconds = (int) (date.getTime() / 1000);
			// "00:00" gives 0 seconds, which starts nothing and leaves the buttons as they are.
			// Parse failures are only printed.
			if(seconds > 0) {
				setSleepTimer(seconds);
				AnalyticsManager.getInstance().sendEvent("drawer", "sleep timer", String.valueOf(seconds), 0L);
				// update buttons
				findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
				findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
				findViewById(R.id.btnSet).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onEditButtonListener(View v) {
		// Shows the keyboard, stops both the display task and the app timer, and returns to the
		// Set state.
		edtTime.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// cancel timer
		cancelSleepTimer();
		listenApp.sleepCancel();
		// update buttons
		findViewById(R.id.btnCancel).setVisibility(View.GONE);
		findViewById(R.id.btnEdit).setVisibility(View.GONE);
		findViewById(R.id.btnSet).setVisibility(View.VISIBLE);
	}
	
	public void onCancelButtonListener(View v) {
		listenApp.sleepCancel();
		findViewById(R.id.root).setVisibility(View.GONE); // hide instantly
		finish();
		overridePendingTransition(0, 0);
	}
	
	protected void setSleepTimer(int seconds) {
		Log.d("TIM setSleepTimer(" + seconds + ")");
		// The pending task is removed before posting, so only one update chain runs. Seconds of 0
		// or less restart only the display.
		handler.removeCallbacks(startSleepUpdateTask);
		handler.postDelayed(startSleepUpdateTask, 1000);
		if(seconds > 0) listenApp.sleep(seconds);
	}
	
	protected void cancelSleepTimer() {
		handler.removeCallbacks(startSleepUpdateTask);
	}

	private String formatElapsedTime(int seconds) {
		// if one hour, then show "60:00"
		if(seconds == ONE_HOUR_IN_SECONDS) {
			return ONE_HOUR;
		}
		// Multiplying by 1000L keeps the arithmetic in long. "mm" shows minutes within the hour,
		// so 3661 s is shown as "01:01".
		Date date = new Date(seconds * 1000L);
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(date);
	}
}
