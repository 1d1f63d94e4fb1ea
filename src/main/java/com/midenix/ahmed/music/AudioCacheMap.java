package com.midenix.ahmed.music;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * The audio cache: items by key, in the order in which they were last cached, keeping at most
 * capacity cached files. Synchronized because the saver writes it from its worker thread.
 */
public class AudioCacheMap {

    /**
     * Told of each file dropped from the cache because the capacity was exceeded; filename is
     * the item's key.
     */
    public interface FileRemovalCallback {
        void onFileRemoved(String filename, String path, boolean success);
    }

    /**
     * Capacity is 0, so no item marked cached in this shared map stays cached.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Folder of the cached files, handed in by AudioCacheService.onCreate
    static String directory = "";

    FileRemovalCallback removalCallback;

    /**
     * Called under the map's lock, on whichever thread changed the status.
     */
    AudioCacheControl.StatusListener statusListener;

    private final int capacity;

    /**
     * Insertion order is the eviction order, oldest first. setItemCached and readItems remove and
     * re-put a key to move it to the end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileRemovalCallback removalCallback) {
        this.capacity = capacity;
        this.removalCallback = removalCallback;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null. An unknown key gives a fresh empty item that is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getItemFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized String getItemPath(String key) {
        String fileName = getItemFileName(key);
        // Empty when the item has no file name, rather than the bare directory.
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public synchronized void setItemFileName(String key, String fileName) {
        obtainItem(key).fileName = fileName;
    }

    public synchronized void setItemSize(String key, int size) {
        obtainItem(key).size = size;
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        // Setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * A newly cached item moves to the end of the order; past the capacity the item cached
     * longest ago loses its file.
     */
    public synchronized void setItemCached(String key, boolean cached) {
        CacheItem item = obtainItem(key);
        // Uncaching only clears the flag. It neither moves the item nor deletes its file.
        item.cached = cached;
        if (cached) {
            // Removing first is needed, because put on an existing LinkedHashMap key keeps the
            // key's old position.
            items.remove(key);
            items.put(key, item);
            // Trimming after the move keeps the item just cached from being the first one dropped.
            trimToCapacity();
        }
    }

    /**
     * A name derived from the whole URI, so two URIs ending in the same segment do not share a
     * file while a download of the same URI again replaces its file; the URI's extension is kept.
     */
    public String generateFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // "x/a.tar.gz" keeps ".gz". A segment without a dot gets no extension. The same URI always
        // gives the same UUID part.
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return UUID.nameUUIDFromBytes(uri.getBytes()).toString()
                + (dot >= 0 ? segment.substring(dot) : "");
    }

    /**
     * Copies the other map's items into this one; they replace items of the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        try {
            // The round trip through JSON gives this map its own CacheItem objects instead of
            // sharing the other map's.
            readItems(other.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Merged items can exceed the capacity, and the oldest cached ones lose their files here.
        trimToCapacity();
    }

    /**
     * toJson takes its snapshot under the lock. The stream is flushed but left open for the caller
     * to close.
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(toJson().toString().getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Reads items written by writeTo into this map.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) > 0) {
            text.append(buffer, 0, count);
        }
        try {
            // On a bad entry, the entries before it are already in the map when the exception is
            // thrown.
            readItems(new JSONArray(text.toString()));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private synchronized JSONArray toJson() {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("fileName", item.fileName)
                        .put("size", item.size)
                        .put("cached", item.cached)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    /**
     * A later entry with the same key replaces the earlier one and takes the later position.
     * Neither the status listener nor trimming is triggered.
     */
    private void readItems(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("key"));
            item.fileName = object.getString("fileName");
            item.size = object.getInt("size");
            item.cached = object.getBoolean("cached");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            items.remove(item.key);
            items.put(item.key, item);
        }
    }

    /**
     * Every setter goes through here, so setting any field of an unknown key adds that key at the
     * end.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Walks from the oldest entry and uncaches cached items until at most capacity remain.
     * Example: with capacity 2 and three cached items, only the first cached one in order is
     * dropped. Uncached items are skipped.
     */
    private void trimToCapacity() {
        int cachedCount = 0;
        for (CacheItem item : items.values()) {
            if (item.cached) {
                cachedCount++;
            }
        }
        Iterator<CacheItem> oldest = items.values().iterator();
        while (cachedCount > capacity && oldest.hasNext()) {
            CacheItem item = oldest.next();
            if (item.cached) {
                String path = getItemPath(item.key);
                File file = new File(path);
                // A file that is already gone counts as success.
                boolean success = !file.exists() || file.delete();
                // The item is uncached even when the delete fails, so the count always falls.
                // Changing a field leaves the iterator valid.
                item.cached = false;
                cachedCount--;
                if (removalCallback != null) {
                    // Called under the map's lock, once per dropped file.
                    removalCallback.onFileRemoved(item.key, path, success);
                }
            }
        }
    }
}
