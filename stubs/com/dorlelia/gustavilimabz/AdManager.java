/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
package com.dorlelia.gustavilimabz;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void load(Activity activity, LinearLayout layout) {
        // No ad is shown.
    }

    static void refresh() {
        // No ad is shown.
    }
}
