/*
 * Takes download requests one at a time on its worker thread and writes each URL to a ".part" file
 * next to the target, renaming it into place only after the whole body arrived. Cancels get past
 * IntentService's queue: onStartCommand records them on the main thread before queueing. The
 * worker then compares each request's timestamp with the recorded cancel time, once before
 * starting and again before each chunk is written. A download request ends in a CANCELLED,
 * DOWNLOADED or ERROR broadcast, each copying the request's extras.
 */
package com.dorlelia.gustavilimabz;

import android.app.IntentService;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to a file at a time, and tells of its progress through local broadcasts.
 * A CANCEL for a URL stops its running download and any queued before the cancel.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.dorlelia.gustavilimabz.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /** The time of the last cancel of each URL. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (url != null) {
                // A cancel without a timestamp uses the current time, stopping every request for
                // that URL stamped up to now.
                cancels.put(url, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent, String url) {
        Long cancelTime = cancels.get(url);
        // Example: a cancel at 1000 stops requests stamped 1000 or earlier, but not one stamped
        // 1001; a request with no timestamp counts as 0 and is stopped by any cancel of its URL.
        return cancelTime != null && cancelTime >= intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action; CANCEL intents are queued here too by
        // super.onStartCommand and are dropped.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        if (isCancelled(intent, url)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Only 200 is accepted; any other code, 206 included, becomes an error.
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Example: "Text/HTML; charset=utf-8" is looked up as "text/html", so the refused list
            // must hold lower-case types without parameters.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(getString(R.string.unacceptable_mime_type, type));
            }
            // -1 when the server sends no length, and it is passed on as -1 in PROGRESS.
            long total = connection.getContentLengthLong();
            long read = 0;
            // If the folder cannot be made, opening the output stream fails and the request ends
            // in ERROR.
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // Checked before each chunk is written, so a cancel stops the copy within one
                    // 16384-byte read.
                    if (isCancelled(intent, url)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    // A copy of the request carries the counts, so the request itself stays free
                    // of them for the final broadcast.
                    broadcast(new Intent(intent).putExtra(PREFIX + "extra.PROGRESS_BYTES", read)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
                }
            }
            // Checked again because the loop also ends at the break.
            if (isCancelled(intent, url)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(new File(toPath))) {
                broadcast(intent, "DOWNLOADED");
            } else {
                throw new IOException(getString(R.string.unable_to_save_file, toPath));
            }
        } catch (IOException | RuntimeException e) {
            // The part file is removed on every failure, HTTP errors and refused types included.
            part.delete();
            broadcast(new Intent(intent).putExtra(PREFIX + "extra.ERROR_MESSAGE",
                    getString(R.string.download_failed, url, String.valueOf(e.getMessage()))), "ERROR");
        } finally {
            if (connection != null) {
                // Runs on every path out of the try, including the early CANCELLED return after
                // the loop.
                connection.disconnect();
            }
        }
    }

    /** Sends the request's extras back under the given broadcast. */
    private void broadcast(Intent request, String what) {
        Intent answer = new Intent(BROADCAST + what);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can match an answer to its URL and
        // target.
        answer.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
