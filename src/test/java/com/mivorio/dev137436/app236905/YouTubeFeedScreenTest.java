/*
 * Robolectric tests that drive the YouTube feed screen from launch to list, against a local server
 * that holds two Atom feeds, with the default preferences pointing the screen at the first feed. A
 * typical test launches the activity and passes the service intent that the launch started to
 * handOn. It then reads the stored videos and the channel row back through the content provider
 * and checks the laid-out RecyclerView rows. The server and the default preferences are shared
 * state: setUp prepares both before each test, and tearDown closes the server afterwards.
 */
package com.mivorio.dev137436.app236905;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.mivorio.dev137436.app236905.Android.app;
import static com.mivorio.dev137436.app236905.Android.handOn;
import static com.mivorio.dev137436.app236905.Android.idle;
import static com.mivorio.dev137436.app236905.Android.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedScreenTest {
    /**
     * Created fresh for each test; tests may add more paths to it while they run, as the paging
     * case does.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // /feed lists a, b and c, while /feed2 leaves out b, so fetching /feed2 with removal
        // turned on shows b being deleted.
        server = new TestServer()
                .serve("/feed", "application/atom+xml", feed("a", "b", "c"))
                .serve("/feed2", "application/atom+xml", feed("a", "c"));
        // commit() writes synchronously, so the URL is stored before any activity in the test body
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(YouTubeActivity.PREF_FEED_URL, server.url("/feed")).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds an Atom document with one entry per id, each holding a yt:videoId, a "Video <id>"
     * title, and a media group with a thumbnail and a description; feed("a", "c") yields two
     * entries.
     */
    static byte[] feed(String... ids) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Channel</title>");
        for (String id : ids) {
            // The day digit of each published timestamp is ids.length, so every entry from one
            // call shares a timestamp, and the day stays a single digit only for one to nine ids.
            xml.append("<entry><yt:videoId>").append(id).append("</yt:videoId><title>Video ").append(id)
                    .append("</title><published>2024-01-0").append(ids.length).append("T10:00:00+00:00</published>")
                    .append("<media:group><media:title>Video ").append(id).append("</media:title>")
                    .append("<media:thumbnail url=\"http://localhost:1/").append(id).append(".jpg\" width=\"480\" height=\"360\"/>")
                    .append("<media:description>About ").append(id).append("</media:description></media:group></entry>");
        }
        // The server is handed UTF-8 bytes, matching the encoding the XML declaration states.
        return xml.append("</feed>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Orders the rows by video_id so that assertions compare sorted lists whatever the insert
     * order; with no rows the result is an empty list.
     */
    private static List<String> videoIds() {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = app().getContentResolver().query(YouTubeContract.Videos.CONTENT_URI,
                new String[]{"video_id"}, null, null, "video_id")) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /**
     * Fails unless exactly one channel row exists. Tests read an empty last_update as a forced
     * refresh still pending, and a non-empty one as a completed fetch.
     */
    private static String lastUpdate() {
        try (Cursor cursor = app().getContentResolver().query(YouTubeContract.Channels.CONTENT_URI,
                new String[]{"last_update"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Lets the list's loader deliver on its background thread, then lays the list out.
     */
    private static RecyclerView showList(YouTubeActivity activity, int expectedRows) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // The row count is polled because the loader delivers off the main thread; the helper
        // waits until the adapter holds expectedRows.
        Android.waitFor(() -> list.getAdapter().getItemCount() == expectedRows);
        // Measuring and laying out at 480 by 1600 pixels gives the rows real positions, so that
        // child counts, getTop and the divider bounds asserted later have values to check.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static MenuItem refreshItem(YouTubeActivity activity) {
        // Advances the main looper by 100 ms so that posted work has run before the toolbar's menu
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(R.id.refresh);
    }

    @Test
    public void launchFetchesTheFeedStoresItsVideosAndListsThem() throws Exception {
        // getServiceInfo throws when a component is missing from the manifest, so the loop fails
        // the test unless all eight services are declared.
        PackageManager packages = app().getPackageManager();
        for (Class<?> service : new Class<?>[]{AudioCacheService.class, FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class, Radio54661_PlaylistManager.class, SoundboardService.class,
                YouTubeService.class}) {
            packages.getServiceInfo(new ComponentName(app(), service), 0);
        }
        assertNotNull(packages.resolveContentProvider(YouTubeContract.AUTHORITY, 0));
        Intent launch = packages.getLaunchIntentForPackage(app().getPackageName());
        assertEquals(YouTubeActivity.class.getName(), launch.getComponent().getClassName());

        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class, launch).setup().get();
        // The launch started the feed service; running that intent fills the provider before the
        // assertions below.
        handOn(YouTubeService.class, nextStarted(YouTubeService.class));

        assertEquals(java.util.Arrays.asList("a", "b", "c"), videoIds());
        assertFalse(lastUpdate().isEmpty());
        RecyclerView list = showList(activity, 3);
        // All three rows fit in the 1600-pixel height, so each one is a laid-out child.
        assertEquals(3, list.getChildCount());
        assertEquals("Video a", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertNotNull(list.getChildAt(0).findViewById(R.id.thumb));

        // A second launch within 5 minutes starts no refresh.
        Robolectric.buildActivity(YouTubeActivity.class).setup();
        // getNextStartedService consumes the queue, and nextStarted already took the first
        // launch's intent, so anything left here would come from the second launch.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void refreshItemForcesARefreshAnimatedUntilFeedProcessed() throws Exception {
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        handOn(YouTubeService.class, nextStarted(YouTubeService.class));
        MenuItem refresh = refreshItem(activity);
        // Before any refresh the action view is collapsed, which is the non-animated state.
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(activity.onOptionsItemSelected(refresh));
        Intent service = nextStarted(YouTubeService.class);
        // A forced refresh shows as a cleared last_update before the service has run.
        assertTrue(lastUpdate().isEmpty());
        // The service is built by hand so that the starting broadcast can be checked before
        // onHandleIntent runs.
        YouTubeService instance = Robolectric.buildService(YouTubeService.class, service).create().get();
        // The default category and the URL extra make this the broadcast the activity reacts to by
        // expanding the refresh action view.
        app().sendBroadcast(new Intent(YouTubeService.ACTION_FEED_STARTING)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", server.url("/feed")));
        idle();
        assertTrue(refresh.isActionViewExpanded());

        // Processing the feed ends the animation and records a new last_update.
        instance.onHandleIntent(service);
        idle();
        assertFalse(refresh.isActionViewExpanded());
        assertFalse(lastUpdate().isEmpty());
    }

    @Test
    public void feedWithoutAVideoRemovesItAndAFailedFeedStillEnds() throws Exception {
        // Collects every ACTION_FEED_PROCESSED broadcast; the three runs before the paging case
        // add one each.
        final List<Intent> processed = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                processed.add(intent);
            }
        }, new IntentFilter(YouTubeService.ACTION_FEED_PROCESSED));
        // With REMOVE_ITEMS_NOT_IN_FEED set, the run on /feed stores a, b and c, and the run on
        // /feed2 then drops b.
        Intent intent = new Intent(app(), YouTubeService.class).putExtra("URL", server.url("/feed"))
                .putExtra("CHANNEL_ID", 7L).putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        handOn(YouTubeService.class, intent);
        handOn(YouTubeService.class, new Intent(intent).putExtra("URL", server.url("/feed2")));
        assertEquals(java.util.Arrays.asList("a", "c"), videoIds());

        // /missing is never served, so the stored videos must stay a and c.
        handOn(YouTubeService.class, new Intent(intent).putExtra("URL", server.url("/missing")));
        assertEquals(java.util.Arrays.asList("a", "c"), videoIds());
        assertEquals(3, processed.size());
        // The default is true, so this passes only if the failed run's broadcast carries STARTING
        // set to false.
        assertFalse(processed.get(2).getBooleanExtra("STARTING", true));

        // NEXT_PAGE counts the linked page as part of the feed.
        server.serve("/paged", "application/atom+xml", new String(feed("x"), StandardCharsets.UTF_8).replace("<title>Channel</title>",
                "<link rel=\"next\" href=\"" + server.url("/feed2") + "\"/>").getBytes(StandardCharsets.UTF_8));
        // The paged feed holds only x but links to /feed2, so a and c survive the removal as part
        // of the feed, giving a, c, x.
        handOn(YouTubeService.class, new Intent(intent).putExtra("URL", server.url("/paged")).putExtra("NEXT_PAGE", true));
        assertEquals(java.util.Arrays.asList("a", "c", "x"), videoIds());
    }

    @Test
    public void pausingTheScreenStopsTheFeedService() {
        ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class).setup();
        controller.pause();
        // Pausing the activity stops YouTubeService, which the shadow records as a stopped-service
        // intent.
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(YouTubeService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void adSlotStaysEmptyAfterTheDelayedLoad() {
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        // Three seconds of main-looper time covers the delayed load, after which the slot must
        // still hold no children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LinearLayout slot = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
        assertEquals(0, slot.getChildCount());
    }

    @Test
    public void glideAppliesTheManifestsConfiguration() throws Exception {
        // ManifestParser reads GlideModule entries from the manifest meta-data; exactly one must
        // be found, and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(app()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // decodeFormat is private, so reflection reads it from the Glide singleton that Glide.get
        // builds with the module applied.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app())));
    }

    @Test
    public void feedListDropsItsAdapterWhenDetachedAndSpacesDividableRows() throws Exception {
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        handOn(YouTubeService.class, nextStarted(YouTubeService.class));
        RecyclerView list = showList(activity, 3);

        // Worked example: with padding 16 and a divider 2 tall, the expected offsets are no gap
        // for the first row, top 34 for the second, and top 18 with bottom 16 for the last.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Drawable divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0);
        int size = divider.getIntrinsicHeight();
        Rect first = new Rect(), second = new Rect(), last = new Rect();
        list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(0), first);
        list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(1), second);
        list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(2), last);
        assertEquals(new Rect(0, 0, 0, 0), first);
        assertEquals(new Rect(0, 2 * padding + size, 0, 0), second);
        assertEquals(new Rect(0, padding + size, 0, padding), last);
        // The divider is drawn in the gap above a row, not under the row itself.
        SelectiveDividerItemDecoration decoration = (SelectiveDividerItemDecoration) list.getItemDecorationAt(0);
        // The decoration's single divider drawable is read by reflection, because its bounds are
        // the only visible result of onDraw.
        Field drawn = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        drawn.setAccessible(true);
        // A bare Canvas is enough here, since the test checks only the bounds left on the
        // drawable.
        decoration.onDraw(new Canvas(), list, null);
        // After onDraw, the drawable keeps the bounds of the last divider drawn: full width, size
        // tall, ending at the third row's top.
        int top = list.getChildAt(2).getTop();
        assertEquals(new Rect(0, top - size, 480, top), ((Drawable) drawn.get(decoration)).getBounds());

        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent detaches it, and the list must then report no adapter.
        assertNull(list.getAdapter());
    }
}
