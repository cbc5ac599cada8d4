package com.mivorio.dev137436.app236905;

import android.app.Activity;

final class SourceIdHelper {
    static final String EXTRA_SOURCE_ID = "com.mivorio.dev137436.app236905.extra.SOURCE_ID";

    private SourceIdHelper() {
    }

    /**
     * The source id the activity was started with, -1 when absent.
     */
    static int getSourceId(Activity activity) {
        return activity.getIntent() != null ? activity.getIntent().getIntExtra(EXTRA_SOURCE_ID, -1) : -1;
    }
}
