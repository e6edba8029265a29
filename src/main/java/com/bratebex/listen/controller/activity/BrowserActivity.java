/*
 * Shows a web page inside the app, either fetched from the "url" extra of the launching intent or
 * rendered from its "html" extra, with a toolbar, an optional controls bar and a progress bar.
 * onCreate picks the mode from the extras and installs a matching WebViewClient. In URL mode,
 * links starting with "http" are reloaded in place with an "APP_VIEW" header, plus the
 * authorization token when the link shares the first URL's scheme, host and port; other links
 * become intents through URIManager. In HTML mode every link goes to URIManager, and the page can
 * close the activity through the "jsinterface" bridge. The lifecycle methods pause, resume and
 * tear down webView, which is null before setup and after destroyWebView.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.JSInterface;
import com.bratebex.listen.utils.OnCloseFullScreenListener;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.URIManager;

import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends ListenActivity {
	/**
	 * Null until onCreate finds the view; destroyWebView sets it back to null, and onResume and
	 * onPause skip their work while it is null.
	 */
	protected WebView webView = null;
	/**
	 * Starts true and is set false only when the content comes from the "html" extra.
	 */
	protected boolean loadWithUrl = true;

	/**
	 * Holds the "url" extra; it is the base for the same-origin check and the target of
	 * open-external, and stays null in HTML mode, so both actions then do nothing.
	 */
	protected String currentWebsiteURL;
	protected String html = null;

	private Toolbar tlbMain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_browser);

		// All setup depends on the framework being initialised; otherwise the layout is shown with
		// no web content.
		if (app != null) {
			if (app.frameworkInitialised) {
				findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

				final Bundle bundle = getIntent().getExtras();

				if (bundle != null) {
					// A missing "showControls" key reads as false, so the controls bar is hidden.
					findViewById(R.id.lytControls).setVisibility(bundle.getBoolean("showControls") ? View.VISIBLE : View.GONE);

					String title;
					// With no title, "#TITLE#" in the language string is replaced by an empty
					// string.
					if (bundle.containsKey("title")) {
						title = bundle.getString("title");
					} else {
						title = "";
					}
					initToolbar(title);
					setTitle(listenApp.getLanguageString("access_web_page").replace("#TITLE#", title));

					// The bitwise test keeps remote WebView debugging to debuggable builds.
					if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
						Log.d("AUTH Enable WebView debugging");
						WebView.setWebContentsDebuggingEnabled(true);
					}
					webView = findViewById(R.id.webPage);

					// "url" takes priority over "html" when both are given; with neither, the
					// WebView is left unloaded.
					if (bundle.getString("url") != null) {
						currentWebsiteURL = bundle.getString("url");

						webView.setVerticalScrollbarOverlay(true);

						webView.setWebChromeClient(new WebChromeClient() {
							public void onProgressChanged(WebView view, final int progress) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ProgressBar progressBar = findViewById(R.id.prgLoading);
										// For example, 40 shows the bar at 40, while 100 hides it.
										if (progress < 100) {
											progressBar.setVisibility(View.VISIBLE);
											progressBar.setProgress(progress);
										}else {
											progressBar.setVisibility(View.GONE);
										}
									}
								});
							}
						});

						webView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent ev) {
								final int action = ev.getAction();
								// Gives the WebView focus when touched on down or up; returning
								// false leaves the event for the WebView's own handling.
								if (action == MotionEvent.ACTION_DOWN ||
										action == MotionEvent.ACTION_UP) {
									if (!view.hasFocus()) {
										view.requestFocus();
									}
								}
								return false;
							}
						});

						WebSettings webSettings = webView.getSettings();
						webSettings.setJavaScriptEnabled(true);
						webSettings.setDomStorageEnabled(true);

						if (bundle != null && bundle.getString("user_agent") != null) {
							webSettings.setUserAgentString(bundle.getString("user_agent"));
						}

						webView.setWebViewClient(new MyWebViewClient());

						// These headers apply only to this first load; later in-page navigation
						// gets its headers from MyWebViewClient.
						final Map<String, String> extraHeaders = new HashMap<>();
						extraHeaders.put("APP_VIEW", "true");

						// The first load carries the token whenever one exists; later links are
						// compared against this URL's origin before getting it.
						String authHeader = listenApp.getAuthorizationToken();
						if (authHeader != null) {
							Log.d("AUTH Adding Authorization header");
							extraHeaders.put("Authorization", authHeader);
						}

						webView.loadUrl(currentWebsiteURL, extraHeaders);

						AnalyticsManager.getInstance().sendPageView("/web/?url=", currentWebsiteURL);

					} else if (bundle.getString("html") != null) {
						// Local HTML needs no download, so the progress bar is hidden and the view
						// shown at once.
						findViewById(R.id.prgLoading).setVisibility(View.GONE);

						webView.setVerticalScrollbarOverlay(true);
						webView.setVisibility(View.VISIBLE);

						webView.setWebChromeClient(new WebChromeClient() {
							public void onProgressChanged(WebView view, int progress) {
								if (progress >= 100) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
										}
									});
								}
							}
						});

						JSInterface jsInterface = new JSInterface();
						jsInterface.setOnCloseFullScreenListener(new OnCloseFullScreenListener() {
							@Override
							public void onClosePanel() {
								// JavaScript bridge calls arrive off the UI thread, so finish is
								// posted with runOnUiThread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										finish();
									}
								});
							}
						});

						WebSettings webSettings = webView.getSettings();
						webSettings.setJavaScriptEnabled(true);
						webSettings.setLoadWithOverviewMode(true);
						webView.addJavascriptInterface(jsInterface, "jsinterface");

						webView.setWebViewClient(new FullScreenWebViewClient());

						html = bundle.getString("html");
						webView.loadDataWithBaseURL("ignore://this", html, "text/html", "utf-8", "");
						loadWithUrl = false;
					}
				}

				// Runs in both modes and also when there are no extras.
				final ProgressBar prgLoading = findViewById(R.id.prgLoading);
				if (prgLoading != null) {
					prgLoading.getIndeterminateDrawable()
							.setColorFilter(listenApp.getCurrentStationColor(), PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// The WebView is released before the parent's teardown.
		destroyWebView();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Exceptions are only printed, so super.onResume is still reached.
		try {
			if (webView != null) {
				webView.resumeTimers();
				webView.onResume();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			if (webView != null) {
				// pauseTimers pauses JavaScript timers for all WebViews in the process, not just
				// this one.
				webView.pauseTimers();
				webView.onPause();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	/**
	 * Blanks the page and history, pauses, drops child views, destroys, then nulls the field; a
	 * second call finds null and does nothing.
	 */
	public void destroyWebView() {
		try {
			if (webView != null) {
				webView.clearHistory();
				webView.loadUrl("about:blank");
				webView.onPause();
				webView.removeAllViews();
				webView.destroyDrawingCache();
				webView.pauseTimers();
				webView.destroy();
				webView = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back always goes to close() and consumes the key, rather than stepping back through page
		// history.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			close();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void initToolbar(String title) {
		android.util.Log.d("IMD", "initToolbar(" + title + ")");

		tlbMain = findViewById(R.id.tlbMain);
		tlbMain.setBackgroundColor(listenApp.getCurrentStationBackgroundColor());
		setSupportActionBar(tlbMain);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView txtToolbar = findViewById(R.id.txtToolbar);
		txtToolbar.setText(title);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("CC onCreateOptionsMenu()");

		// Clearing first keeps repeated calls from duplicating the inflated items.
		menu.clear();

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.browser_menu, menu);

		initCastButton(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;

		} else if (itemId == R.id.menOpenExternal) {
			// With no URL, as in HTML mode, the tap is reported handled but opens nothing.
			if (currentWebsiteURL == null) return true;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentWebsiteURL));
			startActivity(browserIntent);
			return true;
		}else {
			return super.onOptionsItemSelected(item);
		}
	}

	public void onCloseButtonListener(View v) {
		close();
	}

	public void onOpenExternalButtonListener(View v) {
		if (currentWebsiteURL == null) return;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentWebsiteURL));
		startActivity(browserIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Runs after an activity started from a link with request code 2; if the WebView has no
		// original URL, the activity finishes.
		if (webView.getOriginalUrl() == null) {
			finish();
		}
	}

	@Override
	protected void tint() {
		Log.d("tint()");

		// The parent tint runs only when "appTint" is explicitly false; a missing extra defaults
		// to true and skips it.
		if (!getIntent().getBooleanExtra("appTint", true)) {
			super.tint();
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The method always returns true, so the WebView never navigates on its own and every
			// load is done here; if listenApp is null, the link does nothing.
			if (listenApp != null) {
				// The "http" prefix also matches "https"; anything else, such as a "mailto:" link,
				// has "%20" turned into spaces and goes to URIManager, and a null intent or a
				// failed start is ignored.
				if (url.startsWith("http")) {

				Map<String, String> extraHeaders = new HashMap<>();
				extraHeaders.put("APP_VIEW", "true");

				String authHeader = listenApp.getAuthorizationToken();
				if (authHeader != null && isSameOriginAsCurrent(url)) {
					Log.d("AUTH Adding Authorization header");
					extraHeaders.put("Authorization", authHeader);
				}

					view.loadUrl(url, extraHeaders);
				} else {
					Intent intent = URIManager.actionURI(url.replace("%20", " "), null, null);
					if (intent != null) {
						try {
							startActivityForResult(intent, 2);
						} catch (Exception e) {

						}
					}
				}
			}

			return true;
		}

		private boolean isSameOriginAsCurrent(String url) {
			if (url == null || currentWebsiteURL == null) {
				return false;
			}
			Uri target = Uri.parse(url);
			Uri base = Uri.parse(currentWebsiteURL);
			String targetScheme = target.getScheme();
			String targetHost = target.getHost();
			return targetScheme != null && targetHost != null
					&& targetScheme.equalsIgnoreCase(base.getScheme())
					&& targetHost.equalsIgnoreCase(base.getHost())
					&& target.getPort() == base.getPort();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}

	private class FullScreenWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("shouldOverrideUrlLoading(" + url + ")");
			Intent intent = URIManager.actionURI(url.replace("%20", " "), null, null);
			if (intent != null) {
				try {
					startActivityForResult(intent, 2);
				} catch (Exception e) {

				}
			}

			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.e("onLoadResource(" + url + ")");
			super.onLoadResource(view, url);
		}
	}

}
