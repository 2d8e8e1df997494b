/*
 * Drives AudioService directly, with no screen. setUp gives it three tracks, a file, a URL and a
 * live stream, and records its state, error and position broadcasts. command sends an action
 * intent with a track index and runs the main looper, and statesSeen reads the STATE extra of each
 * state broadcast in order. Host makes every track 1000 ms long, so playFor(1100) runs a track
 * past its end to test the repeat modes.
 */
package com.dorlelia.gustavilimabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest extends AppTest {

    private static final String PREFIX = "com.dorlelia.gustavilimabz.";
    private AudioService service;

    @Before
    public void setUp() {
        service = host.service(AudioService.class);
        // Index 0 is Tone from a file, 1 is Song from a URL, and 2 is Live from a stream.
        service.setPlaylist(new Playlist.PlaylistBuilder("list", "")
                .addTracks(new String[]{"tone.wav", "http://localhost:8765/audio/song.wav", "http://localhost:8765/stream"},
                        new String[]{"Tone", "Song", "Live"}, new String[]{"", "", ""}, new String[]{"file", "url", "stream"})
                .build());
        listen(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.POSITION_CHANGED");
    }

    private void command(String action, int index) {
        // Index -1 goes with the actions that pick no track; the start id is always 1.
        service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        idle();
    }

    private List<String> statesSeen() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                seen.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return seen;
    }

    private static void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAndStops() {
        command(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), statesSeen());
        assertEquals("Song", service.getTrackTitle());
        // Preparing comes before Playing, and the duration is Host's 1000 ms.
        assertEquals(1000, service.getDuration());
        command(service.getPauseAction(), -1);
        command(service.getPlayAction(), 1);
        command(service.getStopAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), statesSeen());
        // Once stopped, the service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void liveStreamHasNoDuration() {
        command(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        // A stream reports -1 even though the player is given 1000 ms for every source.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        command(service.getPlayAction(), 0);
        command(service.getNextAction(), -1);
        assertEquals("Song", service.getCurrentItem().title);
        command(service.getPrevAction(), -1);
        // Previous from Song reaches Tone, and previous again wraps to the last track, Live.
        command(service.getPrevAction(), -1);
        assertEquals("Live", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        command(service.getPlayAction(), 2);
        // Track 2 is the last one. With no repeat mode set it ends stopped; with ALL_TRACKS it
        // wraps to Tone.
        playFor(1100);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 2);
        playFor(1100);
        assertEquals("Tone", service.getCurrentItem().title);

        // ONE_TRACK replays Tone. OFF afterwards still moves on to Song, so it stops only after
        // the last track, as seen above.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playFor(1100);
        assertEquals("Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(1100);
        assertEquals("Song", service.getCurrentItem().title);
    }

    @Test
    public void seeksAndTellsThePosition() {
        command(service.getPlayAction(), 1);
        service.seekTo(500);
        idle();
        // idle does not advance the clock, so the position stays within 100 ms of the seek, and
        // the last broadcast carries the seek target.
        assertTrue(service.getPosition() >= 500 && service.getPosition() < 600);
        assertEquals(500, broadcasts.get(broadcasts.size() - 1).getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void aSourceThatFailsGivesTheErrorBroadcast() {
        // Makes the player fail on Song's URL. The error message names the track, and the service
        // ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/song.wav"),
                new IOException("gone"));
        command(service.getPlayAction(), 1);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("Song"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItFirst() throws IOException {
        Playlist other = new Playlist.PlaylistBuilder("other", "")
                .addTracks(new String[]{"tone.wav", "chime.wav"}, new String[]{"Tone", "Chime"},
                        new String[]{"", ""}, new String[]{"file", "file"}).build();
        new Playlist.PlaylistFile(other).save(RuntimeEnvironment.getApplication(), "other.json");
        // The load intent, wrapped as a PendingIntent, lets the service load a playlist it does
        // not hold. Host dispatches the started load, and track 1 of that playlist, Chime, plays.
        Intent load = Audio554060_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "other.json");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "other")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(RuntimeEnvironment.getApplication(), 7, load, 0)), 0, 1);
        host.waitFor(() -> service.isPlaying());
        assertEquals("other", service.getPlaylist().id);
        assertEquals("Chime", service.getTrackTitle());
    }
}
