package com.mivorio.dev137436.app236905;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad service is not rebuilt here. There is no ad network, so loading a content ad
 * leaves the slot empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }
}
