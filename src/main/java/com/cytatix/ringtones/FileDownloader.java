/*
 * Runs one HTTP download at a time on the IntentService worker thread, writing the response body
 * to a file and reporting progress and outcome as broadcasts. onStartCommand runs on the main
 * thread and records a CANCEL request in the volatile cancelledUri before the request is queued,
 * so the copy loop in download can see it between reads. onHandleIntent builds one result intent,
 * which carries the request's URI, path and AUTOPLAY flag. download may retarget that intent to
 * CANCELLED, a failure retargets it to ERROR, and the intent is sent once at the end.
 */
package com.cytatix.ringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one download at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. An existing file is kept unless OVERWRITE is
 * set. action.CANCEL with the same FROM_URI stops the download under way.
 */
public class FileDownloader extends IntentService {

    private static final String PACKAGE = "com.cytatix.ringtones.FileDownloader";
    private static final String EXTRA = "com.cytatix.ringtones.extra.";
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    /**
     * Set on the main thread by CANCEL, read by the download on the worker thread.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, because onHandleIntent would only see it after the download.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach the queue through super.onStartCommand, so they are dropped
        // here after onStartCommand has already acted on them.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // The result starts as DOWNLOADED and may be changed later to CANCELLED or ERROR. Every
        // broadcast from this request, DOWNLOADING included, carries these same extras.
        Intent result = new Intent(PACKAGE + ".broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "TO_PATH", file.getPath())
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Clears a cancel left over from an earlier request, so it cannot stop this one. A CANCEL
        // that arrives after this point still takes effect.
        cancelledUri = null;
        // When the file already exists and OVERWRITE is not set, nothing is fetched and DOWNLOADED
        // is broadcast at once.
        if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists()) {
            try {
                download(fromUri, file, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                        intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"), result);
            } catch (IOException e) {
                result.setAction(PACKAGE + ".broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                        "Unable to download " + fromUri + ": " + e.getMessage());
            }
        }
        sendBroadcast(result);
    }

    private void download(String fromUri, File file, String accept, ArrayList<String> unacceptable,
            Intent result) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("unacceptable MIME type " + type);
            }
            // A copy is sent, so the action of the result intent stays unchanged for the final
            // broadcast.
            sendBroadcast(new Intent(result).setAction(PACKAGE + ".broadcast.DOWNLOADING"));
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean done = false;
            try {
                byte[] buffer = new byte[8192];
                int n = 0;
                // Cancellation is checked before each read, so a matching CANCEL stops the copy
                // within one 8192-byte chunk.
                while (!fromUri.equals(cancelledUri) && ((n = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, n);
                }
                // Only a read that hit end of stream leaves n at -1. A loop stopped by a cancel
                // leaves the last chunk's count, or 0 if nothing was read.
                done = (n == -1);
            } finally {
                out.close();
                in.close();
                // A partial file is removed both after a cancel and when a read or write threw.
                if (!done) {
                    file.delete();
                }
            }
            // A cancel is not an exception, so it is reported by changing the action here.
            // Exceptions reach onHandleIntent and become ERROR.
            if (!done) {
                result.setAction(PACKAGE + ".broadcast.CANCELLED");
            }
        } finally {
            // Runs on every path, including a non-200 response or a rejected MIME type.
            connection.disconnect();
        }
    }
}
