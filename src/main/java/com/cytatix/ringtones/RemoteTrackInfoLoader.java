/*
 * Fetches a Shoutcast server's status page on the AsyncTask worker thread and hands the parsed
 * ShoutcastStatus to a StatusListener on the main thread. doInBackground takes the stream URL as
 * params[0]. Every failure becomes the shared empty status, so the listener never receives null.
 * Cancelling drops the listener.
 */
package com.cytatix.ringtones;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status from its server's /7.html page and hands it to the
 * listener: ShoutcastStatus.empty() when it can't.
 */
public final class RemoteTrackInfoLoader extends AsyncTask implements TaskHandle {

    private StatusListener listener;

    public RemoteTrackInfoLoader(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL((String) params[0]),
                    "/7.html").openConnection();
            // Shoutcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1;) {
                    page.write(buffer, 0, n);
                }
                return ShoutcastStatus.parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Reached on a malformed URL, a timeout, an HTTP error status or a page that parse
            // rejects.
            return ShoutcastStatus.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!isCancelled() && (listener != null)) {
            listener.onStatusReceived((ShoutcastStatus) result);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
