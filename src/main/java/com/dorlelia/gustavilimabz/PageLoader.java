package com.dorlelia.gustavilimabz;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a live stream's SHOUTcast status page, "/7.html" on the stream's server, off the main
 * thread, and reports the page and its parsed status on the main thread.
 */
public class PageLoader {

    /** The page parsed. */
    static final int LOADED = 0;
    /** A page arrived, but not in the status format. */
    static final int ERROR_FORMAT = -1;
    /** No page: the server could not be reached or read. */
    static final int ERROR_CONNECTION = -2;
    /** A page arrived, but a number in it is not a number. */
    static final int ERROR_NUMBER = -3;
    /** The server answered with an error. */
    static final int ERROR_HTTP = -4;

    public interface ResultListener {
        void onHtml(String html, int loadError);

        void onLoaded(LoadResult result);
    }

    /** A loaded page, its load error and its status. */
    static final class Page {
        String html = "";
        int loadError = ERROR_CONNECTION;
        LoadResult result = LoadResult.empty();
    }

    private final ResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PageLoader(ResultListener listener) {
        this.listener = listener;
    }

    public void load(final String streamUrl) {
        // Each call starts its own thread. Results reach the listener on the main thread in the
        // order the pages finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Page page = fetch(streamUrl);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onHtml always comes before onLoaded. Every failure hands the shared
                        // empty result.
                        listener.onHtml(page.html, page.loadError);
                        listener.onLoaded(page.result);
                    }
                });
            }
        }).start();
    }

    /** Loads and parses the status page of the stream at streamUrl. */
    static Page fetch(String streamUrl) {
        Page page = new Page();
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // SHOUTcast servers answer only browsers with the status page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer returns ERROR_HTTP with empty html and no parse.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                page.loadError = ERROR_HTTP;
                return page;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            }
            page.html = bytes.toString("UTF-8");
            parse(page);
        } catch (IOException | RuntimeException e) {
            // A bad URL or any read failure reports ERROR_CONNECTION.
            page.loadError = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return page;
    }

    /**
     * The body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE; the song title may hold commas.
     */
    private static void parse(Page page) {
        String html = page.html;
        // The body tags are found case-insensitively; start + 6 skips the six characters of
        // "<body>".
        int start = html.toLowerCase().indexOf("<body>");
        int end = html.toLowerCase().indexOf("</body>");
        // The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,A, B" gives bitrate
        // 128 and title "A, B".
        String[] fields = start >= 0 && end > start ? html.substring(start + 6, end).split(",", 7) : new String[0];
        // A missing body or fewer than seven fields gives ERROR_FORMAT, and the result stays
        // empty.
        if (fields.length < 7) {
            page.loadError = ERROR_FORMAT;
            return;
        }
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, STREAMSTATUS, goes to onlineFlag; the page's order differs from
            // LoadResult's field order.
            result.onlineFlag = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.streamTitle = fields[6].trim();
            // Assigned only after every number parses, so ERROR_NUMBER leaves the empty result in
            // place.
            page.result = result;
            page.loadError = LOADED;
        } catch (NumberFormatException e) {
            page.loadError = ERROR_NUMBER;
        }
    }
}
