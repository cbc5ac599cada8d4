package com.mivorio.dev137436.app236905;

import android.app.PendingIntent;

/**
 * Reads and sets the entries of the current audio cache, keyed by their source URL.
 */
public interface AudioCacheAccessor {
    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isDownloaded(String key);

    String getItemPath(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean downloaded);

    void setItemProgress(String key, int progress);

    boolean enqueueDownload(String key);

    boolean deleteDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
