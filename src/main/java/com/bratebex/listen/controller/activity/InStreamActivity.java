/*
 * Shows an in-stream advert: the launching intent supplies a URL and a duration, an EventFeed
 * observed by this activity fetches HTML from that URL, and update() loads the HTML into a
 * transparent WebView. A countdown on the shared handler decrements remainingSeconds once a second
 * through closeTimerTask and setRemainingTime, and the activity finishes itself once the count
 * drops below zero. The page can also close it through the JSInterface close callback, and the
 * back key or back button closes it immediately. onDestroy detaches from the feed and cancels the
 * countdown.
 */
package com.bratebex.listen.controller.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.EventFeed;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.JSInterface;
import com.bratebex.listen.utils.OnCloseFullScreenListener;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

public class InStreamActivity extends ListenOverlayActivity {
    public static final int INSTREAM_AD_PADDING_MS = 2000;

    private EventFeed instreamEventFeed = new EventFeed();

    private String url;
    private WebView webInStream = null;

    private int durationMilliseconds = 0;
    /**
     * Whole seconds left, from integer division: 15500 ms gives 15, which reaches -1 and closes on
     * the sixteenth tick.
     */
    private int remainingSeconds = 0; // seconds

    /**
     * Runs on the handler, then hops to the UI thread so the count and the finish() in
     * setRemainingTime happen there; setRemainingTime reposts this task, forming the per-second
     * chain.
     */
    protected Runnable closeTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.d("INS closeTimerTask()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    remainingSeconds--;
                    setRemainingTime();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        android.util.Log.d("ADSW", "onCreate(InStreamActivity)");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instream);

        // Without an initialised framework only the empty layout is shown, and webInStream stays
        // null.
        if (app != null && app.frameworkInitialised) {

            // Access
            setTitle(listenApp.getLanguageString("access_instream_page"));
            AnalyticsManager.getInstance().sendPageView("/instream/");

            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
            }

            Bundle extras = getIntent().getExtras();
            // With no extras no feed starts and no countdown runs, so the activity stays open
            // until the user backs out.
            if (extras != null) {
                url = extras.getString("url");
                durationMilliseconds = extras.getInt("durationMilliseconds");
                remainingSeconds = durationMilliseconds / 1000;

                setRemainingTime();

                webInStream = findViewById(R.id.webInStream);
                JSInterface jsInterface = new JSInterface();
                // JavaScript interface callbacks arrive on a WebView background thread, so the
                // close work is moved to the UI thread.
                jsInterface.setOnCloseFullScreenListener(new OnCloseFullScreenListener() {
                    @Override
                    public void onClosePanel() {
                        runOnUiThread(() -> {
                            AnalyticsManager.getInstance().sendEvent("advert", "timeout", "instream", 0);
                            cancelCloseTimer();
                            findViewById(R.id.root).setVisibility(View.GONE);
                            finish();
                        });
                    }
                });
                WebSettings webSettings = webInStream.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                // Page script reaches the close callback through the global name "jsinterface".
                webInStream.addJavascriptInterface(jsInterface, "jsinterface");

                webInStream.setBackgroundColor(Color.TRANSPARENT);
                webInStream.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                webInStream.setBackgroundResource(android.R.color.transparent);

                startFeed(url);
            }
        }
    }

    @Override
    public void onPause() {
        android.util.Log.d("ADSW", "onPause(InStreamActivity)");
        super.onPause();
        // webInStream is null when onCreate skipped setup, hence the guard here and in onResume.
        if (webInStream != null) {
            webInStream.pauseTimers();
            webInStream.onPause();
        }
    }

    @Override
    public void onResume() {
        android.util.Log.d("ADSW", "onResume(InStreamActivity)");
        super.onResume();
        if (webInStream != null) {
            webInStream.resumeTimers();
            webInStream.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        android.util.Log.d("ADSW", "onDestroy(InStreamActivity)");
        // The observer is removed before stopping so a late feed result cannot reach update() on a
        // destroyed activity.
        if (instreamEventFeed != null) {
            instreamEventFeed.deleteObserver(thisActivity);
            instreamEventFeed.stopFeed();
            cancelCloseTimer();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AnalyticsManager.getInstance().sendEvent("advert", "close", "instream", 0);
            findViewById(R.id.root).setVisibility(View.GONE);
            finish();
            // Passing 0, 0 suppresses the exit animation, matching the other close paths.
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackButtonListener(View v) {
        Log.d("onBackButtonListener()");
        AnalyticsManager.getInstance().sendEvent("advert", "close", "instream", 0);
        findViewById(R.id.root).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, 0);
    }

    private void startFeed(String url) {
        Log.d("INS startFeed(" + url + ")");
        // Stopping first resets the feed before this activity registers as observer and the feed
        // is reconfigured and restarted.
        instreamEventFeed.stopFeed();
        instreamEventFeed.addObserver(thisActivity);
        instreamEventFeed.setUpdateInterval(-1);
        instreamEventFeed.setMaxLoadErrors(0);
        instreamEventFeed.setUrl(url);
        instreamEventFeed.startFeed();
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d("INS update()");
        // A String result is the advert HTML; null or any other type is treated as a failed load
        // and closes the activity.
        if (observable == instreamEventFeed) {
            android.util.Log.d("ADSW", "observable == instreamEventFeed");
            if (data != null && data instanceof String) {
                String html = (String) data;
                android.util.Log.d("ADSW", "html: " + html);
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    setCloseTimer();
                    webInStream.loadDataWithBaseURL("ignore://this", html, "text/html", "utf-8", "");
                   }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.root).setVisibility(View.GONE);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }
        }
    }

    /**
     * Removing the pending task first keeps a single copy of closeTimerTask queued per call.
     */
    protected void setCloseTimer() {
        Log.d("INS setCloseTimer()");
        if (handler != null) {
            handler.removeCallbacks(closeTimerTask);
            handler.postDelayed(closeTimerTask, 1000);
        }
    }

    protected void cancelCloseTimer() {
        Log.d("INS cancelSleepTimer()");
        if (handler != null) {
            handler.removeCallbacks(closeTimerTask);
        }
    }

    /**
     * Keeps the countdown going while remainingSeconds is zero or more; a negative value logs a
     * timeout event and closes.
     */
    public void setRemainingTime() {
        if (remainingSeconds >= 0) {
            if (handler != null) {
                handler.postDelayed(closeTimerTask, 1000);
            }
        } else {
            AnalyticsManager.getInstance().sendEvent("advert", "timeout", "instream", 0);
            findViewById(R.id.root).setVisibility(View.GONE);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
