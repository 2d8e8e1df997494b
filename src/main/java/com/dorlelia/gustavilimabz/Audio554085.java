/*
 * Shows one section's playlist in a list and, when a track is tapped, a dialog with that track's
 * info. In onCreate it registers a local broadcast receiver and then starts
 * Audio554085_PlaylistManager to load the saved playlist file. If the file does not load,
 * expandPlaylist asks the same service to build the playlist from resource arrays and save it. A
 * tap shows a progress dialog and then takes one of three paths: a live stream's page is loaded to
 * get its status, a local asset or downloaded file has its tags read on a worker thread, and any
 * other remote file shows only its title and description. Each path closes the progress dialog,
 * then either fills the shared trackInfo fields and shows the info dialog, or shows a toast.
 */
package com.dorlelia.gustavilimabz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The second audio screen: its section's playlist, and the info of a tapped track.
 */
public class Audio554085 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The same name is used for the load request and as the file the expansion saves to, so an
     * expansion that is saved is what the next load finds.
     */
    private static final String PLAYLIST_FILE = "Audio554085_playlist.json";
    /**
     * Prefix for the extras of the expand intent; each key is this prefix plus a name such as
     * FILES_RES_ID.
     */
    private static final String EXTRA = "com.dorlelia.gustavilimabz.PlaylistManager.extra.";
    /**
     * The ids passed to showDialog and removeDialog; onCreateDialog picks what to build by
     * comparing against them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static AndromoActivity.ParentHelper sActivityHelper = new AndromoActivity.ParentHelper();

    /**
     * Written by StreamInfoListener.onHtml. It is volatile, so a write made on another thread is
     * visible to readers.
     */
    volatile String lastBadHtml;
    /**
     * The info the dialog shows. Each result path sets these fields, and fillTrackInfo copies them
     * into the view; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true when the info dialog is shown, and set false again by its OK button.
     */
    boolean showingTrackInfo;

    /**
     * Stays null until PlaylistReceiver hands over a playlist; onItemClick ignores taps until
     * then.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Created on the main thread with the activity, so every runnable posted to it runs on that
     * thread.
     */
    private final Handler mainHandler = new Handler();
    private PlaylistReceiver playlistReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio554085_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio554060));

        // The receiver is registered before the load is started; registering after could miss a
        // result broadcast sent quickly.
        playlistReceiver = new PlaylistReceiver();
        IntentFilter filter = new IntentFilter(Audio554085_PlaylistManager.BC_PLAYLIST_LOADED);
        filter.addAction(Audio554085_PlaylistManager.BC_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio554085_PlaylistManager.BC_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The answer arrives as one of the three broadcasts in the filter.
        startService(Audio554085_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so that a destroyed activity receives no further playlist broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Expands the section's playlist from its arrays, and saves it. */
    private void expandPlaylist() {
        // A new playlist, whose id is this class's name, becomes the manager's current playlist
        // before the expand request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = getClass().getName();
        Audio554085_PlaylistManager.setCurrentPlaylist(builder.build());
        // The action is the manager's prefix plus action.EXPAND. The explicit service class means
        // only the manager receives it.
        Intent intent = new Intent(Audio554085_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio554085_PlaylistManager.class);
        // These extras carry the resource ids of the four arrays, not their contents.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio554085_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio554085_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio554085_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio554085_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Asks for the expanded list to be saved under PLAYLIST_FILE, the same file onCreate
        // loads.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED leads to an expansion. Both LOADED and EXPANDED take the manager's
            // current playlist, and a null current playlist changes nothing.
            if (Audio554085_PlaylistManager.BC_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio554085_PlaylistManager.getCurrentPlaylist() != null) {
                // The adapter gets the same playlist object that onItemClick reads taps from.
                playlist = Audio554085_PlaylistManager.getCurrentPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    /** Looks up the tapped track's info. */
    @Override
    public void onItemClick(int position) {
        // Before any playlist arrives, or when getItem gives null for the position, the tap does
        // nothing and no dialog appears.
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        // The progress dialog is shown before any work starts, so the removeDialog at the end of
        // each path has a dialog to close.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // For a live stream, the page at the item's uri is loaded, and StreamInfoListener receives
        // the outcome.
        if (item.stream.isLive()) {
            new PageLoader(new StreamInfoListener(this, item)).load(item.uri);
            return;
        }
        // This is the path AudioCacheMap.fileFor derives from the uri; only whether the file
        // exists there is checked.
        final File downloaded = new File(AudioCacheMap.fileFor(item.uri));
        if (!item.isLocalAsset() && !downloaded.exists()) {
            // A remote file that isn't downloaded: nothing to read here.
            mainHandler.post(new NoTagsRunnable(this, item));
            return;
        }
        // Tags are read on a fresh thread for each tap, so file I/O stays off the main thread.
        new Thread(new TagReader(item, downloaded)).start();
    }

    /** Reads a file's tags off the main thread, and shows them on it. */
    private final class TagReader implements Runnable {
        private final AudioItem item;
        private final File downloaded;

        TagReader(AudioItem item, File downloaded) {
            this.item = item;
            this.downloaded = downloaded;
        }

        @Override
        public void run() {
            try {
                // A local asset is opened from the app's assets under the playlist's folder; any
                // other item is read from its downloaded file.
                final TrackInfo info = !item.isLocalAsset() ? TrackInfo.fromUri(downloaded.getPath())
                        : TrackInfo.fromAsset(getAssets().openFd(item.assetPath(playlist.folder)));
                // The result is posted to the main thread, because FileInfoListener works with
                // dialogs and views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new FileInfoListener(Audio554085.this, item).onTrackInfo(info);
                    }
                });
            } catch (IOException | RuntimeException e) {
                // Either an IOException or a RuntimeException from opening or reading the file
                // ends in the failure toast.
                mainHandler.post(new TrackInfoFailureRunnable(Audio554085.this));
            }
        }
    }

    /** Shows a live stream's status once its page is loaded, and keeps a page it can't read. */
    static final class StreamInfoListener implements PageLoader.ResultListener {

        StreamInfoListener(Audio554085 activity, AudioItem audioItem) {
            this.audio = activity;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            // Hands the loaded status to showTrackInfo, which shows the info dialog.
            Audio554085.showTrackInfo(audio, item, loadResult);
        }

        @Override
        public final void onHtml(String htmlData, int loadError) {
            // Only a page in no status format, or with a field that isn't a number, is kept on the
            // activity; other codes leave lastBadHtml as it was.
            if (loadError == PageLoader.ERROR_NUMBER || loadError == PageLoader.ERROR_FORMAT) {
                audio.lastBadHtml = htmlData;
            }
        }

        /**
         * Both fields are set once, in the constructor.
         */
        Audio554085 audio;
        AudioItem item;
    }

    /** Shows a file's tags. */
    static final class FileInfoListener implements TrackInfoListener {

        FileInfoListener(Audio554085 activity, AudioItem audioItem) {
            this.audio = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Closes the progress dialog before the info dialog is shown with the new track
            // details.
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio554085.clearTrackInfo(this.audio);
            this.audio.trackInfoTitle = item.title;
            // A null trackInfo leaves artist, album and year empty, and so hides those sections.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }

            // A file has no stream status, so the status section is hidden.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // Updates the view only if the dialog was built earlier. On the first show the view is
            // null, so this returns; onCreateDialog then builds the view and onPrepareDialog fills
            // it.
            Audio554085.fillTrackInfo(this.audio);

            audio.showingTrackInfo = true;

            Audio554085.refreshTrackInfo(this.audio);
            audio.showDialog(DIALOG_TRACK_INFO);
        }

        AudioItem item;

        private Audio554085 audio;
    }

    /** Shows a track that has no tags to read: its title and description. */
    static final class NoTagsRunnable implements Runnable {

        NoTagsRunnable(Audio554085 activity, AudioItem audioItem) {
            this.audio = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Scrolling happens before the fields are set. Because only the scroll position
            // changes, the order does not matter.
            Audio554085.clearTrackInfo(this.audio);
            Audio554085.refreshTrackInfo(this.audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio554085.fillTrackInfo(this.audio);
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);

        }

        AudioItem item;

        private Audio554085 audio;
    }

    /** Tells that the track info could not be read. */
    static final class TrackInfoFailureRunnable implements Runnable {

        TrackInfoFailureRunnable(Audio554085 activity) {
            this.audio = activity;
        }

        @Override
        public final void run() {

            // The progress dialog is closed first so the toast is not hidden behind it.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // Only this message appears; the trackInfo fields keep whatever they held before.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

        }

        private Audio554085 audio;
    }

    /** Shows a live stream's title with its status. */
    static void showTrackInfo(Audio554085 audio, AudioItem item, LoadResult result) {
        audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        clearTrackInfo(audio);
        // Two separators put a blank line between the item title and the stream title.
        String newLine = System.getProperty("line.separator");
        audio.trackInfoTitle = item.title;
        // The result is compared with LoadResult.empty() by identity. For example, a result whose
        // stream title is Live set turns the title Radio into Radio, a blank line, then Live set.
        // An empty result leaves the title alone and the status empty.
        if (result != null && result != LoadResult.empty()) {
            if (result.getStreamTitle().length() > 0) {
                audio.trackInfoTitle += newLine + newLine + result.getStreamTitle();
            }
            // A nonzero onlineFlag picks the online string. Listener counts, peak, maximum and
            // bitrate follow, one per line.
            audio.trackInfoShoutcast = audio.getString(result.onlineFlag != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + audio.getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners) + newLine
                    + audio.getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                    + audio.getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                    + audio.getString(R.string.metadata_bitrate, result.bitrate);
        }
        audio.trackInfoDescription = item.description;
        fillTrackInfo(audio);
        audio.showingTrackInfo = true;
        refreshTrackInfo(audio);
        audio.showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Fields are reset to empty strings rather than null; fillSection hides either one.
     */
    static void clearTrackInfo(Audio554085 audio) {
        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = "";
    }

    /** Puts the track info into the info dialog's view, hiding the sections that are empty. */
    static void fillTrackInfo(Audio554085 audio) {
        View view = audio.trackInfoView;
        // There is no view until the dialog has been created once; onPrepareDialog fills it when
        // the dialog is first shown.
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(audio.trackInfoTitle);
        fillSection(view, audio.trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        fillSection(view, audio.trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
        fillSection(view, audio.trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
        fillSection(view, audio.trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        fillSection(view, audio.trackInfoDescription, R.id.description_heading, R.id.description_line,
                R.id.description_text);
    }

    private static void fillSection(View view, String value, int headingId, int lineId, int textId) {
        // For example, an empty year sets the heading, the line and the text all to GONE.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView text = view.findViewById(textId);
        // The text is set even when hidden, so an earlier track's value is never left behind.
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** Scrolls the info dialog back to its top. */
    static void refreshTrackInfo(Audio554085 audio) {
        if (audio.trackInfoView != null) {
            audio.trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The view is kept so fillTrackInfo can reach it. In this class only the progress
            // dialog is removed, so later shows reuse this dialog and this view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Built again after each removeDialog, because removing a dialog discards it.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every show, including the first one after creation, so the fields set before
        // showDialog reach the view.
        if (id == DIALOG_TRACK_INFO) {
            fillTrackInfo(this);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // This screen offers no context menu.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The status bar keeps the theme's colour.
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // No toolbar image gives a swatch here.
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The up arrow is shown only when some class named in activity_000_classes can be loaded.
        return sActivityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // Not a detail screen, so up starts the first loadable parent with CLEAR_TOP and then
        // finishes this screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // ParentHelper.firstParent tries these class names in order.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554085_activity_title);
    }
}
