/*
 * Fetches one file per intent on the IntentService worker thread, so downloads queue up and run
 * one after another. The cancel flag is the only state shared with the main thread. Before any
 * byte is written, a request must pass up to three checks: an existing file, the HTTP status and
 * the content type. A request that passes the first check sends DOWNLOADING and later ends in
 * DOWNLOADED, CANCELLED or ERROR.
 */
package com.midenix.ahmed.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH on the worker thread and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * This is sent as an ordinary start command and acted on in onStartCommand, not by the worker.
     */
    static final String ACTION_CANCEL = "com.midenix.ahmed.music.FileDownloader.action.CANCEL";

    /**
     * Set by onStartCommand on the main thread and read by the download loop on the worker
     * thread, hence volatile. Never cleared, so downloads queued behind a cancel are cancelled too.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel must act here because onHandleIntent would only see it after the running download
     * ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The download loop tests this before each read, so it stops once the read in progress
            // returns.
            cancelled = true;
            stopSelf();
        }
        // Forwarding keeps the CANCEL intent in the queue too; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped as well; neither case sends a broadcast.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String toPath = intent.getStringExtra("com.midenix.ahmed.music.extra.TO_PATH");
        boolean overwrite = intent.getBooleanExtra("com.midenix.ahmed.music.extra.OVERWRITE", false);
        // TO_PATH must be set, since the File constructor throws NullPointerException on null and
        // nothing here catches it.
        File file = new File(toPath);

        // An existing file is kept and reported as downloaded without a request.
        if (!overwrite && file.exists()) {
            // No DOWNLOADING broadcast comes before this DOWNLOADED, but the autoplay extras are
            // still passed through.
            broadcastDownloaded(intent);
            return;
        }

        // This is sent before the connection is opened, so it comes before any ERROR, including
        // connection failures.
        broadcast(intent, "DOWNLOADING");

        HttpURLConnection connection = null;
        try {
            URL url = new URL(intent.getStringExtra("com.midenix.ahmed.music.extra.FROM_URI"));
            // Only http and https URLs produce the HttpURLConnection that this cast needs.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.midenix.ahmed.music.extra.ACCEPT_HEADER"));

            // getResponseCode sends the request and reads the status line, and throws IOException
            // when no valid response arrives.
            int code = connection.getResponseCode();
            // This returns before the file is opened, so an existing file that was meant to be
            // overwritten stays intact. For example, 404 gives "HTTP error 404 Not Found", while
            // codes below 400 go on to the body.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                broadcastError(intent, "HTTP error " + code + " " + connection.getResponseMessage());
                return;
            }

            // Parameters such as "; charset=utf-8" are ignored when comparing the type.
            String contentType = connection.getContentType();
            // The check is skipped when either the content type or the list is missing.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.midenix.ahmed.music.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // For example, "text/html; charset=utf-8" becomes "text/html", which is compared
                // without regard to case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(intent, "Unacceptable content type " + contentType);
                        return;
                    }
                }
            }

            // getContentLength returns -1 when the length is unknown or exceeds the int range, so
            // TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long read = 0;
            InputStream in = connection.getInputStream();
            // Opening the stream truncates any existing file, so from here on a failure deletes
            // the file rather than restoring it.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns at most 8192 bytes per call, and the cancel flag is tested only
                // between calls.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    read += count;
                    // One PROGRESS broadcast is sent per buffer written, so a 1 MB body gives at
                    // least 1048576 / 8192 = 128 of them.
                    Intent progress = createBroadcast(intent, "PROGRESS");
                    progress.putExtra("com.midenix.ahmed.music.extra.PROGRESS_BYTES", read);
                    progress.putExtra("com.midenix.ahmed.music.extra.TOTAL_BYTES", total);
                    localBroadcastManager.sendBroadcast(progress);
                }
            } finally {
                out.close();
                in.close();
            }

            // The loop also ends on cancel without reaching -1, so the flag is checked again to
            // tell the two cases apart.
            if (cancelled) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcastDownloaded(intent);
            }
        } catch (IOException e) {
            // A partial file is never left behind.
            file.delete();
            // The message is the exception's toString, its class name followed by its message.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // This runs on every path out of the try, including the early returns for HTTP and
                // content-type errors.
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as received.
     */
    private Intent createBroadcast(Intent intent, String name) {
        Intent i = new Intent();
        // The action is this prefix plus the name, for example the prefix followed by PROGRESS.
        i.setAction("com.midenix.ahmed.music.FileDownloader.broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.midenix.ahmed.music.extra.FROM_URI",
                intent.getStringExtra("com.midenix.ahmed.music.extra.FROM_URI"));
        i.putExtra("com.midenix.ahmed.music.extra.TO_PATH",
                intent.getStringExtra("com.midenix.ahmed.music.extra.TO_PATH"));
        i.putExtra("com.midenix.ahmed.music.extra.AUDIO_CACHE_FILENAME",
                intent.getStringExtra("com.midenix.ahmed.music.extra.AUDIO_CACHE_FILENAME"));
        return i;
    }

    private void broadcast(Intent intent, String name) {
        localBroadcastManager.sendBroadcast(createBroadcast(intent, name));
    }

    /**
     * Only DOWNLOADED carries AUTOPLAY, which defaults to false, and AUTOPLAY_INTENT, which is
     * passed on as received and may be null.
     */
    private void broadcastDownloaded(Intent intent) {
        Intent i = createBroadcast(intent, "DOWNLOADED");
        i.putExtra("com.midenix.ahmed.music.extra.AUTOPLAY",
                intent.getBooleanExtra("com.midenix.ahmed.music.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.midenix.ahmed.music.extra.AUTOPLAY_INTENT");
        i.putExtra("com.midenix.ahmed.music.extra.AUTOPLAY_INTENT", autoplayIntent);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * ERROR_MESSAGE holds the HTTP status text, the content-type refusal or the exception text.
     */
    private void broadcastError(Intent intent, String message) {
        Intent i = createBroadcast(intent, "ERROR");
        i.putExtra("com.midenix.ahmed.music.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(i);
    }
}
