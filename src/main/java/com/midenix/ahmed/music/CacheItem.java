package com.midenix.ahmed.music;

/**
 * One entry of the audio cache, keyed by the URI the file was downloaded from.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // The source URI of the item
    public final String key;

    // Name of the cached file inside the cache directory, empty when none was generated
    public String fileName = "";

    /**
     * Set by clients; as an int it is capped at Integer.MAX_VALUE.
     */
    public int size;

    // Whether the file is in the cache
    public boolean cached;

    public Status status = Status.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item given back for an unknown key or when there is no cache.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so changing it affects nothing else.
        return new CacheItem("");
    }
}
