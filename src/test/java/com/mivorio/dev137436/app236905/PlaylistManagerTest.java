/*
 * Tests the Radio54661_PlaylistManager service: saving, loading, expanding, cancelling, and the
 * state queries that read its shared preferences. setUp installs a known two-track playlist as the
 * current one. Each test then hands intents to the service and compares kinds(), which is the
 * action suffix plus the STATUS extra when present. The expand test also starts SoundboardService,
 * to show that an expanded playlist reaches playback.
 */
package com.mivorio.dev137436.app236905;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivorio.dev137436.app236905.Android.app;
import static com.mivorio.dev137436.app236905.Android.handOn;
import static com.mivorio.dev137436.app236905.Android.idle;
import static com.mivorio.dev137436.app236905.Android.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action and broadcast prefixes contain "Radio54661." but the extra prefix does not, so
     * each key must be spelled exactly as it stands here.
     */
    private static final String ACTION = "com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev137436.app236905.Radio54661.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev137436.app236905.PlaylistManager.extra.";
    private List<Intent> replies;

    @Before
    public void setUp() throws Exception {
        replies = listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_SAVED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
        // addTracks takes parallel arrays of files, titles, descriptions and types. The type
        // strings come back as ints, so "2" is read as 2 in the load test.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Morning");
        expander.description = "Morning sounds";
        expander.author = "Studio";
        expander.imageUrl = "https://example.com/pl.png";
        expander.link = "https://example.com/pl";
        Radio54661_PlaylistManager.setCurrentPlaylist(expander.addTracks(new String[]{"a.mp3", "b.mp3"},
                new String[]{"A", "B"}, new String[]{"First", "Second"}, new String[]{"1", "2"}).build());
    }

    private static Intent intent(String action) {
        // This is an explicit intent with the given action and no data URI.
        return new Intent(ACTION + action, null, app(), Radio54661_PlaylistManager.class);
    }

    private static void handle(Intent intent) throws Exception {
        handOn(Radio54661_PlaylistManager.class, intent);
    }

    private List<String> kinds() {
        List<String> kinds = new ArrayList<>();
        for (Intent reply : replies) {
            String action = reply.getAction();
            String status = reply.getStringExtra(EXTRA + "STATUS");
            // For example, a not-loaded reply with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
            // NOT_FOUND", while a reply without STATUS is just its action suffix.
            kinds.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return kinds;
    }

    @Test
    public void savedPlaylistLoadsBackAsTheCurrentOne() throws Exception {
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "morning.pl"));
        // Clearing the current playlist forces the load to rebuild it from the saved file instead
        // of leaving the old object in place.
        Radio54661_PlaylistManager.setCurrentPlaylist(null);
        handle(Radio54661_PlaylistManager.createLoadIntent(app(), "morning.pl"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), kinds());
        assertEquals("pl-1", replies.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Radio54661_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("pl-1", "Morning", "Morning sounds", "Studio", "https://example.com/pl.png", "https://example.com/pl"),
                Arrays.asList(loaded.id, loaded.title, loaded.description, loaded.author, loaded.imageUrl, loaded.link));
        assertEquals(2, loaded.tracks.size());
        Playlist.Track second = loaded.tracks.get(1);
        assertEquals(Arrays.asList("b.mp3", "B", "Second"), Arrays.asList(second.file, second.title, second.description));
        assertEquals(2, second.type);
        // After a successful load, the stored state reads FRESH.
        assertEquals(ManagerState.FRESH, Radio54661_PlaylistManager.getStoredState(app()));
    }

    @Test
    public void missingStaleAndUnnamedFilesAreNotLoaded() throws Exception {
        handle(Radio54661_PlaylistManager.createLoadIntent(app(), "absent.pl"));
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.pl"));
        // The file is at least 5 ms old by the load below, which exceeds MAX_AGE_MILLISECS of 1,
        // so the load reports STALE instead of loading.
        Thread.sleep(5);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        // An empty filename is expected to give ERROR_LOADING, not a not-loaded status.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE",
                "ERROR ERROR_LOADING"), kinds());
    }

    @Test
    public void saveWithoutACurrentPlaylistFails() throws Exception {
        Radio54661_PlaylistManager.setCurrentPlaylist(null);
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.pl"));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), kinds());
        // A failed save must write no file.
        assertFalse(app().getFileStreamPath("none.pl").exists());
    }

    private static Intent expand() {
        // Each extra carries the resource id of one of four string arrays that supply the tracks.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void expandTakesTracksFromTheArraysAndSavesWhenAsked() throws Exception {
        // With SAVE_AFTER_EXPANDING and a FILENAME, a PLAYLIST_SAVED reply follows the expansion.
        handle(expand().putExtra(EXTRA + "FILENAME", "expanded.pl").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), kinds());
        Playlist expanded = Radio54661_PlaylistManager.getCurrentPlaylist();
        // Id and author survive from the playlist set in setUp. The track count follows the
        // resource arrays instead.
        assertEquals("pl-1", expanded.id);
        assertEquals("Studio", expanded.author);
        String[] files = app().getResources().getStringArray(R.array.track_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[2], expanded.tracks.get(2).file);
        assertEquals(2, expanded.tracks.get(1).type);
        assertTrue(app().getFileStreamPath("expanded.pl").exists());

        // Playback gets the expanded playlist.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(files[2])), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        // EXTRA_INDEX 2 selects the third track, so its title should be track_titles[2].
        soundboard.onStartCommand(new Intent("com.mivorio.dev137436.app236905.soundboard.action.PLAY")
                .putExtra(AudioService.EXTRA_INDEX, 2), 0, 1);
        assertEquals(app().getResources().getStringArray(R.array.track_titles)[2], soundboard.getCurrentTitle());

        // Expanding with no current playlist fails with ERROR_EXPANDING.
        Radio54661_PlaylistManager.setCurrentPlaylist(null);
        replies.clear();
        handle(expand());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), kinds());
    }

    @Test
    public void cancelStopsALoadAndTheStoredStateAnswersTheQueries() throws Exception {
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "morning.pl"));
        Playlist before = Radio54661_PlaylistManager.getCurrentPlaylist();
        Intent load = Radio54661_PlaylistManager.createLoadIntent(app(), "morning.pl");
        // The cancel goes through onStartCommand before onHandleIntent runs the load, so the load
        // meets an already-requested cancel.
        Radio54661_PlaylistManager manager = Robolectric.buildService(Radio54661_PlaylistManager.class, load).create().get();
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        idle();
        // Only the last reply is checked, because the earlier SAVE also produced one.
        assertEquals("ERROR CANCELLED_LOADING", kinds().get(kinds().size() - 1));
        // assertSame shows the cancelled load left the very same Playlist object in place.
        assertSame(before, Radio54661_PlaylistManager.getCurrentPlaylist());
        assertFalse(Radio54661_PlaylistManager.isLoadingOrExpanding(app()));

        // Each state name is written under the "STATUS" key in turn, and every query is checked
        // against it. EXPANDING counts as both loading and saving, LOADING counts only for
        // loading, and SAVING only for saving.
        for (ManagerState state : ManagerState.values()) {
            app().getSharedPreferences("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", state.name()).commit();
            assertEquals(state, Radio54661_PlaylistManager.getStoredState(app()));
            assertEquals(state == ManagerState.EXPANDING, Radio54661_PlaylistManager.isExpanding(app()));
            assertEquals(state == ManagerState.LOADING || state == ManagerState.EXPANDING,
                    Radio54661_PlaylistManager.isLoadingOrExpanding(app()));
            assertEquals(state == ManagerState.SAVING || state == ManagerState.EXPANDING,
                    Radio54661_PlaylistManager.isSavingOrExpanding(app()));
        }
        // With the preferences cleared, no state is stored, so the query returns UNKNOWN.
        app().getSharedPreferences("com.mivorio.dev137436.app236905.Radio54661.PlaylistManager", Context.MODE_PRIVATE)
                .edit().clear().commit();
        assertEquals(ManagerState.UNKNOWN, Radio54661_PlaylistManager.getStoredState(app()));
    }
}
