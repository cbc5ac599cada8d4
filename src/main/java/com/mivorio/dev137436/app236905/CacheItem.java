package com.mivorio.dev137436.app236905;

/**
 * One entry of an audio cache: the cached file's name, whether it is downloaded, its status and
 * its download progress.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    /**
     * The value returned for a key that has no entry.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
