/*
 * Drives the Audio554060 screen together with the AudioService the Host binds to it. Each test
 * opens the screen, waits for its five rows, and acts through clicks, options menu items and row
 * context menus. click and the waits settle the Host, so intents the screen starts reach the
 * service before the assertions read it. The tests check theme colours, the playlist restore,
 * playback controls, shuffle and repeat kept across a relaunch, refresh, share text and state kept
 * across recreation.
 */
package com.dorlelia.gustavilimabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audio554060Test extends AppTest {

    /**
     * The opaque theme colour that the play button, the shuffle indicator and the track title are
     * expected to carry.
     */
    private static final int PRIMARY = 0xFF1565C0;
    private ActivityController<Audio554060> controller;
    private Audio554060 activity;
    private AudioService service;

    private void open() {
        controller = launch(Audio554060.class);
        activity = controller.get();
        // Host hands out one instance per service class, so this is the same AudioService the
        // screen works with.
        service = host.service(AudioService.class);
        waitForRows(activity, 5);
    }

    private static void layout() {
        // Advances the clock 100 ms so posted layout and scroll work runs before positions are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Settling hands intents started by the click to their services before the test checks
        // them.
        host.settle();
    }

    private int drawableOf(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTheSavedOrExpandedPlaylistInTheThemeColours() throws IOException {
        open();
        assertEquals("Audio", activity.getTitle().toString());
        assertEquals("Episode 2", text(row(activity, 4), R.id.row_title));
        assertEquals(new PorterDuffColorFilter(PRIMARY, PorterDuff.Mode.SRC_IN),
                ((ImageButton) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(PRIMARY, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals("No track", shown(R.id.track_title));
        // The receiver is registered before destroy, so a save broadcast sent during destroy is
        // not missed.
        listen(Audio554060_PlaylistManager.BCAST_ACTION_PLAYLIST_SAVED);
        controller.pause().stop().destroy();
        host.waitFor(() -> received(Audio554060_PlaylistManager.BCAST_ACTION_PLAYLIST_SAVED));

        // Builds one track from four parallel arrays: source, title, an empty third field and
        // type.
        Playlist saved = new Playlist.PlaylistBuilder(Audio554060.class.getName(), "").addTracks(
                new String[]{"tone.wav"}, new String[]{"Saved tone"}, new String[]{""}, new String[]{"file"}).build();
        // The file is written under the name the relaunched screen is expected to load, so the
        // screen shows the single saved row instead of five.
        new Playlist.PlaylistFile(saved).save(RuntimeEnvironment.getApplication(), "Audio554060_playlist.json");
        activity = launch(Audio554060.class).get();
        waitForRows(activity, 1);
        assertEquals("Saved tone", text(row(activity, 0), R.id.row_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        open();
        click(R.id.next);
        // With no current track, next is expected to make row 0 current, and the list marks that
        // row in bold.
        assertEquals(Typeface.BOLD, ((TextView) row(activity, 0).findViewById(R.id.row_title)).getTypeface().getStyle());

        row(activity, 1).performClick();
        host.waitFor(() -> service.isPlaying());
        assertEquals("Song", shown(R.id.track_title));
        // Host makes every track last 1000 ms, so the total reads 0:01 and the seek bar's maximum
        // is 1000.
        assertEquals("0:01", shown(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Calls the listener as a user drag to 500 would, with fromUser true. 500 ms is still 0
        // whole seconds, hence 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertTrue(service.getPosition() >= 500);
        assertEquals("0:00", shown(R.id.time_current));

        click(R.id.next);
        assertEquals("Live radio", service.getTrackTitle());
        click(R.id.prev);
        assertEquals("Song", service.getTrackTitle());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenusAreKept() {
        open();
        // Each tap moves repeat one step: the first tap gives the current song with the repeat-one
        // icon, the second gives all songs. The menu then turns repeat off and back to single, the
        // mode checked after reopening.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(PRIMARY, PorterDuff.Mode.SRC_IN),
                ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // Destroying and opening again checks that single repeat and shuffle on survive a new
        // screen.
        controller.pause().stop().destroy();

        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called directly so the menu's checked states follow the modes read back.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(service.getPlaylist().shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedOrFails() {
        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // A non-null action view is the spinner shown while refresh runs; it is removed when
        // refresh ends.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.waitFor(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertEquals(5, waitForRows(activity, 5).getAdapter().getItemCount());

        // Without the feed's handler, refresh fails: the status becomes ERROR_EXPANDING and the
        // earlier rows stay.
        server.server.removeContext("/feed.xml");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.waitFor(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio554060_PlaylistManager.readStatus(activity));
        assertEquals("Episode 1", text(row(activity, 3), R.id.row_title));
    }

    @Test
    public void sharesTheTrackOrTheAppName() {
        open();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no track chosen, the share text names only the app; shared from a row, it adds the
        // track title and its URL.
        assertEquals("Listening to Gustavilimabz",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        chooseFromContextMenu(activity, 1, "Share");
        assertEquals("Listening to Song http://localhost:8765/audio/song.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp-mdpi")
    public void rotationKeepsTheListPositionAndTheTrackInfo() {
        open();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        layout();
        activity.findViewById(R.id.recycler).scrollTo(0, row(activity, 2).getTop());
        chooseFromContextMenu(activity, 0, "Track info");
        // showingTrackInfo turns true once the dialog for row 0's track is up. After recreate, the
        // dialog is expected to show again with the title Tone.
        host.waitFor(() -> activity.showingTrackInfo);

        controller.recreate();
        activity = controller.get();
        waitForRows(activity, 5);
        layout();
        // The recreated list is expected back at row 2's top.
        assertEquals(row(activity, 2).getTop(), activity.findViewById(R.id.recycler).getScrollY());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Tone", title.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        row(activity, 3).performClick();
        host.waitFor(() -> service.isPlaying());
        // Scrolls to the start, so goto_current_track has to move the list back to row 3, the
        // track now playing.
        activity.findViewById(R.id.recycler).scrollTo(0, 0);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        layout();
        assertEquals(row(activity, 3).getTop(), activity.findViewById(R.id.recycler).getScrollY());
    }
}
