package com.midenix.ahmed.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile Playlist.Storage playlistLoader = null;
	/**
	 * Set only by the EXPAND branch and cancelled from the main thread. It is not cleared
	 * afterwards, so once an expansion is cancelled, every later LOAD in this instance also
	 * reports CANCELLED_LOADING.
	 */
	private volatile Playlist.Expander playlistExpander = null;
	
	/**
	 * Once set it is never cleared, so any LOAD or EXPAND queued after a cancel in the same
	 * service instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager localBroadcastManager=null;

    /**
     * Get Status as it was last stored
     */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
    	// Falls back to UNKNOWN when the key was never written. valueOf throws if the stored name
    	// no longer matches a constant.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		// This preference file name must stay identical to the one in saveStatus, or readers will
		// not see stored statuses.
		SharedPreferences prefs = context.getSharedPreferences("com.midenix.ahmed.music.Audioplayer_1581630729_d95eea3674.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}    		
    	}    	
		return status;
	}

    /**
     * If we are expanding at the moment
     */
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the persisted status, so it also works from another component while the service is
		// not running.
		return (getStoredStatus(cw) == PlaylistStatus.EXPANDING);
	}

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. A cancel must act here because
		// onHandleIntent would only see it after the current job ends.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// if loading playlist then interrupt it!
				if (playlistLoader!=null) {
					// Setting the state lets the loader stop mid-load. loadPlaylist then sees
					// isCancelled() and returns null.
					playlistLoader.state = Playlist.Storage.State.CANCELLED;
				}
				if (playlistExpander!=null) {
					playlistExpander.cancel();
				}
				// Stops the service without waiting for queued intents. onDestroy then cancels
				// whatever loader or expander is still pending or running.
				stopSelf();
			}
		}
		// Forwarding keeps the CANCEL intent in the queue too. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * If we are batch loading at the moment
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		// EXPANDING counts as loading and also as saving (isSaving), because expansion may end in
		// a save.
		return (status == PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	/**
	 * If we are saving at the moment
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		// Same EXPANDING rule as isLoading, because an expansion may end in a save.
		return (status == PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	/** Last used action */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * creates an intent for loading the specified playlist
	 * @param context
	 * @param filename the name of the file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so an explicit load always
		// accepts the file.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	

	public static final String ACTION_LOAD = "com.midenix.ahmed.music.Audioplayer_1581630729_d95eea3674.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.midenix.ahmed.music.Audioplayer_1581630729_d95eea3674.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.midenix.ahmed.music.Audioplayer_1581630729_d95eea3674.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.midenix.ahmed.music.Audioplayer_1581630729_d95eea3674.PlaylistManager.action.CANCEL";

	/**
	 * The broadcast actions below are built from this prefix. Receivers register for those exact
	 * strings, so changing it renames every broadcast.
	 */
	static public String getKeyPrefix() {
		return "com.midenix.ahmed.music.Audioplayer_1581630729_d95eea3674.PlaylistManager.";
	}

	public static final String BROADCAST_PLAYLIST_LOADED = getKeyPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getKeyPrefix()+"broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getKeyPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getKeyPrefix()+"broadcast.ERROR";
	/**
	 * Private, unlike the other broadcasts, so code outside this class cannot name the constant to
	 * listen for saves.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getKeyPrefix()+"broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extras use a shorter prefix than actions and broadcasts. Senders must use these constants
	 * rather than getKeyPrefix.
	 */
	public static final String EXTRA_FILENAME = "com.midenix.ahmed.music.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.midenix.ahmed.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.midenix.ahmed.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.midenix.ahmed.music.PlaylistManager.extra.FILES_RES_ID";		
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.midenix.ahmed.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.midenix.ahmed.music.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.midenix.ahmed.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_STATUS = "com.midenix.ahmed.music.PlaylistManager.extra.STATUS";
	/** indicates which playlist we are expanding, used with ERROR_EXPANDING and CANCELLED_EXPANDING*/
	private static final String EXTRA_PLAYLIST_ID = "com.midenix.ahmed.music.PlaylistManager.extra.PLAYLIST_ID";
	
	public PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("PlaylistManager");
	}
	
	/** the playlist we are working on */
	private static Playlist currentPlaylist = null;
	
	/**
	 * the playlist we ara working on
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the playlist we are working on
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// EXPAND and SAVE use whatever is set here when their intent reaches the worker, not when
		// it was queued.
		currentPlaylist = playlist;
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Returns the process-wide instance, so receivers registered elsewhere in the app get
		// these broadcasts.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
	public void onDestroy() {
    	
    	// A save in progress is left running so the file is not left half written. Loads and
    	// expansions are interrupted.
    	if (status != PlaylistStatus.SAVING) { // do not destroy save operation
	    	// interrupt loading!
	    	if (playlistLoader!=null) {
	    		// Only a loader that is still pending or running is marked, so a finished or
	    		// failed loader keeps its final state.
	    		if (this.playlistLoader.state == Playlist.Storage.State.PENDING
	    				|| this.playlistLoader.state == Playlist.Storage.State.RUNNING) {
	    			playlistLoader.state = Playlist.Storage.State.CANCELLED;
	    		}
	    	}
    	}
    	// interrupt expanding!
    	if (playlistExpander!=null) {
    		if (this.playlistExpander.state == Playlist.Expander.State.PENDING
    				|| this.playlistExpander.state == Playlist.Expander.State.RUNNING) {
    			playlistExpander.cancel();
    		}
    	}
    	// IntentService quits its worker looper here, so intents still queued are dropped without
    	// a broadcast.
    	super.onDestroy();
	}

	/**
	 * Handles the requested action on the worker thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Stored before the file is read, so isLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than 86400000 ms (24 h) is reported as STALE.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day by default
				// An empty or null name fails right away with ERROR_LOADING and no file access.
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// loadPlaylist stores FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. The
					// checks below only choose which broadcast to send, except that a cancel
					// overrides the status.
					Playlist pl = loadPlaylist(filename, maxAge);
					// if cancelled or interrupted then broadcast error
					if (cancelled 
							|| (playlistLoader!=null && playlistLoader.isCancelled()) 
							|| (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null) {
						broadcastPlaylistLoaded(filename, pl);
					}
					else {
						// Sent for STALE, NOT_FOUND and ERROR_LOADING alike. Receivers tell them
						// apart by the status extra.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Until a final status is stored, both isLoading and isSaving report true.
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources = null;
				String playlistId = null;
				Playlist playlist = null;
				// A local copy, so a concurrent setCurrentPlaylist cannot change the playlist
				// during expansion.
				Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist!=null) {
					playlistId = rawPlaylist.id; // to report errors
					// A missing id is 0, and getStringArray(0) throws Resources.NotFoundException.
					// All four res id extras are effectively required.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);			
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);		
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);		
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this check. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only the flag can be checked here, because this expansion's expander does
					// not exist yet.
					if (cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The id is sent so receivers can tell which playlist's expansion was
						// cancelled.
						broadcastError(null, rawPlaylist.id); // specific playlist, not last
						return; // reported once, not again by the result branches below
					}
					else if (rawPlaylist == null) {
						playlist = null;
					}
					else if ((resources=getResources())==null) {
						playlist = null;
					}
					else {
						// Replacing the field means a cancel arriving from now on reaches this
						// expansion.
						playlistExpander = new Playlist.Expander(rawPlaylist.id, rawPlaylist.title);
						if (playlistExpander!=null) {
					        String [] trackFilenames = resources.getStringArray(filesResId);
					        String [] titles = resources.getStringArray(titlesResId);
					        String [] descriptions = resources.getStringArray(descriptionsResId);
					        String [] trackTypes = resources.getStringArray(typesResId);
					        // Copies the metadata that the resource arrays do not carry, so the
					        // expanded playlist keeps it.
					        playlistExpander.description = rawPlaylist.description;
					        playlistExpander.artwork = rawPlaylist.artwork;
					        playlistExpander.author = rawPlaylist.author;
					        playlistExpander.category = rawPlaylist.category;
							playlist = playlistExpander.addTracks(trackFilenames, titles, descriptions, trackTypes).build();
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// update service
						AudioService.playlistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpansion) {
							// This overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING,
							// and sends its own broadcast.
							savePlaylist(playlist, filename);
						}
					}
				}
				else {
					// No current playlist. The error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist so that onDestroy sees SAVING from the start
				// and leaves the save running.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				// Saves currentPlaylist, not a playlist carried in the intent. A null playlist
				// ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Broadcast error while saving or loading playlist
	 * @param file The filename to load to report if error
	 * @param playlistId the playlist we are expanding
	 */
	private void broadcastError(String file, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failure kinds apart through this status name. It must be set before the
		// broadcast.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		// Sending an extra only when it is non-null lets receivers use hasExtra to tell which kind
		// of failure this was.
		if (file!=null) { // optional
			localIntent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId!=null) { // optional
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * broadcast a successfully loaded playlist
	 * @param filename the filename we stated to load
	 * @param playlist the playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// A null playlist sends nothing at all.
		if (playlist!=null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Making the loaded playlist current before broadcasting means receivers calling
			// getCurrentPlaylist see it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * broadcast a successfully expanded playlist
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist!=null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before broadcasting, as with a load.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * broadcast a successfully saved playlist
	 * @param filename the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * broadcast a failure to open a file
	 * @param filename the filename we stated to load
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		// A null filename sends nothing at all.
		if (filename!=null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the reason, such as STALE or NOT_FOUND, set inside loadPlaylist.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Load a given file into a playlist
	 * @param filename
	 * @param maxAgeInMillis maximum age. Older playlists are reported as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		// A new loader for every call. Assigning the field lets onStartCommand and onDestroy
		// cancel this load.
		playlistLoader = new Playlist.Storage();
		if (playlistLoader!=null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On a cancel, neither branch runs. The status stays LOADING until the caller
				// stores CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() // cancelled
						&& playlistLoader.state != Playlist.Storage.State.FAILED)
				{
					long age = now - playlistLoader.timestamp;
					// A negative age means the stored timestamp is in the future, which also
					// counts as stale. For example, with a 1 h limit a 2 h old file is stale.
					if (maxAgeInMillis>0 && (age < 0 || age > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Built only when the file is fresh or the age check is off. Every other
						// path returns null.
						playlist = new Playlist( playlistLoader, this );
						setStatus(PlaylistStatus.FRESH);
						// Runs on the worker thread, before the caller broadcasts.
						AudioService.playlistLoaded(playlist);
					}
				}
				else if (playlistLoader.state == Playlist.Storage.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// extends it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * save a playlist
	 * @param playlist the playlist to save
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!=null && filename!=null&& !"".equals(filename)) {
			// Repeats the status for saves that follow an expansion, where EXPANDED was stored
			// last.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this save's
			// storage.
			playlistLoader = new Playlist.Storage(playlist);
			if (playlistLoader == null){
				return;
			}
			try {
				playlistLoader.save(this, filename);
				// Stored before the broadcast, so a receiver reading the stored status sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, an empty filename or an IOException. Success returns
		// earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set the status and store it
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, because broadcastError and broadcastPlaylistNotLoaded read it,
		// not the stored value.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Store status in preferences
	 * @param key
	 * @param newStatus
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
    	SharedPreferences prefs = getSharedPreferences("com.midenix.ahmed.music.Audioplayer_1581630729_d95eea3674.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor!=null) {
    			// Stored by enum name. getStoredStatus turns it back with valueOf.
    			editor.putString(key, newStatus.name());
    			// commit() writes synchronously, so the status is on disk before the next
    			// broadcast is read by other components.
    			editor.commit();
    		}
    	}    	
	}
}
