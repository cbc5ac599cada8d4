package com.mivorio.dev137436.app236905;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache that is not the current one: marks KEY downloaded at PATH
 * in that cache's map (registered, or read from its file) and writes the file back.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    boolean save(Intent intent) throws IOException {
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        if (!"com.mivorio.dev137436.app236905.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                || fileName == null || fileName.isEmpty() || key == null || path == null) {
            return false;
        }
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map == null) {
            try {
                map = AudioCacheMap.readFile(this, fileName);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(null);
            }
        }
        map.setFileName(key, new File(path).getName());
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.writeFile(this, fileName);
        return true;
    }
}
