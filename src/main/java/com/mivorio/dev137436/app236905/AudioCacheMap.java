/*
 * Holds one audio cache's entries, each a CacheItem keyed by source URL, and stores them in an
 * app-private file that readFile and writeFile read and write in the same field order. The getters
 * hand out copies, and the setters create a missing entry before changing it. mergeFrom joins a
 * second map into this one and deletes whichever duplicate downloaded file it drops. Each read or
 * change of items takes this map's monitor, while file I/O, file deletion and callbacks run after
 * the lock is released, working from a snapshot or a collected list.
 */
package com.mivorio.dev137436.app236905;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one audio cache, keyed by source URL. Maps are shared across threads through
 * AudioCacheService's registry, so every access to the entries holds the map's lock; callbacks
 * are called outside it.
 */
public class AudioCacheMap {
    /**
     * A shared map with no delete callback, created once when the class loads.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Volatile so that a callback set on one thread is seen by the threads that change entries;
     * each user reads it once into a local before the null check.
     */
    volatile AudioCacheAccessor.StatusCallback statusCallback;
    volatile DeleteCallback deleteCallback;
    /**
     * Guarded by this map's monitor; entry() and the direct put in readFile are the only other
     * writers.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns a copy, so callers can't change an entry outside the lock; a missing key gives a
     * fresh default item (READY, not downloaded, progress 0, empty file name) rather than null.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    /**
     * The cache folder plus the entry's file name, or "" when the entry has no file name.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item == null || item.fileName.isEmpty()) ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The entry is changed under the lock, but the callback is called only after the lock is
     * released, so a callback that calls back into this map can't deadlock with another thread.
     */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        AudioCacheAccessor.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * The folder depends only on external storage, so every map resolves file names against the
     * same folder.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The same file-system-safe name for the same key, keeping the URL's extension.
     */
    String createFileName(String key) {
        // nameUUIDFromBytes is deterministic, so the same URL always gives the same name, and a
        // later download of that URL overwrites its earlier file.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // When the URL has no extension the name is the bare UUID; for example, a key ending in
        // ".mp3" gives "<uuid>.mp3".
        return (extension == null || extension.isEmpty()) ? name : name + "." + extension;
    }

    /**
     * Adds the other map's entries. For a key in both, the downloaded entry is kept; when both
     * are downloaded to different files, this map's file stays and the other's is deleted, the
     * result going to deleteCallback.
     */
    void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself would add nothing, and there is nothing to merge from null.
        if (other == null || other == this) {
            return;
        }
        List<String[]> deletions = new ArrayList<String[]>();
        // Snapshotted under the other map's lock before this map's lock is taken, so the two
        // monitors are never held together.
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                // Their entry replaces a missing one, or a non-downloaded one when theirs is
                // downloaded. Their entry is a copy from the snapshot, so the two maps share no
                // CacheItem.
                if (mine == null || (their.downloaded && !mine.downloaded)) {
                    items.put(entry.getKey(), their);
                } else if (their.downloaded && !their.fileName.equals(mine.fileName)) {
                    File file = new File(other.getDirectory(), their.fileName);
                    if (file.exists()) {
                        deletions.add(new String[]{entry.getKey(), file.getPath()});
                    }
                }
            }
        }
        // Files are deleted outside the lock; each result, whether or not the delete worked, goes
        // to the callback with its key and path.
        DeleteCallback callback = deleteCallback;
        for (String[] deletion : deletions) {
            boolean deleted = new File(deletion[1]).delete();
            if (callback != null) {
                callback.onDeleteResult(deletion[0], deletion[1], deleted);
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Must be called while holding this map's lock; it inserts a default item for an unknown key,
     * so setters never see null.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Reads the app-private file of that name into a new map.
     */
    static AudioCacheMap readFile(Context context, String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Layout: an int count, then for each entry its key, file name, downloaded flag, status
        // name and progress. The try-with-resources closes the file even when a read fails.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                try {
                    // A status name that is not a Status constant becomes an IOException, so
                    // callers handle a bad file the same way as a failed read.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /**
     * Writes the entries to the app-private file of that name, in the form readFile reads.
     */
    void writeFile(Context context, String name) throws IOException {
        // The entries are snapshotted first, so the lock isn't held during file I/O.
        Map<String, CacheItem> entries = snapshot();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
            // The count written is the snapshot's size, so it matches the number of entries that
            // follow; a string too long for writeUTF's limit throws UTFDataFormatException, an
            // IOException.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
