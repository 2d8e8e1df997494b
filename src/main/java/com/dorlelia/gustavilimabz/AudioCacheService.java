/*
 * Runs an Android service that keeps one current audio cache map, starts downloads into it, and
 * persists its index through separate saver and loader services. Public calls such as
 * startDownload, deleteCache and selectCache act on the current map. Four inner receivers take the
 * local broadcasts of the downloader, saver, loader and updater and turn them into status changes,
 * pending-set cleanup and re-broadcasts under the AudioCache action names. A static registry keyed
 * by file name hands maps to the saver and loader. The service stays in the foreground while
 * downloads are counted, and saves the index when that count returns to zero.
 */
package com.dorlelia.gustavilimabz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.ArraySet;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handle audio file caching in a background service. Allow multiple caches to exist. Each cache
 * is distinguished by a filename, which is also the name of the serialized index of cached
 * files.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so one registry is shared by every instance and by callers of getCache. It stays
     * null until the first registerCache call with a non-empty name, which creates it as a
     * ConcurrentHashMap. startSaver and mergeLoadedCache register a map here under a file name,
     * and the saver intent carries only that name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the index whose save is in progress, or empty. startSaver drops a second request for
     * the same name, and the saver receiver only reacts to broadcasts whose FILENAME equals it.
     */
    private String savingFileName;
    /**
     * Name of the index whose normal load is in progress, or empty. startLoader skips a repeat
     * request for it. The loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on
     * only when they match this name. Merge loads started by mergeAndDelete never set it.
     */
    private String loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Incremented once per started download in startForegroundWith and decremented by terminal
     * download events for pending or same-cache URLs. It is clamped at zero, and reaching zero
     * saves the index if it changed and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * Wall-clock time of the latest status change, load or merge, compared with lastSaveTime by
     * hasChangedSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when startSaver launches a save and copied into lastSaveTime only when that save
     * reports SAVED. For example, a save starts at 1000, a status change lands at 1500 and SAVED
     * arrives at 2000. lastSaveTime becomes 1000, which is below 1500, so the change made during
     * the save still counts as unsaved.
     */
    private long saveStartTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;

    // use this to store the filename of the currently selected cache. used to determine what
    // items to update on downloader's messages. persisted in the intent of downloader.
    private String currentFileName = "";
    /**
     * Cache name waiting to be loaded once the running save ends. The saver receiver starts its
     * loader and clears it; startLoader and a matching LOADED broadcast also clear it so the same
     * name is not loaded twice.
     */
    private String queuedFileName = "";
    /**
     * URLs this service queued in startDownload or saw in a DOWNLOADING broadcast. It is created
     * lazily and reset to null whenever the last entry is removed, so isPending has to treat null
     * as empty. Terminal events use membership to decide whether they affect activeDownloads.
     */
    private Set<String> pendingUrls;

    /**
     * Installed as the statusListener of whichever map is current, in onCreate, switchCache and
     * mergeLoadedCache. Each call stamps lastChangeTime, which makes hasChangedSinceSave true. It
     * then re-broadcasts the status name and key locally before forwarding them to
     * externalListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorlelia.gustavilimabz.extra.STATUS", status.name());
            intent.putExtra("com.dorlelia.gustavilimabz.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // call external listener if any
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Counts one more running download and posts the notification in the foreground under the same
     * id that PROGRESS updates use, so progress replaces this notification rather than adding
     * another. Only startDownload calls it, before the download intent is sent.
     */
    private void startForegroundWith(Notification notification) {
        activeDownloads++;
        // promote service to foreground while downloads are running.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the cache map under the given file name, or removes the registration when the
     * map is null.
     * @param fileName A file name without directory.
     * @param cacheMap The audio cache map.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        // An empty or null name is ignored entirely. A null map unregisters the name, so passing
        // null is the way to drop an entry.
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            caches.put(fileName, cacheMap);
        } else {
            caches.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any registration has created the registry, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }

    /**
     * Handles the outcome broadcasts of AudioCacheUpdater, which FileDownloaderReceiver starts for
     * finished downloads tagged with a cache other than the current one. Each outcome for a
     * pending key removes the key and releases one counted download, just like the downloader's
     * own terminal events.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorlelia.gustavilimabz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.KEY");
                // A broadcast without a key cannot be matched to a pending download, so it is
                // dropped before any autoplay or counting.
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.PATH");

                // run auto-play intent if necessary
                boolean autoPlay = intent.getBooleanExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY", false);
                // Playback is triggered only when both the flag and a PendingIntent are present. A
                // PendingIntent that was already cancelled is skipped without affecting the
                // bookkeeping below.
                if (autoPlay) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // not much we can do
                        }
                    }
                }

                // clean up pends
                if (isPending(key)) {
                    // removes from pending list
                    if (pendingUrls != null) {
                        // Removing the key and resetting an empty set to null keeps isPending
                        // false for this key. It also lets addPendingUrl start a fresh set next
                        // time.
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Listeners hear DOWNLOADED in both branches. Only a key that is still pending
                    // adjusts activeDownloads, so a report for a download this service never
                    // tracked leaves the count alone.
                    broadcastDownloaded(key, path);
                    // if no more active downloads, stop foreground
                    activeDownloads--;
                    // Clamping keeps the count from going negative when more terminal events
                    // arrive than downloads were counted. A later startDownload then brings it
                    // back to 1.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Saving happens before leaving the foreground, so the index is written
                        // once after the last download ends. saveIfChanged does nothing when no
                        // change was stamped since the last completed save.
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }

            if ("com.dorlelia.gustavilimabz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Unlike SAVED, a cancellation for a key that is not pending is ignored
                    // completely, with no broadcast to listeners.
                    if (!isPending(key)) {
                        return;
                    }
                    // removes from pending list
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // if no more active downloads, stop foreground
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Handled like CANCELLED: only pending keys are affected, and no AudioCache broadcast
            // is sent for them.
            if ("com.dorlelia.gustavilimabz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (!isPending(key)) {
                        return;
                    }
                    // removes from pending list
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // if no more active downloads, stop foreground
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // other actions are not handled.
        }
    }

    /**
     * Matches downloader broadcasts to the current cache. A broadcast is in the same cache when
     * its AUDIO_CACHE_FILENAME tag equals currentFileName. Otherwise it is used only if the
     * current map already contains the URL. For example, a download starts while cache "a" is
     * selected and the user then selects "b". The tag "a" differs from "b", so the broadcast is
     * handled only if "b" also holds that URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.AUDIO_CACHE_FILENAME");
            // A missing tag makes inSameCache false, so such broadcasts rely on the contains check
            // alone.
            boolean inSameCache = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.dorlelia.gustavilimabz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (!inSameCache && !cache.contains(url)) {
                        // broadcast contains item not in this cache, skip
                        return;
                    }
                    String path = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Seeing DOWNLOADING marks the URL as pending even if another caller started
                    // it. This makes its later terminal event release a count, but activeDownloads
                    // is not incremented here.
                    addPendingUrl(url);
                    broadcastDownloading(url, path);
                }
            }

            if ("com.dorlelia.gustavilimabz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // When the current map owns the URL, it is flagged cached and set to
                    // DOWNLOADED. A same-cache URL the map does not contain yet still takes this
                    // path.
                    if (inSameCache || cache.contains(url)) {
                        String path = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.TO_PATH");
                        cache.setCached(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // run auto-play intent if necessary
                        boolean autoplay = intent.getBooleanExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // not much we can do
                                }
                            }
                        }

                        // Ownership is decided before the URL leaves the pending set, because
                        // removing it first would make isPending false.
                        boolean mine = inSameCache || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // if no more active downloads, stop foreground
                        broadcastDownloaded(url, path);
                        // DOWNLOADED is re-broadcast for every matching URL, but only owned
                        // downloads release a count and may trigger the final save and leaving the
                        // foreground.
                        if (mine) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // download belongs to another cache: let the updater record it there.
                    if (!inSameCache) {
                        String path = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.TO_PATH");
                        // Runs whenever the tag names another cache, including after the block
                        // above has already updated the current map for a URL it also contains.
                        // All three values must be non-empty for the updater to be started.
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                                url != null && url.length() > 0 &&
                                path != null && path.length() > 0)
                        {
                            // The updater intent carries every extra of the downloader broadcast,
                            // including the autoplay flag and PendingIntent. The filename, key and
                            // path are then set explicitly under the names the updater reads. It
                            // is started with startForegroundService rather than startService.
                            Intent updateIntent = new Intent(
                                    "com.dorlelia.gustavilimabz.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dorlelia.gustavilimabz.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.dorlelia.gustavilimabz.extra.KEY", url);
                            updateIntent.putExtra("com.dorlelia.gustavilimabz.extra.PATH", path);
                            startForegroundService(updateIntent);
                        }
                    }
                }
                return;
            }

            // Progress only updates the notification. Cache state and counts are not touched, so a
            // URL that is out of scope returns early like the other actions.
            if ("com.dorlelia.gustavilimabz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (!inSameCache && !cache.contains(url)) {
                        // broadcast contains item not in this cache, skip
                        return;
                    }
                    // display progress with the file name of the target path
                    long bytesRead = intent.getLongExtra("com.dorlelia.gustavilimabz.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dorlelia.gustavilimabz.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.TO_PATH");
                    String fileName = (path != null) ? path : "";
                    // Keeps the part after the last separator, falling back to a backslash only
                    // when no slash exists. For example, "/data/files/abc.mp3" becomes "abc.mp3".
                    // A path without separators is shown whole, and a null path shows "".
                    int slash = fileName.lastIndexOf('/');
                    if (slash < 0) {
                        slash = fileName.lastIndexOf('\\');
                    }
                    if (slash >= 0) {
                        fileName = fileName.substring(slash + 1);
                    }
                    // Reuses the single lazily built builder, so the title, icon and channel stay
                    // the same and only text and progress change. The casts to int keep just the
                    // low 32 bits, so byte counts of 2 GiB or more are not shown at their real
                    // value. Missing extras default to 0.
                    Notification progress = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) bytesRead, false)
                            .build();
                    // Posting under the foreground notification id replaces the notification shown
                    // by startForegroundWith instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, progress);
                }
            }

            if ("com.dorlelia.gustavilimabz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (!inSameCache && !cache.contains(url)) {
                        // broadcast contains item not in this cache, skip
                        return;
                    }
                    // The CANCELLED status is set for any in-scope URL. A count is released only
                    // when the URL was in the same cache or pending.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);

                    // if no more active downloads, stop foreground
                    if (inSameCache || isPending(url)) {
                        // in any case, remove from pending list
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Same release sequence as the other terminal events: decrement, clamp,
                        // save if changed, and leave the foreground at zero.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // ERROR follows the CANCELLED pattern and additionally informs listeners. The
            // downloader's message, when present, travels in the FILE extra; otherwise
            // broadcastError sends an empty FILE.
            if ("com.dorlelia.gustavilimabz.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (!inSameCache && !cache.contains(url)) {
                        return;
                    }
                    cache.setStatus(url, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dorlelia.gustavilimabz.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // if no more active downloads, stop foreground
                    if (inSameCache || isPending(url)) {
                        // in any case, remove from pending list
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loader run. Normal loads of the current cache are tracked by
     * loadingFileName. Merge loads from mergeAndDelete carry MERGE_AND_DELETE and never touch
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorlelia.gustavilimabz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.dorlelia.gustavilimabz.extra.MERGE_AND_DELETE", false)) {
                        // A successful merge stamps lastChangeTime so the merged items are written
                        // by the next saveIfChanged. When the merge is refused, control falls
                        // through to the return with no broadcast.
                        if (mergeLoadedCache(cacheFileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                            return;
                        }
                    } else if (cacheFileName.equals(currentFileName)) {
                        // take over the loaded map as the current cache
                        switchCache(cacheFileName, true);
                        // A normal LOADED broadcast for any name other than currentFileName is
                        // dropped. For the current name, switchCache takes the map registered
                        // under it and, when that differs from the map in use, merges the current
                        // items into it before making it current. Items added while the load ran
                        // are kept this way.
                        if (cacheFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        // Clearing the name lets a later startLoader for the same cache run again.
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.dorlelia.gustavilimabz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FILENAME");
                // Only the load being tracked is reported; cancellations of other loads are
                // ignored.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.dorlelia.gustavilimabz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FILENAME");
                // A missing file on a merge load is recorded in preferences, so mergeAndDelete
                // skips that name from then on, even after a restart. No listener is told.
                if (intent.getBooleanExtra("com.dorlelia.gustavilimabz.extra.MERGE_AND_DELETE", false)) {
                    // remember the missing file so no further merge is attempted
                    markNotFound(AudioCacheService.this, cacheFileName);
                    return;
                }
                // For a normal load, a missing index is reported as a generic error, and the name
                // is cleared so it can be retried.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.dorlelia.gustavilimabz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FILENAME");
                // Errors from merge loads are dropped. Errors from normal loads are reported only
                // when they match the tracked name.
                if (!intent.getBooleanExtra("com.dorlelia.gustavilimabz.extra.MERGE_AND_DELETE", false)
                        && cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes for the tracked file clears savingFileName and starts the
     * loader for a queued cache. Only SAVED moves lastSaveTime forward, so after a cancel or error
     * the change still counts as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorlelia.gustavilimabz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // only process if broadcast is for the file being saved
                String cacheFileName = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // The start time is used rather than the time of this broadcast, so changes
                    // stamped while the save ran keep hasChangedSinceSave true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(cacheFileName);
                    savingFileName = "";

                    // start loader for the queued cache
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoader already clears queuedFileName when the names match. Clearing
                        // it here as well also covers the case where startLoader skipped the
                        // request because that name was already loading.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.dorlelia.gustavilimabz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // only process if broadcast is for the file being saved
                String cacheFileName = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";

                    // start loader for the queued cache
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.dorlelia.gustavilimabz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // only process if broadcast is for the file being saved
                String cacheFileName = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // start loader for the queued cache
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Persists a flag "notfound_" plus the file name in the private preferences file
     * "AudioCacheService". apply() writes asynchronously, and no method here clears the key. An
     * empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Reads the flag written by markNotFound. It returns false for an empty name or an unset key.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null) {
            return false;
        }
        return settings.getBoolean("notfound_" + fileName, false);
    }

    /**
     * Saves the current map under the given name, which can differ from currentFileName when
     * SAVE_CACHE names another file.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The map is registered under the file name before the saver starts, and the intent passes
     * only that name. A save already running for the same name makes this call a no-op rather than
     * queuing it.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // ignore the request if this file is already being saved
        if (fileName == null || fileName.length() <= 0 ||
                cacheMap == null || fileName.equals(savingFileName)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cacheMap);
        saverIntent.putExtra("com.dorlelia.gustavilimabz.extra.FILENAME", fileName);
        savingFileName = fileName;
        // The time is taken before the saver starts, so any status change during the save is later
        // than it and survives the SAVED handling.
        saveStartTime = System.currentTimeMillis();
        startForegroundService(saverIntent);
    }

    /**
     * The map exists before onCreate, built with the default size and the delete callback. Its
     * statusListener is attached in onCreate, once the broadcast manager needed by statusCallback
     * has been set.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    private AudioCacheMap cache;
    private StatusListener externalListener;

    /**
     * Add item to the set of pending URLs of this service. Used to check whether a download was
     * queued by this service.
     */
    private void addPendingUrl(String url) {
        // The set is created on first use because every removal path nulls it when it empties.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Receives the result of file deletions made by the map itself. Success becomes a DELETED
     * broadcast, and failure becomes an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback =
            new AudioCacheMap.CacheDeleteCallback() {
                @Override
                public void onDeleted(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Makes the named cache current. With no registered map it creates and registers a fresh map
     * and starts loading its index. With a registered map it re-attaches the service callbacks and
     * switches to it. persist decides whether the items of the map being replaced are carried
     * over.
     */
    private void switchCache(String fileName, boolean persist) {
        AudioCacheMap cacheMap = getCache(fileName);
        if (cacheMap == null) {
            // ## First time
            AudioCacheMap startupMap = cache;
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            if (persist && startupMap != null) {
                cache.mergeFrom(startupMap);
            }
            cache.statusListener = statusCallback;
            registerCache(fileName, cache);
            // load the persisted index of this cache, if any
            startLoader(fileName);
        } else {
            // ## Returning to some cache map
            // update back-reference to services
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusCallback;

            // merge the previous cache map into this cache map if requested
            if (persist && cache != null && cacheMap != cache) {
                // The identity check prevents merging a map into itself, for instance when the
                // registered map is still the one created above.
                cacheMap.mergeFrom(cache);
            }

            // update current cache
            cache = cacheMap;
        }
        // update service-local cache
        currentFileName = fileName;
    }

    /**
     * All AudioCache broadcasts go through LocalBroadcastManager, so they reach receivers in this
     * process only. Each carries the default category and keys its payload by FROM_URI/TO_PATH or
     * FILENAME.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.FROM_URI", key);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.FROM_URI", key);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra, marking an error that is not tied to a particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends the item in FILE and the text in ERROR_MESSAGE, using the same action as
     * broadcastError.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }


    // ===============================================================================
    // Public API
    // ===============================================================================

    /**
     * Select the cache with the given file name as the current cache.
     */
    public final void selectCache(String fileName) {
        // Selecting the current name does nothing. When no name was selected yet, the switch keeps
        // the items already gathered. Otherwise the current cache is saved under its own name
        // first and the switch does not merge, so the two caches stay separate. After onDestroy
        // has nulled cache, it switches directly.
        if (fileName.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                // no cache selected yet: keep the items of the current map in the selected one
                switchCache(fileName, true);
                return;
            }
            // persist current cache before switching to the given cache
            persistCurrentCache();
        }

        switchCache(fileName, false);
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        // This and the accessors below delegate to the current map and return neutral defaults
        // when cache is null, which is the case after onDestroy.
        if (cache != null) {
            cache.setCached(uri, flag);
        }
    }

    @Override
    public final void setItemProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String url, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(url, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String url, CacheItem.Status newStatus) {
        if (cache != null) {
            cache.setStatus(url, newStatus);
        }
    }

    @Override
    public final boolean isItemCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getIndexPath() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public final String getCacheFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    @Override
    public final String getTempFilePath(String url) {
        if (cache != null) {
            return cache.getTempFilePath(url);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        // With no current map, callers get the empty item rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    /**
     * A plain download never overwrites and never auto-plays.
     */
    @Override
    public final boolean download(String fromUri) {
        // assume no auto play intent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Download a file from given URL and add it to the cache. If the file is already cached,
     * it is downloaded again only when overwrite is true.
     * @param fromUri The URL to download from
     * @param overwrite If true, download even when the file is already cached.
     * @param autoPlay True to call the `autoplay` intent.
     * @param autoplayIntent The intent to call for audio playback.
     * @return True if the URL is already pending, already cached, or the download was started;
     * false otherwise.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {

        // The pending check comes before validation, so a URL already queued reports success
        // without a second download being started or counted.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // if file exists and overwrite is not requested, use the file
        if (!overwrite && cache.isCached(fromUri)) {
            // A cached flag alone is not enough: if the file is gone, the request falls through
            // and downloads it again.
            String filePath = cache.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                // sets status to ready
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }

        // Checking the network before startForegroundWith means an offline request returns false
        // without a notification or an increase of activeDownloads.
        if (!NetworkUtil.isAvailable()) {
            return false;
        }

        // show notification, promote service to foreground
        startForegroundWith(getNotificationBuilder()
                .setContentText("")
                .build());

        // update & broadcast queued status
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        // ensure folder exists.
        new File(cache.getDirectory()).mkdirs();

        // The new path is stored in the map first and read back for TO_PATH, so the downloader
        // writes exactly where the map will look for the file.
        String path = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, path);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.TO_PATH", cache.getFilePath(fromUri));
        downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.ACCEPT_HEADER", "audio/*");

        // auto-play intent
        downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY", autoPlay);

        // the filename is used by receiver to tell which cache the broadcast belongs to.
        downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.AUDIO_CACHE_FILENAME", currentFileName);

        // The timestamp and the cache tag accompany every request, including cancels, under the
        // same extra names.
        downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides whether the cached-file shortcut above is skipped.
        // The downloader receives false here in every case.
        downloadIntent.putExtra("com.dorlelia.gustavilimabz.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.dorlelia.gustavilimabz.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // The downloader is started with startService, while this service itself was put in the
        // foreground just above.
        startService(downloadIntent);

        // The URL becomes pending only after the download has been started, and the count was
        // already raised by startForegroundWith.
        addPendingUrl(fromUri);
        return true;
    }

    /**
     * Remove the cached file of the given URL, asynchronously.
     * @return True if the URL is cached and the removal was handled. False otherwise, such as when
     * the URL is not cached.
     */
    public final boolean deleteCache(String fromUri) {

        // Returns false for an empty URL, no current map, no network, or a URL without the cached
        // flag, and leaves the item unchanged in each case.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!NetworkUtil.isAvailable()) {
            return false;
        }

        // check valid flag
        if (!cache.isCached(fromUri)) {
            return false;
        }

        String filePath = cache.getFilePath(fromUri);
        // An item flagged cached but without a stored path is reported as handled, and nothing
        // changes.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        // check file exist
        if (!new File(filePath).exists()) {
            // reset the flag if it is set but no file exists
            cache.setCached(fromUri, false);
            // The flag is set but the file is gone, so the item is reset in place without starting
            // a deletion.
            cache.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }

        // delete the file
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleteComplete(boolean success) {
                // The callback reads the cache field when it runs, so after a cache switch it
                // updates the map that is current by then. fromUri and filePath are the values
                // captured when deleteCache was called.
                if (success) {
                    // on success, mark as not cached
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    // broadcast deletion
                    broadcastDeleted(fromUri, filePath);
                } else {
                    broadcastErrorMessage(fromUri,
                            getString(R.string.unable_to_delete_file, filePath));
                }
            }
        }).execute(filePath);
        // True only means the deletion was started. Its result arrives later as a DELETED or ERROR
        // broadcast.
        return true;
    }

    /**
     * Cancel downloading given URL if it is queued or downloading.
     */
    public final void cancelDownload(String url) {
        // Only QUEUED or DOWNLOADING items are cancelled. The counts and pending set are adjusted
        // later, when the downloader answers with CANCELLED.
        if (cache == null || url == null || url.length() <= 0) {
            return;
        }
        CacheItem.Status localStatus = cache.getStatus(url);
        if (localStatus == CacheItem.Status.QUEUED || localStatus == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.dorlelia.gustavilimabz.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dorlelia.gustavilimabz.extra.FROM_URI", url);
            intent.putExtra("com.dorlelia.gustavilimabz.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.dorlelia.gustavilimabz.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }


    // ===============================================================================
    //  Async operations
    // ===============================================================================

    public final void mergeAndDelete(String cacheFileName) {
        // skip files already known to be missing and the current cache
        if (cacheFileName.length() <= 0
                || isMarkedNotFound(this, cacheFileName)
                || cacheFileName.equals(currentFileName))
        {
            return;
        }
        // A merge load carries MERGE_AND_DELETE, which routes its loader broadcasts to the merge
        // paths. loadingFileName is not set, so a normal load can run at the same time.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.FILENAME", cacheFileName);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Merge the current cache into the loaded cache, make it current, then delete the loaded
     * index file and mark it as not found.
     */
    private boolean mergeLoadedCache(String cacheFileName) {
        // Refuses an empty name and the current cache's own name. It also refuses when the loaded
        // map was not registered under that name, returning false so no LOADED broadcast is sent.
        if (cacheFileName == null || cacheFileName.length() <= 0 ||
                cacheFileName.equals(currentFileName))
        {
            return false;
        }
        AudioCacheMap loaded = getCache(cacheFileName);
        if (loaded == null) {
            return false;
        }

        // update back-reference to service
        loaded.deleteCallback = deleteCallback;
        loaded.statusListener = statusCallback;

        // merge with previous cache map, update onto current map.
        if (loaded != cache && cache != null) {
            // The direction matters: the current items are merged into the loaded map, which then
            // replaces the current one.
            loaded.mergeFrom(cache);
        }
        cache = loaded;
        // The merged map now stands under the current name; its old entry is removed at the end of
        // this method.
        registerCache(currentFileName, cache);

        // delete the index file of the merged cache
        File f = getFileStreamPath(cacheFileName);
        String path = f.getAbsolutePath();
        if (f.exists()) {
            // async
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleteComplete(boolean success) {
                    // do nothing
                }
            }).execute(path);
        }
        // The name is marked missing right away, without waiting for the deletion, so
        // mergeAndDelete will not load it again.
        markNotFound(this, cacheFileName);

        // finally, drop the registration of the merged cache.
        if (cacheFileName != null && cacheFileName.length() > 0 && caches != null) {
            caches.remove(cacheFileName);
        }
        return true;
    }

    private void broadcastSaved(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorlelia.gustavilimabz.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorlelia.gustavilimabz.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The name is recorded as loading before the service starts. A repeated request for the same
     * name is dropped until a loader broadcast clears it.
     */
    final void startLoader(String cacheFileName) {
        // ignore the request if this file is already being loaded
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                !cacheFileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dorlelia.gustavilimabz.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService(intent);
            // consume queued filename, if any, to prevent loading twice
            if (cacheFileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Saves the current cache if it changed since the last save.
     */
    private void saveIfChanged() {
        // Saves under currentFileName and skips the save when nothing was stamped since the last
        // completed save.
        if (hasChangedSinceSave()) {
            // call cache index saver
            saveCache(currentFileName);
        }
    }

    private void persistCurrentCache() {
        // Registers and saves without the change check, so selectCache writes the old cache even
        // if it is unchanged.
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Both values are wall-clock milliseconds. lastChangeTime is advanced by every status change
     * and by every completed load or merge, while lastSaveTime is advanced only when the saver
     * reports SAVED, to the time that save started. Equal values count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private Notification.Builder getNotificationBuilder() {
        // The builder is built once and reused for every download and progress update. It uses the
        // "audio_cache" channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new Notification.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Accepts a null set or null URL and returns false for them.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // allow rebinding
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be set before statusCallback can fire and before any receiver
        // is registered below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.init(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // register notification channels for Oreo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with lights, vibration, badge and lock-screen display turned off. The
            // id matches the one used by getNotificationBuilder.
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // The map built by the constructor is kept unless it is missing or is the shared EMPTY
        // map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(),
                    deleteCallback);
        }
        cache.statusListener = statusCallback;

        // ## Downloader
        if (downloaderReceiver == null) {
            // download intent filter
            IntentFilter downloaderFilter = new IntentFilter("com.dorlelia.gustavilimabz.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dorlelia.gustavilimabz.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dorlelia.gustavilimabz.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dorlelia.gustavilimabz.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dorlelia.gustavilimabz.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is registered only when its field is null, and onDestroy unregisters
            // it and resets the field.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // ## Saver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dorlelia.gustavilimabz.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dorlelia.gustavilimabz.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dorlelia.gustavilimabz.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The tracked names start empty, so no stale name blocks the first save or load.
                savingFileName = "";
            }
        }

        // ## Loader
        if (loaderReceiver == null) {
            // loader intent filter
            IntentFilter loaderFilter = new IntentFilter("com.dorlelia.gustavilimabz.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dorlelia.gustavilimabz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dorlelia.gustavilimabz.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dorlelia.gustavilimabz.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        // ## Updater
        if (updaterReceiver == null) {
            // updater intent filter
            IntentFilter updaterFilter = new IntentFilter("com.dorlelia.gustavilimabz.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dorlelia.gustavilimabz.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dorlelia.gustavilimabz.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Several actions can be checked in sequence, but each intent carries a single action, so
        // one branch runs.
        String action = intent.getAction();
        if (action.equals("com.dorlelia.gustavilimabz.AudioCache.action.START")) {
            // nothing has to be done to start the service.
        }

        if (action.equals("com.dorlelia.gustavilimabz.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current cache name is used. ONLY_IF_CHANGED limits the
            // save to a cache that changed since the last completed save.
            String cacheFileName = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FILENAME");
            // if name is not specified, default back to current cache name
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
            {
                cacheFileName = currentFileName;
            }
            // save the cacheMap to the file, with an option to save only if modified
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.dorlelia.gustavilimabz.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(cacheFileName);
            }
        }

        if (action.equals("com.dorlelia.gustavilimabz.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FILENAME");
            // if name is not specified, default back to current cache name
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
            {
                cacheFileName = currentFileName;
            }

            // The same name defaulting applies. startLoader ignores an empty name and a name that
            // is already loading.
            startLoader(cacheFileName);
        }

        if (action.equals("com.dorlelia.gustavilimabz.AudioCache.action.SET_ITEM")) {
            // no handling for this action.
        }
        // Same path as startDownload, with options read from the intent extras. The boolean result
        // is not passed back to the sender.
        if (action.equals("com.dorlelia.gustavilimabz.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorlelia.gustavilimabz.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorlelia.gustavilimabz.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        // The result is likewise not reported to the sender; outcomes arrive as broadcasts.
        if (action.equals("com.dorlelia.gustavilimabz.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dorlelia.gustavilimabz.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: the system does not restart the service after killing it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no loader, saver or downloader broadcast can act on
        // the cache during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName  = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName  = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs while cache is still set, because saveCache hands that map to
        // startSaver, which registers it so it is still reachable by name after this method.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        // From here on, the public accessors return their defaults and startDownload or
        // deleteCache return false.
        cache = null;

        super.onDestroy();
    }


}
