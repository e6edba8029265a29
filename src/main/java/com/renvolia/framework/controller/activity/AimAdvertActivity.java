package com.renvolia.framework.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.model.okhttp3.AimAdvert;
import com.renvolia.framework.utils.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Observable;

/**
 * Full-screen advert activity. It shows an image (with optional audio) or a video, and closes only
 * once both the display timer and any audio or video playback have finished.
 */
public class AimAdvertActivity extends AimFragmentActivity implements MessageDialogFragment.MessageDialogListener {

    private MainApplication app = MainApplication.getInstance();

    private String linkUrl = null;
    private String advertId = null;

    private static final int DEFAULT_DISPLAY_TIME_SECS = 30;
    /**
     * Starts false and becomes true when the timer fires or is stopped.
     */
    private boolean displayTimeFinished = false;
    /**
     * Starts true so an image-only advert closes on the timer alone. It is set false only when
     * audio is prepared.
     */
    private boolean avFinished = true;

    private MediaPlayer mediaPlayer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set the enter animation...
        this.overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
        super.onCreate(savedInstanceState);

        // Set the content view...
        setContentView(R.layout.activity_advert);

        // Get the intent extras...
        Bundle extras = getIntent().getExtras();

        // Check the extas...
        if (extras != null && extras.containsKey("ad")) {
            // Get the advert...
            AimAdvert ad = extras.getParcelable("ad");

            // Display the advert image if provided...
            if (ad.hasImage()) {
                // Audio is requested only with an image. An advert with audio but no image plays
                // no audio.
                displayImage(ad);

                // Play the audio if provided...
                if (ad.hasAudio()) {
                    requestAudio(ad);
                }
            }
            // Otherwise, play the video...
            else if (ad.hasVideo()) {
                // Video is used only when there is no image. avFinished is never cleared on this
                // path, so the timer alone can close a video advert.
                playVideo(ad);
            }

            // Check if the display time for the advert was provided...
            // If no display time was provided then set it to the default...
            setAdvertTimer((ad.getDisplayTime() != null) ? Integer.valueOf(ad.getDisplayTime()) : DEFAULT_DISPLAY_TIME_SECS);

            // Store the details...
            linkUrl = ad.getLinkUrl();
            advertId = ad.getId();

            // Send the analytics...
            app.analytics.sendAnalyticsAdvertAppear(advertId);
        }
    }

    /**
     * Shows over the current screen the advert of the advert feed that is due now, if there is one.
     */
    public static void showDueAdvert(Context context) {
        AimAdvert ad = MainApplication.getInstance().aimAdverts.getDueAdvert();
        if (ad != null)
            context.startActivity(new Intent(context, AimAdvertActivity.class).putExtra("ad", ad).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onDestroy() {
        // The timer, the audio request and the audio end with the advert...
        handler.removeCallbacks(onAdvertTimerTask);
        if (app.aimAdverts != null)
            app.aimAdverts.deleteObserver(this);
        if (mediaPlayer != null)
            mediaPlayer.release();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clear the action bar...
        menu.clear();

        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The request code used when opening the link. The link click already stopped
            // the timer, so returning from the browser closes the advert unless audio is still
            // playing.
            case ADVERT_BROWSER_ACTIVITY_REQUEST_CODE:
                // Finish with completion code...
                finishOnCompletion();
                break;
        }
    }

    protected void initActionBar() {
        // Do nothing...
    }

    /**
     * Consuming every key, back included, means the advert closes only through the timer, the end
     * or failure of playback, or a return from the link.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disabled keys...
        return true;
    }

    /**
     * Stopping the timer also marks the display time as finished. "-1" is sent as the station id
     * when no station is current.
     */
    public void onLinkButtonClickListener(View v) {
        Log.d("onLinkButtonClickListener ()");

        // Stop the advert timer...
        stopAdvertTimer();

        // Send the analytics...
        if (app.currentStation != null)
            app.analytics.sendAnalyticsAdvertClick(advertId, app.currentStation.getValue("id"));
        else
            app.analytics.sendAnalyticsAdvertClick(advertId, "-1");

        // Now navigate to the URL...
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        startActivityForResult(browserIntent, ADVERT_BROWSER_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Any pending callback is removed first, so at most one timer is queued. A negative value
     * cancels without rescheduling, and then the display time never finishes on its own. For
     * example, 30 gives a 30000 ms delay.
     */
    protected void setAdvertTimer(long seconds) {
        Log.d("setAdvertTimer(" + seconds + ")");

        // Clear the handler...
        handler.removeCallbacks(onAdvertTimerTask);

        // Reset the timer task...only if valid value provided...
        if (seconds >= 0)
            handler.postDelayed(onAdvertTimerTask, seconds * 1000);
    }

    /**
     * This counts as the display time finishing, so a later finishOnCompletion can close the
     * advert.
     */
    protected void stopAdvertTimer() {
        Log.d("stopAdvertTimer()");

        // Clear the handler...
        displayTimeFinished = true;
        handler.removeCallbacks(onAdvertTimerTask);
    }

    private Runnable onAdvertTimerTask = new Runnable() {
        @Override
        public void run() {
            Log.d("onAdvertTimerTask()");

            // Mark as finished...
            displayTimeFinished = true;
            // This closes the advert only if no audio is playing. Otherwise the audio completion
            // or error makes the next attempt.
            finishOnCompletion();
        }
    };

    private void displayImage(AimAdvert ad) {
        // Get the image URL...
        final String imageUrl = ad.getImageUrl();
        // The image loads on a background task. A failed download leaves the image view empty.
        Log.d("displayImage(" + imageUrl + ")");

        // Get the image holder...
        ImageView imgAd = findViewById(R.id.imgAd);

        // Make the image holder visible...
        imgAd.setVisibility(View.VISIBLE);

        // Display the image...
        new DownloadImageTask(findViewById(R.id.imgAd)).execute(imageUrl);
    }

    /**
     * The observer is added before the request so that a reply sent during requestAudio still
     * reaches update.
     */
    private void requestAudio(AimAdvert ad) {
        Log.d("requestAudio(" + ad.getAudioUrl() + ")");

        // Observe for audio...
        app.aimAdverts.addObserver(this);

        // Request the audio...
        app.aimAdverts.requestAudio(ad.getAudioUrl());
    }

    /**
     * Failures are only printed. avFinished stays true, so the timer still closes the advert.
     */
    private void playAudio(String path) {
        try {
            Log.d("playAudio(" + path + ")");

            // Create the media player...
            mediaPlayer = createMediaPlayer();

            // Set data source to prepare...
            mediaPlayer.setDataSource(path);

            // Prepare the set data...
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playVideo(AimAdvert ad) {
        Log.d("playVideo(" + ad.getVideoUrl() + ")");

        // Set the URI for the video...
        VideoView vidBackground = findViewById(R.id.vidBackground);

        // Check if we can show it...
        if (vidBackground!= null && ad.hasVideo()) {
            // Make it visible...
            findViewById(R.id.lytVideoBackground).setVisibility(View.VISIBLE);

            // Set the video URI...
            vidBackground.setVideoURI(Uri.parse(ad.getVideoUrl()));

            // Get the dimensions...
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Set the On error listener...
            vidBackground.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer media, int what, int extra) {
                    Log.e("onError()");

                    // Finish the activity...
                    avFinished = true;
                    finishOnCompletion();

                    // Returning true marks the error as handled, so VideoView skips its own error
                    // handling.
                    return true;
                }
            });

            // Set the prepared listener...
            vidBackground.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Called when the MediaPlayer is ready to play video
                public void onPrepared(MediaPlayer mp) {
                    Log.d("onPrepared()");
                }
            });

            // Set the OnCompletion listener...
            vidBackground.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.d("onCompletion()");

                    // Finish the activity...
                    avFinished = true;
                    // Stopping the timer marks the display time as finished, so the end of the
                    // video closes the advert even before the timer fires.
                    stopAdvertTimer();
                    finishOnCompletion();
                }
            });

            // Now play the video...
            vidBackground.start();
        }
    }

    private MediaPlayer createMediaPlayer() {
        Log.d("createMediaPlayer ()");

        MediaPlayer mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
                {
                    Log.e("onError [" + what + "] with extra [" + extra + "]");

                    // Finish the activity...
                    avFinished = true;
                    finishOnCompletion();

                    // Returning false makes MediaPlayer also call the completion listener, which
                    // resets and releases the player.
                    return false;
                }
            }
        );

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
            {
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
                {
                    Log.d("onInfo [" + what + "] with extra [" + extra + "]");
                    return false;
                }
            }
        );

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
            {
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
                {
                    Log.d("onBufferingUpdate (" + percent + "%)");
                }
            }
        );

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    // Clearing avFinished here keeps the timer from closing the advert while audio
                    // plays.
                    Log.d("onPrepared ()");

                    // Set the AV finished...
                    avFinished = false;

                    //Start the player
                    mediaPlayer.start();
                }
            }
        );

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    Log.d("onCompletion ()");

                    avFinished = true;

                    // Reset and release the player...
                    mediaPlayer.reset();
                    // The mediaPlayer field still refers to this player after it is released.
                    mediaPlayer.release();

                    // Cancel the timer...
                    stopAdvertTimer();

                    // Finish...
                    finishOnCompletion();
                }
            }
        );

        return mediaPlayer;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observing the ad stream...
        if (observable == app.aimAdverts) {
            Log.d("observable == app.aimAdverts");
            // The observer is removed first, so each request is handled once.
            app.aimAdverts.deleteObserver(this);

            // Only a String payload is taken as the cached audio file path. Anything else, null
            // included, leaves the timer to close the advert.
            if (data != null && data.getClass() == String.class) {
                String audioPath = (String) data;
                Log.d("Audio path: " + audioPath);
                playAudio(audioPath);
            } else {
                Log.e("Failed to get audio path from cached file...");
            }
        }
    }

    /**
     * Every end path calls this method. It finishes only when both flags are true.
     */
    private void finishOnCompletion() {
        if (avFinished && displayTimeFinished) {
            // Finish the activity...
            overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
            finish();
        }
    }

    /**
     * Downloads only the first URL. Any exception yields null, which clears the image view.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error: " + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }
}
