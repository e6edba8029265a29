/*
 * Wraps the platform RemoteControlClient, built from a media button PendingIntent, and exposes its
 * transport flags and metadata editing. editMetadata returns a chaining editor whose puts only
 * collect values until apply hands them to the client.
 */
package com.renvolia.framework.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wrapper of the platform RemoteControlClient (lock screen controls and metadata).
 */
public class RemoteControlClientCompat {

    private final RemoteControlClient client;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * The raw client, which is what the AudioManager registers.
     */
    public RemoteControlClient getActualRemoteControlClient() {
        return client;
    }

    public void setTransportControlFlags(int flags) {
        client.setTransportControlFlags(flags);
    }

    /**
     * With startEmpty true the metadata stored earlier is dropped; with false the edit builds on
     * top of it.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(client.editMetadata(startEmpty));
    }

    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor editor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        /**
         * Each put returns this so the calls chain, ending with apply.
         */
        public MetadataEditorCompat putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
