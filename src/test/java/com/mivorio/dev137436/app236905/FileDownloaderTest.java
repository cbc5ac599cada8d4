/*
 * Tests the FileDownloader service under Robolectric against a local TestServer. Each test builds
 * a request Intent that names a source URL and a target path, hands it to the service, and then
 * checks two things: the order of broadcast kinds collected in replies, and the file left on disk.
 * kinds() cuts each broadcast action down to its last dot segment so that whole sequences compare
 * as short words. The cancel test drives the service by hand on a worker thread. It uses the
 * server's gate to hold the body after its first byte, so the cancel lands while the download is
 * still running.
 */
package com.mivorio.dev137436.app236905;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.mivorio.dev137436.app236905.Android.app;
import static com.mivorio.dev137436.app236905.Android.handOn;
import static com.mivorio.dev137436.app236905.Android.idle;
import static com.mivorio.dev137436.app236905.Android.listen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.mivorio.dev137436.app236905.";
    private TestServer server;
    private List<Intent> replies;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The tests expect replies to gather broadcasts with these five actions. Tests clear it
        // between steps, so each assertion sees only what the step just before it produced.
        replies = listen(PREFIX + "FileDownloader.broadcast.DOWNLOADING", PREFIX + "FileDownloader.broadcast.PROGRESS",
                PREFIX + "FileDownloader.broadcast.DOWNLOADED", PREFIX + "FileDownloader.broadcast.ERROR",
                PREFIX + "FileDownloader.broadcast.CANCELLED");
        // The folder is created here so the folder-target test has an existing directory to pass
        // as TO_PATH.
        folder = new File(app().getCacheDir(), "downloads");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        // Stopping the server releases its loopback port after every test.
        server.close();
    }

    /**
     * FROM_URI comes from server.url, so it points at this test's port. TO_PATH may name either a
     * file or a directory.
     */
    private Intent request(String path, File to) {
        return new Intent(app(), FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", server.url(path))
                .putExtra(PREFIX + "extra.TO_PATH", to.getPath());
    }

    private List<String> kinds() {
        List<String> kinds = new ArrayList<>();
        for (Intent reply : replies) {
            // For example, "...FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
            kinds.add(reply.getAction().substring(reply.getAction().lastIndexOf('.') + 1));
        }
        return kinds;
    }

    private static byte[] bytes(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // The int-to-byte cast wraps, so the bytes vary. For example, i = 9 gives 279, which
            // is stored as 23. A chunk written at the wrong offset therefore fails the array
            // comparison.
            body[i] = (byte) (i * 31);
        }
        return body;
    }

    @Test
    public void downloadsToAFileReportingProgressOnLargeBodies() throws Exception {
        byte[] body = bytes(5 * 1024 * 1024);
        server.serve("/song.mp3", "audio/mpeg", body);
        File to = new File(folder, "song.mp3");
        handOn(FileDownloader.class, request("/song.mp3", to));

        // For a 5 MiB body the test expects exactly three PROGRESS broadcasts between the start
        // and finish. The first of them must already report at least 2 MiB.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), kinds());
        Intent progress = replies.get(1);
        assertTrue(progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
        assertEquals(body.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        // The DOWNLOADED reply carries the absolute path of the written file.
        assertEquals(to.getAbsolutePath(), replies.get(4).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void aFolderTargetIsNamedFromTheUrlAndAnExistingFileIsKept() throws Exception {
        server.serve("/track.mp3", "audio/mpeg", bytes(100));
        // With a directory as the target, the file is expected to take its name from the last URL
        // segment, here track.mp3.
        handOn(FileDownloader.class, request("/track.mp3", folder));
        File named = new File(folder, "track.mp3");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), kinds());
        assertEquals(named.getAbsolutePath(), replies.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(named.exists());

        replies.clear();
        // With OVERWRITE false and the file already present, only DOWNLOADED is sent. The server
        // count stays at 1, proving no second fetch happened.
        handOn(FileDownloader.class, request("/track.mp3", named).putExtra(PREFIX + "extra.OVERWRITE", false));
        assertEquals(Arrays.asList("DOWNLOADED"), kinds());
        assertEquals(1, server.requests.get());
    }

    @Test
    public void refusedContentTypesFailedRequestsAndMissingParametersGiveErrors() throws Exception {
        // The served type carries a charset parameter while the refused list holds the bare
        // "text/html". The expected ERROR shows the match still applies.
        server.serve("/page", "text/html; charset=utf-8", bytes(10));
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        handOn(FileDownloader.class, request("/page", new File(folder, "page"))
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), kinds());
        assertEquals("Unacceptable content-type.", replies.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

        replies.clear();
        // An unserved path gets a 404 from TestServer. The error must leave no partial file
        // behind.
        handOn(FileDownloader.class, request("/absent", new File(folder, "absent")));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), kinds());
        assertFalse(new File(folder, "absent").exists());

        replies.clear();
        Intent noTarget = request("/page", folder);
        // Without TO_PATH the request fails before DOWNLOADING is sent, and the reply carries the
        // invalid-parameters string.
        noTarget.removeExtra(PREFIX + "extra.TO_PATH");
        handOn(FileDownloader.class, noTarget);
        assertEquals(Arrays.asList("ERROR"), kinds());
        assertEquals(app().getString(R.string.error_invalid_parameters), replies.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        replies.clear();
        handOn(FileDownloader.class, new Intent(app(), FileDownloader.class));
        assertEquals(Arrays.asList("ERROR"), kinds());
    }

    @Test
    public void cancelOfTheRunningDownloadGivesCancelled() throws Exception {
        server.serve("/slow.mp3", "audio/mpeg", bytes(1000));
        server.gate = new CountDownLatch(1);
        final Intent request = request("/slow.mp3", new File(folder, "slow.mp3"));
        // The service is created but never started, so the test can call onHandleIntent itself on
        // another thread and keep this thread free to send the cancel.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waiting for the first byte makes sure the cancel arrives mid-body. The 10 s bound makes
        // a hang fail the test instead of blocking it.
        assertTrue(server.firstByteSent.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(PREFIX + "extra.FROM_URI", server.url("/slow.mp3"));
        // Start id 2 marks this as the second start after the download request.
        downloader.onStartCommand(cancel, 0, 2);
        // Opening the gate lets the server finish writing, so the worker can see the cancel and
        // return before join's 10 s limit.
        server.gate.countDown();
        worker.join(10000);
        // The cancel is queued behind the download too, as Android queues every start.
        downloader.onHandleIntent(cancel);
        idle();
        assertTrue(kinds().contains("CANCELLED"));
        assertFalse(kinds().contains("DOWNLOADED"));
        assertFalse(kinds().contains("ERROR"));
        // A cancelled download must not leave its partial file.
        assertFalse(new File(folder, "slow.mp3").exists());

        // A cancel with no extras at all stops whatever runs.
        replies.clear();
        // This cancel carries no FROM_URI, yet the test still expects exactly one CANCELLED reply.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 3);
        idle();
        assertEquals(Arrays.asList("CANCELLED"), kinds());
    }
}
