package com.mivorio.dev842139.app993482;

import android.os.AsyncTask;

/**
 * The common base of the tasks that load track info off the main thread and hand it back on
 * the main thread. cancel(boolean) stops a task's callback.
 */
public abstract class CacheLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
