package com.mivorio.dev137436.app236905;

import android.preference.PreferenceManager;

/**
 * The launcher screen: the videos of the feed that the "feed_url" preference names, or of the
 * feed_url string when it is not set.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    static final String PREF_FEED_URL = "feed_url";

    @Override
    protected String getFeedUrl() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_FEED_URL, getString(R.string.feed_url));
    }

    @Override
    protected void onRefreshStarted() {
    }

    @Override
    protected void onRefreshStopped() {
    }
}
