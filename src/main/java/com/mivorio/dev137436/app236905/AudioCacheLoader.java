package com.mivorio.dev137436.app236905;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with AudioCacheService
 * and replies LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(fileName, AudioCacheMap.readFile(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "AudioCacheLoader.broadcast." + result, intent);
    }
}
