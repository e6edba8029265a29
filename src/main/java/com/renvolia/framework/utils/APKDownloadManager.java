/*
 * Downloads a file by URL on a new thread per call into a chosen directory, naming it after the
 * URL's last path segment. Observers get Integer totals while progress updates are on, then the
 * file's absolute path or the exception that stopped it; a cancelled download sends nothing
 * further and deletes its partial file. An existing file is returned without a request unless
 * overwriting is on. Cancellation is keyed by URL through a set shared between threads under its
 * own lock.
 */
package com.renvolia.framework.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

/**
 * Downloads an update APK on a background thread into a directory (the app's files directory by
 * default). Observers get the bytes loaded so far (Integer, when progress updates are on), then
 * the path of the file (String), or the Exception that stopped it.
 */
public class APKDownloadManager extends Observable {
    private final File directory;
    private boolean updateProgress = false;
    private boolean overwriteExisting = false;
    /**
     * URLs marked cancelled; locked on itself since cancelDownload and the download threads use it
     * from different threads.
     */
    private final Set<String> cancelled = new HashSet<String>();

    /**
     * @param directory where the file goes; null for the app's files directory
     */
    public APKDownloadManager(Context context, File directory) {
        this.directory = directory != null ? directory : context.getFilesDir();
    }

    public void setUpdateProgress(boolean updateProgress) {
        this.updateProgress = updateProgress;
    }

    public void setOverwriteExisting(boolean overwriteExisting) {
        this.overwriteExisting = overwriteExisting;
    }

    public void startDownload(final String url) {
        synchronized (cancelled) {
            // A new start clears an earlier cancel of the same URL, so it can be downloaded again.
            cancelled.remove(url);
        }
        new Thread(new Runnable() {
            public void run() {
                Object result;
                try {
                    result = download(url);
                } catch (Exception e) {
                    result = e;
                }
                // Null means cancelled, so no final notification is sent.
                if (result != null) {
                    // Observable notifies only after setChanged; observers run on this download
                    // thread.
                    setChanged();
                    notifyObservers(result);
                }
            }
        }).start();
    }

    public void cancelDownload(String url) {
        synchronized (cancelled) {
            cancelled.add(url);
        }
    }

    private boolean isCancelled(String url) {
        synchronized (cancelled) {
            return cancelled.contains(url);
        }
    }

    /**
     * @return the file's path, or null when cancelled
     */
    private String download(String url) throws Exception {
        File file = new File(directory, url.substring(url.lastIndexOf('/') + 1));
        // An existing file skips the request and counts as success.
        if (file.exists() && !overwriteExisting) {
            return file.getAbsolutePath();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200 is thrown and reaches observers as the exception.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Download failed: HTTP " + connection.getResponseCode());
            }
            int total = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                // Cancellation is checked after each read and before its write, so it takes effect
                // within one buffer of up to 16 KB; the partial file is closed and deleted.
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled(url)) {
                        out.close();
                        file.delete();
                        return null;
                    }
                    out.write(buffer, 0, count);
                    // Running total, e.g. reads of 16384 and 5000 bytes give progress 16384 then
                    // 21384.
                    total += count;
                    if (updateProgress) {
                        setChanged();
                        notifyObservers(total);
                    }
                }
            }
            return file.getAbsolutePath();
        } finally {
            // Runs on every path, including a cancel and an error.
            connection.disconnect();
        }
    }
}
