/*
 * Checks the track info dialogs of both screens, reached by the "Track info" context menu entry on
 * Audio554060 and by tapping a row on Audio554085. A live stream shows a status parsed from the
 * server's /7.html page, or only its title when the page has none. A file shows its title with its
 * description or its tags, a lookup that fails gives a toast, and cancelling the progress dialog
 * drops the pending lookup. waitForInfo passes over the progress dialog, and shown gives "" for
 * any hidden field so blanks can be checked.
 */
package com.dorlelia.gustavilimabz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends AppTest {

    private static final String BAD_PAGE = "<html><body>no status here</body></html>";

    /** Waits for the track info dialog to show the given title. */
    private Dialog waitForInfo(String title) {
        // The progress dialog is excluded because it is the latest dialog while a lookup runs; the
        // title is read through shown, so a hidden title never matches.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing() && title.equals(shown(ShadowDialog.getLatestDialog(), R.id.title_text)));
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // The view must exist in the dialog, or getVisibility throws a NullPointerException.
        return view.getVisibility() == View.VISIBLE ? text(dialog.findViewById(android.R.id.content), id) : "";
    }

    private void serveStatusPage(String body) {
        // The old handler goes first because HttpServer refuses a second context on a path it
        // already serves.
        server.server.removeContext("/7.html");
        server.server.createContext("/7.html", exchange ->
                StandInServer.send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aLiveStreamShowsItsStatusOrJustItsTitle() {
        Audio554060 activity = launch(Audio554060.class).get();
        waitForRows(activity, 5);
        chooseFromContextMenu(activity, 2, "Track info");
        // The song after a blank line appears only when the status page was read; with a bad page
        // below, the title stands alone.
        Dialog info = waitForInfo("Live radio\n\nSample Song");
        String status = shown(info, R.id.shoutcast_text);
        assertTrue(status.startsWith("Online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100"));
        assertTrue(status.endsWith("Bitrate: 128 kbps"));
        info.dismiss();

        // The host prepares a managed dialog only when it creates it: a new screen for the next lookup.
        serveStatusPage(BAD_PAGE);
        activity = launch(Audio554060.class).get();
        waitForRows(activity, 5);
        chooseFromContextMenu(activity, 2, "Track info");
        info = waitForInfo("Live radio");
        // A page with no status leaves the status field hidden.
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aFileOrAssetShowsItsTitleAndDescription() {
        Audio554060 activity = launch(Audio554060.class).get();
        waitForRows(activity, 5);
        chooseFromContextMenu(activity, 0, "Track info");
        Dialog info = waitForInfo("Tone");
        assertEquals("A short tone from the app", shown(info, R.id.description_text));
        info.dismiss();
        activity = launch(Audio554060.class).get();
        waitForRows(activity, 5);
        chooseFromContextMenu(activity, 1, "Track info");
        info = waitForInfo("Song");
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        CountDownLatch release = new CountDownLatch(1);
        server.server.removeContext("/7.html");
        // The handler waits on the latch, keeping the lookup pending so the progress dialog is
        // still the latest when it is cancelled.
        server.server.createContext("/7.html", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // stopped with the server
            }
            StandInServer.send(exchange, 200, "text/html", "<html><body>1,1,1,1,1,1,x</body></html>".getBytes());
        });
        Audio554060 activity = launch(Audio554060.class).get();
        waitForRows(activity, 5);
        chooseFromContextMenu(activity, 2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        idle();
        // Cancelling must clear both the task and the pending item before the reply is let
        // through.
        assertNull(activity.infoTask);
        assertNull(activity.pendingInfoItem);
        // The reply is released only now; showingTrackInfo staying false shows its late result
        // opened no dialog.
        release.countDown();
        host.settle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void audio554085OpensWithItsExpandedThenSavedPlaylist() throws IOException {
        Audio554085 activity = launch(Audio554085.class).get();
        waitForRows(activity, 5);
        assertEquals("More Audio", activity.getTitle().toString());
        // On first launch no saved file exists, so the start waits until the expanded list has
        // been saved under this name.
        host.waitFor(() -> RuntimeEnvironment.getApplication().getFileStreamPath("Audio554085_playlist.json").exists());

        // The id is the screen's class name; the next launch shows just this row, so the saved
        // file is used in place of expanding.
        Playlist saved = new Playlist.PlaylistBuilder(Audio554085.class.getName(), "").addTracks(
                new String[]{"chime.wav"}, new String[]{"Saved chime"}, new String[]{""}, new String[]{"file"}).build();
        new Playlist.PlaylistFile(saved).save(RuntimeEnvironment.getApplication(), "Audio554085_playlist.json");
        activity = launch(Audio554085.class).get();
        waitForRows(activity, 1);
        assertEquals("Saved chime", text(row(activity, 0), R.id.row_title));
    }

    @Test
    public void audio554085ShowsATappedStreamsStatus() {
        Audio554085 activity = launch(Audio554085.class).get();
        waitForRows(activity, 5);
        row(activity, 2).performClick();
        Dialog info = waitForInfo("Live radio\n\nSample Song");
        assertTrue(shown(info, R.id.shoutcast_text).startsWith("Online\nListeners: 3 (5 unique)"));
        // lastBadHtml stays null after a page that parsed, and after the bad page it holds that
        // page's exact body.
        assertNull(activity.lastBadHtml);
        info.dismiss();

        serveStatusPage(BAD_PAGE);
        row(activity, 2).performClick();
        info = waitForInfo("Live radio");
        assertEquals(BAD_PAGE, activity.lastBadHtml);
    }

    /** The host's tag reader knows an asset by its place in the app's package. */
    private static String assetSource(Activity activity, String name) throws IOException {
        // The transform makes the shadow retriever key a file-descriptor source as "asset@" plus
        // its offset, and the key returned is built the same way from the asset's start offset, so
        // metadata or exceptions added under it reach the screen's lookup; the transform stays set
        // for the rest of the test.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = activity.getAssets().openFd(name)) {
            return "asset@" + afd.getStartOffset();
        }
    }

    @Test
    public void audio554085ShowsATappedFilesTagsOrBlanks() throws IOException {
        Audio554085 activity = launch(Audio554085.class).get();
        waitForRows(activity, 5);
        String chime = assetSource(activity, "chime.wav");
        row(activity, 0).performClick();
        Dialog info = waitForInfo("Chime");
        // Before any tags are added the retriever finds none, so these fields are hidden.
        assertEquals("", shown(info, R.id.artist_text));
        assertEquals("", shown(info, R.id.year_text));
        info.dismiss();

        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        row(activity, 0).performClick();
        info = waitForInfo("Chime");
        assertEquals("Ann Artist", shown(info, R.id.artist_text));
        assertEquals("Bells", shown(info, R.id.album_text));
        assertEquals("2024", shown(info, R.id.year_text));
    }

    @Test
    public void audio554085ToastsAFailingLookup() throws IOException {
        Audio554085 activity = launch(Audio554085.class).get();
        waitForRows(activity, 5);
        // An exception registered for the chime's source makes the retriever fail on it, which the
        // screen reports with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetSource(activity, "chime.wav")),
                new IllegalArgumentException("unreadable"));
        row(activity, 0).performClick();
        host.waitFor(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
