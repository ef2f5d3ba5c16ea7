/*
 * Runs one delete as an AsyncTask: doInBackground works on the first path only, and onPostExecute
 * hands its answer to the listener on the main thread.
 */
package com.mivorio.dev842139.app993482;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean ok);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Also true when the file was already missing, so deleting twice succeeds; false only when
        // the file is still there.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        listener.onResult(ok);
    }
}
