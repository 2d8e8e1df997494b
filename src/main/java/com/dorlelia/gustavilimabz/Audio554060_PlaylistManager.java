/*
 * Runs as a background service that loads, expands and saves a playlist on the IntentService
 * worker thread, one queued request at a time, and reports each outcome through local broadcasts.
 * A load reads a file through Playlist.PlaylistFile, checks its age against a time-to-live and
 * publishes the result as the static current playlist. An expand builds a new playlist from four
 * string-array resources with Playlist.PlaylistBuilder and can then save it. A save writes the
 * current playlist to a file. Every status change is kept in a field and also written to shared
 * preferences under "STATUS", which the static helpers read back so other components can check
 * progress.
 */
package com.dorlelia.gustavilimabz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554060_PlaylistManager extends IntentService {

	/**
	 * Also used as the shared preferences file name through PREFS_NAME.
	 */
	private static final String PACKAGE = "com.dorlelia.gustavilimabz.Audio554060.PlaylistManager";

	private static final String ACTION_PREFIX = PACKAGE + ".";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String PREFS_NAME = PACKAGE;

	/**
	 * Extra keys use their own fixed prefix rather than one built from PACKAGE.
	 */
	private static final String EXTRA_PREFIX = "com.dorlelia.gustavilimabz.PlaylistManager.";

	public static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any single service instance; expand and save both start from it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the file and builder that are in flight so that cancel and onDestroy can reach them
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel request and never cleared within this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Passes a max age of 0, which loadPlaylist treats as never expiring, so the one-day default
	 * applies only to intents that leave this extra out.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio554060_PlaylistManager.class);
		i.putExtra(EXTRA_PARAM_FILENAME, filename);
		i.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so callers can use
	 * them without a reference to a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio554060_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio554060_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio554060_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// May return null
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// May save null
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While status is SAVING the file is left alone, so a running save, including one started
		// after an expand, can finish writing.
		if (this.status != PlaylistStatus.SAVING) {
			// Let a running save finish, do not cancel it
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.cancelState = Playlist.PlaylistFile.LoadCancel.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			// The builder is cancelled only while it is reading or building; a finished builder is
			// left as it is.
			if ((playlistExpander.isReading() || playlistExpander.isBuilding())) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// Cancelling is handled here so it does not wait behind the
			// intent currently being processed
			if (Audio554060_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.playlistFile != null) {
					playlistFile.cancelState = Playlist.PlaylistFile.LoadCancel.CANCELLED;
				}
				if (this.playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// A cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio554060_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audio554060_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so components polling readStatus see the load before
				// any file work starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename never reaches loadPlaylist; the error broadcast carries
				// ERROR_LOADING and omits the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // Playlist id unknown
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result because a cancelled load also
					// returns null. A cancelled builder left over from an earlier expand in this
					// instance counts as well.
					if (this.cancelled || (playlistFile != null  && playlistFile.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); // Playlist id unknown
					} else if (playlist == null) {
						// Reached only when loadPlaylist left status as STALE, NOT_FOUND or
						// ERROR_LOADING, and the status name is sent so receivers can tell these
						// apart.
						String bcastAction = BCAST_ACTION_PLAYLIST_NOT_LOADED;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(bcastAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PARAM_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						String playlistId = playlist.id;
						String bcastAction = BCAST_ACTION_PLAYLIST_LOADED;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(bcastAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is stored before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see the new one.
						Audio554060_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currPlaylist = Audio554060_PlaylistManager.getCurrentPlaylist();
				if (currPlaylist != null) {
					String currPlaylistId = currPlaylist.id;
					// A missing extra leaves 0, which is not a valid resource id, so the matching
					// getStringArray call would throw.
					int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					String outfile = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					boolean saveAfterExpanding = false;
					// A null outfile passes this check, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(outfile)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlayList = null;
					// A cancel that arrived before this point skips resource loading entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id); // Playlist id
					} else {
						Resources res = getResources();
						if (res != null) {
							// Metadata is copied from the current playlist, while the tracks come
							// only from the resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.title);
							if (playlistExpander != null) {
								String[] paths = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.description = currPlaylist.description;
								playlistExpander.version = currPlaylist.version;
								playlistExpander.author = currPlaylist.author;
								playlistExpander.url = currPlaylist.url;

								expandedPlayList = playlistExpander
										.addTracks(paths, titles, descriptions, trackTypes).build();
							}

						}

					}

					// Nothing is done here because the early cancel branch has already set this
					// status and sent the error.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylistId); // Playlist id
					} else if (expandedPlayList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the static playlist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlayList);

						String bcastAction = BCAST_ACTION_PLAYLIST_EXPANDED;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(bcastAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio554060_PlaylistManager.setCurrentPlaylist(expandedPlayList);
						broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlayList.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// secondary action
						if (saveAfterExpanding) {
							// This moves status on to SAVING and then SAVED or ERROR_SAVING, so
							// EXPANDED does not stay as the persisted status.
							savePlaylist(expandedPlayList, outfile);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currPlaylistId); // Playlist id
					}
				} else {
					// Reached when no load has stored a playlist yet in this process, or when null
					// was stored.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // No playlist id
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlayList = Audio554060_PlaylistManager.getCurrentPlaylist();
				String outfile = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlayList, outfile);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Example: with a time-to-live of 86,400,000 ms and a file timestamp two hours old, the
	 * elapsed 7,200,000 ms is within the limit, so the playlist is FRESH. A timestamp in the
	 * future gives a negative elapsed time and the result STALE.
	 */
	private Playlist loadPlaylist(String filename, long ttlMillisecs) {
		Playlist playlist = null;

		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// The time is taken before load, so the time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				boolean fresh = false;
				this.playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					long timeElapsedMillisecs = now - playlistFile.timestamp;
					if (ttlMillisecs > 0) {
						// Expire if now is in the past or elapsed time exceeds
						// TTL
						if (!(timeElapsedMillisecs < 0 || timeElapsedMillisecs > ttlMillisecs)) {
							fresh = true;
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						// Non-positive TTL: never expires
						fresh = true;
					}
					if (fresh) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before it is returned to
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns early only on success; a null playlist, a null or empty filename, or an IOException
	 * all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile lets a cancel or onDestroy reach the file being saved.
			this.playlistFile = new Playlist.PlaylistFile(playlist);

			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); // Playlist id unknown
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are updated together, so the in-memory status and the value
		// readStatus returns stay the same.
		saveStatusPref("STATUS", status);
	}

	/**
	 * Sends the current status name, and adds the filename and id extras only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		String bcastAction = BCAST_ACTION_ERROR;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcastAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		String bcastAction = BCAST_ACTION_PLAYLIST_SAVED;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcastAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

}
