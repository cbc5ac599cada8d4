/*
 * Runs a bound and started Android service that keeps an in-memory audio cache map from source
 * URIs to local files and drives helper services that download files, load and save cache files,
 * and update caches other than the current one. Requests come in as start actions or through the
 * accessor methods. Each piece of work is handed to a helper with startService or
 * startForegroundService, and the helper's local broadcasts come back to one of four receivers
 * registered in onCreate and unregistered in onDestroy. The receivers update the current map and
 * announce results again as AudioCache broadcasts. Shared state ties the steps together:
 * activeDownloads and pendingDownloads keep the download notification in the foreground until the
 * last download ends, loadingFileName and savingFileName allow one load and one save per name at a
 * time, and lastUpdateTime against lastSaveTime decides whether the map needs saving.
 */
package com.mivorio.dev137436.app236905;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Doubles as an AudioCacheAccessor, so bound clients can query and change items directly, while
 * started clients use the action strings handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheAccessor {
    /**
     * Name of the cache file that currentMap belongs to. It stays empty until switchCache sets it.
     * It is the default file for SAVE_CACHE and LOAD_CACHE, and it is matched against
     * AUDIO_CACHE_FILENAME in downloader replies to tell whether a reply belongs to this cache.
     */
    String currentCacheName = "";
    /**
     * The map all accessor calls and receivers work on. It is created in the constructor,
     * recreated in onCreate when null or EMPTY, replaced by switchCache and by merge-and-delete
     * loads, and set to null in onDestroy. The accessor methods check it for null before using it.
     */
    AudioCacheMap currentMap;
    LocalBroadcastManager broadcastManager;
    /**
     * Dirty tracking in wall-clock milliseconds. lastUpdateTime moves on every status change and
     * after loads, and lastSaveTime moves when the saver reports SAVED. The map counts as unsaved
     * while the update time is the later of the two.
     */
    private long lastUpdateTime, lastSaveTime;
    /**
     * Number of downloads started by download() that have not yet been answered. Each reply that
     * ends one counts it down, clamped at zero. Reaching zero triggers a save if needed and takes
     * the service out of the foreground.
     */
    private int activeDownloads;
    private AudioCacheAccessor.StatusCallback listener;
    /**
     * Built lazily by getNotificationBuilder and reused for the start notification and for every
     * progress update, so all of them share one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    /**
     * Registry of cache maps by file name, static so every instance of the service sees the same
     * maps. It is created on first registerMap and is a ConcurrentHashMap, so lookups from other
     * threads do not need extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Keys whose download this service started, or whose DOWNLOADING reply it accepted. The set is
     * null rather than empty whenever no key is left, and isPendingDownload treats null as
     * containing nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-empty, the saver receivers call loadFile with this name once the save in flight has
     * ended, whether it was saved, cancelled or failed.
     */
    private String pendingLoadName = "";
    /**
     * Names of the save and load in flight. startSaver and loadFile refuse a second request for
     * the same name while it is set, and replies naming another file are ignored. Replies and
     * onDestroy reset them to empty.
     */
    private String savingFileName, loadingFileName;

    /**
     * The map reports the outcome of a file delete here. Success is announced as DELETED with key
     * and path, and failure as ERROR with a localised message that includes the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Receives every status change from the map it is attached to. It marks the cache as changed,
     * broadcasts STATUS_CHANGE and then forwards the change to the listener when one is set.
     */
    private AudioCacheAccessor.StatusCallback statusCallback = new AudioCacheAccessor.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // This timestamp is what makes hasUnsavedChanges true, so a later saveCacheIfChanged
            // writes the map out.
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app236905.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, so a receiver can turn it back into a
            // value with CacheItem.Status.valueOf.
            intent.putExtra("com.mivorio.dev137436.app236905.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app236905.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Field initialisers run before the constructor body, so deleteCallback is already set here.
     * statusCallback is not attached until onCreate, so status changes made before then are not
     * broadcast.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(deleteCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients unwrap the binder to reach this instance and call the accessor methods on
        // it directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // ask for onRebind when clients bind again
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers are registered below and before any callback
        // broadcasts, because every broadcast helper goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // given to the builder in getNotificationBuilder. The channel has low importance, is
        // hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guarantees a live map even if the constructor's map was swapped for EMPTY or cleared
        // before onCreate ran.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(deleteCallback);
        }

        // Attaches the broadcasting callback only once broadcastManager exists, since the callback
        // sends through it.
        currentMap.statusCallback = statusCallback;

        // Each receiver is registered only when its field is null, so a repeated onCreate does not
        // register a second copy. onDestroy sets the fields back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app236905.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app236905.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app236905.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app236905.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app236905.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app236905.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app236905.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app236905.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starts with no save in flight, so the first startSaver call for any name goes
            // through.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app236905.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app236905.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app236905.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app236905.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Starts with no load in flight, so the first loadFile call for any name goes through.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            // The updater answers the SET_DOWNLOADED requests that FileDownloaderReceiver sends
            // for downloads belonging to another cache.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app236905.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app236905.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app236905.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no helper reply can change state while the service is
        // shutting down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving name before saveCacheIfChanged lets the final save go through
            // even if a save under the same name was still recorded as in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while currentMap is still set, because startSaver skips a null map. After this
        // line the map is detached and cleared.
        saveCacheIfChanged();
        if (currentMap != null) {
            // Detaching the callbacks stops a map that stays in the static registry from calling
            // back into this destroyed instance.
            currentMap.statusCallback = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent that carries an action. Actions that match none of the
        // branches are ignored.
        String action = intent.getAction();

        // START and SET_ITEM only start or keep the service running and change no state.
        if (action.equals("com.mivorio.dev137436.app236905.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev137436.app236905.AudioCache.action.SAVE_CACHE")) {
            // Falls back to the current cache name when no FILENAME extra is given. If both are
            // empty, startSaver receives an empty or null name and does nothing.
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FILENAME");
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0)
                    && (currentCacheName != null && currentCacheName.length() > 0)) {
                audioCacheFileName = currentCacheName;
            }

            // ONLY_IF_CHANGED defaults to false, which saves unconditionally. With true, the save
            // happens only when hasUnsavedChanges reports a status change since the last SAVED
            // reply.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app236905.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(audioCacheFileName);
            }
        } else if (action.equals("com.mivorio.dev137436.app236905.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FILENAME");
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0)
                    && (currentCacheName != null && currentCacheName.length() > 0)) {
                audioCacheFileName = currentCacheName;
            }
            // loadFile ignores empty names and a name whose load is already in flight.
            loadFile(audioCacheFileName);
        } else if (action.equals("com.mivorio.dev137436.app236905.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev137436.app236905.AudioCache.action.DOWNLOAD")) {
            // The FROM_URI extra is the cache key. The boolean result of download is not reported
            // back to the caller of the start request.
            download(intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev137436.app236905.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev137436.app236905.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev137436.app236905.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev137436.app236905.AudioCache.action.DELETE")) {
            deleteDownload(intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FROM_URI"));
        }

        // The system does not recreate the service after killing it. It runs again only on the
        // next start or bind.
        return START_NOT_STICKY;
    }

    //>>>-----------------------------------------------------------------------
    // Notifications
    //<<<

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing and alert-once, so the repeated progress updates sent to the same id neither
            // make noise nor let the user swipe the notification away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //>>>-----------------------------------------------------------------------
    // Local broadcasts - announcements for main app and other consumers
    //<<<

    private void addPendingDownload(String key) {
        // The set is created on demand because it is set to null whenever it empties. ArraySet
        // keeps no duplicates, so re-adding a key from a DOWNLOADING reply changes nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sends ERROR with an empty FILE and no message. It is used for loader and saver failures and
     * for downloader errors that arrive without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236905.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236905.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR for one item: FILE carries the cache key and ERROR_MESSAGE the readable reason.
     */
    final void broadcastFileError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236905.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236905.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app236905.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED pairs the source key with the local path the file was written to.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236905.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236905.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236905.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED carries the same pair, so listeners can drop the local copy of that key.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236905.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236905.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app236905.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished load under the file name that was loaded, not the current cache name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236905.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236905.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves, told apart only by the file name they carry.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app236905.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app236905.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    //>>>-----------------------------------------------------------------------
    // AudioCacheAccessor interface implementation
    //<<<

    @Override
    public final CacheItem getItem(String key) {
        // After onDestroy clears the map, lookups get CacheItem.empty() instead of failing.
        return (currentMap != null) ? currentMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasEntry(String key) {
        return (currentMap != null) && currentMap.hasEntry(key);
    }

    @Override
    public final boolean isDownloaded(String key) {
        return (currentMap != null) && currentMap.isDownloaded(key);
    }

    @Override
    public final String getItemPath(String key) {
        // Returns an empty path when there is no map, so callers can test length instead of null.
        return (currentMap != null) ? currentMap.getPath(key) : "";
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public final boolean enqueueDownload(String key) {
        // The plain queue entry point: no overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    final boolean isPendingDownload(String key) {
        // Checking the key for null first keeps null out of the contains call.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    @Override
    public final boolean deleteDownload(final String key) {
        // Returns false without a map, with an empty key, without network or when the item is not
        // marked downloaded. Returns true in three cases: the delete task was started, the file
        // was already missing (the item is reset at once), or the stored path is empty (nothing is
        // changed).
        if (currentMap != null && key != null && key.length() > 0
                && NetworkStatus.isAvailable()
                && currentMap.isDownloaded(key)) {
            final String path = currentMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The map is updated only when the task reports back, so until then the item
                    // still reads as downloaded. Success resets the item to READY and broadcasts
                    // DELETED, and failure broadcasts an ERROR naming the path.
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.TaskCallback() {
                                @Override
                                public final void onFinished(boolean deleted) {
                                    if (deleted) {
                                        currentMap.setDownloaded(key, false);
                                        currentMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    deleteTask.execute(path);
                    return true;
                } else {
                    // The file is gone already, so the item is reset synchronously and no DELETED
                    // broadcast is sent in this branch.
                    currentMap.setDownloaded(key, false);
                    currentMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a key already in pendingDownloads reports success without starting
        // another download or touching activeDownloads.
        if (isPendingDownload(key)) {
            // already in queue and being downloaded
            return true;
        } else {
            // Clearing the content text keeps the file name from an earlier progress update off
            // the fresh notification. It is built before any checks, but it is posted only when a
            // download really starts.
            NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
            notificationBuilder.setContentText("");
            Notification notification = notificationBuilder.build();

            if (currentMap != null) {
                if (key != null && key.length() > 0) {
                    // Cache hit: without overwrite, a downloaded item whose file still exists is
                    // set to READY and announced as ALREADY_IN_CACHE, and no download starts. If
                    // the file is missing, the code falls through and downloads it again.
                    if (!overwrite && currentMap.isDownloaded(key)) {
                        String path = currentMap.getPath(key);
                        if (new File(path).exists()) {
                            currentMap.setStatus(key, CacheItem.Status.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev137436.app236905.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.dev137436.app236905.extra.FROM_URI", key);
                            intent.putExtra("com.mivorio.dev137436.app236905.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(intent);
                            return true;
                        }
                    }
                    // Without network the method returns false and leaves the item's status
                    // unchanged.
                    if (NetworkStatus.isAvailable()) {
                        currentMap.setStatus(key, CacheItem.Status.QUEUED);

                        // Makes sure the cache directory exists before the downloader writes to
                        // it. The mkdirs result is not checked.
                        new File(currentMap.getDirectory()).mkdirs();

                        // Storing the generated name first makes getPath(key) below return the
                        // target path that is passed as TO_PATH.
                        String fileName = currentMap.createFileName(key);
                        currentMap.setFileName(key, fileName);
                        Intent downloaderIntent = new Intent(this, FileDownloader.class);
                        downloaderIntent.putExtra("com.mivorio.dev137436.app236905.extra.FROM_URI", key);
                        downloaderIntent.putExtra("com.mivorio.dev137436.app236905.extra.TO_PATH", currentMap.getPath(key));
                        downloaderIntent.putExtra("com.mivorio.dev137436.app236905.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.mivorio.dev137436.app236905.extra.AUTOPLAY", autoplay);
                        // Tags the request with the current cache name, so the reply can later be
                        // matched to this cache or passed to the updater for another one.
                        downloaderIntent.putExtra("com.mivorio.dev137436.app236905.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                        downloaderIntent.putExtra("com.mivorio.dev137436.app236905.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloaderIntent.putExtra("com.mivorio.dev137436.app236905.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        downloaderIntent.putExtra("com.mivorio.dev137436.app236905.extra.OVERWRITE", overwrite);
                        ArrayList<String> mimeTypes = new ArrayList<String>();
                        mimeTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.mivorio.dev137436.app236905.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        // Only a started download raises activeDownloads, which its reply
                        // counts down again.
                        activeDownloads++;
                        // Every started download reposts the same notification id in the
                        // foreground. It stays there until the counter drops back to zero and
                        // stopForeground(true) removes it.
                        startForeground(R.id.audio_download_notification, notification);
                        startService(downloaderIntent);
                        // Marks the key so further requests for it return early at the top of this
                        // method.
                        addPendingDownload(key);
                        return true;
                    }

                }
            }
        }
        return false;
    }

    //>>>-----------------------------------------------------------------------
    // AudioCache map management
    //<<<

    public static void registerMap(String name, AudioCacheMap audioCacheMap) {
        // Null or empty names are ignored. A null map removes the name instead, so
        // registerMap("a", null) drops the entry for "a".
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(name, audioCacheMap);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    public static AudioCacheMap getMap(String name) {
        // Returns null both for unregistered names and before any map has been registered.
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    private boolean hasUnsavedChanges() {
        // For example, a status change at 1500 after a SAVED reply at 1000 gives true. A SAVED
        // reply at 2000 after that change gives false.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Makes the map registered under name the current one. Without one, a new empty map is
     * registered and a load of that file is started. With one, it takes over this service's
     * callbacks, and when merge is set it first absorbs the entries of the map being replaced.
     */
    final void switchCache(String name, boolean merge) {
        AudioCacheMap audioCacheMap = getMap(name);
        if (audioCacheMap == null) {
            currentMap = new AudioCacheMap(deleteCallback);
            currentMap.statusCallback = statusCallback;
            registerMap(name, currentMap);
            loadFile(name);
        } else {
            audioCacheMap.deleteCallback = deleteCallback;
            audioCacheMap.statusCallback = statusCallback;
            if (merge && (currentMap != null) && (audioCacheMap != currentMap)) {
                audioCacheMap.mergeFrom(currentMap);
            }
            currentMap = audioCacheMap;
        }
        // Set after the map switch in both branches, so later downloads and saves are tagged with
        // the new name.
        currentCacheName = name;
    }

    /**
     * Starts at most one load per name at a time. loadingFileName is cleared by the loader's
     * replies. A deferred request for the same name is dropped once its load actually starts.
     */
    final void loadFile(String name) {
        if ((name != null) && (name.length() > 0) &&
                !name.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app236905.extra.FILENAME", name);
            loadingFileName = name;
            startService(intent);
            if (name.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    final void saveFile(String fileName) {
        // Always saves the current map, whatever name it is given.
        startSaver(fileName, currentMap);
    }

    /**
     * Nothing is written unless a status change happened after the last SAVED reply.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentCacheName);
        }
    }

    /**
     * Skips null or empty names, a null map and a name already being saved. The map is registered
     * under fileName in the shared registry before the saver is started with only the name.
     */
    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {
        if ((fileName != null) &&
                (fileName.length() > 0) &&
                (audioCacheMap != null) &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(fileName, audioCacheMap);
            intent.putExtra("com.mivorio.dev137436.app236905.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Writes a true flag named "notfound_" plus the file name into this service's private
     * preferences. For "cacheA" the key is "notfound_cacheA". apply() writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    //>>>-----------------------------------------------------------------------
    // Receivers for other AudioCache services such as Downloader and Saver
    //<<<

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String receivedAction = intent.getAction();
            final String audioCacheName = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.AUDIO_CACHE_FILENAME");
            // For example, a reply tagged "cacheA" while the current cache is "cacheA" matches. An
            // untagged reply does not, but it can still apply through hasEntry.
            final boolean matchesCurrentCache = ((audioCacheName != null) && audioCacheName.equals(currentCacheName));

            if ("com.mivorio.dev137436.app236905.FileDownloader.broadcast.DOWNLOADING".equals(receivedAction)) {
                //Download has started
                String from_uri = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 && (matchesCurrentCache || currentMap.hasEntry(from_uri))) {
                    String to_path = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.TO_PATH");
                    currentMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    // Adding the key here also lets a download this service did not start count
                    // down activeDownloads when it ends. The count is clamped at zero.
                    addPendingDownload(from_uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev137436.app236905.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev137436.app236905.extra.FROM_URI", from_uri);
                    downloadingIntent.putExtra("com.mivorio.dev137436.app236905.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev137436.app236905.FileDownloader.broadcast.DOWNLOADED".equals(receivedAction)) {
                //Download has completed
                String from_uri = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    // Decides whether this reply ends a download counted in activeDownloads.
                    boolean decrement = false;
                    if (matchesCurrentCache || currentMap.hasEntry(from_uri)) {
                        String to_path = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.TO_PATH");
                        currentMap.setDownloaded(from_uri, true);
                        currentMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

                        // Autoplay fires the caller's PendingIntent once the file is in place. A
                        // cancelled PendingIntent is silently ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev137436.app236905.extra.AUTOPLAY", false)) {
                            PendingIntent pIntent = intent.getParcelableExtra("com.mivorio.dev137436.app236905.extra.AUTOPLAY_INTENT");
                            try {
                                if (pIntent != null) {
                                    pIntent.send();
                                }
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                        // Must be computed before the key is removed from pendingDownloads below,
                        // because isPendingDownload needs to see it still there.
                        decrement = matchesCurrentCache || isPendingDownload(from_uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from_uri, to_path);
                        if (decrement) {
                            activeDownloads--;
                            // The last active download has ended: the map is saved if it changed,
                            // and stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged for another cache, or left untagged, are passed on here.
                    // This branch can run in addition to the one above when the current map also
                    // has the key. Untagged replies are dropped by the check below.
                    if (!matchesCurrentCache) {
                        String to_path = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.TO_PATH");
                        if (audioCacheName != null && !audioCacheName.isEmpty()
                                && from_uri != null && !from_uri.isEmpty()
                                && to_path != null && !to_path.isEmpty()) {
                            // let the updater record the download in the cache that asked for it
                            Intent updaterIntent = new Intent("com.mivorio.dev137436.app236905.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies all the downloader's extras, AUTOPLAY and AUTOPLAY_INTENT
                            // among them, and then sets the cache name, key and path explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev137436.app236905.extra.AUDIO_CACHE_FILENAME", audioCacheName);
                            updaterIntent.putExtra("com.mivorio.dev137436.app236905.extra.KEY", from_uri);
                            updaterIntent.putExtra("com.mivorio.dev137436.app236905.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev137436.app236905.FileDownloader.broadcast.PROGRESS".equals(receivedAction)) {
                //Progress on file download - update the notification
                String from_uri = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FROM_URI");

                // only for the current cache or entries of the current map
                if (from_uri != null && from_uri.length() > 0 && (matchesCurrentCache || currentMap.hasEntry(from_uri))) {
                    // Missing byte counts default to 0.
                    long progress_bytes = intent.getLongExtra("com.mivorio.dev137436.app236905.extra.PROGRESS_BYTES", 0L);
                    long total_bytes = intent.getLongExtra("com.mivorio.dev137436.app236905.extra.TOTAL_BYTES", 0L);
                    String filename = "";
                    String path = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.TO_PATH");
                    if (path != null) {
                        // Keeps only the last path segment: "/data/audio/abc.mp3" gives "abc.mp3",
                        // "C:\\a\\b.mp3" gives "b.mp3", and a path without any slash is used
                        // whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = path.substring(slash + 1);
                        } else {
                            filename = path;
                        }
                    }

                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    notificationBuilder.setContentText(filename);
                    // The casts keep only the low 32 bits, so the byte counts must stay below 2^31
                    // (about 2 GiB) for the progress bar to be right.
                    notificationBuilder.setProgress((int) total_bytes, (int) progress_bytes, false);
                    Notification notification = notificationBuilder.build();
                    // Reusing the foreground notification id updates the same notification instead
                    // of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev137436.app236905.FileDownloader.broadcast.CANCELLED".equals(receivedAction)) {
                //Download cancelled
                String from_uri = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 && (matchesCurrentCache || currentMap.hasEntry(from_uri))) {
                    // Cancellation marks the item and counts down like a completed download, but
                    // sends no AudioCache broadcast other than the status change.
                    currentMap.setStatus(from_uri, CacheItem.Status.CANCELLED);
                    if (matchesCurrentCache || (isPendingDownload(from_uri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev137436.app236905.FileDownloader.broadcast.ERROR".equals(receivedAction)) {
                //File download error - update status!
                String from_uri = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 && (matchesCurrentCache || currentMap.hasEntry(from_uri))) {
                    // The ERROR status is broadcast through statusCallback before the error
                    // broadcast below.
                    currentMap.setStatus(from_uri, CacheItem.Status.ERROR);

                    // When the downloader sent a message it is passed on with the download's key.
                    // Otherwise a generic error with an empty file is sent.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        broadcastFileError(from_uri, errorMsg);
                    } else {
                        broadcastError();
                    }
                    // Same countdown as for a completed or cancelled download. The key leaves
                    // pendingDownloads, so a new request for it can start over.
                    if (matchesCurrentCache || isPendingDownload(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader replies. Loads flagged MERGE_AND_DELETE fold another cache file into the
         * current map, and plain loads apply only to the current cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String receivedAction = intent.getAction();
            if ("com.mivorio.dev137436.app236905.AudioCacheLoader.broadcast.LOADED".equals(receivedAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app236905.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Looks up the map registered for the loaded file, but never for the
                        // current cache name, so a file is not merged into itself.
                        AudioCacheMap targetMap = null;
                        if (fileName != null && fileName.length() > 0
                                && !fileName.equals(currentCacheName)) {
                            targetMap = getMap(fileName);
                        }
                        if (targetMap != null) {
                            targetMap.deleteCallback = deleteCallback;
                            targetMap.statusCallback = statusCallback;
                            if (targetMap != currentMap && currentMap != null) {
                                // The entries of the old current map are merged into the loaded
                                // map, which then replaces it as the current map.
                                targetMap.mergeFrom(currentMap);
                            }
                            currentMap = targetMap;
                            // Registered under currentCacheName, which is left unchanged, so the
                            // merged map takes over the current cache's slot in the registry.
                            registerMap(currentCacheName, currentMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(fileName);
                            final String loadFilePath = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete result is ignored, and the steps below do not wait
                                // for the task to finish.
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.TaskCallback() {
                                            @Override
                                            public final void onFinished(boolean deleted) {
                                            }
                                        });
                                deleteTask.execute(loadFilePath);
                            }
                            // Records the file as gone and removes its registry entry, so later
                            // getMap calls for that name return null.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                            // Marks the merged map as unsaved, so the next save writes it under
                            // the current cache name.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Only a load of the current cache is applied. switchCache then merges any
                        // in-memory entries into the map registered under that name. Either way the
                        // load has ended, so the name can be loaded again.
                        if (fileName.equals(currentCacheName)) {
                            // With merge set, switchCache folds the in-memory entries into the
                            // registered map before it becomes current.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            // Marks the merged map as unsaved, so saveCacheIfChanged writes it
                            // back.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236905.AudioCacheLoader.broadcast.CANCELLED".equals(receivedAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FILENAME");
                // A cancel counts only for the load in flight. For any other name nothing is
                // broadcast.
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236905.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(receivedAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app236905.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge only records the name as not found. For a plain load
                // in flight, listeners get a generic ERROR and the load slot is freed.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236905.AudioCacheLoader.broadcast.ERROR".equals(receivedAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app236905.extra.MERGE_AND_DELETE", false);
                // Errors in merge-and-delete loads send nothing. Only the plain load in flight
                // reports a generic error and frees the slot.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Every saver reply ends the recorded save, and then any deferred load runs. Replies
         * naming another file are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String receivedAction = intent.getAction();
            if ("com.mivorio.dev137436.app236905.AudioCacheSaver.broadcast.SAVED".equals(receivedAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped at reply time, so hasUnsavedChanges stays false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev137436.app236905.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev137436.app236905.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        // Cleared here even if loadFile skipped the name because that load was
                        // already in flight.
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236905.AudioCacheSaver.broadcast.CANCELLED".equals(receivedAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    // The saving name is cleared before the deferred load, as in the SAVED branch.
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app236905.AudioCacheSaver.broadcast.ERROR".equals(receivedAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    // A failed save leaves lastSaveTime unchanged, so the map still counts as
                    // unsaved and the next saveCacheIfChanged tries again.
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles updater replies for downloads recorded in another cache. Only keys this service
         * still holds as pending count down activeDownloads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String receivedAction = intent.getAction();
            if ("com.mivorio.dev137436.app236905.AudioCacheUpdater.broadcast.SAVED".equals(receivedAction)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.PATH");
                    // Autoplay uses the PendingIntent carried over from the downloader's extras. A
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app236905.extra.AUTOPLAY", false)) {
                        PendingIntent pIntent = intent.getParcelableExtra("com.mivorio.dev137436.app236905.extra.AUTOPLAY_INTENT");
                        try {
                            if (pIntent != null) {
                                pIntent.send();
                            }
                        } catch (PendingIntent.CanceledException ce) {
                        }
                    }
                    // Either way DOWNLOADED is broadcast. Only a pending key also ends an active
                    // download.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The same end-of-downloads sequence as in FileDownloaderReceiver.
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev137436.app236905.AudioCacheUpdater.broadcast.CANCELLED".equals(receivedAction)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error replies send no broadcast of their own. They only free the
                    // key and the counter.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app236905.AudioCacheUpdater.broadcast.ERROR".equals(receivedAction)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app236905.extra.KEY");
                if (key != null && key.length() > 0) {
                    // The handling is the same as for a cancel, so an error in another cache's
                    // update does not leave the notification stuck in the foreground.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
