package com.youdao.ydbundlemanager;

/**
 * Background task of the bundle manager: android.os.AsyncTask, whose steps its subclasses
 * override publicly.
 */
public abstract class UserTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
