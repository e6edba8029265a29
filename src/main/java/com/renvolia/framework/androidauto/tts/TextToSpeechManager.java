package com.renvolia.framework.androidauto.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.renvolia.framework.utils.Log;

import java.util.Locale;
import java.util.UUID;

/**
 * Speaks text with the device's text-to-speech engine (e.g. voice search answers in the car).
 */
public class TextToSpeechManager {

    public interface TextToSpeechManagerInitListener {
        void onInit(int status);
    }

    public interface TextToSpeechManagerProgressListener {
        void onStart(String utteranceId);

        void onDone(String utteranceId);

        void onError(String utteranceId);
    }

    private static TextToSpeechManager instance;

    private TextToSpeech textToSpeech;
    private boolean ready;

    public static synchronized TextToSpeechManager getInstance() {
        if (instance == null) instance = new TextToSpeechManager();
        return instance;
    }

    /** Starts the engine once; the listener hears whether it is ready. */
    public void init(Context context, final TextToSpeechManagerInitListener listener, final Locale locale) {
        if (textToSpeech != null) {
            if (listener != null) listener.onInit(ready ? TextToSpeech.SUCCESS : TextToSpeech.ERROR);
            return;
        }
        textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ready = status == TextToSpeech.SUCCESS;
                if (ready) textToSpeech.setLanguage(locale);
                if (listener != null) listener.onInit(status);
            }
        });
    }

    /**
     * Speaks the text in the locale. The listener always hears the end, by onDone or by onError
     * (also when the engine is not ready), so whoever muted the player for it can unmute.
     */
    public void speak(String text, final TextToSpeechManagerProgressListener listener, Locale locale) {
        String utteranceId = UUID.randomUUID().toString();
        if (!ready) {
            Log.e("TextToSpeechManager: engine not ready");
            listener.onError(utteranceId);
            return;
        }
        textToSpeech.setLanguage(locale);
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                listener.onStart(id);
            }

            @Override
            public void onDone(String id) {
                listener.onDone(id);
            }

            @Override
            public void onError(String id) {
                listener.onError(id);
            }
        });
        if (textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) != TextToSpeech.SUCCESS) {
            listener.onError(utteranceId);
        }
    }
}
