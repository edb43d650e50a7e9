package com.youdao.logstats.internet;

/**
 * The uploader's background task: android.os.AsyncTask, whose doInBackground its subclasses
 * implement.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
