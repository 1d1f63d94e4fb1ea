package com.midenix.ahmed.music;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache; implemented by {@link AudioCacheService}.
 */
public interface AudioCacheControl {

    /**
     * Told of every status change of an item in the active cache.
     */
    interface StatusListener {
        /**
         * filename is the item's key as AudioCacheMap passes it. The listener is called only when
         * the status actually changes, and it runs inside the map's lock.
         */
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    boolean deleteCachedFile(String from);

    /**
     * Keys are the URIs the items were downloaded from.
     */
    CacheItem getItem(String key);

    boolean isItemPresent(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    void setItemSaved(String path, boolean saved);

    void setItemSize(String path, int size);

    void setItemSizeAndStatus(String path, int size, CacheItem.Status status);

    void setItemStatus(String path, CacheItem.Status status);

    void setStatusListener(StatusListener listener);
}
