package com.midenix.ahmed.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks
 */
public class Playlist {

	final String id;
	final String title;
	final String description;
	final String artwork;
	final String author;
	final String category;
	final List<Track> tracks;

	/**
	 * Makes a playlist from loaded storage
	 * @param storage the storage that loaded the playlist
	 * @param context unused
	 */
	Playlist(Storage storage, Context context) {
		// context is unused. After a cancelled load, loaded holds only the tracks read so far, so
		// check for state DONE first.
		this(storage.loaded);
	}

	/**
	 * Makes a playlist from the fields and tracks of an expander
	 * @param expander
	 */
	private Playlist(Expander expander) {
		id = expander.id;
		title = expander.title;
		description = expander.description;
		artwork = expander.artwork;
		author = expander.author;
		category = expander.category;
		// The list is the expander's own, not a copy.
		tracks = expander.tracks;
	}

	/**
	 * A track of a playlist
	 */
	static class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Loads a playlist from, or saves one to, the app's file of a given name
	 */
	static class Storage {

		enum State { PENDING, RUNNING, CANCELLED, FAILED, DONE }

		/** Set to CANCELLED from another thread to stop a load */
		volatile State state = State.PENDING;

		/** the time in ms at which the playlist was saved */
		long timestamp;

		/** the playlist to save */
		private Playlist playlist;

		/** the loaded fields and tracks */
		private Expander loaded;

		/**
		 * Storage to load a playlist
		 */
		Storage() {
		}

		/**
		 * Storage to save a playlist
		 * @param playlist the playlist to save
		 */
		Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Load the playlist, stopping when the state becomes CANCELLED
		 * @param context
		 * @param filename the file to load
		 * @throws IOException FileNotFoundException for a missing file
		 */
		void load(Context context, String filename) throws IOException {
			// The finally turns RUNNING into FAILED on any exception. CANCELLED and DONE are kept.
			state = State.RUNNING;
			try {
				FileInputStream in = context.openFileInput(filename);
				byte[] data;
				try {
					// The whole file is read at once, sized by its current length.
					data = new byte[(int) in.getChannel().size()];
					new DataInputStream(in).readFully(data);
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(new String(data, "UTF-8"));
				// timestamp and tracks are required, and a missing one fails with IOException. The
				// other fields are null when absent.
				timestamp = json.getLong("timestamp");
				loaded = new Expander(json.optString("id", null), json.optString("title", null));
				loaded.description = json.optString("description", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.author = json.optString("author", null);
				loaded.category = json.optString("category", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					// Cancel is checked only between tracks. The return leaves state CANCELLED.
					if (isCancelled()) {
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
							track.optString("description", null), track.optString("type", null)));
				}
				state = State.DONE;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				// DONE is set only after the last track, so any exit before it that is not a
				// cancel ends as FAILED.
				if (state == State.RUNNING) {
					state = State.FAILED;
				}
			}
		}

		/**
		 * Save the playlist with the current time as its timestamp
		 * @param context
		 * @param filename the file to write
		 * @throws IOException
		 */
		void save(Context context, String filename) throws IOException {
			// Set before writing, so it changes even when the write fails.
			timestamp = System.currentTimeMillis();
			try {
				JSONArray tracks = new JSONArray();
				// Requires the Storage(Playlist) constructor; with Storage() playlist is null.
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				// org.json drops a key put with a null value, and load reads that key back as null
				// through optString.
				JSONObject json = new JSONObject().put("timestamp", timestamp)
						.put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("artwork", playlist.artwork)
						.put("author", playlist.author).put("category", playlist.category)
						.put("tracks", tracks);
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Makes an expanded playlist from a playlist's fields and tracks from resources
	 */
	static class Expander {

		enum State { PENDING, RUNNING, CANCELLED, DONE }

		/** Set to CANCELLED from another thread by cancel() */
		volatile State state = State.PENDING;

		final String id;
		final String title;
		String description;
		String artwork;
		String author;
		String category;
		private final List<Track> tracks = new ArrayList<Track>();

		Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Adds one track per file, matching the other arrays by index
		 * @return this expander
		 */
		Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// titles, descriptions and types must be at least as long as files, or this throws
			// ArrayIndexOutOfBoundsException. Extra entries are ignored.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}

		/**
		 * @return the expanded playlist, or null once cancelled
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			// A second build makes another playlist that shares the same track list.
			state = State.DONE;
			return new Playlist(this);
		}
	}
}
