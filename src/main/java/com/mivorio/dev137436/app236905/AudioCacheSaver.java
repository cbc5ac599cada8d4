package com.mivorio.dev137436.app236905;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, in the
 * foreground, and replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_PREFIX = "com.mivorio.dev137436.app236905.extra.";
    private final String name;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
        this.name = name;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so the notification goes up at once.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saved = false;
        try {
            saved = save(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        reply(this, name + ".broadcast." + (saved ? "SAVED" : "ERROR"), intent);
        stopForeground(true);
    }

    boolean save(Intent intent) throws IOException {
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map == null) {
            return false;
        }
        map.writeFile(this, fileName);
        return true;
    }

    /**
     * Sends a local broadcast of the named action that carries the request's extras.
     */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent("com.mivorio.dev137436.app236905." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
