/*
 * Fetches the first given stream address on the background thread and hands back that fetch's
 * result.
 */
package com.dorlelia.gustavilimabz;

/**
 * Reads a live stream's SHOUTcast status.
 */
public class StreamInfoTask extends InfoTask<String> {

    public StreamInfoTask(ProgressDialogInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... streamUrls) {
        return PageLoader.fetch(streamUrls[0]).result;
    }
}
