/*
 * Runs each request on the IntentService worker thread. It downloads one or two pages of an Atom
 * feed, upserts each entry as a video row of the given channel, and can then delete that channel's
 * rows whose video ids were not seen. readFeed walks the XML with a pull parser and hands each
 * completed entry to storeVideo, which updates the row by channel and video id or else inserts it.
 * An IO or parse error skips the remaining steps, including the deletion, but the finishing
 * broadcast still goes out from finally.
 */
package com.mivorio.dev137436.app236905;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fetches a channel's Atom feed (URL), stores its videos under CHANNEL_ID, removes the channel's
 * videos not in the feed when REMOVE_ITEMS_NOT_IN_FEED is set, and with NEXT_PAGE also reads the
 * feed's next page. It broadcasts FEED_STARTING before and FEED_PROCESSED after, failed or not.
 */
public class YouTubeService extends IntentService {
    static final String ACTION_FEED_STARTING = "com.mivorio.dev137436.app236905.intent.action.FEED_STARTING";
    static final String ACTION_FEED_PROCESSED = "com.mivorio.dev137436.app236905.intent.action.FEED_PROCESSED";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Without CHANNEL_ID the rows are stored and matched under -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast(ACTION_FEED_STARTING, url);
        try {
            List<String> videoIds = new ArrayList<String>();
            // One timestamp serves the whole run, so the rows from both pages share the same
            // last_update.
            String now = FeedDates.currentDateString();
            String nextPage = readFeed(url, channelId, now, videoIds);
            // Only one extra page is read; the second page's own next link is ignored.
            if (intent.getBooleanExtra("NEXT_PAGE", false) && nextPage != null) {
                readFeed(nextPage, channelId, now, videoIds);
            }
            // The deletion runs only after every requested page was read without error, because an
            // exception jumps to the catch before this point. So a failed fetch leaves the stored
            // rows in place.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // Builds one placeholder per seen id: with 2 ids the selection is channel_id=? AND
                // video_id NOT IN (?,?) and the args are [channelId, id1, id2].
                StringBuilder selection = new StringBuilder("channel_id=? AND video_id NOT IN (");
                for (int i = 0; i < videoIds.size(); i++) {
                    selection.append(i == 0 ? "?" : ",?");
                }
                List<String> args = new ArrayList<String>(Arrays.asList(Long.toString(channelId)));
                args.addAll(videoIds);
                getContentResolver().delete(YouTubeContract.Videos.CONTENT_URI, selection.append(")").toString(),
                        args.toArray(new String[0]));
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            broadcast(ACTION_FEED_PROCESSED, url);
        }
    }

    private void broadcast(String action, String url) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        // STARTING is true only for ACTION_FEED_STARTING, so a receiver of both actions can tell
        // them apart by this extra.
        intent.putExtra("STARTING", ACTION_FEED_STARTING.equals(action));
        sendBroadcast(intent);
    }

    /**
     * Stores the entries of one feed page, adding their video ids to the list, and returns the
     * page's rel="next" link, or null.
     */
    private String readFeed(String url, long channelId, String now, List<String> videoIds)
            throws IOException, XmlPullParserException {
        HttpURLConnection connection = HttpDownloader.openConnection(url, "application/atom+xml", null, 30 * 1000, 60 * 1000);
        String nextPage = null;
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // Names are matched with their prefixes, as in yt:videoId.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            ContentValues video = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                // An entry is stored only at its end tag, and only when it had a yt:videoId;
                // entries without one are dropped.
                if (event == XmlPullParser.END_TAG && "entry".equals(name) && video != null) {
                    if (video.getAsString("video_id") != null) {
                        storeVideo(video, channelId, now);
                        videoIds.add(video.getAsString("video_id"));
                    }
                    video = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("entry".equals(name)) {
                    video = new ContentValues();
                } else if (video == null) {
                    // Outside entries only a rel=next link is read, so feed-level titles and other
                    // links are ignored.
                    if ("link".equals(name) && "next".equals(parser.getAttributeValue(null, "rel"))) {
                        nextPage = parser.getAttributeValue(null, "href");
                    }
                } else if ("yt:videoId".equals(name)) {
                    // nextText leaves the parser on the element's end tag, so the loop's next()
                    // continues after that element.
                    video.put("video_id", parser.nextText());
                } else if ("title".equals(name)) {
                    video.put("title", parser.nextText());
                } else if ("media:description".equals(name)) {
                    video.put("description", parser.nextText());
                } else if ("published".equals(name)) {
                    video.put("pubdate", parser.nextText());
                } else if ("media:thumbnail".equals(name)) {
                    // The thumbnail URL comes from an attribute, not from element text.
                    video.put("thumb", parser.getAttributeValue(null, "url"));
                }
            }
        } finally {
            // disconnect runs after try-with-resources has closed the stream, whether parsing
            // succeeded or threw.
            connection.disconnect();
        }
        return nextPage;
    }

    private void storeVideo(ContentValues video, long channelId, String now) {
        video.put("channel_id", channelId);
        video.put("last_update", now);
        ContentResolver resolver = getContentResolver();
        String[] args = {Long.toString(channelId), video.getAsString("video_id")};
        // Updates the existing row for this channel and video id and inserts only when none
        // matched, so refetching a feed doesn't duplicate videos.
        if (resolver.update(YouTubeContract.Videos.CONTENT_URI, video, "channel_id=? AND video_id=?", args) == 0) {
            resolver.insert(YouTubeContract.Videos.CONTENT_URI, video);
        }
    }
}
