/*
 * Shows a playlist of audio tracks in a RecyclerView under a bottom control bar with play, pause,
 * previous, next, shuffle and repeat buttons, a seek bar and time labels. Playback goes through
 * AudioService and downloads through AudioCacheService. onStart binds both services and registers
 * local broadcast receivers, and onStop unbinds and unregisters them, so every service call checks
 * for a null reference first. A playlist that can't be expanded is built at once from resource
 * arrays. An expandable one is loaded, expanded and saved by Audio554060_PlaylistManager, which
 * passes it back through its static current playlist and a broadcast. Row context menus set
 * ringtones behind a permission flow, share, download and control playback, and shuffle and repeat
 * modes are stored in shared preferences.
 */
package com.dorlelia.gustavilimabz;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio554060 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    private static boolean sFirstRun = true;

    /**
     * Static parent helper shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached under DEFAULT_THEME.
     */
    private static AndromoActivity.ParentHelper sActivityHelper = new AndromoActivity.ParentHelper();

    /**
     * Registered in onStart and unregistered and nulled in onStop, so null means not registered;
     * the two fields below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; all three receivers register through it, so they only see broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the binder in AudioServiceConnection.onServiceConnected and cleared only in
     * onDestroy; it is null until the first bind completes, which is why nearly every use is
     * null-checked.
     */
    private AudioService audioService;

    /**
     * True once the connection callback has run and false again after onServiceDisconnected or
     * onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called but before the connection arrives; onStop unbinds if either
     * flag is set, so a bind still in progress is released too, and onStart binds only when both
     * are false.
     */
    private boolean bindRequested = false;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh item only while the options menu keeps it, that is when needRefreshAction
     * was true at menu creation; otherwise it is null and spinner calls do nothing visible.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner later when it sees this flag. Saved and restored across recreation.
     */
    private boolean refreshSpinning;

    /**
     * Decides whether the refresh menu item is kept; it follows playlistExpandable, because only
     * an expandable playlist can be refreshed.
     */
    private boolean needRefreshAction;

    /**
     * The list the adapter shows; it may be replaced by the service's own copy on bind or by a
     * playlist the manager has loaded or expanded.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private DataSourceType dataSourceType = DataSourceType.STREAM;

    private TextView trackTitleView;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing, so it can be saved in
     * instance state and compared with the no_track placeholder.
     */
    private String statusText;

    /**
     * String resource id for the app name, used in share text when nothing is playing; -1 means
     * onCreate has not resolved it yet.
     */
    int fallbackNameId = -1;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context
     * menu, and shareMenuEnabled gates the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    private View trackInfoView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * Toggled by the blink runnable each tick so the current time alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Set true when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Starting values are replaced by applyThemeColors in onCreate; the mode icon updaters read
     * these two fields to tint the shuffle and repeat buttons.
     */
    private int primaryColor = -536870913;

    private int accentColor = -536870913;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * A single Toast reused by showToast, so quickly repeated mode messages replace each other
     * instead of queuing.
     */
    private Toast toast = null;

    /**
     * Looks the view up lazily and keeps it; if the layout lacks the view, the text is silently
     * dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view check so the title survives into saved state even
     * when the view isn't found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present; for example title
     * "Song", no artist, album "Live" and year "1999" gives "Song (Live, 1999)". Active items get
     * their uri appended after a space, and an item without a title falls back to its uri. The
     * text is always wrapped in the listening_to format string, so the result is that string even
     * for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of the three fields is
                // non-empty, so a bare title such as "Song" stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title;
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }

                if (item.isActive()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A titleColor of -1 means no swatch color; otherwise it is stored and painted on the bottom
     * control bar. bodyColor goes to applyThemeColors, where -1 means the color is taken from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isParentReachable(this, DEFAULT_THEME);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554060_activity_title);
    }

    /**
     * The audio_main layout must provide the music_controls stub, the recycler and contentAdLayout
     * that onCreate looks up; onCreate reaches recyclerView without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overriding without calling super means the base activity's handling of this callback never
     * runs.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are ignored;
     * any other position starts playback through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry carries the row position as its item id and the action as its group id,
     * which onContextItemSelected decodes: 6 is track info, 1 to 4 are ringtone, notification,
     * alarm and share, and 11 to 19 are download and playback actions. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone can only be set on a device that reports a phone type, so the entry is
            // hidden on devices without telephony.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                addPlayerAndCacheItems(menu, position, item);
            }
        }
    }

    /** Adds the playback and download entries that can act on the row. */
    private void addPlayerAndCacheItems(ContextMenu menu, int position, AudioItem item) {
        // A row counts as current only when the service holds the same playlist and that row is
        // its current index; the pause, resume and stop entries depend on this.
        boolean currentRow = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        boolean paused = currentRow && audioService.isPaused();
        // The current row that is playing gets Pause (16); otherwise, with the service bound, the
        // row gets Resume (15) if it is the paused current track and Play (14) if not.
        if (currentRow && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (audioService != null) {
            menu.add(paused ? 15 : 14, position, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        if (currentRow && !audioService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind is offered for non-live items when the row is current, so the player can seek, or
        // when the cache service is bound, so saved progress can be reset.
        if (audioService != null && !item.stream.isLive() && (currentRow || audioCacheService != null)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // Live streams and items that can't be cached get no download entries.
        if (!item.isCacheable() || item.stream.isLive()) {
            return;
        }
        // With no cache service bound the status is treated as NONE, so the row falls through to
        // the two download entries.
        CacheItem.Status status = audioCacheService != null ? audioCacheService.getItem(item.uri).status : CacheItem.Status.NONE;
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (audioCacheService != null && audioCacheService.isItemCached(item.uri) && isCacheFileOnDisk(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 can't be a row position, so such items belong to other menus and go to
        // the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Show the track info of the selected item.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Changing system sounds needs the write-settings grant first;
                    // requestWriteSettings sends the user to the system screen, and
                    // onActivityResult continues into requestRingtoneSetting, which handles the
                    // storage permission and starts the service.
                    if (canWriteSettings()) {
                        requestRingtoneSetting(WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettings(WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSetting(WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, itemId);
                    }
                    else {
                        requestWriteSettings(WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSetting(WRITE_EXTERNAL_STORAGE_REQUEST_ALARM, itemId);
                    }
                    else {
                        requestWriteSettings(WRITE_EXTERNAL_STORAGE_REQUEST_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // buildNowPlayingText always returns the listening_to string, so this
                            // picks nowPlaying unless that format string comes out empty.
                            String text = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getDefaultName(this, fallbackNameId))
                                    : nowPlaying;
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // Download and then play: the cache service is given a PendingIntent that starts
            // AudioService with the track index, playlist id, manager prefix, title and a second
            // PendingIntent to reload the saved playlist, so playback can start when the download
            // ends even if this activity is gone.
            case 11:
                // Download the item and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                        // Extras are not part of PendingIntent matching, and flag 0 keeps an
                        // existing PendingIntent's extras, so each PendingIntent gets a fresh
                        // request code to avoid reusing an older one with another track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dorlelia.gustavilimabz.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dorlelia.gustavilimabz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorlelia.gustavilimabz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dorlelia.gustavilimabz.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dorlelia.gustavilimabz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554060_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorlelia.gustavilimabz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio554060_PlaylistManager.createLoadIntent(this, "Audio554060_playlist.json");
                        playIntent.putExtra("com.dorlelia.gustavilimabz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service with the uri,
                            // the autoplay flag and the play PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dorlelia.gustavilimabz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the item.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                        // Plain download: through the bound service if present, or by starting it
                        // with a DOWNLOAD intent whose autoplay extra is false.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.dorlelia.gustavilimabz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the selection is consumed
                // and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Resume of the paused current track and Play of any row both restart through
            // playTrack with the row index.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and Stop act only when the row is the current track of the playlist the
                // service is playing, and the command goes to the service as an intent action.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the item to the start.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service, or by starting it with a
                        // DELETE intent for the item uri when it isn't bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dorlelia.gustavilimabz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorlelia.gustavilimabz.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to the ringtone, notification and alarm types, and the row
        // index comes from pendingTrackIndex stored by requestRingtoneSetting; the type is not
        // stored separately.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The ringtone type comes from the request code.
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, granted or not, including codes handled by
        // the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * These three codes serve both as the ringtone type selector and as the requestPermissions
     * request code, so they must stay distinct from other permission codes the base class handles.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE = 1;

    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION = 2;

    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_ALARM = 3;

    /**
     * -1 in either field means no request pending; both hold their values while a dialog, the
     * permission prompt or the settings screen is open.
     */
    private int pendingPermissionRequest = -1;

    private int pendingTrackIndex = -1;

    /**
     * Records the pending request, then either starts SetRingtoneService at once if storage write
     * is granted, or asks for the permission, showing a rationale dialog first when the platform
     * says one is due. The permission result arrives in onRequestPermissionsResult under
     * requestType as the request code.
     */
    private void requestRingtoneSetting(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        // Check if permission has already been granted.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Ask for permission.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog callback reads pendingPermissionRequest
                                        // rather than the parameter, so the request code is
                                        // whatever is pending when the user presses OK.
                                        Audio554060.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Permission already granted: the service starts right away and pending state is
            // cleared, since no callback will follow.
            switch (requestType) {
                case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen that lets the user allow this package to modify settings; the
     * outcome is checked in onActivityResult under WRITE_PERMISSION_REQUEST, and Cancel or
     * dismissing the dialog drops the pending request.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        // Ask the user to allow modifying the system settings.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dorlelia.gustavilimabz"));
                                startActivityForResult(intent, WRITE_PERMISSION_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request code for the write-settings screen; it goes through startActivityForResult, separate
     * from the permission request codes.
     */
    private static final int WRITE_PERMISSION_REQUEST = 50;

    /**
     * The settings screen's result code is not used; canWriteSettings is checked again instead. On
     * success with a request still pending, the flow goes on to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSetting(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set by cacheServiceConnection; null while the cache service is unbound, and cache-dependent
     * actions fall back to starting the service with intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Only cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheItemInfo;

    /**
     * Tracks the cache bind separately from the audio bind, because onStop unbinds each connection
     * on its own flag.
     */
    private boolean cacheServiceBound;

    /**
     * Order matters: the control bar is inflated before its buttons are looked up, the recycler
     * and layout manager exist before refreshList can set an adapter, and saved state is restored
     * before deciding how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain a broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio554060_activity_title);

        // Inflate bottom toolbar.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated layout root keeps the id from its own layout
            // instead of taking the stub's id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up play/pause buttons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up the other buttons.
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        // Get the recycler view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cache app name.
        if (fallbackNameId == -1) {
            fallbackNameId = AppNames.getDefaultNameId(this);
        }

        // Restore the track info state.
        boolean trackInfoRequested;
        // Restores the track info dialog state, title text and refresh flags; a saved pending info
        // item means a fetch was in progress, which counts as the track info being requested.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names a row to start once both the playlist and the service
            // are ready; -1 means none.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If loading or expanding, just wait until completed to populate the list.
        if (!Audio554060_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554060_track_types,
                    R.array.Audio554060_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists are read back from the saved JSON file with a one-day
                // maximum age, or 0 when the track info dialog was open or being fetched; a
                // PLAYLIST_NOT_LOADED reply makes the receiver expand the list from resources.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested
                        ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Playlist is non-expandable. Populate it and refresh list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path and playlist id (this class's name) are what later comparisons such as
                // isSamePlaylist rely on; expandPlaylist builds the same values.
                builder.path = "Audio554060/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio554060_track_files,
                        R.array.Audio554060_track_titles,
                        R.array.Audio554060_track_descriptions,
                        R.array.Audio554060_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio554060_track_types,
                        R.array.Audio554060_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If expanding, then start the refresh spinner
            // so it will spin while the list is expanding.
            if (Audio554060_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make the Android control the audio volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, findViewById(R.id.contentAdLayout));

        // getSystemService returns the WindowManager for this activity's window, and the display
        // can be null, hence the check.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1); // -1 resolves the color from the toolbar theme.
    }

    /**
     * The share item is forced into the toolbar with an icon when enabled and removed otherwise;
     * the refresh item survives only for refreshable playlists, and a spinner requested earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Use menuInflater to inflate the menu.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh menu item only if the playlist can be refreshed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start with the spinner rotating if action is not ready.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens; any shuffle mode other than SEQUENTIAL checks the "on" entry, and repeat
     * defaults to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Check the current shuffle mode and repeat mode.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Now call default implementation.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expanding so the new list can scroll back to
                // it in refreshList.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle entries report handled as false, so the base class also receives
                // these selections.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries count as handled only when a playlist exists, even though
                // setRepeatMode would also run without one.
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Jumps to the service's current index only when it is playing this playlist and
                // has a track; otherwise a toast says there is none.
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio554060.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // The share text prefers the service's current title, skipping the no_track
                // placeholder, and appends the uri of an active item; without a service track it
                // is built from this list's current item, and finally from the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getTrackTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isActive()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Fall back to the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string
                            .listening_to, AppNames
                            .getDefaultName(this, fallbackNameId));
                }

                // Start an intent to share the current activity
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Return true if handled, otherwise call default implementation.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container that onCreate filled.
        super.onDelayedAdLoad();
        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saving the list position here means the scroll position and current track are stored
        // whenever the activity leaves the foreground.
        super.onPause();

        // Save the list position.
        saveListPosition();

        // Flag that we are not retaining any instance data.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys must match the ones read in onCreate exactly. The dialog's scroll offset is read from
     * its live view only while the track info dialog is showing; otherwise the last stored offset
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A running track info task is cancelled so it can't report back; the service reference is
     * dropped here, while unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        // Free up the service reference.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Written by onToolbarSwatchReady when a swatch color arrives.
     */
    private int toolbarColor;

    private static final String DEFAULT_THEME = "material";

    /**
     * With -1 the primary color comes from the toolbar theme, and if that theme attribute can't be
     * resolved the previous primaryColor stays. The accent is the theme color blended with the
     * primary, or just the primary when no theme is found. Play, pause, previous, next and the
     * time and title texts get the primary color; the shuffle and repeat icons get the accent
     * until updateModeIndicators retints them by mode.
     */
    private void applyThemeColors(int toolbarColor) {
        // Get the primary color from the toolbar theme unless one is given.
        if (toolbarColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                toolbarColor = ThemeUtils.extractPrimary(ThemeUtils.loadThemeColor(this, toolbarThemeRes));
                this.primaryColor = toolbarColor;
            }
        }
        else {
            this.primaryColor = toolbarColor;
        }

        // Set the accent color.
        this.accentColor = this.primaryColor;
        int toolbarThemeRes = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.accentColor = ThemeUtils.blendColor(ThemeUtils.loadThemeColor(this, toolbarThemeRes), this.primaryColor);
        }

        // Adjust audio control colors.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /*
     * Populate the view.
     */
    private void refreshList() {
        // The first call creates the adapter and later calls only swap the playlist, so row views
        // are reused; the saved scroll position is applied both times.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554060));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start any pending auto-play once the service is available.
        if (this.playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play there is nothing more to do, and autoPlayPending
                // keeps its current value.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Undoes what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache status task, unbinds both services, unregisters the
     * receivers and forgets cached views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist for expandable playlists.
        if (playlistExpandable && !Audio554060_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop getting the status of downloaded items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service, also when its bind has not completed yet.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Receive no further broadcasts.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The seek bar reference is cleared so the progress updater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh button spinner.
        stopRefreshSpinner();
    }

    /**
     * Back from the stopped state, an expandable playlist is refreshed by the manager's recorded
     * status: EXPANDED triggers a new expansion and SAVED reloads the file with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio554060_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the audio and cache services only when neither a bind nor a pending bind exists,
     * registers the three receivers, then syncs the controls; until onServiceConnected runs the
     * controls show the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get any data source type preference.
        dataSourceType = PodcastPreferences.getDataSourceType(this);

        // Bind to the service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            String audioServiceAction = "com.dorlelia.gustavilimabz.audio.action.START";
            Intent intent = new Intent(audioServiceAction, null, Audio554060.this, AudioService.class);
            // Player type 0 is also sent by the play button and the download-and-play intent.
            intent.putExtra("com.dorlelia.gustavilimabz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            // Both binds share the same guard, so the cache service is bound only together with a
            // new audio bind.
            bindService(new Intent("com.dorlelia.gustavilimabz.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Receive broadcasts for updating the interface.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorlelia.gustavilimabz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorlelia.gustavilimabz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorlelia.gustavilimabz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorlelia.gustavilimabz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorlelia.gustavilimabz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorlelia.gustavilimabz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorlelia.gustavilimabz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Sync the state of the controls.
        updateSeekBarAndControls();
    }

    /**
     * The status task currently running, or null; onStop cancels it and clears the field so the
     * next connection can start a new one.
     */
    private PlaylistTrackStatusTask cacheTask;

    /** Starts getting the status of downloaded items once both services are bound. */
    private void startCacheTask() {
        // Needs both services, and both connection callbacks call this, so whichever service
        // connects second starts the task; the null check prevents a second task while one runs.
        if (cacheTask == null && audioService != null && audioCacheService != null) {
            cacheTask = new PlaylistTrackStatusTask();
            cacheTask.host = this;
            cacheTask.execute();
        }
    }

    /**
     * Computed from the track type and file resource arrays and restored from saved state; it
     * decides whether the manager handles the list and whether it is saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Asks the manager service to read the saved JSON playlist, passing maxAge in milliseconds;
     * the reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        String action = "com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Audio554060_PlaylistManager.class);
        intent.putExtra("com.dorlelia.gustavilimabz.PlaylistManager.extra.FILENAME", "Audio554060_playlist.json");
        intent.putExtra("com.dorlelia.gustavilimabz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager reads the static current playlist, so it is set before startService. It gets the
     * path, modes and id from the builder and the resource array ids as extras, and it is asked to
     * save after expanding; its PLAYLIST_EXPANDED or ERROR broadcast stops the spinner.
     */
    private void expandPlaylist() {
        // Expand the playlist.
        String action = "com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, getApplicationContext(), Audio554060_PlaylistManager.class);

        // Build the playlist to be expanded.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio554060/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio554060_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dorlelia.gustavilimabz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554060_track_files);
        intent.putExtra("com.dorlelia.gustavilimabz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554060_track_titles);
        intent.putExtra("com.dorlelia.gustavilimabz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554060_track_descriptions);
        intent.putExtra("com.dorlelia.gustavilimabz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554060_track_types);
        intent.putExtra("com.dorlelia.gustavilimabz.PlaylistManager.extra.FILENAME", "Audio554060_playlist.json");
        intent.putExtra("com.dorlelia.gustavilimabz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the refresh button spinner.
        startRefreshSpinner();
    }

    /**
     * A ProgressBar as the action view shows the spinner; with no menu item yet, refreshSpinning
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            pending = false;
        }
        else {
            // Start spinning once the menu item exists.
            pending = true;
        }
        refreshSpinning = pending;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /*
     * Hand a loaded or expanded playlist to the audio service, keeping the current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service's list doesn't match, the new list must still be the same
                // logical playlist, or the service is left untouched. The current index is then
                // carried over: if the service's index no longer points at its current item, the
                // item is searched for in the new list, first by item and then by uri. For
                // example, a track at index 3 that now sits at index 5 makes 5 the current index.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Search the new playlist for the service's current item.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Update the playlist state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // If the service had no playlist yet, the new one is handed over without any index
            // matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current playlist
     * while keeping the repeat and shuffle modes from preferences, sync it into the service and
     * refresh the list. NOT_LOADED falls back to expanding from resources, and an expansion error
     * only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save current state.
                boolean needToResetShuffle = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio554060_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update playlist adapter to reflect changes.
                    refreshList();

                    // Update shuffle mode and repeat mode indicators.
                    updateModeIndicators();

                    // The loaded list is written back through the manager so it is stored with the
                    // current modes.
                    savePlaylist();

                    if (needToResetShuffle) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the player UI.
                    updateSeekBarAndControls();

                    // Start the blinking timer if paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinkTimer();
                    }
                }
            }
            else if ("com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save current state.
                boolean needToResetShuffle = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio554060_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update playlist adapter to reflect changes.
                    refreshList();

                    // Update shuffle mode and repeat mode indicators.
                    updateModeIndicators();

                    // No save here: the expand request asked the manager to save after expanding.
                    if (needToResetShuffle) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh button spinner.
                stopRefreshSpinner();
            }
            else if ("com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that isn't a
                // PlaylistStatus constant.
                String playlistStatus = intent.getStringExtra("com.dorlelia.gustavilimabz.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh button spinner.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created on the thread that constructs the activity, so posted runnables run on its main
     * looper; the track info callbacks use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();

    /**
     * These track info fields are filled by showTrackInfo, shown by onPrepareDialog and saved
     * across recreation; the scroll offset is restored after layout.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info was requested; set before showDialog and consumed by onPrepareDialog,
     * which starts the matching fetch.
     */
    AudioItem pendingInfoItem;

    InfoTask infoTask;

    /**
     * When a live item's uri equals this value, onPrepareDialog skips the network fetch and shows
     * only the item's own data; volatile because it may be read from other threads.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog should be shown; OK and cancel clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Clears the task state at once, then posts the UI work so it runs on the main looper whatever
     * thread the callback uses. A non-empty result adds the stream title after a blank line and
     * builds status, listener, peak, maximum and bitrate lines; otherwise only the item's title is
     * shown. Artist, album and year are blanked, which hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String extra;
                    if (result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = result.getStreamTitle().length() > 0
                                ? item.title + newLine + newLine + result.getStreamTitle()
                                : item.title;
                        extra = getString(result.onlineFlag != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        extra = "";
                    }
                    trackInfoShoutcast = extra;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Removes the progress dialog when it is shown with no pending item, for example after
     * recreation.
     */
    private class NoPendingItemRunnable implements Runnable {
        public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Needs a bound cache service and a non-empty uri, then checks whether the file at the
     * service's cache path for that uri exists.
     */
    private boolean isCacheFileOnDisk(String fromUri) {
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getCacheFilePath(fromUri)).exists();
    }

    /**
     * Used when an asset can't be opened; it shows the info dialog with an empty result, so only
     * the title and description appear.
     */
    private class AssetFailureRunnable implements Runnable {
        AudioItem item;
        AssetFailureRunnable(AudioItem item) {
            this.item = item;
        }
        public void run() {
            showTrackInfo(item, LoadResult.empty());
        }
    }

    /**
     * The item captured at construction, not the one the task passes in, is what showTrackInfo
     * displays; FileInfoCallback below works the same way.
     */
    private class StreamInfoCallback implements ProgressDialogInfoTaskCallback {
        AudioItem item;

        StreamInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void setPendingItem(InfoTask task, AudioItem item) {
            pendingInfoItem = item;
        }

        @Override
        public void setResult(InfoTask task, LoadResult result) {
            showTrackInfo(item, result);
        }
    }

    private class FileInfoCallback implements ProgressDialogInfoTaskCallback {
        AudioItem item;

        FileInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void setPendingItem(InfoTask task, AudioItem item) {
            pendingInfoItem = item;
        }

        @Override
        public void setResult(InfoTask task, LoadResult result) {
            showTrackInfo(item, result);
        }
    }

    /**
     * The track info dialog inflates its view on creation and keeps it in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; OK or cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                dialog = getTrackInfoDialog;
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates a fresh one and onPrepareDialog starts a new fetch.
                getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every show. For track info it fills each section and hides its heading, divider and
     * text when the value is empty. For the progress dialog it starts the fetch that suits the
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    final ScrollView scrollView;

                    // Set up the title.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Set up the artist.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up the album.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up the year.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up the shoutcast info.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set up the description.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the saved scroll position.
                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams use a stream info task unless their uri equals lastBadHtml, in
                    // which case the dialog shows the item's own data without fetching.
                    if (item.stream.isLive()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingInfoItem = item;
                            StreamInfoCallback infoTaskCallback = new StreamInfoCallback(item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoTaskCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        pendingInfoItem = item;
                        FileInfoCallback infoTaskCallback = new FileInfoCallback(item);
                        // Bundled assets are opened from the playlist folder, e.g. folder "music"
                        // and uri "a.mp3" give "music/a.mp3"; with no folder the uri is used as
                        // is. Other files go to a file info task by uri.
                        if (item.isLocalAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskCallback);
                            infoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                String filePath = folder == null || "".equals(folder) ? fileName
                                        : folder + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new AssetFailureRunnable(item));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileInfoTask = new FileInfoTask(infoTaskCallback);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item the progress dialog is removed through a posted
                    // runnable, after the current show call has finished.
                    if (mainHandler != null) {
                        mainHandler.post(new NoPendingItemRunnable());
                    }
                }
                break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the one Toast instance gets new text and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Brings each cache entry's state in line with the file system, network and player in the
     * background. Pinned items lose their flag unless on Wi-Fi with the file present, downloaded
     * items are flagged or reset to NONE, queued items start downloading when auto-download is
     * allowed, and stale PLAYING or STREAMING states become STOPPED. The current item gets
     * STREAMING, PLAYING or PAUSED. The result tells onPostExecute whether the list needs
     * redrawing.
     */
    final class PlaylistTrackStatusTask extends AsyncTask<Void,Void,Boolean> {
        Audio554060 host;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (host.playlist != null && host.audioCacheService != null) {
                boolean isOnWifi = NetworkUtil.isWifi();
                boolean useMobileData = NetworkUtil.isAutoDownloadAllowed();
                if (host.audioService != null) {
                    boolean playingThisList = host.playlist
                            .isSamePlaylist(host.audioService.getPlaylist());
                    // A placeholder item stands in for the current one when the service plays
                    // another playlist, so playingThisList also guards every use of isPlayingItem.
                    AudioItem item = playingThisList
                            ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int n = host.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checking isCancelled on every row lets onStop end the loop early.
                        if (this.isCancelled()) break;
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String id = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrackAs(item);
                            if (host.audioCacheService.containsItem(id)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(id);
                                if (cacheItem.pinned) {
                                    if (!(isOnWifi && host.isCacheFileOnDisk(id))) {
                                        // Update the current cached flag.
                                        host.audioCacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isOnWifi && host.isCacheFileOnDisk(id)) {
                                        host.audioCacheService.setItemFlag(id, true);
                                    }
                                    else {
                                        host.audioCacheService.setItemStatus(id, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // Start any queued downloads.
                                CacheItem.Status status = cacheItem.status;
                                // A queued item starts downloading only when
                                // NetworkUtil.isAutoDownloadAllowed() is true and the item can be
                                // cached and isn't live; any other status goes on to the stale
                                // playing-state check.
                                if (useMobileData && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.stream.isLive()) {
                                        host.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else {
                                    // Reset any tracks that claim to be playing when stopped.
                                    if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                            && (!playingThisList || !isPlayingItem)) {
                                        host.audioCacheService.setItemStatus(id, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (playingThisList && isPlayingItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemStatus(id, CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        host.audioCacheService.setItemStatus(id, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(id, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the pinned and downloaded checks run,
                    // since nothing can be known about playback.
                    int n = host.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (this.isCancelled()) break;
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String id = audioItem.uri;
                            if (host.audioCacheService.containsItem(id)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(id);
                                if (cacheItem.pinned) {
                                    if (!(isOnWifi && host.isCacheFileOnDisk(id))) {
                                        // Update the current cached flag.
                                        host.audioCacheService.setItemFlag(id, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isOnWifi && host.isCacheFileOnDisk(id)) {
                                        host.audioCacheService.setItemFlag(id, true);
                                    }
                                    else {
                                        host.audioCacheService.setItemStatus(id, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never redraws, and the adapter is refreshed only when at least one
            // cache entry changed.
            if (!this.isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Reschedules itself every 1000 ms on the seek bar while the service is playing, and stops
     * when playback stops or when onStop clears seekBar; a position of -1 shows "0:00".
     */
    private Runnable seekProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekProgressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Shuffle and repeat modes live in a file shared by name, so any activity using this name sees
     * the same modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.dorlelia.gustavilimabz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored; valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when the
     * load returns null. getShuffleMode below follows the same order with SEQUENTIAL last.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * getPreferences uses a file private to this activity; the default 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when there is none such as with an empty list, along
     * with the playlist's player state and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save the current list position for restoring after rotation.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks for track 0 to start once the service and playlist are ready; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Row index from the AutoPlayTrack intent extra; consumed once by refreshList or
     * onServiceConnected and then set back to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * This stops the blink and leaves the time visible. startBlinkTimer is the one that starts
     * blinking.
     */
    private void stopBlinking() {
        // Acts only when the timer exists and the time view has already been looked up; the view
        // is made visible so blinking never stops on the hidden phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it before zeroing it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The gate for most playback UI: the service must be bound, this activity must have a
     * playlist, and the service must hold the same logical playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible; playing counts only when the service is on this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each tick flips the current time between visible and invisible; the tick interval is set
     * inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Update the player UI based on the current state of the service.
     */
    private void updateSeekBarAndControls() {
        // When the service plays this playlist the seek bar is enabled and filled from its
        // duration and position, the title is refreshed only if missing or still the no_track
        // placeholder, and progress updates are scheduled while playing. Otherwise the controls
        // are reset to the idle state and the rows are redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only on user drags and only when the service is still on this
                // playlist; the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }
                });

                // Update button states.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Update button states.
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Update the adapter to mark the disabled rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores all broadcasts while the service plays a different playlist. STATE_CHANGED updates
     * buttons, blinking and title by player state, then redraws the rows; valueOf throws if the
     * state extra is missing or unknown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts not intended for this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorlelia.gustavilimabz.broadcast.STATE_CHANGED".equals(action)) {
                final String playerState = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.STATE");
                intent.getIntExtra("com.dorlelia.gustavilimabz.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(playerState)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the track title unless it already shows "no track".
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                        break;
                    }
                    default:
                        break;
                }

                // Update the adapter to mark the disabled rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorlelia.gustavilimabz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.dorlelia.gustavilimabz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.dorlelia.gustavilimabz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the placeholder. While stopped and the title isn't the
                // placeholder, new text is replaced by an empty string, so a title cleared by a
                // stop stays empty; if the title is the placeholder, the new text is shown.
                String nowPlaying = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Keep the title cleared while stopped.
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dorlelia.gustavilimabz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorlelia.gustavilimabz.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title.
                String error = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlelia.gustavilimabz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dorlelia.gustavilimabz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * From API 23 (M) changing system settings needs a user grant that Settings.System.canWrite
     * reports; earlier versions have no such grant and return true.
     */
    private boolean canWriteSettings() {
        boolean result;

        // From Android 6.0 WRITE_SETTINGS has to be granted by the user.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * PHONE_TYPE_NONE, as reported on devices without telephony, means no phone; if no
     * TelephonyManager is available the device is assumed to have one.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            hasService = true;
        }
        return hasService;
    }

    /**
     * Before starting SetRingtoneService it checks mounted external storage, a playlist, a valid
     * row and a non-live item, and needs a phone only for TYPE_RINGTONE. Each failed check shows
     * its own toast. The service gets the item, the playlist folder and the ringtone type.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (!item.stream.isLive()) {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.dorlelia.gustavilimabz.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.dorlelia.gustavilimabz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.dorlelia.gustavilimabz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(service);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String text = getRingtoneTypeLabel(ringtoneType);
                        text = getString(R.string.unable_to_set_live_stream, text);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getRingtoneTypeLabel(ringtoneType);
            text = getString(R.string.unable_to_set_no_external_storage, text);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the button value; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Kept in a field because unbindService must get the same connection object that was passed to
     * bindService.
     */
    private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();

    private final class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and its get result is null-checked
            // below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Set up the UI.
            updateSeekBarAndControls();

            // Start the blinking timer if paused.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinkTimer();
            }

            // If the service already holds this same playlist with tracks, the activity adopts the
            // service's copy so both share current index and state. If the service has no playlist
            // or an empty one, it gets this one. A different non-empty playlist in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has this playlist; use the service's copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // No existing service list. Give the service this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Start any pending auto-play.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file, calls mergeAndDelete with this activity's own cache
            // file name, and then tries to start the status task.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio554060_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheItemInfo = null;
        }
    };

    /**
     * OFF shows the plain repeat icon in the accent color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in primaryColor through the final color filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeat) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores it under
     * REPEAT_MODE, where loadRepeatMode reads it first; the toast shows only for non-empty
     * messages.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save the setting.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL resets the
     * drawable and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            // Turning shuffle on reorders the local list right away; turning it off only changes
            // the mode field.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // The service list is shuffled on its own only when its tracks differ from the local
            // list, so a list holding the same tracks is not shuffled twice.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // Do not shuffle the service playlist again if it has the same tracks.
                boolean shuffledAndExpanded = playlist != null
                        && servicePlaylist.hasSameTracks(playlist);
                if (!shuffledAndExpanded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);

        // Save the setting.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * Save the current playlist so it can be recreated later.
     */
    private void savePlaylist() {
        String action = "com.dorlelia.gustavilimabz.Audio554060.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Audio554060_PlaylistManager.class);
        intent.putExtra("com.dorlelia.gustavilimabz.PlaylistManager.extra.FILENAME", "Audio554060_playlist.json");
        Audio554060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The local current index moves even without a service, but playback needs both a row item
     * from the adapter and a bound service. The service gets this playlist and a play intent with
     * the index; if it isn't bound yet, the same intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio554060.this, audioService.getClass());
            intent.putExtra("com.dorlelia.gustavilimabz.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // Bind to the service if not bound yet.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Play resumes from the playlist's current index, or 0 without a playlist. Previous and next
     * go to the service when it plays this list and otherwise just move the local highlight. The
     * shuffle button toggles between the two modes, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        final int i = view.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorlelia.gustavilimabz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorlelia.gustavilimabz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    // Notify the adapter to change the highlight.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Notify the adapter to change the highlight.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // Cycle through the repeat modes.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}
