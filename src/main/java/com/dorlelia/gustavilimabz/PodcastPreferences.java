/*
 * Reads the stored podcast data source type from private preferences, and gives STREAM when none
 * has been saved.
 */
package com.dorlelia.gustavilimabz;

import android.content.Context;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static DataSourceType getDataSourceType(Context context) {
        // A saved name that matches no constant makes valueOf throw IllegalArgumentException.
        return DataSourceType.valueOf(context.getSharedPreferences("com.dorlelia.gustavilimabz.Podcast",
                Context.MODE_PRIVATE).getString("DATA_SOURCE_TYPE", DataSourceType.STREAM.name()));
    }
}
