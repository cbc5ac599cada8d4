package com.mivorio.dev137436.app236905;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results via local broadcasts.
 */
public class Radio54661_PlaylistManager extends IntentService {
    /**
     * The manager's state, stored persistently in a SharedPreference (key
     * STATUS)
     */
    private volatile ManagerState state = ManagerState.UNKNOWN;
    /**
     * The current playlist
     */
    private static Playlist currentPlaylist;
    /**
     * Used to broadcast updates to the UI
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The loader instance used to load the playlist file
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The expander instance used to expand the playlist file
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * True once a CANCEL request has been received.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the worker thread on which onHandleIntent runs.
     */
    public Radio54661_PlaylistManager() {
        super("Radio54661_PlaylistManager");
    }

    /**
     * The MAX_AGE_MILLISECS extra is set to 0 here, which turns off the age check in
     * loadPlaylistFile. Without the extra, onHandleIntent uses a one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                "com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.action.LOAD", null,
                context, Radio54661_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev137436.app236905.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.mivorio.dev137436.app236905.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /*
     * Loads the playlist from the given file and returns it, or null on error.
     * 
     * Runs synchronously on the handler thread. If maxAgeMillisecs > 0 and the
     * loaded file is older than that (or dated in the future), the state is
     * set to STALE and null is returned.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // The loader is stored in the field before loading starts, so onStartCommand and onDestroy
        // can cancel it while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            ManagerState error = null;
            try {
                // The clock is read before loading, so the age is measured from the moment the
                // load starts.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and sets no state here. One that ends in ERROR
                // without throwing is ERROR_LOADING.
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.ERROR) {
                    // If parm is specified (>0) check file age
                    long age = now - loader.timestamp;
                    // A negative age means the file is dated in the future, and it is treated as
                    // stale too. Example: with a maximum of 86,400,000 ms, a file 90,000,000 ms
                    // old is STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        error = ManagerState.STALE;
                    } else {
                        result = new Playlist(loader, this);
                        setState(ManagerState.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!loader.isCancelled()) {
                    error = ManagerState.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not ERROR_LOADING, so receivers can
                // tell the two apart from the STATUS extra.
                error = ManagerState.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = ManagerState.ERROR_LOADING;
            }
            if (error != null) {
                setState(error);
            }
        }
        return result;
    }

    /**
     * Returns the manager state from SharedPreferences.
     * 
     * @return ManagerState.UNKNOWN if no state stored
     */
    static ManagerState getStoredState(ContextWrapper context) {
        // The stored name must match a ManagerState constant. Enum valueOf throws
        // IllegalArgumentException for any other string.
        ManagerState result = ManagerState.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev137436.app236905.Radio54661.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = ManagerState.valueOf(preferences.getString("STATUS", ManagerState.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns the prefix shared by this manager's action names.
     * 
     * @return The prefix
     */
    public static String getPrefsName() {
        // This differs from the preferences file name used in getStoredState and setState by its
        // trailing dot.
        return "com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.";
    }

    /**
     * Sets the playlist returned by getCurrentPlaylist(). Package-private use
     * only.
     * 
     * @param playlist
     *            The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * Saves the playlist to the given file in internal storage.
     * 
     * Runs synchronously on the handler thread.
     */
    private void savePlaylistToFile(Playlist playlist, String filename) {
        // An empty or null filename opens no file. A null filename is left out of the error
        // broadcast, but an empty one is sent.
        if (playlist == null || filename == null || "".equals(filename)) {
            setState(ManagerState.ERROR_SAVING);
            // Broadcast the event
            broadcastError(filename, null);
        } else {
            setState(ManagerState.SAVING);
            // While the state is SAVING, onDestroy leaves this loader alone, so a save is not
            // marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                    DataOutputStream os = null;
                    try {
                        // With MODE_PRIVATE, openFileOutput replaces any existing file of that
                        // name in internal storage.
                        os = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, MODE_PRIVATE)));
                        loader.write(os);
                        loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
                    } catch (IOException e) {
                        // The loader is marked ERROR before rethrowing, so the outer catch sets
                        // ERROR_SAVING and broadcasts.
                        loader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
                        throw e;
                    } finally {
                        // A flush or close failure also goes to the outer catch. The save then
                        // counts as failed even if write succeeded.
                        if (os != null) {
                            try {
                                os.flush();
                            } finally {
                                os.close();
                            }
                        }
                    }
                    // SAVED and its broadcast are reached only if write, flush and close all
                    // succeed.
                    setState(ManagerState.SAVED);
                    // Broadcast the event
                    Intent broadcast = new Intent();
                    broadcast
                            .setAction("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast
                            .putExtra(
                                    "com.mivorio.dev137436.app236905.PlaylistManager.extra.FILENAME",
                                    filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setState(ManagerState.ERROR_SAVING);
                    // Broadcast the error
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns the current playlist.
     * 
     * @return The playlist, or null if no playlist available.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether a playlist is being expanded.
     * 
     * @param context
     *            The context to use (for getSharedPreferences(String, int))
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted state, not the field. It reports the last value stored by
        // setState, even from outside the service.
        return getStoredState(context) == ManagerState.EXPANDING;
    }

    /**
     * Returns whether a playlist is being loaded or expanded.
     * 
     * @param context
     *            The context to use (for getSharedPreferences(String, int))
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ManagerState state = getStoredState(context);
        return state == ManagerState.LOADING || state == ManagerState.EXPANDING;
    }

    /**
     * Returns whether a playlist is being saved or expanded.
     * 
     * @param context
     *            The context to use (for getSharedPreferences(String, int))
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        ManagerState state = getStoredState(context);
        return state == ManagerState.SAVING || state == ManagerState.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class needs this instance. onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the state is SAVING, the loader is not cancelled, so a save in progress is not marked
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel loader and expander if running/pending
        if (state != ManagerState.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                        || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        // The worker's looper is quit only after the loader and expander have been flagged.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole handling.
                setState(ManagerState.LOADING);
                final String fname = intent
                        .getStringExtra("com.mivorio.dev137436.app236905.PlaylistManager.extra.FILENAME");
                // The default is 24 * 3,600,000 = 86,400,000 ms, one day, which fits in an int.
                // createLoadIntent passes 0 instead.
                final long maxAgeMillisecs = intent
                        .getLongExtra(
                                "com.mivorio.dev137436.app236905.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                24 * 3600000);
                if (fname == null || "".equals(fname)) {
                    setState(ManagerState.ERROR_LOADING);
                    // Broadcast the error
                    broadcastError(fname, null);
                } else {
                    // Load the playlist from file
                    final Playlist playlist = loadPlaylistFile(fname,
                            maxAgeMillisecs);
                    // A cancel overrides a successful load. currentPlaylist is not replaced, and
                    // an ERROR broadcast carries CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setState(ManagerState.CANCELLED_LOADING);
                        // Broadcast the cancelled event
                        broadcastError(fname, null);
                    } else if (playlist != null) {
                        // Broadcast the complete event
                        final Intent broadcast = new Intent();
                        broadcast
                                .setAction("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is set before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist already see the new playlist.
                        currentPlaylist = playlist;
                        broadcast
                                .putExtra(
                                        "com.mivorio.dev137436.app236905.PlaylistManager.extra.FILENAME",
                                        fname);
                        broadcast
                                .putExtra(
                                        "com.mivorio.dev137436.app236905.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        // Broadcast the event
                        final Intent broadcast = new Intent();
                        broadcast
                                .setAction("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the state that loadPlaylistFile left, for example STALE
                        // or NOT_FOUND.
                        broadcast
                                .putExtra(
                                        "com.mivorio.dev137436.app236905.PlaylistManager.extra.STATUS",
                                        state.name());
                        broadcast
                                .putExtra(
                                        "com.mivorio.dev137436.app236905.PlaylistManager.extra.FILENAME",
                                        fname);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setState(ManagerState.EXPANDING);
                final Playlist oldPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist newPlaylist = null;
                // Expanding needs a current playlist. Without one the state is ERROR_EXPANDING and
                // no PLAYLIST_ID is sent.
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // All four array ids must be supplied. The default 0 is not a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    final int files_res = intent
                            .getIntExtra(
                                    "com.mivorio.dev137436.app236905.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titles_res = intent
                            .getIntExtra(
                                    "com.mivorio.dev137436.app236905.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptions_res = intent
                            .getIntExtra(
                                    "com.mivorio.dev137436.app236905.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypes_res = intent
                            .getIntExtra(
                                    "com.mivorio.dev137436.app236905.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename = intent
                            .getStringExtra("com.mivorio.dev137436.app236905.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename is passed through, and
                    // savePlaylistToFile reports ERROR_SAVING for it.
                    final boolean save = !"".equals(filename) && intent
                            .getBooleanExtra(
                                    "com.mivorio.dev137436.app236905.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (cancelled) {
                        setState(ManagerState.CANCELLED_EXPANDING);
                        // Broadcast the event, once: nothing was built to report below
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before tracks are added, so
                            // a CANCEL in onStartCommand can cancel it mid-build.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);
                            final String[] files = resources
                                    .getStringArray(files_res);
                            final String[] titles = resources
                                    .getStringArray(titles_res);
                            final String[] descriptions = resources
                                    .getStringArray(descriptions_res);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypes_res);
                            // Only the tracks come from resources. The playlist metadata
                            // is copied from the current playlist.
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.link = oldPlaylist.link;
                            newPlaylist = expander.addTracks(files,
                                    titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled build is not
                    // published even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setState(ManagerState.CANCELLED_EXPANDING);
                        // Broadcast the event
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setState(ManagerState.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Broadcast the complete event
                        final Intent broadcast = new Intent();
                        broadcast
                                .setAction("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is set before the broadcast is sent, so receivers see the
                        // expanded playlist.
                        currentPlaylist = newPlaylist;
                        broadcast
                                .putExtra(
                                        "com.mivorio.dev137436.app236905.PlaylistManager.extra.PLAYLIST_ID",
                                        newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                        // Saving runs after the EXPANDED broadcast, so the stored state then moves
                        // on to SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylistToFile(newPlaylist, filename);
                        }
                    } else {
                        setState(ManagerState.ERROR_EXPANDING);
                        // Broadcast the event
                        broadcastError(null, playlistId);
                    }
                } else {
                    setState(ManagerState.ERROR_EXPANDING);
                    // Broadcast the event
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setState(ManagerState.SAVING);
                // This saves whatever is current. A null playlist gives ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String fname = intent
                        .getStringExtra("com.mivorio.dev137436.app236905.PlaylistManager.extra.FILENAME");
                savePlaylistToFile(playlist, fname);
            } else if ("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // CANCEL is handled in onStartCommand()
            }
        }
    }

    /**
     * Sets the playlist manager's state and stores its name in a
     * SharedPreference (key STATUS).
     */
    private void setState(ManagerState newState) {
        // Skip persisting if preferences or the editor are unavailable
        state = newState;
        // The field is set first, so broadcasts read the new state even if it cannot be persisted.
        // commit() writes synchronously, so the next getStoredState sees the value.
        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev137436.app236905.Radio54661.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Store the name
                editor.putString("STATUS", newState.name());
                // Write synchronously
                editor.commit();
            }
        }
    }

    /**
     * STATUS is taken from the current state, so callers must call setState first. Null arguments
     * leave their extras out.
     */
    private void broadcastError(String fname, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast
                .setAction("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast
                .putExtra(
                        "com.mivorio.dev137436.app236905.PlaylistManager.extra.STATUS",
                        state.name());
        if (fname != null) {
            broadcast
                    .putExtra(
                            "com.mivorio.dev137436.app236905.PlaylistManager.extra.FILENAME",
                            fname);
        }
        if (playlistId != null) {
            broadcast
                    .putExtra(
                            "com.mivorio.dev137436.app236905.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /*
     * Handles the CANCEL action here, as soon as it arrives, rather than
     * waiting for it to be queued behind the running task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent runs on the worker
                // thread, which is why these fields are volatile.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
