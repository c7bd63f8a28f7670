/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, choosing one by the
 * intent's action string, and reports each outcome as a local broadcast. Loading reads a file
 * through a PlaylistStore, expanding builds a larger playlist from four string-array resources
 * with a PlaylistExpander, and saving writes a playlist back through a new store. Each status
 * change goes through setStatus, which also writes it to a private preferences file so the static
 * readStatus helpers can query it from outside the service. The static loadedPlaylist links the
 * jobs: loads and expansions replace it, while expand and save act on it, so they need an earlier
 * load or setLoadedPlaylist.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio466449_PlaylistManager extends IntentService {
	
	// Actions:
	private static final String ACTION_LOAD = getPackagePrefix()+"action.LOAD";
	private static final String ACTION_EXPAND = getPackagePrefix()+"action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix()+"action.SAVE";
	private static final String ACTION_CANCEL = getPackagePrefix()+"action.CANCEL";
	
	// Broadcasts/Intents:
	protected static final String ACTION_PLAYLIST_LOADED = getPackagePrefix()+"broadcast.PLAYLIST_LOADED";
	protected static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	protected static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED";
	protected static final String ACTION_PLAYLIST_SAVED = getPackagePrefix()+"broadcast.PLAYLIST_SAVED";
	protected static final String ACTION_ERROR = getPackagePrefix()+"broadcast.ERROR";
	
	// Broadcast/Intent Extras
	protected static final String EXTRA_STATUS = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_FILENAME = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_FILES_RES_ID = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Preferences:
	private static final String PREF_NAME = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager";
	/**
	 * The only key in the preferences file; it holds the enum name of the most recent status.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Default/Preferred values:
	static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000L;

	// Data
	private static Playlist loadedPlaylist;

	// Member variables:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * store and expander are set on the worker thread but read and flagged cancelled by
	 * onStartCommand and onDestroy on the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset, so it also affects later intents handled by
	 * this instance.
	 */
	private volatile boolean cancelled;

	public Audio466449_PlaylistManager() {
		super("Audio466449_PlaylistManager");
	}
	
	// Accessors and Mutators:
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that a later expand or save intent will use.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio466449_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// If the user stopped the service while we were loading, attempt 
		// to cancel the load. If it's too late to cancel the save, do nothing. 
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.state == Playlist.PlaylistStore.StoreState.PENDING
					|| store.state == Playlist.PlaylistStore.StoreState.RUNNING)
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		
		// Request cancelation of expanding if we're expanding: 
		if (expander != null &&
				(expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
						|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// If the user stopped the service, check if it was a cancel request:
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancellation is handled here, on the main thread, because onHandleIntent would only
			// see this intent after the job in progress had finished.
			cancelled = true;
			
			// If we're in the middle of loading, cancel the loading process:
			if (store != null)
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			
			// If we're in the middle of expanding a playlist, cancel expansion: 
			if (expander != null)
				expander.cancel();
			// stopSelf() without a start id stops the service even while intents are queued, so
			// onDestroy also runs its cancellation checks.
			stopSelf();
		}
		// The cancel intent is still queued by the superclass; onHandleIntent reaches its empty
		// branch and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// If the intent was null, don't bother processing it. 
		if (intent == null)
			return;

		// Get the intent's action:
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// Written first so isLoading reports true to other components for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			// Get the name of the file we want to load.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Get the max age of data we're going to allow. 
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
			
			// Load the Playlist:
			Playlist playlist = null;
			
			// With no file to read, an error broadcast goes out; a null filename leaves out the
			// filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The expander checked here may be left over from an earlier expand intent, so a
				// cancelled earlier expansion also turns this load into CANCELLED_LOADING.
				if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
					// A null playlist covers NOT_FOUND, STALE and ERROR_LOADING, and the broadcast
					// carries whichever one loadPlaylist set.
					if (playlist != null)
						broadcastPlaylistLoaded(filename, playlist);
					else
						broadcastPlaylistNotLoaded(filename);
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// The static field is read once, so the rest of this job uses this playlist even if
			// the field changes meanwhile.
			Playlist seedPlaylist = loadedPlaylist;
			Playlist expandedPlaylist = null;
			String seedPlaylistId = null;
			
			if (seedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else
				seedPlaylistId = seedPlaylist.playlistId;
			
			// Each id defaults to 0 when its extra is missing, so the sender must supply all four
			// string-array resource ids.
			int rawFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filenameAfterExpansion = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename is filtered here; for example, a null filename with the flag
			// true still gives true, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = 
					!"".equals(filenameAfterExpansion)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				
				// the user posted a Cancel request:
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, seedPlaylist.playlistId);
			}
			else if (seedPlaylist != null) {
				
				Resources resources = getResources();
				if (resources != null) {
					
					// expand the seed playlist:
					expander = new Playlist.PlaylistExpander(seedPlaylist.playlistId, seedPlaylist.name);
					if (expander != null) {

						// Get the track data from the array resources:
						String[] rawFiles = resources.getStringArray(rawFilesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// Setup all of the information:
						expander.description = seedPlaylist.description;
						expander.category = seedPlaylist.category;
						expander.author = seedPlaylist.author;
						expander.coverImage = seedPlaylist.coverImage;
						
						// The four arrays are passed in files, titles, descriptions, track-types
						// order.
						expandedPlaylist = expander
								.addTracks(rawFiles, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			
			// Cancellation is checked after build(), so a cancel that lands during expansion
			// discards the built playlist.
			if (expander != null && expander.isCancelled()) {
				
				// the user posted a Cancel request:
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, seedPlaylistId);
			}
			else if (expandedPlaylist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is told about the seed playlist before the broadcast below replaces
				// loadedPlaylist with the expanded one.
				AudioService.onPlaylistExpanded(seedPlaylist);
				
				broadcastPlaylistExpanded(expandedPlaylist);
				
				// save the results to disk:
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filenameAfterExpansion);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, seedPlaylistId);
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			
			// SAVING is written before the save starts so onDestroy will not cancel the store this
			// job creates.
			setStatus(PlaylistStatus.SAVING);
			
			// With no earlier load or setLoadedPlaylist this is null, and savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		}

		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	}

	// helper methods
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		// Load the Playlist from disk:
		store = new Playlist.PlaylistStore();
		if (store != null) {
			
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the data's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled load returns without a status change; onHandleIntent then sees the
				// cancelled store and sets CANCELLED_LOADING.
				if (store.isCancelled())
					return null;
				else if (store.state == Playlist.PlaylistStore.StoreState.FAILED)
					setStatus(PlaylistStatus.ERROR_LOADING);
				else {
					long ageMillisecs = now - store.savedAtMillis;
					
					// A max age of 0 or less turns the check off; otherwise, with max age
					// 86,400,000 and data saved 100,000,000 ms ago the result is STALE, and a save
					// time in the future is also STALE.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only fresh data becomes a Playlist and is passed to AudioService.
						playlist = new Playlist(store, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other IO errors; this catch
				// must come before the IOException one because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Bad input is reported as ERROR_SAVING with an error broadcast, and no file is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Copy the playlist to the manager's memory.
		store = new Playlist.PlaylistStore(playlist);
		if (store == null)
			return;
		
		// The saving store replaces the field, so a cancel intent now marks this store cancelled,
		// while onDestroy leaves it alone because status is SAVING.
		try {
			store.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The enum name is stored so readStatus can turn it back with valueOf.
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because the broadcast methods put status.name() into their
		// intents.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	// Broadcast methods
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// A load replaces the shared playlist only on this success path.
		loadedPlaylist = playlist;
		
		// Put a little info about the loaded playlist into the Intent payload: 
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Put a little info about the playlist into the Intent payload: 
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The expanded playlist becomes the one that a later expand or save intent will use.
		loadedPlaylist = playlist;
		
		// Put a little info about the playlist into the Intent payload: 
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String expectedSeedPlaylistId) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Error broadcasts always carry the status; the filename and playlist id are added only
		// when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (expectedSeedPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, expectedSeedPlaylistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	// Static helper methods:
	public static String getPackagePrefix() {
		// The prefix ends with a dot, so the constants above append names such as "action.LOAD"
		// directly.
		return "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio466449_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
		// accepts data of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise it returns the last value
	 * setStatus stored, whether or not the service is still running.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// An expansion also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Both SAVING and EXPANDING count here, since an expansion may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
