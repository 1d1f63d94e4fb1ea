/*
 * Each intent runs on a newly built PlaylistManager, handled synchronously, and the broadcasts it
 * sends are compared against expected lists. The receiver reduces each broadcast to its action
 * suffix, plus the EXTRA_STATUS value when present. The current playlist, shared with AudioService
 * through static state, is cleared before every test. The status flag queries are checked by
 * writing the stored STATUS string into the manager's shared preferences directly.
 */
package com.midenix.ahmed.music;

import static com.midenix.ahmed.music.PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loads, saves, expands and cancels through PlaylistManager and reads its stored status */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/** received broadcasts as "action-suffix status" */
	private final List<String> got = new ArrayList<String>();

	@Before
	public void setUp() {
		// The current playlist is static and outlives a test, so it is cleared before each one.
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the saved action is built by hand from the key prefix; the other four come from
		// PlaylistManager's constants.
		for (String action : new String[] { getKeyPrefix() + "broadcast.PLAYLIST_SAVED",
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_ERROR, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_LOADED }) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA_STATUS);
				// Suffix example: for getKeyPrefix() + "broadcast.PLAYLIST_SAVED", skipping the
				// prefix length plus 10, the length of "broadcast.", leaves "PLAYLIST_SAVED". A
				// not-loaded broadcast with status STALE is recorded as "PLAYLIST_NOT_LOADED
				// STALE".
				got.add(intent.getAction().substring(getKeyPrefix().length() + 10) + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	private static Intent intent(String action, String filename) {
		return new Intent(action).putExtra(EXTRA_FILENAME, filename);
	}

	/** Runs the intent in a new service and returns the broadcasts it sent */
	private List<String> run(Intent intent) {
		// Cleared first, so the returned list holds only what this one intent caused.
		got.clear();
		Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	/**
	 * Flattens each track as file|title|description|type; so the tracks of two playlists can be
	 * compared as one string.
	 */
	private static String tracks(Playlist playlist) {
		StringBuilder text = new StringBuilder();
		for (Playlist.Track t : playlist.tracks) {
			text.append(t.file).append('|').append(t.title).append('|').append(t.description).append('|').append(t.type).append(';');
		}
		return text.toString();
	}

	private void savePlaylist(String filename) {
		Playlist.Expander expander = new Playlist.Expander("id1", "Title");
		expander.description = "Desc";
		expander.artwork = "art.png";
		expander.author = "Me";
		expander.category = "Cat";
		// Two tracks; each array gives one field per track, in the same order.
		setCurrentPlaylist(expander.addTracks(new String[] { "a.mp3", "b.mp3" }, new String[] { "A", "B" },
				new String[] { "dA", "dB" }, new String[] { "mp3", "ogg" }).build());
		// A successful save sends exactly one broadcast, with no status extra.
		assertEquals(asList("PLAYLIST_SAVED"), run(intent(ACTION_SAVE, filename)));
	}

	@Test
	public void saveThenLoad() throws Exception {
		// With no current playlist, saving fails through ERROR with ERROR_SAVING.
		assertEquals(asList("ERROR ERROR_SAVING"), run(intent(ACTION_SAVE, "p")));
		savePlaylist("p");
		Playlist saved = getCurrentPlaylist();
		setCurrentPlaylist(null);
		// Loading after clearing restores the playlist from file p, and AudioService.playlist must
		// hold the very same object.
		assertEquals(asList("PLAYLIST_LOADED"), run(intent(ACTION_LOAD, "p")));
		Playlist loaded = getCurrentPlaylist();
		assertSame(loaded, AudioService.playlist);
		// All six header fields and every track must survive the round trip.
		assertEquals("id1 Title Desc art.png Me Cat", loaded.id + " " + loaded.title + " " + loaded.description + " "
				+ loaded.artwork + " " + loaded.author + " " + loaded.category);
		assertEquals(tracks(saved), tracks(loaded));
	}

	@Test
	public void loadFailures() throws Exception {
		// A name with no file gives PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty name is
		// reported through ERROR with ERROR_LOADING.
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent(ACTION_LOAD, "missing")));
		assertEquals(asList("ERROR ERROR_LOADING"), run(intent(ACTION_LOAD, "")));
		FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		// A file that is not JSON is reported as not loaded, with ERROR_LOADING.
		assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(intent(ACTION_LOAD, "bad")));
		savePlaylist("old");
		// The 20 ms sleep makes the just-saved file older than the 10 ms EXTRA_MAX_AGE_MILLISECS
		// limit, so the load reports STALE instead of loading.
		Thread.sleep(20);
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(intent(ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L)));
	}

	private static Intent expandIntent() {
		// Framework string arrays supply the track data. Files and descriptions share one array,
		// and titles and track types share the other, so each expected track repeats that pair.
		return intent(ACTION_EXPAND, "x").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes);
	}

	@Test
	public void expand() {
		// Expanding with no current playlist fails with ERROR_EXPANDING. With a raw playlist and
		// EXTRA_SAVE_AFTER_EXPANDING, it is expanded and then saved, in that order.
		assertEquals(asList("ERROR ERROR_EXPANDING"), run(expandIntent()));
		setCurrentPlaylist(new Playlist.Expander("id2", "Raw").build());
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
		Playlist expanded = getCurrentPlaylist();
		assertEquals("id2", expanded.id);
		String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
		String[] titles = app.getResources().getStringArray(android.R.array.postalAddressTypes);
		String expected = "";
		// One expected track per entry of the files array, indexed in step with the titles array.
		for (int i = 0; i < files.length; i++) {
			expected += files[i] + "|" + titles[i] + "|" + files[i] + "|" + titles[i] + ";";
		}
		assertEquals(expected, tracks(expanded));
		// the service gets the expanded playlist, not the raw one
		assertSame(expanded, AudioService.playlist);
	}

	@Test
	public void cancelReportsQueuedExpandAndLoadOnce() {
		setCurrentPlaylist(new Playlist.Expander("id3", "Raw").build());
		PlaylistManager service = Robolectric
				.buildIntentService(PlaylistManager.class, expandIntent()).create().get();
		// The cancel arrives through onStartCommand before the queued intents are handled by
		// direct onHandleIntent calls.
		service.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
		service.onHandleIntent(expandIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// reported once, and CANCELLED_EXPANDING stays stored
		assertEquals(asList("ERROR CANCELLED_EXPANDING"), got);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStoredStatus(app));
		// A later load on the same instance is cancelled too, adding exactly one CANCELLED_LOADING
		// entry.
		service.onHandleIntent(intent(ACTION_LOAD, "p"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), got);
	}

	/**
	 * Writes the given status string straight into the manager's preferences, then reports
	 * isLoading, isSaving and isExpanding as three words.
	 */
	private String flags(String status) {
		app.getSharedPreferences("com.midenix.ahmed.music.Audioplayer_1581630729_d95eea3674.PlaylistManager", 0)
				.edit().putString("STATUS", status).commit();
		return isLoading(app) + " " + isSaving(app) + " " + isExpanding(app);
	}

	@Test
	public void statusQueries() {
		// Before any status string is written here, the stored status reads UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, getStoredStatus(app));
		assertEquals("true false false", flags("LOADING"));
		assertEquals("false true false", flags("SAVING"));
		// EXPANDING makes all three queries true, and FRESH makes none true.
		assertEquals("true true true", flags("EXPANDING"));
		assertEquals("false false false", flags("FRESH"));
	}
}
