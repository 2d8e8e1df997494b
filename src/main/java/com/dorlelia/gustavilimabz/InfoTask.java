package com.dorlelia.gustavilimabz;

import android.os.AsyncTask;

/**
 * Looks up a track's info off the main thread and hands the result to its callback.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, LoadResult> {

    private final ProgressDialogInfoTaskCallback callback;

    protected InfoTask(ProgressDialogInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // Runs on the main thread and passes this task, so the callback can tell which task
        // finished.
        callback.setResult(this, result);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never reaches onPostExecute; it clears the pending item instead.
        callback.setPendingItem(this, null);
    }
}
