package com.renvolia.framework.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvolia.framework.R;
import com.renvolia.framework.utils.URIManager;

/**
 * Shows a web page in a WebView. Links containing "http" load in place, and any other link is
 * handed to URIManager to open elsewhere.
 */
public class WebPageActivity extends FrameworkActivity {

	/* Constants - Result Codes */
	public static final int RESULT_EXIT = 1234;

	/* Constants - Logging */
	private static final String TAG						= "WebPageActivity";
	
	/* Vars - Current Content */
	protected static String currentWebsiteURL 			= null;

	/* Vars - Views */
	protected WebView webView 							= null;
	protected TextView textHeader 						= null;

	/* Vars - General */
	protected Activity activity 						= null;
	/**
	 * Subclasses that set this to false must supply their own layout. That layout still needs
	 * R.id.webPage, because onCreate looks it up unconditionally.
	 */
	protected boolean setContentView					= true;

	/**
	 * The window feature is requested before setContentView, as Android requires. Both happen
	 * before super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* Basic Layout */
		if(setContentView) {
			/* Set up loading bar on title bar */
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.webpage);
		}
		
		/* Init */
		super.onCreate(savedInstanceState);
		// Without an initialised framework the activity closes before any views are touched.
		if(app == null || !app.frameworkInitialised) {
			finish();
			return;
		}
		
		/* Collect params */
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
        if(extras != null) {
        	// currentWebsiteURL is static. Without a "url" extra, the URL from the previous
        	// instance is reused.
        	if(extras.getString("url") != null) {
        		/* Website URL to load */
        		currentWebsiteURL = extras.getString("url");
        	}
        }
        
		/* Set loading indicator visible */
		setProgressBarIndeterminateVisibility(true);
        
		/* Set up web view */
		webView = findViewById(R.id.webPage);
		webView.setVerticalScrollbarOverlay(true);
		// The page stays hidden until the chrome client reports 100% progress. Then it is shown
		// and the spinner is hidden.
		webView.setVisibility(View.INVISIBLE);
		webView.setWebChromeClient(new WebChromeClient() {
			
		   public void onProgressChanged(WebView view, int progress)
		   {
		     if(progress >= 100){
		      // The view changes are posted via runOnUiThread so they run on the UI thread.
		      runOnUiThread(new Runnable() {
		    	  
				@Override
				public void run() {
					/* Finished loading */
					ProgressBar prg = findViewById(R.id.prgLoading);
					if(prg != null) prg.setVisibility(View.INVISIBLE);
					if(webView != null) webView.setVisibility(View.VISIBLE);
				}
		    	  
		      });
		     }
		   }
		   
		});
		// Takes focus on touch down and up. Returning false lets the WebView still handle the
		// touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {
			  
			@Override
		    public boolean onTouch(View view, MotionEvent event) {
		        int action = event.getAction();
		        switch(action) {
		         case MotionEvent.ACTION_DOWN:
		         case MotionEvent.ACTION_UP:
		                if (!view.hasFocus()) {
		                     view.requestFocus();
		                }
		            break;
		         }
		         return false;
		     }
		 });
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		if(extras != null) {
	    	if(extras.getString("user_agent") != null) {
	    		/* Website User Agent String */
	    		webSettings.setUserAgentString(extras.getString("user_agent"));
	    	}
		}
		
		/* Web View Client */
		webView.setWebViewClient(new MyWebViewClient());
	}
	
	/**
	 * Returning true from shouldOverrideUrlLoading means the WebView never navigates on its own;
	 * every link goes through this client.
	 */
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// This is a substring test, so "https" and any URL containing "http" anywhere stay in
			// the view. For other URIs, "%20" becomes a space before URIManager resolves them.
			if(url.contains("http")) {
				/* Load URL into webview */
				view.loadUrl(url);
			} else {
				/* Action main URI */
				Intent intent = URIManager.actionURI(url.replace("%20", " "), null, null);
				if(intent != null) {
					// Request code 2. If no application can open the intent, it is ignored.
					try { startActivityForResult(intent, 2); } catch(Exception e) { /* Not possible to open the required application */ }
				}
			}
			
			return true;
		};
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// The back button image reflects whether the history allows going back.
			ImageButton btn = findViewById(R.id.btnWebBack);
			if(btn != null) {
				if(view.canGoBack()) { // we can go back
					btn.setImageResource(R.drawable.tab_prev);
				} else { // we can't go back.
					btn.setImageResource(R.drawable.tab_prev_disabled);
				}
			}
		};

	}
	
	/**
	 * Loads currentWebsiteURL only while the view has no page yet. Returning to the activity
	 * therefore keeps the page the user had reached.
	 */
	@Override
	public void onStart() {
		super.onStart();

		/* Inits */
		if(webView.getUrl() == null)
			webView.loadUrl(currentWebsiteURL);
		
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back walks the web history first and closes the activity only at the first page.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(webView.canGoBack()) {
				webView.goBack();
			} else {
				/* Close activity (and return to previous) */
				finish();
			}
		    return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	public void onWebBackButtonListener(View v) {
		if (webView.canGoBack()) {
			
			/* Start the loading indicator */
			ProgressBar prg = findViewById(R.id.prgLoading);
			if(prg != null) prg.setVisibility(View.VISIBLE);
			
			/* Load previous */
			webView.goBack();
			
			ImageButton btn = findViewById(R.id.btnWebBack);
			if(webView.canGoBack()) {
				/* Active button */
				btn.setImageResource(R.drawable.tab_prev);
			} else {
				/* Grey button */
				btn.setImageResource(R.drawable.tab_prev_disabled);
			}
		}
	}
	
	public void onWebForwardButtonListener(View v) {
		
		if (webView.canGoForward()) {
			
			/* Start the loading indicator */
			ProgressBar prg = findViewById(R.id.prgLoading);
			if(prg != null) prg.setVisibility(View.VISIBLE);

		    webView.goForward();
		}
	}
	
	public void onWebRefreshButtonListener(View v) {
		
		/* Start the loading indicator */
		ProgressBar prg = findViewById(R.id.prgLoading);
		if(prg != null) prg.setVisibility(View.VISIBLE);

		webView.reload();
	}
	
	public void onWebHomeButtonListener(View v) {
		
		/* Start the loading indicator */
		ProgressBar prg = findViewById(R.id.prgLoading);
		if(prg != null) prg.setVisibility(View.VISIBLE);
		
		// History is cleared before loading the start URL, so Back then leaves the activity.
		webView.clearHistory();
		webView.loadUrl(currentWebsiteURL);
	}
	
	public void onWebExternalButtonListener(View v) {
		
		/* Action main URI */
		Intent intent = webView.getUrl() == null ? null : URIManager.actionURI(webView.getUrl().replace("%20", " "), null, null);
		if(intent != null) {
			try { startActivityForResult(intent, 2); } catch(Exception e) { /* Not possible to open the required application */ }
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// If nothing was ever loaded in the web view, the activity closes instead of staying on an
		// empty page.
		if(webView.getOriginalUrl() == null) {
			/* Close and return to previous activity */
			finish();
		}
		
	}
}
