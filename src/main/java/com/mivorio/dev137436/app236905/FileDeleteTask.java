package com.mivorio.dev137436.app236905;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute() off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface TaskCallback {
        void onFinished(boolean deleted);
    }

    private final TaskCallback callback;

    public FileDeleteTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onFinished(deleted);
        }
    }
}
