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

public class Audio554085_PlaylistManager extends IntentService {

	// Prefix for the PlaylistManager actions.
	private static final String ACTION_PREFIX = "com.dorlelia.gustavilimabz.Audio554085.PlaylistManager.";
	// Actions.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Extras.
	private static final String EXTRA_PREFIX = "com.dorlelia.gustavilimabz.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	// Broadcast actions.
	private static final String BC_PREFIX = "com.dorlelia.gustavilimabz.Audio554085.PlaylistManager.broadcast.";
	public static final String BC_PLAYLIST_LOADED = BC_PREFIX + "PLAYLIST_LOADED";
	public static final String BC_PLAYLIST_NOT_LOADED = BC_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BC_PLAYLIST_EXPANDED = BC_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BC_PLAYLIST_SAVED = BC_PREFIX + "PLAYLIST_SAVED";
	public static final String BC_ERROR = BC_PREFIX + "ERROR";
	// Class-specific broadcast action data.
	private static final String BC_EXTRA_PREFIX = EXTRA_PREFIX;
	private static final String BC_EXTRA_PLAYLIST_ID = BC_EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// The cancelled flag.
	private volatile boolean cancelled;
	
	// The playlist status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile storage;

	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Static so the static accessors and later intents share the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Creates the service, naming its worker thread.
	 */
	public Audio554085_PlaylistManager() {
		super("Audio554085_PlaylistManager");
	}

	/**
	 * Builds a load request for the given file with the staleness check turned off.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio554085_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// TODO: Use a shared preference for the max stale time limit?
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist read from the file, or null when it is stale, missing, unreadable or
	 * cancelled. Each outcome leaves its own status: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		Playlist loadedPlaylist = null;

		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				// Get the current time.
				long nowMillisecs = System.currentTimeMillis();

				storage.load(this, playlistFilename);
				// If the open was cancelled or failed, nothing is read and null is returned. A
				// failure sets ERROR_LOADING; on a cancel the caller decides from the cancel flags.
				if (!storage.isCancelled() && !storage.hasError()) {
					long ageMillisecs = nowMillisecs - storage.timestamp;
					// The playlist file is too old: report it as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
					// Read the playlist from the file.
					loadedPlaylist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Send the loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else if (storage.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				// TODO: Log this exception.
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Set the status.
			setStatus(newStatus);
		}

		return loadedPlaylist;
	}

	/**
	 * Static so other components can query the status without a service instance. The value lives
	 * in a private preferences file shared with saveStatusPref.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final String PREFS_FILE = "com.dorlelia.gustavilimabz.Audio554085.PlaylistManager";
		// Get the file containing the status.
		SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			String name = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(name);
		}
		return readStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio554085_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Status runs SAVING, then SAVED or ERROR_SAVING. A null or empty filename, or a null
	 * playlist, goes straight to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (storage == null) {
				return;
			} else {
				try {
					storage.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				} catch (IOException e) {
					// TODO: Report exception and return a flag?
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * Keep the field and the preferences entry in step. commit() writes synchronously, so a
	 * readStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String playlistSaved) {
		// Broadcast that the playlist was saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistSaved);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		final String PREFS_FILE = "com.dorlelia.gustavilimabz.Audio554085.PlaylistManager";

		// Get the file containing the status.
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			// Get an editor to the file.
			SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			if (statusPrefsEditor != null) {
				// Update the status.
				statusPrefsEditor.putString(key, status.name());
				statusPrefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistID) {
		// Broadcast an intent for errors.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(BC_EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Signal the storage for cancellation unless it is saving.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isParsing())) {
			storage.cancelState = Playlist.PlaylistFile.LoadCancel.CANCELLED;
		}

		// Cancel the playlist builder.
		if (builder != null && (builder.isReading() || builder.isBuilding())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// If the intent is null...
		if (intent == null) {
			// ...do nothing.
		} else {
			// Get the requested action.
			String action = intent.getAction();

			// Request to load a playlist.
			if (ACTION_LOAD.equals(action)) {
				// Record LOADING before any checks. readStatus and isLoadingOrExpanding read it
				// back from the preferences file, so other components can see a load in progress.
				setStatus(PlaylistStatus.LOADING);

				// Get the playlist filename. Return an error if null or empty.
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent. An explicit 0 from
				// createLoadIntent disables the staleness check.
				long ageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null || playlistFilename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, ageMillisecs);

					// If told to cancel or got interrupted, return immediately.
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						// Broadcast the info for the loaded playlist or the loading error.
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist before broadcasting, so receivers that
							// call getCurrentPlaylist get the new one.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(BC_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistExpanded = null;

				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {

					String playlistID = originalPlaylist.id;

					// Get the intent's arguments.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(playlistFilename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Create the expanded playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);

						// Load the playlist arrays.
					} else {
						Resources resources = getResources();
						if (resources != null) {

							// Create the playlist builder.
							builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.url);
							if (builder != null) {
								// Load the arrays the playlist is expanded from.
								String[] trackFileNames = resources.getStringArray(filesResID);
								String[] trackTitles = resources.getStringArray(titlesResID);
								String[] trackDescriptions = resources.getStringArray(descsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);

								// Fill details from the unexpanded playlist.
								builder.title = originalPlaylist.title;
								builder.author = originalPlaylist.author;
								builder.description = originalPlaylist.description;
								builder.imageUrl = originalPlaylist.imageUrl;

								// Expand the playlist.
								playlistExpanded = builder.addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}

					// Builder cancellation is checked even when the build returned a playlist, and
					// it takes precedence over success.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);

					} else {
						// Broadcast the info for the expanded playlist or the expanding error.
						if (playlistExpanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlistExpanded);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Publish the expanded playlist before the broadcast, so receivers
							// find it through getCurrentPlaylist.
							currentPlaylist = playlistExpanded;
							broadcastIntent.putExtra(BC_EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcaster.sendBroadcast(broadcastIntent);

							// Saving happens only after EXPANDED has been broadcast, so the status
							// then moves on to SAVING and SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlistExpanded, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get the intent's arguments.
				Playlist playlist = currentPlaylist;
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the current playlist to the given filename.
				if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				} else {
					savePlaylist(playlist, playlistFilename);
				}

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here; cancellation is handled in onStartCommand().

			}
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, before it is queued for the
	 * worker thread. A cancel therefore takes effect while an earlier load or expand is still
	 * running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Did we get a valid intent?
		if (intent != null) {
			// Get the requested action.
			String action = intent.getAction();

			// Cancel whatever was requested.
			if (ACTION_CANCEL.equals(action)) {
				// Stop loading the file.
				cancelled = true;

				// Signal the storage for cancellation.
				if (storage != null) {
					storage.cancelState = Playlist.PlaylistFile.LoadCancel.CANCELLED;
				}

				// Cancel the playlist builder.
				if (builder != null) {
					builder.cancel();
				}

				// Stopping the service also triggers onDestroy, which cancels again only if
				// storage or builder is still busy.
				stopSelf();
			}
		}
		// Always call super at the end; else the service doesn't work.
		return super.onStartCommand(intent, flags, startId);
	}
}
