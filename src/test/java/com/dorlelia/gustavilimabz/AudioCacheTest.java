/*
 * Exercises AudioCacheService through row 1's context menu on the Audio554060 screen; row 1's
 * track is SONG on the local server. setUp reports a connected Wi-Fi network and listens for the
 * cache's error and deleted broadcasts and the updater's saved broadcast. It then launches the
 * screen, waits for five rows and takes the cache service the Host binds. Tests wait on an item's
 * status or on a broadcast rather than on the call that starts the work. They cover downloading,
 * cancelling, deleting, rewinding, refused downloads, the saved index and the updater.
 */
package com.dorlelia.gustavilimabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest extends AppTest {

    private static final String SONG = "http://localhost:8765/audio/song.wav";
    /**
     * Prefix of the cache service's broadcast actions; tests append ERROR or DELETED.
     */
    private static final String CACHE = "com.dorlelia.gustavilimabz.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio554060> controller;
    private Audio554060 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network lets downloads start; the last error test clears it to see a
        // refused download.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        listen(CACHE + "ERROR", CACHE + "DELETED", "com.dorlelia.gustavilimabz.AudioCacheUpdater.broadcast.SAVED");
        controller = launch(Audio554060.class);
        activity = controller.get();
        cache = host.service(AudioCacheService.class);
        waitForRows(activity, 5);
    }

    private CacheItem.Status status() {
        return cache.getItem(SONG).status;
    }

    private void download() {
        chooseFromContextMenu(activity, 1, "Download");
        // Returns once SONG's entry reports DOWNLOADED, and fails after ten seconds.
        host.waitFor(() -> status() == CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void downloadsATrackThatStaysDownloadedOnWifi() {
        download();
        // 16044 bytes is the length the served song is expected to have on disk.
        assertEquals(16044, new File(cache.getCacheFilePath(SONG)).length());
        assertTrue(contextMenu(activity, 1).contains("Delete download"));

        // A full stop and restart makes the screen run its cacheTask. That field is read by
        // reflection and is null until the task starts, so the test waits for the task to finish
        // before checking that the download is still recorded.
        controller.pause().stop().restart().start().resume();
        host.waitFor(() -> ReflectionHelpers.getField(activity, "cacheTask") != null
                && ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(activity, "cacheTask")).getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(cache.isItemCached(SONG));
        assertEquals(CacheItem.Status.DOWNLOADED, status());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each MediaPlayer made, so the last one is the player used after
        // the download.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioService service = host.service(AudioService.class);
        chooseFromContextMenu(activity, 1, "Download and play");
        host.waitFor(service::isPlaying);
        assertEquals("Song", service.getTrackTitle());
        // The player reads the downloaded file's path, not SONG's URL.
        assertEquals(DataSource.toDataSource(cache.getCacheFilePath(SONG)), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void cancelStopsADownload() {
        CountDownLatch release = new CountDownLatch(1);
        server.server.removeContext("/audio/");
        // Sends 20000 bytes in a chunked body, then blocks on the latch, which keeps the download
        // in DOWNLOADING until the cancel has been handled.
        server.server.createContext("/audio/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.getResponseBody().flush();
            try {
                release.await();
                exchange.getResponseBody().write(new byte[20000]);
            } catch (InterruptedException | IOException e) {
                // the listener went away
            }
            exchange.close();
        });
        chooseFromContextMenu(activity, 1, "Download");
        host.waitFor(() -> status() == CacheItem.Status.DOWNLOADING);
        chooseFromContextMenu(activity, 1, "Cancel download");
        // Settling hands the cancel to the service before the server is let go, so the remaining
        // bytes arrive only after the cancel.
        host.settle();
        release.countDown();
        host.waitFor(() -> status() == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getCacheFilePath(SONG)).exists());
    }

    @Test
    public void deletesADownloadedFile() {
        download();
        String path = cache.getCacheFilePath(SONG);
        chooseFromContextMenu(activity, 1, "Delete download");
        // The deletion is seen through the DELETED broadcast. Afterwards the file is gone, the
        // index forgets it and the menu offers Download again.
        host.waitFor(() -> received(CACHE + "DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(SONG));
        assertTrue(contextMenu(activity, 1).contains("Download"));
    }

    @Test
    public void rewindTakesTheTrackBackToTheStart() {
        AudioService service = host.service(AudioService.class);
        row(activity, 1).performClick();
        host.waitFor(service::isPlaying);
        // Both the player and the stored progress are set to 700 ms, so Rewind has to reset each:
        // the position to under 100 and the progress to 0.
        service.seekTo(700);
        cache.setItemProgress(SONG, 700);
        idle();
        chooseFromContextMenu(activity, 1, "Rewind");
        idle();
        assertTrue(service.getPosition() < 100);
        assertEquals(0, cache.getItem(SONG).progress);
    }

    @Test
    public void aRefusedOrFailingDownloadGivesTheErrorBroadcast() {
        server.server.removeContext("/audio/");
        // An HTML answer with status 200 is refused, and the error broadcast's FILE extra carries
        // the content type text/html.
        server.server.createContext("/audio/", exchange ->
                StandInServer.send(exchange, 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8)));
        chooseFromContextMenu(activity, 1, "Download");
        host.waitFor(() -> received(CACHE + "ERROR"));
        assertEquals(CacheItem.Status.ERROR, status());
        assertTrue(broadcasts.get(0).getStringExtra("com.dorlelia.gustavilimabz.extra.FILE").contains("text/html"));

        // With the list cleared, the next error seen belongs to the second attempt. There the
        // server has no handler for /audio/, and no file may stay behind.
        broadcasts.clear();
        server.server.removeContext("/audio/");
        chooseFromContextMenu(activity, 1, "Download");
        host.waitFor(() -> received(CACHE + "ERROR"));
        assertFalse(new File(cache.getCacheFilePath(SONG)).exists());

        // A download refused offline leaves no download notification behind.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download is refused, and the service is expected to have left
        // the foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        chooseFromContextMenu(activity, 1, "Download");
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theIndexIsSavedLoadedAgainAndMerged() throws IOException {
        download();
        // The index file audio_cache.dat is written after the download, so the test waits until it
        // exists.
        host.waitFor(() -> app.getFileStreamPath("audio_cache.dat").exists());
        // An index with one other entry, written to Audio554060_cache.dat for mergeAndDelete to
        // pick up.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached("http://localhost:8765/audio/old.wav", true);
        old.write(app, "Audio554060_cache.dat");
        // The screen found no old file when it opened; forget that, as a device that has one would.
        app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();

        controller.pause().stop().destroy();
        cache.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The fresh service gets early.wav before selectCache. After the load, both early.wav and
        // SONG are cached, so loading keeps entries set earlier.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setItemFlag("http://localhost:8765/audio/early.wav", true);
        fresh.selectCache("audio_cache.dat");
        host.waitFor(() -> fresh.isItemCached(SONG));
        assertTrue(fresh.isItemCached("http://localhost:8765/audio/early.wav"));
        // mergeAndDelete adds old.wav from the other file without dropping SONG, then removes that
        // file.
        fresh.mergeAndDelete("Audio554060_cache.dat");
        host.waitFor(() -> fresh.isItemCached("http://localhost:8765/audio/old.wav"));
        assertTrue(fresh.isItemCached(SONG));
        host.waitFor(() -> !app.getFileStreamPath("Audio554060_cache.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedByTheUpdater() throws IOException {
        String other = "http://localhost:8765/audio/other.wav";
        // A DOWNLOADED broadcast naming another cache file goes to the updater, which records the
        // entry in other_cache.dat and sends SAVED. The open cache service's index stays without
        // that entry.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.dorlelia.gustavilimabz.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.dorlelia.gustavilimabz.extra.FROM_URI", other)
                        .putExtra("com.dorlelia.gustavilimabz.extra.TO_PATH", "/tmp/other.wav")
                        .putExtra("com.dorlelia.gustavilimabz.extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.waitFor(() -> received("com.dorlelia.gustavilimabz.AudioCacheUpdater.broadcast.SAVED"));
        AudioCacheMap recorded = AudioCacheMap.read(app, "other_cache.dat");
        assertTrue(recorded.isCached(other));
        assertEquals("/tmp/other.wav", recorded.getFilePath(other));
        assertFalse(cache.containsItem(other));
    }
}
