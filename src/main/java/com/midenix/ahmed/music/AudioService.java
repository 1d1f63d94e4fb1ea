package com.midenix.ahmed.music;

/**
 * Stand-in for the app's playback service, which is not part of this code. It only keeps the
 * playlist that playback is to use.
 */
public class AudioService {

	/** the playlist playback is to use */
	static Playlist playlist = null;

	/**
	 * A playlist was loaded
	 * @param loaded the loaded playlist
	 */
	static void playlistLoaded(Playlist loaded) {
		// Both methods replace the same field, so the latest call wins.
		playlist = loaded;
	}

	/**
	 * A playlist was expanded
	 * @param expanded the expanded playlist
	 */
	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
