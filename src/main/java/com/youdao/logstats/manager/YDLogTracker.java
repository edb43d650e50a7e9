/*
 * Tracks analytics events and page visits as static state, and forwards each one as a flat string
 * map to YDLogManager. Page tracking pairs a start call with an end call: onPageStart stores a
 * PageLog under the page name joined to the server name, and onPageEnd stamps the end time, merges
 * extra parameters, turns the record into an event map through doPageEvent and removes it. init
 * resets that state. On the first idle pass of the calling thread's queue it also installs a crash
 * handler that sends every page still open before passing the crash to the previous default
 * handler. The Context overloads use the activity's class name as the page name.
 */
package com.youdao.logstats.manager;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import com.youdao.logstats.model.PageLog;
import com.youdao.logstats.model.Server;
import com.youdao.logstats.util.DateUtil;
import com.youdao.logstats.util.Logcat;
import com.youdao.yjson.YJson;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class YDLogTracker {

    private static final String TAG = YDLogTracker.class.getSimpleName();

    /**
     * Open page records, keyed by page name followed by server name, so one page can be open on
     * several servers at once. Entries leave the map in onPageEnd or when the crash handler clears
     * it.
     */
    private static Map<String, PageLog> mPagePair = new HashMap<>();
    private static String mPrePageKey;

    private static Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    /**
     * Once installed, this runs on any uncaught exception. Every entry still in the map gets the
     * current time as its end time and is sent as a page event. The server name is recovered by
     * cutting the page name off the front of the key: key "MainActivityserverA" with page
     * "MainActivity" gives "serverA". The crash then goes to the handler that was the default
     * before installation, or the process exits with status 2 if there was none.
     */
    private static Thread.UncaughtExceptionHandler mCrashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Set<String> futurePageKeys = mPagePair.keySet();
            for(String key : futurePageKeys){//when crash, release all log
                mPagePair.get(key).setEndTime(DateUtil.currentTimeMillis());
                String serverKey = key.substring(mPagePair.get(key).getPageName().length());
                doPageEvent(serverKey, mPagePair.get(key));
            }
            mPagePair.clear();
            if (mDefaultUncaughtExceptionHandler == null) {
                System.exit(2);
            } else {
                mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        }
    };

    /**
     * Must run on a thread that has a Looper, such as the main thread, because Looper.myQueue
     * needs one. Pages left open from before are dropped without being sent.
     */
    public static void init(LogConfig logConfig) {
        mPrePageKey = "";
        mPagePair.clear();
        // The idle handler returns false, so it runs once for this init call and is then removed
        // from the queue.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (mDefaultUncaughtExceptionHandler == null){//install crash handler when idle, keeping the previous default
                    mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                    Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);
                }
                return false;
            }
        });

        YDLogManager.init(logConfig);
    }

    public static void doEvent(Map<String, String> mapLog) {
        doEvent("com.youdao.logstats.default_server", mapLog);
    }

    /**
     * Synchronized on the class, like the other recording methods, so events from different
     * threads reach YDLogManager one at a time. A null map or an empty server name is logged and
     * dropped.
     */
    public synchronized static void doEvent(String server, Map<String, String> mapLog) {
        if (mapLog == null || TextUtils.isEmpty(server)){
            Logcat.d(TAG, "unexpected null parameter in doEvent");
            return;
        }

        YDLogManager.getInstance().trackEvent(server, mapLog);
    }

    public static void doEventRealTime(Map<String, String> mapLog){
        doEventRealTime("com.youdao.logstats.default_server", mapLog);
    }

    /**
     * Same checks as doEvent, but the map goes to trackEventRealTime instead.
     */
    public synchronized static void doEventRealTime(String server, Map<String, String> mapLog){
        if (mapLog == null || TextUtils.isEmpty(server)){
            Logcat.d(TAG, "unexpected null parameter in doEventRealTime");
            return;
        }

        YDLogManager.getInstance().trackEventRealTime(server, mapLog);
    }

    public static void onResume(Context context){
        onResume(context, "com.youdao.logstats.default_server", null);
    }

    public static void onResume(Context context, Map<String, String> extraParams){
        onResume(context, "com.youdao.logstats.default_server", extraParams);
    }

    public static void onResume(Context context, String server){
        onResume(context, server, null);
    }

    public static void onResume(Context context, String server, Map<String, String> extraParams){
        if (context == null || TextUtils.isEmpty(server)){
            Logcat.d(TAG, "unexpected null parameter in onResume");
            return;
        }

        // The page name is the context's runtime class name, so onResume and onPause with the same
        // context and server address the same record.
        onPageStart(context.getClass().getName(), server, extraParams);
    }

    public static void onPause(Context context){
        onPause(context, "com.youdao.logstats.default_server", null);
    }

    public static void onPause(Context context, Map<String, String> extraParams){
        onPause(context, "com.youdao.logstats.default_server", extraParams);
    }

    public static void onPause(Context context, String server){
        onPause(context, server, null);
    }

    public static void onPause(Context context, String server, Map<String, String> extraParams){
        if (context == null || TextUtils.isEmpty(server)){
            Logcat.d(TAG, "unexpected null parameter in onPause");
            return;
        }

        onPageEnd(context.getClass().getName(), server, extraParams);
    }

    public static void onPageStart(String page){
        onPageStart(page, "com.youdao.logstats.default_server", null);
    }

    public static void onPageStart(String page, Map<String, String> extraParams){
        onPageStart(page, "com.youdao.logstats.default_server", extraParams);
    }

    public static void onPageStart(String page, String server){
        onPageStart(page, server, null);
    }

    /**
     * Calling this again for the same page and server replaces the stored record, and the earlier
     * start time is lost. The log server is looked up in the config's server map by the given name
     * and stored as a JSON string.
     */
    public synchronized static void onPageStart(String page, String server, Map<String, String> extraParams){
        if (TextUtils.isEmpty(page) || TextUtils.isEmpty(server)) {
            Logcat.d(TAG, "unexpected null parameter in onPageStart");
            return;
        }

        String futurePageKey = page + server;
        PageLog pageLog = new PageLog();

        pageLog.setPageName(page);
        pageLog.setStartTime(DateUtil.currentTimeMillis());
        pageLog.setLogServer(YJson.getString(getLogConfig().getServers().get(server), Server.class));
        pageLog.setExtraParams(extraParams);

        mPagePair.put(futurePageKey, pageLog);
    }

    public static void onPageEnd(String page){
        onPageEnd(page, "com.youdao.logstats.default_server", null);
    }

    public static void onPageEnd(String page, Map<String, String> extraParams){
        onPageEnd(page, "com.youdao.logstats.default_server", extraParams);
    }

    public static void onPageEnd(String page, String server){
        onPageEnd(page, server, null);
    }

    public synchronized static void onPageEnd(String page, String server, Map<String, String> extraParams){
        if (TextUtils.isEmpty(page) || TextUtils.isEmpty(server)) {
            Logcat.d(TAG, "unexpected null parameter in onPageEnd");
            return;
        }

        String futurePageKey = page + server;
        if (mPagePair.containsKey(futurePageKey)){
            // Guards against sending the same record twice. The record is removed below whether or
            // not it is sent here.
            if (mPagePair.get(futurePageKey).getEndTime() == 0){//prevent repeated call
                mPagePair.get(futurePageKey).setEndTime(DateUtil.currentTimeMillis());

                // Extras given at end are merged over the ones given at start, so on a shared key
                // the end value wins. The merge goes into a new map, so the start-time map is not
                // modified.
                if (extraParams != null) {
                    if (mPagePair.get(futurePageKey).getExtraParams() != null) {
                        Map<String, String> merged = new HashMap<>(mPagePair.get(futurePageKey).getExtraParams());
                        merged.putAll(extraParams);
                        mPagePair.get(futurePageKey).setExtraParams(merged);
                    } else {
                        mPagePair.get(futurePageKey).setExtraParams(extraParams);
                    }
                }

                doPageEvent(server, mPagePair.get(futurePageKey));
            }

            mPagePair.remove(futurePageKey);
        }
    }

    public static void forceUpload(){
        YDLogManager.getInstance().forceUpload();
    }

    public static void release(){
        YDLogManager.getInstance().release();
    }

    public static LogConfig getLogConfig(){
        return YDLogManager.getLogConfig();
    }

    public static void setLogUploadListener(LogUploadListener logUploadListener){
        YDLogManager.setLogUploadListener(logUploadListener);
    }

    /**
     * Builds the event map with start and end times as decimal strings and duration as their
     * difference: start 1000 and end 4500 give "3500". Extra parameters are added last, so an
     * extra key such as "page" or "duration" overwrites the computed value. Calling the
     * synchronized doEvent from inside onPageEnd does not block, because the class lock is
     * reentrant.
     */
    private static void doPageEvent(String server, PageLog pageLog){
        Map<String, String> page = new HashMap<>();
        page.put("page", pageLog.getPageName());
        page.put("onStart", String.valueOf(pageLog.getStartTime()));
        page.put("onEnd", String.valueOf(pageLog.getEndTime()));
        page.put("duration", String.valueOf(pageLog.getEndTime() - pageLog.getStartTime()));
        if (pageLog.getExtraParams() != null) {
            page.putAll(pageLog.getExtraParams());
        }

        doEvent(server, page);
    }

    /**
     * Callback type handed through setLogUploadListener to YDLogManager; onUpload takes no
     * arguments.
     */
    public interface LogUploadListener {
        void onUpload();
    }
}
