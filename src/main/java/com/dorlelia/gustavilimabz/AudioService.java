/*
 * Keeps one MediaPlayer for the current track of the held Playlist and drives it from start
 * commands (play, pause, stop, next, previous) and from bound callers. Each track start releases
 * the old player, then picks an asset descriptor, an existing cached file or the remote URI, and
 * prepares asynchronously. onPrepared then starts playback, and onCompletion advances the list or
 * stops. Every state change is copied into the playlist's playerState and sent as a local
 * STATE_CHANGED broadcast. A PLAY for a list not held here fires the intent's load PendingIntent
 * and waits until the playlist managers call onPlaylistLoaded or onPlaylistExpanded, which post
 * the list to the running instance's main thread.
 */
package com.dorlelia.gustavilimabz;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with the framework's MediaPlayer, and tells the screens of its
 * state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.dorlelia.gustavilimabz.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    /** The running service, which the playlist managers tell of newer playlists. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** The track that setPlaylist starts when auto start is on. */
    public int startIndex;

    private boolean autoStart;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release: pause, seek, position and duration check
     * it, because a player can exist before it is prepared.
     */
    private boolean prepared;
    /**
     * Id of the list a PLAY intent is waiting for. It is cleared when that list arrives, when its
     * load intent is cancelled, or when auto start is turned off.
     */
    private String pendingPlaylistId;
    private LocalBroadcastManager broadcastManager;
    /**
     * Posts to the main looper, so lists delivered from other threads are taken on the same thread
     * that runs onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The most recently created instance is the one deliver reaches.
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the shared reference in place, so deliver sees null from now on.
        running.clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when absent, in which case play falls back to the current or first track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held here: have it loaded, and play once it is handed over.
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                // Without a load intent, a PLAY for an unknown list does nothing.
                if (loadIntent != null) {
                    // Set before sending, so playlistArrived can recognize the list when it comes
                    // and play startIndex.
                    pendingPlaylistId = playlistId;
                    startIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent leaves nothing to wait for.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance reports false, the player is left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREV.equals(action)) {
            // When previous gives -1, the player is left as it is.
            if (playlist != null && playlist.previous() != -1) {
                startTrack();
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /** Tells a running service of a playlist read from its file. */
    static void onPlaylistLoaded(Playlist p) {
        deliver(p);
    }

    /** Tells a running service that the playlist p was expanded. */
    static void onPlaylistExpanded(Playlist p) {
        deliver(p);
    }

    private static void deliver(final Playlist p) {
        final AudioService service = running.get();
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(p);
                }
            });
        }
    }

    /**
     * A playing list waited for by a PLAY intent is taken and played; a newer copy of the held
     * list replaces it, keeping the current track.
     */
    private void playlistArrived(Playlist p) {
        // A list carrying the waited-for id is taken whole and auto-started at the startIndex set
        // by the PLAY intent.
        if (p.id != null && p.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setAutoStart(true);
            setPlaylist(p);
        } else if (playlist != null && p.size() > 0 && playlist.isSamePlaylist(p) && !playlist.matches(p)) {
            int index = p.indexOf(playlist.getCurrentItem());
            p.setCurrentIndex(index);
            // setState writes only into the held list, so the new copy must take over the live
            // state here.
            p.playerState = state;
            playlist = p;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list to play; with auto start on, plays its track startIndex. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (autoStart && p != null) {
            // Cleared before play, so a later setPlaylist only swaps the list.
            autoStart = false;
            play(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        // A waited-for list that arrives later is then treated as an update, not a start.
        if (!autoStart) {
            pendingPlaylistId = null;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /** Plays track index; a paused current track goes on where it was. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 2 plays track 2; with no valid current index it
            // plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only a prepared, paused player on the same index; every other case restarts the
        // track from scratch.
        if (state == PlayerState.Paused && prepared && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // Releasing first makes prepared false, so queries made while the new track prepares
        // report -1.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocalAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(afd);
                // MediaPlayer lets the caller close the asset descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                // Downloadable tracks play from their cache file when it exists; otherwise, as for
                // live streams, they play from the URI.
                File cached = item.isCacheable() ? new File(AudioCacheMap.fileFor(item.uri)) : null;
                player.setDataSource(cached != null && cached.exists() ? cached.getAbsolutePath() : item.uri);
            }
            setState(PlayerState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
            // Returns at once; onPrepared or onError follows on the player's callbacks.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, getTrackTitle(), message != null ? message : "")));
    }

    private void pause() {
        // A pause during preparing is ignored, and the track then starts as soon as it is
        // prepared.
        if (state == PlayerState.Playing && prepared) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track the list picks the next one; when it gives none, the service
        // stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("(" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void seekTo(int ms) {
        // Before preparation the seek is ignored, and no POSITION_CHANGED is sent.
        if (prepared) {
            player.seekTo(ms);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public boolean hasTrack() {
        // A Stopped service has no track, even while the list still has a current item.
        return state != PlayerState.Stopped && getCurrentItem() != null;
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isPlaying() && item != null && item.stream.isLive();
    }

    public int getPosition() {
        // -1 while no prepared player exists.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length, or -1 when unknown, as for a live stream. */
    public int getDuration() {
        AudioItem item = getCurrentItem();
        return prepared && item != null && !item.stream.isLive() ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, repeat is reported as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return state;
    }
}
