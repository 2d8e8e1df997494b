package com.dorlelia.gustavilimabz;

/**
 * What a track info task tells the screen that shows its progress dialog.
 */
public interface ProgressDialogInfoTaskCallback {
    /** The item the task looks up; null once the lookup was dropped. */
    void setPendingItem(InfoTask task, AudioItem item);

    /**
     * Passes the finished task's LoadResult, with the task it came from.
     */
    void setResult(InfoTask task, LoadResult result);
}
