/*
 * A base activity that lists one YouTube channel's videos from a content provider and refreshes
 * them through YouTubeService. refreshFeed inserts a channel row for the feed URL, reads it back
 * to get channelId, and, unless forced, skips the refresh if the stored last_update is less than
 * five minutes old; otherwise it registers a response receiver, clears last_update and starts the
 * service. Broadcasts drive the refresh action view: FEED_STARTING expands it, and a
 * FEED_PROCESSED broadcast whose STARTING extra is false collapses it and stamps last_update. The
 * loader with id 1 queries the videos by channelId, so refreshFeed must run before the loader is
 * created.
 */
package com.mivorio.dev137436.app236905;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Static, so every instance shares it; it is reset from getFeedUrl in each onCreate, and both
     * receivers compare broadcast URLs against it.
     */
    private static String feedUrl;
    int sourceId = -1;
    private MenuItem refreshMenuItem;
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    /**
     * Stays -1 until refreshFeed reads back the channel row; the loader's selection depends on it.
     */
    private long channelId = -1;
    /**
     * True while a refresh animation waits for the menu item to exist.
     */
    private boolean refreshPending;

    private void registerStartReceiver() {
        // Both onCreate and onResume call this, so the null check prevents a second registration.
        if (this.startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236905.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.startReceiver = new YouTubeStartReceiver();
            this.registerReceiver(this.startReceiver, filter);
        }
    }

    protected abstract String getFeedUrl();

    public final void refreshFeed(boolean force, boolean nextPage) {
        // A non-null responseReceiver means a refresh is still in flight, so repeat calls do
        // nothing until it finishes; a null or empty URL also skips.
        if (this.responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            ContentResolver contentResolver = this.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            Uri uri = contentResolver.insert(YouTubeContract.Channels.CONTENT_URI, values);
            boolean refreshFeed = true;
            String now = FeedDates.currentDateString();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            // If the inserted row cannot be read back, channelId is left unchanged and no refresh
            // starts.
            if (cursor != null && cursor.moveToFirst()) {
                this.channelId = ContentUris.parseId(uri);
                // Unless forced, skip the refresh if the feed was updated within the last 5 minutes
                if (!force) {
                    String feedUpdated = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    // An empty last_update, as written when a refresh begins, bypasses the age
                    // check and lets the refresh proceed.
                    if (feedUpdated != null && !feedUpdated.equals("")) {
                        Date feedUpdatedDate = FeedDates.parseDate(feedUpdated);
                        if (feedUpdatedDate != null) {
                            Calendar updateCheck = Calendar.getInstance();
                            updateCheck.setTime(feedUpdatedDate);
                            // Example: last updated at minute 0 gives a check time of minute 5; at
                            // minute 3 the comparison is positive and the refresh is skipped,
                            // while at minute 6 it is negative and the refresh runs.
                            updateCheck.add(Calendar.MINUTE, 5);
                            Date updateCheckDate = updateCheck.getTime();
                            Date currentDate = FeedDates.parseDate(now);
                            // Stays -1 if either date fails to parse, so an unparsable date lets
                            // the refresh go ahead.
                            int dateCompare = -1;
                            if (updateCheckDate != null && currentDate != null) {
                                dateCompare = updateCheckDate.compareTo(currentDate);
                            }

                            if (dateCompare >= 0) {
                                refreshFeed = false;
                            }
                        }
                    }
                }

                cursor.close();
            } else {
                refreshFeed = false;
            }

            if (refreshFeed) {
                // A forced refresh does not call the onRefreshStarted hook.
                if (!force) {
                    this.onRefreshStarted();
                }

                // The receiver is registered before the service starts, so the service's
                // completion broadcast cannot arrive unheard.
                IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app236905.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                this.responseReceiver = new YouTubeResponseReceiver();
                this.registerReceiver(this.responseReceiver, filter);
                ContentValues rowValues = new ContentValues();
                // Clearing last_update marks the channel as being refreshed; the response receiver
                // writes the real time when the refresh ends.
                rowValues.put("last_update", "");
                contentResolver.update(YouTubeContract.Channels.CONTENT_URI, rowValues, "_id=?", new String[]{"" + this.channelId});
                Intent serviceIntent = new Intent(this, YouTubeService.class);
                serviceIntent.putExtra("URL", feedUrl);
                serviceIntent.putExtra("CHANNEL_ID", this.channelId);
                // Passes the feed URL, channel row id, next-page flag and a request to drop stored
                // items no longer in the feed to the service.
                serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                serviceIntent.putExtra("NEXT_PAGE", nextPage);
                this.startService(serviceIntent);
            } else {
                this.unregisterResponseReceiver();
            }
        }

    }

    protected abstract void onRefreshStopped();

    protected abstract void onRefreshStarted();

    protected final void unregisterResponseReceiver() {
        // Safe to call repeatedly; nulling the field is what lets refreshFeed start again.
        if (this.responseReceiver != null) {
            this.unregisterReceiver(this.responseReceiver);
            this.responseReceiver = null;
        }

    }

    public final void forceRefresh() {
        this.refreshFeed(true, false);
    }

    protected final void startRefreshAnimation() {
        // Without the menu item yet, remember to start once the options menu is created
        boolean deferAnimation = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            deferAnimation = false;
        }

        // Pending stays true only when no menu item was available, so onCreateOptionsMenu can
        // start the animation later.
        this.refreshPending = deferAnimation;
    }

    protected final void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // The onRefreshStopped hook runs even when no menu item exists.
        this.onRefreshStopped();
        this.refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = this.getFeedUrl();
        if (this.sourceId == -1) {
            this.sourceId = SourceIdHelper.getSourceId(this);
        }

        this.registerStartReceiver();
        // Must come before initLoader, because onCreateLoader reads the channelId that refreshFeed
        // sets.
        this.refreshFeed(false, false);
        if (feedUrl != null && !feedUrl.equals("")) {
            // Loader id 1 matches the check in onLoadFinished.
            this.getSupportLoaderManager().initLoader(1, null, this);
        }
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] columns = new String[]{"_id", "title", "video_id", "description", "pubdate", "thumb"};
        String selection = "channel_id = ?";
        String channelIdStr = Long.toString(this.channelId);
        String[] selectionArgs = new String[]{channelIdStr};
        // The preferences hold, per channel id string, an earliest date; when present, only videos
        // whose last_update is on or after it are listed.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app236905.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String earliestDate = null;
        if (prefs != null) {
            earliestDate = prefs.getString(channelIdStr, null);
        }

        if (earliestDate != null) {
            selection = selection + " AND last_update >= ?";
            selectionArgs = new String[]{channelIdStr, earliestDate};
        }

        // A null sort order leaves ordering to the provider's default.
        return new CursorLoader(this, YouTubeContract.Videos.CONTENT_URI, columns, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.feed, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // Replays an animation requested before the menu existed.
        if (this.refreshPending) {
            this.startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor feedCursor = (Cursor) data;
        // Only the loader with id 1 feeds the list.
        if (loader.getId() == 1) {
            this.swapCursor(feedCursor);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the old cursor so the list holds no stale data after reset.
        this.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        this.refreshFeed(true, false);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both receivers are released and the service stopped on pause; onResume registers the
        // start receiver again and retries the refresh.
        if (this.startReceiver != null) {
            this.unregisterReceiver(this.startReceiver);
            this.startReceiver = null;
        }

        this.unregisterResponseReceiver();
        this.stopRefreshAnimation();
        this.stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.registerStartReceiver();
        this.refreshFeed(false, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Compares against the shared static feedUrl, so broadcasts for other feeds are
            // ignored.
            if (url != null && url.equals(feedUrl)) {
                YouTubeActivityBase.this.startRefreshAnimation();
            }

        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // A missing STARTING extra counts as finished.
            boolean running = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev137436.app236905.intent.action.FEED_STARTING")) {
                YouTubeActivityBase.this.startRefreshAnimation();
            } else if (url != null && url.equals(feedUrl)) {
                if (!running) {
                    // On completion the animation stops, the receiver is released so refreshFeed
                    // can run again, and last_update is stamped with the current time, starting
                    // the five-minute window.
                    YouTubeActivityBase.this.stopRefreshAnimation();
                    YouTubeActivityBase.this.unregisterResponseReceiver();
                    String now = FeedDates.currentDateString();
                    ContentResolver contentResolver = YouTubeActivityBase.this.getContentResolver();
                    ContentValues rowValues = new ContentValues();
                    rowValues.put("last_update", now);
                    contentResolver.update(YouTubeContract.Channels.CONTENT_URI, rowValues, "_id=?", new String[]{"" + YouTubeActivityBase.this.channelId});
                } else {
                    // Another in-progress report only keeps the animation running.
                    YouTubeActivityBase.this.startRefreshAnimation();
                }
            }

        }
    }
}
