/*
 * Exercises AudioCacheService under Robolectric against a local TestServer that serves two small
 * files. Each test collects the service's local broadcasts by action and drives the service
 * through start commands and direct calls. It then runs the worker services the service started,
 * one by one, with handOnNext, which checks that the next started service is the expected class.
 * So the handOn calls must follow the order in which the service starts its workers. Assertions
 * then check the broadcast kinds, the cache entries, the files and the preferences.
 */
package com.mivorio.dev137436.app236905;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivorio.dev137436.app236905.Android.app;
import static com.mivorio.dev137436.app236905.Android.handOnNext;
import static com.mivorio.dev137436.app236905.Android.idle;
import static com.mivorio.dev137436.app236905.Android.listen;
import static com.mivorio.dev137436.app236905.Android.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev137436.app236905.";
    /**
     * The same bytes back both URLs and are compared with each downloaded file.
     */
    private static final byte[] SONG = "ID3 song".getBytes();
    private TestServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> replies;
    private String songA, songB;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().serve("/a.mp3", "audio/mpeg", SONG).serve("/b.mp3", "audio/mpeg", SONG);
        songA = server.url("/a.mp3");
        songB = server.url("/b.mp3");
        // listen resets the LocalBroadcastManager before the service is built, so the service
        // created next shares the fresh manager this list listens on.
        replies = listen(PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.DOWNLOADED",
                PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", PREFIX + "AudioCache.broadcast.DELETED",
                PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED",
                PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Makes the named cache current; a new name's file is not found yet.
     */
    private void switchTo(AudioCacheService to, String name) throws Exception {
        // Switching is expected to start an AudioCacheLoader, which is run here. The switch's
        // broadcasts are then dropped, so later assertions see only what follows.
        to.switchCache(name, false);
        handOnNext(AudioCacheLoader.class);
        replies.clear();
    }

    private List<String> kinds() {
        List<String> kinds = new ArrayList<>();
        for (Intent reply : replies) {
            // Keeps the last dot-separated part: ...AudioCache.broadcast.DOWNLOADED gives
            // DOWNLOADED.
            kinds.add(reply.getAction().substring(reply.getAction().lastIndexOf('.') + 1));
        }
        return kinds;
    }

    private Intent command(String action) {
        return new Intent(PREFIX + "AudioCache.action." + action);
    }

    private void downloadBoth(String cache) throws Exception {
        switchTo(service, cache);
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // songA goes through a DOWNLOAD command with autoplay, and songB through enqueueDownload.
        // songB is expected to stay QUEUED until the second FileDownloader is handed on.
        controller.withIntent(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", songA)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        assertTrue(service.enqueueDownload(songB));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(songB).status);
        handOnNext(FileDownloader.class);
        handOnNext(FileDownloader.class);
    }

    @Test
    public void downloadsFetchIntoTheCacheFolderAndSaveWhenDrained() throws Exception {
        downloadBoth("downloads");
        // Expects each DOWNLOADING to be followed by its DOWNLOADED before the next download
        // begins.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), filter("DOWNLOADING", "DOWNLOADED"));
        for (String song : new String[]{songA, songB}) {
            assertTrue(service.isDownloaded(song));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(song).status);
            File file = new File(service.getItemPath(song));
            // Downloads are expected directly in the directory that AudioCacheMap.EMPTY reports.
            assertEquals(new File(AudioCacheMap.EMPTY.getDirectory()), file.getParentFile());
            assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        }
        // Expects the AUTOPLAY_INTENT PendingIntent to have been sent, which records its
        // test.AUTOPLAY broadcast.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());
        // With the queue drained, the service is expected to have started an AudioCacheSaver that
        // writes a file named after the current cache.
        handOnNext(AudioCacheSaver.class);
        assertEquals(1, filter("SAVED").size());
        assertTrue(app().getFileStreamPath("downloads").exists());

        replies.clear();
        // A URL already downloaded gets ALREADY_IN_CACHE and no new service start, yet download
        // still returns true.
        assertTrue(service.download(songA, false, false, null));
        idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), filter("ALREADY_IN_CACHE", "DOWNLOADING"));
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE fetches the file again.
        controller.withIntent(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", songA)
                .putExtra(PREFIX + "extra.OVERWRITE", true)).startCommand(0, 2);
        handOnNext(FileDownloader.class);
        // Three fetches in all: songA, songB, and songA again.
        assertEquals(3, server.requests.get());

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is dropped and CONNECTIVITY_ACTION is sent, which idle delivers.
        // After that, a download of a URL not in the cache is expected to return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(service.download(server.url("/c.mp3"), false, false, null));
    }

    private List<String> filter(String... wanted) {
        List<String> kept = new ArrayList<>();
        for (String kind : kinds()) {
            if (Arrays.asList(wanted).contains(kind)) {
                kept.add(kind);
            }
        }
        return kept;
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        downloadBoth("deletes");
        String path = service.getItemPath(songA);
        replies.clear();
        controller.withIntent(command("DELETE").putExtra(PREFIX + "extra.FROM_URI", songA)).startCommand(0, 2);
        // The deletion is awaited with waitFor rather than handed on, because it finishes on
        // another thread.
        Android.waitFor(() -> !filter("DELETED").isEmpty());
        // The DELETED broadcast is expected to carry the removed file's path in TO_PATH.
        assertEquals(path, replies.get(replies.size() - 1).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(songA));
        // The entry stays, reset to READY and not downloaded, so a second delete returns false.
        assertEquals(CacheItem.Status.READY, service.getItem(songA).status);
        assertFalse(service.deleteDownload(songA));
    }

    @Test
    public void savedCacheLoadsBackOnSwitchAndAMissingOneIsAnError() throws Exception {
        downloadBoth("current");
        // This first save is the one the drained queue started; SAVE_CACHE then writes the same
        // cache under the name kept.
        handOnNext(AudioCacheSaver.class);
        controller.withIntent(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "kept")).startCommand(0, 2);
        handOnNext(AudioCacheSaver.class);
        assertEquals("kept", replies.get(replies.size() - 1).getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals("SAVED", kinds().get(kinds().size() - 1));
        controller.withIntent(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "kept")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
        // ONLY_IF_CHANGED with nothing changed since the last save is expected to start no
        // service.
        assertNull(shadowOf(app()).getNextStartedService());

        // A load of a cache other than the current one still ends, so it can be asked for again.
        for (int startId = 4; startId < 6; startId++) {
            controller.withIntent(command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "kept")).startCommand(0, startId);
            handOnNext(AudioCacheLoader.class);
        }
        // Registers null for kept, so the new service's switch has to load it from the file
        // written above, after which both songs must show as downloaded.
        AudioCacheService.registerMap("kept", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.switchCache("kept", false);
        handOnNext(AudioCacheLoader.class);
        assertEquals("LOADED", kinds().get(kinds().size() - 1));
        assertTrue(other.isDownloaded(songA));
        assertTrue(other.isDownloaded(songB));

        replies.clear();
        // A file that was never written is expected to yield ERROR and no other broadcast.
        controller.withIntent(command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "never-saved")).startCommand(0, 3);
        handOnNext(AudioCacheLoader.class);
        assertEquals(Arrays.asList("ERROR"), kinds());
    }

    @Test
    public void anOldCacheFileMergesIntoTheCurrentOneAndIsDeleted() throws Exception {
        // Writes an old cache file directly, with one downloaded entry, before the service knows
        // of it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName("https://example.com/old.mp3", "old.mp3");
        old.setDownloaded("https://example.com/old.mp3", true);
        old.writeFile(app(), "old-cache");
        switchTo(service, "merged");
        // Gives the current cache an entry of its own, so the merge has to keep it alongside the
        // old entry.
        service.setItemStatus(songA, CacheItem.Status.READY);

        Intent merge = new Intent(app(), AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "old-cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        // The loader is handed this intent directly, not one that the service started.
        Android.handOn(AudioCacheLoader.class, merge);
        assertTrue(kinds().contains("LOADED"));
        assertTrue(service.isDownloaded("https://example.com/old.mp3"));
        assertTrue(service.hasEntry(songA));
        assertTrue(AudioCacheService.getMap("merged").hasEntry("https://example.com/old.mp3"));
        // After the merge the old cache is expected to be unregistered. Its file is expected to be
        // deleted on another thread, and a notfound_ flag for it to be set in the service's
        // preferences.
        assertNull(AudioCacheService.getMap("old-cache"));
        Android.waitFor(() -> !app().getFileStreamPath("old-cache").exists());
        assertTrue(app().getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old-cache", false));
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception {
        switchTo(service, "first");
        assertTrue(service.enqueueDownload(songA));
        // The switch comes after songA was queued for first but before its FileDownloader runs.
        service.switchCache("second", false);
        // The downloader is handed on before the loader because it was started first.
        handOnNext(FileDownloader.class);
        handOnNext(AudioCacheLoader.class);
        // The current cache, second, is expected to have no entry for songA.
        assertFalse(service.hasEntry(songA));
        replies.clear();

        // An AudioCacheUpdater is expected to record the finished download in the first cache's
        // file, which is read back to check it.
        handOnNext(AudioCacheUpdater.class);
        assertEquals(Arrays.asList("DOWNLOADED"), filter("DOWNLOADED"));
        AudioCacheMap first = AudioCacheMap.readFile(app(), "first");
        assertTrue(first.isDownloaded(songA));
        assertEquals(first.getPath(songA), replies.get(replies.size() - 1).getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void accessorSetsEntriesAndEveryStatusChangeIsBroadcast() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheAccessor cache = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String key = "https://example.com/x.mp3";
        assertFalse(cache.hasEntry(key));
        // An unknown key has no entry and an empty path.
        assertEquals("", cache.getItemPath(key));
        // The setters create the entry on first use, and setItemFlag with true makes isDownloaded
        // return true.
        cache.setItemStatus(key, CacheItem.Status.ERROR);
        cache.setItemFlag(key, true);
        cache.setItemProgress(key, 40);
        assertTrue(cache.hasEntry(key));
        assertTrue(cache.isDownloaded(key));
        assertEquals(40, cache.getItem(key).progress);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(key).status);
        // The STATUS_CHANGE broadcast arrives only after idle, and it carries the status name and
        // the key.
        idle();
        Intent change = replies.get(replies.size() - 1);
        assertEquals("STATUS_CHANGE", kinds().get(kinds().size() - 1));
        assertEquals("ERROR", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(key, change.getStringExtra(PREFIX + "extra.FILE"));
        // A download of an empty URL is refused.
        assertFalse(cache.download("", false, false, null));
    }
}
