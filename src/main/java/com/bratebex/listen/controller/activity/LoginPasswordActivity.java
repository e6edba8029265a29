/*
 * Lets the user enter the password for the email passed in the launching intent, sends it as a
 * login POST and, on success, moves the app into the logged-in state. A tap on the sign-in layout
 * or the keyboard's Next action builds the form and starts the login feed through startLoginFeed.
 * The login result comes back to update(), which stores the user id and restarts the shared init
 * feed. The init feed's result then triggers loadHiddenWebView, and onHiddenWebViewLoaded picks
 * the next screen, restarts any stream and finishes. The show-password choice is kept in
 * app.settings, and a receiver registered in onCreate is removed again in onDestroy.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.renvolia.framework.analytics.AnalyticsUtils;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

import java.util.Observable;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class LoginPasswordActivity extends ListenActivity {
	private static final String TAG = "LoginPasswordActivity";
	
	/**
	 * Feed owned by this screen and used only for the login POST; the activity observes it from
	 * startLoginFeed until its result arrives in update.
	 */
	private InitFeed loginFeed = new InitFeed();
	private CardView btnSignIn;
    private EditText edtPassword;
    /**
     * Read from the "linkAlexa" intent extra; when true, onHiddenWebViewLoaded also launches the
     * Alexa app-to-app intent.
     */
    private Boolean linkAlexa = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		android.util.Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// Inflate layout
		setContentView(R.layout.activity_login_password);
		
		// If the framework is not initialised, only the layout is inflated: no listeners, texts or
		// receiver are set up.
		if (app != null && app.frameworkInitialised) {			
			findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
			setTitle(listenApp.getLanguageString("access_login_password_page"));
			
			AnalyticsManager.getInstance().sendPageView("/login/password/");
			
			// Back button accessibility
			findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));			
			
			// Edit Text
	        edtPassword = findViewById(R.id.edtPassword);
	        // The keyboard's Next action submits the form; see actionListener.
	        edtPassword.setOnEditorActionListener(actionListener);
	        // Recolours the sign-in button as the password length crosses six characters.
	        edtPassword.addTextChangedListener(textWatcher);
	        edtPassword.setContentDescription(listenApp.getLanguageString("access_login_password_edit"));
	        edtPassword.requestFocus();
	        
	        // Show password?
	        if (app.settings.getBoolean("showPassword")) {
				app.settings.set("showPassword", true);
				edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
				edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
				((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
				findViewById(R.id.btnCheck).setContentDescription(listenApp.getLanguageString("access_login_hide_password_button"));
			} else {
				app.settings.set("showPassword", false);
		        edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		        edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
				((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
				findViewById(R.id.btnCheck).setContentDescription(listenApp.getLanguageString("access_login_show_password_button"));
			}
			
	        // Do we want to link this account to Alexa?
	        linkAlexa = getIntent().getBooleanExtra("linkAlexa", false);
	        
			// Set background colour of Sign In button
			btnSignIn = findViewById(R.id.btnSignIn);
	        // Starts in the disabled colours, but this is only visual: clicks go to lytButton, and
	        // onSignInButtonListener does its own empty check.
	        btnSignIn.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
		    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());			
			
	        // Language pack texts
	        ((TextView) findViewById(R.id.txtPassword)).setText(listenApp.getLanguageString("login_password_label"));
	        findViewById(R.id.lytButton).setOnClickListener(onSignInButtonListener);
	        findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("login_password_sign_in_button", "access_suffix_button"));
	        ((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("login_password_header"));
	        ((TextView) findViewById(R.id.txtLoginPasswordInfo)).setText(listenApp.getLanguageString("login_password_info").replace("#APP_NAME#", app.config.getValue("text", "appName")));
	        ((TextView) findViewById(R.id.txtButtonTitle)).setText(listenApp.getLanguageString("login_password_sign_in_button"));
	        ((Button) findViewById(R.id.btnForgotPassword)).setText(listenApp.getLanguageString("login_password_forgot_password_button"));
	        
	        try {
		        findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));
		    } catch (Exception ex) {
		    }
		
	        android.util.Log.d(TAG, "registerReceiver()");
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
            // Not exported, so only broadcasts sent from inside the app reach
            // clearActivityStackReceiver.
            ContextCompat.registerReceiver(this, clearActivityStackReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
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
		android.util.Log.d(TAG, "onDestroy()");
    	try {
    		// Detaches from both feeds so a load that finishes later does not call back into a
    		// destroyed activity. The catch also covers unregisterReceiver throwing when onCreate
    		// skipped registration.
    		listenApp.initFeed.deleteObserver(thisActivity);
    		loginFeed.deleteObserver(thisActivity);
    		unregisterReceiver(clearActivityStackReceiver);
    	} catch (Exception ex) { }
		super.onDestroy();
	}

	// BUTTONS
	// ---------
	
	public void onBackButtonListener(View v) {
		finish();
	}

	public void onClearButtonListener(View v) {
		edtPassword.setText("");
	}
	
	/**
	 * Flips the stored flag and the field's input type, icon and accessibility label together,
	 * then saves, so the choice carries over to the next visit.
	 */
	public void onCheckButtonListener(View v) {
		Log.d("onCheckButtonListener()");
		Log.d("showPassword: " + app.settings.getBoolean("showPassword"));
		if (app.settings.getBoolean("showPassword")) {			
			app.settings.set("showPassword", false);
	        edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
	        edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));			
			((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
			findViewById(R.id.btnCheck).setContentDescription(listenApp.getLanguageString("access_login_show_password_button"));
		} else {			
			app.settings.set("showPassword", true);
			edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
			edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
			((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
			findViewById(R.id.btnCheck).setContentDescription(listenApp.getLanguageString("access_login_hide_password_button"));
		}
	    app.settings.save();
	}
	
	/**
	 * Passes the same email on so the reset screen can use it.
	 */
	public void onForgotPasswordButtonListener(View v) {
		Intent intent = new Intent(thisActivity, ResetPasswordActivity.class);
		intent.putExtra("email", getIntent().getStringExtra("email"));
		startActivity(intent);
	}
	
	/**
	 * The email comes from the intent extra rather than a field on this screen. The only check
	 * here is a non-empty password; the six-character rule in textWatcher only changes colours.
	 */
	private View.OnClickListener onSignInButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			String email = getIntent().getStringExtra("email");
			String password = edtPassword.getText().toString();
			if (password != null && password.length() > 0) {					
	            
				// Build login post data
				FormBody.Builder builder = new FormBody.Builder();
				// Common post values are added first, then the credentials, device model and app
				// id.
				APIManager.setDefaultPostValues(app.currentLocation, builder);	            
	            builder.add("email", email);
	            builder.add("password", password);
	            builder.add("device", Build.MODEL);
	            builder.add("appid", APIManager.getAppId());
	            
	            // Carrier object optional
				try {
					// The carrier name is URL-encoded, and a null or failing lookup sends an empty
					// string, so the "carrier" field is present in every login request.
					String carrierName = Uri.encode(AnalyticsUtils.getCarrierName(ListenMainApplication.getInstance().getApplicationContext()));
					if (carrierName != null) {
						Log.d("Adding carrier: " + carrierName);
						builder.add("carrier", carrierName);
					} else {
						Log.e("No carrier");
						builder.add("carrier", "");
					}
				} catch (Exception ex) {
					Log.e("Exception: " + ex.getMessage());
					Log.e("No carrier");
					builder.add("carrier", "");
				}
	            
	            // The response is delivered asynchronously to update() under the loginFeed branch.
	            startLoginFeed(APIManager.getLoginUrl(), builder.build());
			} else {
				Toast.makeText(thisActivity, listenApp.getLanguageString("login_password_warning"), Toast.LENGTH_SHORT).show();
			}
		}	
	};

	// Edit Text Observers
	// -------------------

	private TextWatcher textWatcher = new TextWatcher(){
	    // Example: five characters such as "abcde" keep the disabled colours, and a sixth
	    // character switches to the enabled card colour and the app colour.
	    public void onTextChanged(CharSequence s, int start, int before, int count){
			if (btnSignIn != null) {
				if (s.length() >= 6) {			
					btnSignIn.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
					((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
				} else {
					btnSignIn.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
					((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
				}									
			}
	    }	    
	    public void beforeTextChanged(CharSequence s, int start, int count, int after){}	    
	    public void afterTextChanged(Editable s) {}
	};
	
	private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    		// Next is treated as submit. The null view is fine because onClick never reads it.
    		if (actionId == EditorInfo.IME_ACTION_NEXT) {
    			onSignInButtonListener.onClick(null);
    			return true;
    		}  
    		return false;
    	}
    };
	
	@Override
    protected void tint() {
		Log.d("tint()");
	}

	@Override
    public void update(Observable observable, Object data) {
	    super.update(observable, data);
	    
		// The feed is stopped and every observer is removed before handling, so one response is
		// processed once. The UI work is posted to the UI thread because it touches views.
		if (observable == loginFeed) {			    							    	
	    	loginFeed.stopFeed();
	    	loginFeed.deleteObservers();
	    	thisActivity.runOnUiThread(new Runnable() {
	    		public void run() {
			    	try {
			    		// On error, the server's toastMessage is shown, or the localised fallback
			    		// if none came back, and the field is marked red.
			    		if (loginFeed.error) {						    								    
			    			((TextView) findViewById(R.id.txtLoginPasswordInfo)).setText(loginFeed.toastMessage != null ? loginFeed.toastMessage : listenApp.getLanguageString("login_password_error"));
				    		edtPassword.setTextColor(Color.RED);
				    		edtPassword.setBackgroundResource(R.drawable.v9_edit_text_error_background);
				    	} else {
				    		// Are we allowed to log in?
				    		if (loginFeed.isUserLoggedIn() || !loginFeed.settingsItem.shouldNag) {
				    			// Store user ID
						    	app.settings.set("userIdv9", loginFeed.getUserId());
						    	app.settings.save();
						    	
						    	// Set user id for Firebase analytics
						    	AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(app.settings.getString("userIdv9"));
								
								// Update Serendipity metadata
								SerendipityManager.getInstance().updateMetadata();
								
								// Update RevenueCat id
								RevenueCatManager.getInstance().login(app.settings.getString("userIdv9"), listenApp.initFeed.getBrandCode());
						    	
						    	// Reinit
						    	loginFeed.deleteObserver(thisActivity);
						    	// Reloads the shared init feed for the new user id. Its completion
						    	// is handled by the initFeed branch of update.
						    	startInitFeed(APIManager.getInitUrl(app.currentLocation, loginFeed.getUserId()));
						    	
						    	// Update subs
								SubscriptionsManager.getInstance().startSubscriptionsFeed();
								// Bookmark and listening data are refreshed through the same
								// startSubscriptionsFeed call as subscriptions.
								BookmarkManager.getInstance().startSubscriptionsFeed();
								ListeningManager.getInstance().startSubscriptionsFeed();
				    		}
				   		}
					} catch (Exception ex) {		    	
				    }
	    		}
	    	});				   		    
	    } else if (observable == listenApp.initFeed) {
			// Second stage: this activity detaches from the init feed, logs the login event and
			// loads the hidden web view; onHiddenWebViewLoaded below continues the flow.
			listenApp.initFeed.stopFeed();
			listenApp.initFeed.deleteObserver(this);
			AnalyticsManager.getInstance().sendEvent("login", "logged in", null, 0L);			
			loadHiddenWebView();								
		}
	}
	
	// FEEDS
    // -----
    	
    private void startLoginFeed(String url, RequestBody postData) {
    	// Drops any stored token before logging in so a previous session's authorisation is not
    	// reused.
    	listenApp.clearAuthorizationToken();
    	// Stopping first means a load already in flight is replaced rather than run alongside the
    	// new post data and URL.
    	loginFeed.stopFeed();
    	loginFeed.addObserver(thisActivity);	    	
    	// Same update-interval and error-limit settings as startInitFeed uses for the shared init
    	// feed.
    	loginFeed.setUpdateInterval(-1);
    	loginFeed.setMaxLoadErrors(0);
    	loginFeed.setPostData(postData);
    	loginFeed.setUrl(url);
    	loginFeed.startFeed();
    }  
    
    /**
     * Works on the application-wide initFeed rather than a local one, and sends no post data, only
     * the URL carrying the user id.
     */
    private void startInitFeed(String url) {
    	listenApp.initFeed.stopFeed();
    	listenApp.initFeed.addObserver(thisActivity);	    	
    	listenApp.initFeed.setUpdateInterval(-1);
    	listenApp.initFeed.setMaxLoadErrors(0);
    	listenApp.initFeed.setUrl(url);
    	listenApp.initFeed.startFeed();
    }

	@Override
	public void onHiddenWebViewLoaded() {
		Log.d("AUTH onHiddenWebViewLoaded()");
		try {
			// Routing priority: an open premium screen first, then now-playing, then either the
			// event video flow or the main activity, chosen by the "showEventFlow" extra.
			// CLEAR_TOP brings an existing instance forward and closes the screens above it.
			if (PremiumActivity.isOpen) {
				Intent intent = new Intent(thisActivity, PremiumActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("FromLogin", true);
			    startActivity(intent);							    
			} else if (NowPlayingActivity.isOpen) {
				Intent intent = new Intent(thisActivity, NowPlayingActivity.class);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);				
			} else {
				boolean showEventFlow = getIntent().getBooleanExtra("showEventFlow", false);
				Intent intent = new Intent(thisActivity, showEventFlow ? VideoEventActivity.class : listenApp.getMainActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			
			// Does user want to link to Alexa?
			if (linkAlexa) {
				// Started after the routing intent so the Alexa linking screen opens over the
				// destination.
				startActivity(AlexaAccountManager.getInstance().getAlexaAppToAppIntent(this));
			}
			
			// Check for quality and start playback
			boolean isHq = StationManager.getInstance().isHq();		
			Log.d("HQ/LQ: HQ: " + isHq);
			if (listenApp.currentStation != null) {
		    	// Make sure current station is available in new initFeed
				StationManager.getInstance().setCurrentStation(listenApp.initFeed.getRootStationByName(listenApp.currentStation.getRootAttribute("name")));
				// Restart or start stream
				if (listenApp.isPlaying()) {
					stopStreaming();
					listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), isHq, true);
					startStreaming();
				} else {
					listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), isHq, true);
				}
			}
			
		} catch (Exception ex) {
					
		}
		// Runs even when an exception was swallowed, so this screen always closes once the web
		// view has loaded.
		finish();
	}

}
