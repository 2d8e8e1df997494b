package com.dorlelia.gustavilimabz;

/**
 * Reads the tags of the file at a URI. A file has no stream status, so it hands the empty result.
 */
public class FileInfoTask extends InfoTask<String> {

    public FileInfoTask(ProgressDialogInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        try {
            // The tags read are not kept. The task always hands LoadResult.empty(), whether
            // reading works or throws.
            TrackInfo.fromUri(uris[0]);
        } catch (RuntimeException e) {
            // The file's tags can't be read: it still has its title and description.
        }
        return LoadResult.empty();
    }
}
