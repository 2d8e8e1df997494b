package com.dorlelia.gustavilimabz;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an audio file in the app's assets. A file has no stream status, so it hands
 * the empty result.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(ProgressDialogInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... files) {
        try {
            // An empty files array throws ArrayIndexOutOfBoundsException, a RuntimeException, so
            // it also ends in the empty result.
            TrackInfo.fromAsset(files[0]);
        } catch (RuntimeException e) {
            // The file's tags can't be read: it still has its title and description.
        }
        // Whether the tags are read or not, the result is always the empty one.
        return LoadResult.empty();
    }
}
