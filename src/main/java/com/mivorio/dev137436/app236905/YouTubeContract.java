package com.mivorio.dev137436.app236905;

import android.net.Uri;

/**
 * The channels and videos that YouTubeProvider stores.
 */
public final class YouTubeContract {
    static final String AUTHORITY = "com.mivorio.dev137436.app236905.youtube";

    private YouTubeContract() {
    }

    /**
     * Columns _id, title, link, last_update.
     */
    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    /**
     * Columns _id, channel_id, title, video_id, description, pubdate, thumb, last_update.
     */
    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
    }
}
