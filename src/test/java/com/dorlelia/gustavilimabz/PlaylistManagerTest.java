/*
 * Runs one set of tests against both sections' playlist manager services, each paired with its
 * static readStatus, setCurrentPlaylist and getCurrentPlaylist. run gives the action the section
 * prefix, as it does the broadcasts it listens for, while all extra keys share one prefix. It
 * calls onStartCommand directly and blocks until the status read back is an expected end and a
 * broadcast has been recorded. The tests cover LOAD of fresh, stale, missing and unreadable files,
 * EXPAND with saving, with a failing feed and after or during a CANCEL, and SAVE with inputs
 * missing.
 */
package com.dorlelia.gustavilimabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Both sections' playlist managers, as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest extends AppTest {

    /**
     * Extra keys carry no section, unlike prefix(), so both managers read their extras under the
     * same names.
     */
    private static final String EXTRA = "com.dorlelia.gustavilimabz.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The casts give each method reference a functional target type, which an Object[] element
        // does not supply; each row's order must match the constructor's parameters.
        return Arrays.asList(
                new Object[]{"Audio554060", Audio554060_PlaylistManager.class,
                        (Function<ContextWrapper, PlaylistStatus>) Audio554060_PlaylistManager::readStatus,
                        (Consumer<Playlist>) Audio554060_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio554060_PlaylistManager::getCurrentPlaylist},
                new Object[]{"Audio554085", Audio554085_PlaylistManager.class,
                        (Function<ContextWrapper, PlaylistStatus>) Audio554085_PlaylistManager::readStatus,
                        (Consumer<Playlist>) Audio554085_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio554085_PlaylistManager::getCurrentPlaylist});
    }

    private final String section;
    private final Class<? extends Service> manager;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String section, Class<? extends Service> manager, Function<ContextWrapper, PlaylistStatus> readStatus,
                               Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        this.section = section;
        this.manager = manager;
        this.readStatus = readStatus;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
    }

    /**
     * For "Audio554085" this gives "com.dorlelia.gustavilimabz.Audio554085.PlaylistManager.", and
     * run appends "action.LOAD" or "broadcast.ERROR" to it.
     */
    private String prefix() {
        return "com.dorlelia.gustavilimabz." + section + ".PlaylistManager.";
    }

    /** Starts the manager with an action and waits for the status it ends in. */
    private PlaylistStatus run(String action, Intent extras, PlaylistStatus... ends) {
        // Clearing first means the wait below and lastStatusExtra see only broadcasts from this
        // start; an older one would end the wait at once.
        broadcasts.clear();
        listen(prefix() + "broadcast.PLAYLIST_LOADED", prefix() + "broadcast.PLAYLIST_NOT_LOADED",
                prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.PLAYLIST_SAVED", prefix() + "broadcast.ERROR");
        Intent intent = new Intent(extras).setAction(prefix() + "action." + action).setClass(app, manager);
        host.service(manager).onStartCommand(intent, 0, 1);
        // The status alone is not enough: the second SAVE in saveNeedsAPlaylistAndAFileName
        // expects ERROR_SAVING while the first left that status already, so only the new broadcast
        // shows the run has finished.
        host.waitFor(() -> Arrays.asList(ends).contains(readStatus.apply(app)) && !broadcasts.isEmpty());
        return readStatus.apply(app);
    }

    private Intent load(String file, long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Takes the newest recorded broadcast, which run makes sure exists; its STATUS extra holds the
     * status name, such as "STALE".
     */
    private String lastStatusExtra() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Makes an empty playlist with the section as its id current, so later checks can find that id
     * in the expanded and saved result; both sections get the Audio554060 arrays.
     */
    private Intent expand(boolean save) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = section;
        setCurrent.accept(builder.build());
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio554060_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio554060_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio554060_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio554060_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    @Test
    public void loadTellsFreshStaleMissingAndUnreadableFiles() throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder("saved", "").addTracks(new String[]{"tone.wav"},
                new String[]{"Tone"}, new String[]{""}, new String[]{"file"}).build();
        new Playlist.PlaylistFile(saved).save(app, "list.json");

        // A max age of 60 000 ms, one minute, is far above the age of the file just written, so it
        // loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, run("LOAD", load("list.json", 60_000L), PlaylistStatus.FRESH));
        assertTrue(received(prefix() + "broadcast.PLAYLIST_LOADED"));
        assertEquals("Tone", getCurrent.get().getItem(0).title);

        // Sleeping 5 ms makes the file older than the 1 ms max age below, so it loads as STALE.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, run("LOAD", load("list.json", 1L), PlaylistStatus.STALE));
        assertEquals("STALE", lastStatusExtra());

        assertEquals(PlaylistStatus.NOT_FOUND, run("LOAD", load("none.json", 0L), PlaylistStatus.NOT_FOUND));
        assertTrue(received(prefix() + "broadcast.PLAYLIST_NOT_LOADED"));

        // Mode 0 is MODE_PRIVATE; the text is not valid JSON, so the file exists but fails to
        // load.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, run("LOAD", load("bad.json", 0L), PlaylistStatus.ERROR_LOADING));
        assertEquals("ERROR_LOADING", lastStatusExtra());
    }

    @Test
    public void expandsTheArraysWithTheFeedAndSaves() throws IOException {
        Intent request = expand(true);
        // The player holds the empty current playlist before expanding, so its size check
        // afterwards shows the expand reaches the playlist the player holds.
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(getCurrent.get());
        assertEquals(PlaylistStatus.SAVED, run("EXPAND", request, PlaylistStatus.SAVED));
        assertTrue(received(prefix() + "broadcast.PLAYLIST_EXPANDED"));
        Playlist expanded = getCurrent.get();
        assertEquals(5, expanded.size());
        assertEquals(5, player.getPlaylist().size());
        assertEquals("Episode 2", expanded.getItem(4).title);
        assertTrue(expanded.getItem(4).isCacheable());

        // A fresh PlaylistFile reads list.json back from storage, proving SAVE_AFTER_EXPANDING
        // wrote the expanded list under the section's id.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "list.json");
        assertEquals(section, file.getPlaylist(app).id);
        assertEquals(5, file.getPlaylist(app).size());
    }

    @Test
    public void aFeedThatFailsReportsErrorExpanding() {
        server.server.removeContext("/feed.xml");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run("EXPAND", expand(false), PlaylistStatus.ERROR_EXPANDING));
        assertEquals("ERROR_EXPANDING", lastStatusExtra());
    }

    @Test
    public void saveNeedsAPlaylistAndAFileName() {
        setCurrent.accept(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, run("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list.json"),
                PlaylistStatus.ERROR_SAVING));
        setCurrent.accept(new Playlist.PlaylistBuilder("saved", "").build());
        assertEquals(PlaylistStatus.ERROR_SAVING, run("SAVE", new Intent(), PlaylistStatus.ERROR_SAVING));
        assertEquals(PlaylistStatus.SAVED, run("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list.json"),
                PlaylistStatus.SAVED));
        assertTrue(app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() {
        Service service = host.service(manager);
        // CANCEL is sent while nothing runs; run clears its broadcasts, so the count below covers
        // only the expand.
        service.onStartCommand(new Intent(prefix() + "action.CANCEL").setClass(app, manager), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                run("EXPAND", expand(false), PlaylistStatus.CANCELLED_EXPANDING));
        // Idling the looper kept in the service's mServiceLooper field runs any work still queued
        // there, so a second report would show in the count.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus.apply(app));
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void cancelStopsARunningExpand() {
        CountDownLatch feedAsked = new CountDownLatch(1);
        server.server.removeContext("/feed.xml");
        // A response length of 0 makes HttpExchange send a chunked body of any length; holding it
        // for 5 s keeps the expand blocked reading the feed.
        server.server.createContext("/feed.xml", exchange -> {
            feedAsked.countDown();
            exchange.sendResponseHeaders(200, 0);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // stopped with the server
            }
            exchange.close();
        });
        Intent expand = expand(false).setAction(prefix() + "action.EXPAND").setClass(app, manager);
        host.service(manager).onStartCommand(expand, 0, 1);
        // Waiting for the feed request makes the CANCEL arrive while the expand is under way, not
        // before it starts as in the previous test.
        host.waitFor(() -> feedAsked.getCount() == 0);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                run("CANCEL", new Intent(), PlaylistStatus.CANCELLED_EXPANDING));
    }
}
