/*
 * Runs as a started service that, while watching is on, polls the clipboard every 300 ms on the
 * main thread and translates each new text with the local engine on an AsyncTask. Each result is
 * shown in a floating ClipboardResult view. Static helpers send action intents that onStartCommand
 * dispatches. The watching flag lives in a static field and is also persisted in shared
 * preferences, so FIRST_START can resume a previous session. preText and CurLang are static state
 * shared by the poller, the task and the result views, and foreground status is set through
 * reflection so that both old and new platform APIs work.
 */
package com.youdao.translator.backend;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.R;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.env.Env;
import com.youdao.translator.view.ClipboardResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class ClipboardQueryService extends Service {

    private static final String TAG = "ClipboardQueryService";

    ClipboardManager clipboard;

    public static final String PREF_IS_WATCHING = "service_is_watching";
    private static boolean mIsWatching = false;

    static  final String   ACTION_START = "START";
    static  final String   ACTION_FIRST_START = "FIRST_START";
    static  final String   ACTION_KEEP_ALIVE = "KEEP_ALIVE";
    static  final String   ACTION_PAUSE = "PAUSE";
    static  final String   ACTION_RESUEM = "RESUEM";
    static  final String   ACTION_STOP = "STOP";
    static  final String   ACTION_STOP_SERVICE = "STOP_SERVICE";
    static  final String   ACTION_TRANS_LANG = "TRANS_LANG_SELECT";

    ClipboardResult view;
    int curViewId = 0;

    SharedPreferences prefs;

    private static final Class[] mSetForegroundSignature = new Class[] { boolean.class };
    private static final Class[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
    private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };

    private NotificationManager mNM;
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Failures of the reflected call are swallowed, so a failed foreground change leaves the
     * service running in its previous state.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Should not happen.

        } catch (IllegalAccessException e) {
            // Should not happen.

        }
    }

    /**
     * The argument arrays are fields that are refilled on each call instead of being allocated
     * each time.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        // The old setForeground(true) does not post anything, so the notification is shown
        // separately with the same id that stopForegroundCompat later cancels.
        invokeMethod(mSetForeground, mSetForegroundArgs);
        mNM.notify(id, notification);
    }

    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // Passing true makes stopForeground also remove the notification, so this branch needs
            // no separate cancel.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fall back on the old API, cancelling the notification before
        // changing the foreground state.
        mNM.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    /**
     * Must run before any foreground call; onCreate calls it, so mNM and the reflected methods are
     * set before onStartCommand runs. If neither startForeground nor setForeground resolves, it
     * throws and the service cannot be created.
     */
    private void initMethod() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        try {
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
            try {
                mSetForeground = getClass().getMethod("setForeground",
                        mSetForegroundSignature);
            } catch (NoSuchMethodException e2) {
                throw new IllegalStateException(
                        "OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
    }

    static String preText;

    public static boolean isWatching() {
        return mIsWatching;
    }

    /**
     * The preference is committed synchronously before the static flag changes, so a FIRST_START
     * in a fresh process sees the same value that this process last set.
     */
    public void setIsWatching(Boolean isWatching) {
        prefs.edit().putBoolean(PREF_IS_WATCHING, isWatching).commit();
        mIsWatching = isWatching;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startWatch(Context context) {
        Intent i = new Intent(context, ClipboardQueryService.class);
        i.setAction(ACTION_START);
        context.startService(i);
    }

    public static void stopWatch(Context context) {
        Intent i = new Intent(context, ClipboardQueryService.class);
        i.setAction(ACTION_STOP);
        context.startService(i);
    }

    public static void firstStartService(Context context) {
        Intent i = new Intent(context, ClipboardQueryService.class);
        i.setAction(ACTION_FIRST_START);
        context.startService(i);
    }

    public static void stopRunningService(Context context) {
        Intent i = new Intent(context, ClipboardQueryService.class);
        i.setAction(ACTION_STOP_SERVICE);
        context.startService(i);
    }

    public static void setCurLang(Context context, String curLang) {
        Intent i = new Intent(context, ClipboardQueryService.class);
        i.putExtra("cur-lang", curLang);
        i.setAction(ACTION_TRANS_LANG);
        context.startService(i);
    }

    public void start() {
        // Returns when the service named by YOUDAO_DICT_CLIPORD_SERVICE is already running or
        // watching is already on, so only one clipboard watcher shows results.
        if (isDictClipboardServiceRunning() | isWatching()) {
            return;
        } else {
            Stats.doEventStatistics(Stats.StatsType.click, "setting_copyquery_on");
            Toast.makeText(this, "复制翻译已启动", Toast.LENGTH_LONG).show();
            if (clipboard != null && clipboard.hasText()) {
                CharSequence txt = clipboard.getText();
                if (txt != null && txt.length() > 0) {
                    // Seeding preText with the text already on the clipboard makes the first poll
                    // treat it as seen, so starting the watch does not translate old clipboard
                    // content.
                    preText = txt.toString();
                }
            }

            // The notification is posted and the poll chain started only after the checks above
            // have passed.
            setForeground();
            initWatch();
        }
    }

    public void stop() {
        Toast.makeText(this, "复制翻译已关闭", Toast.LENGTH_LONG).show();
        Stats.doEventStatistics(Stats.StatsType.click, "setting_copyquery_off");
        if (view != null) {
            // The view position is saved here and read back by createView, so the next popup opens
            // where the user left it.
            prefs.edit().putFloat("result_x", view.getResultX())
                    .putFloat("result_y", view.getResultY())
                    .commit();
        }
    }

    private boolean isDictClipboardServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service, because Integer.MAX_VALUE removes the result limit, and
        // matches on the exact class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (YOUDAO_DICT_CLIPORD_SERVICE.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isTranslatorClipboardServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (YOUDAO_DICT_CLIPORD_SERVICE.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static final String YOUDAO_DICT_CLIPORD_SERVICE = "com.youdao.dict.backend.ClipboardWatcher";

    @Override
    public void onCreate() {
        super.onCreate();
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        prefs = getSharedPreferences("com.youdao.translator.clipboard", Context.MODE_PRIVATE);
        // clipboard and prefs must be set here because start, stop and the handler use both
        // without null checks on prefs.
        initMethod();
    }

    private void setForeground() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_view);
        Intent intent = new Intent(this, NotificationControlReceiver.class);
        // The close button in the notification broadcasts to NotificationControlReceiver rather
        // than calling back into this service.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.cancel_notification_button, pendingIntent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContent(remoteViews).setSmallIcon(R.drawable.notification_icon).setOngoing(true).setTicker("复制翻译功能开启");
        Notification notification = builder.build();
        // On this one device model the custom close-button layout is replaced by a separate
        // layout, and tapping the notification opens MainActivity with from_notification set to
        // true.
        if ("GT-I9100G".equals(Env.agent().model())) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("from_notification", true);
            notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_view_gti9100);
        }
        startForegroundCompat(CLIPBOARD_FOREGROUND_NOTIFY_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service with a null intent, and a missing
        // action is treated the same way: nothing is done and the service stays sticky.
        if (intent == null || intent.getAction() == null) {
            return Service.START_STICKY;
        }
        if (ACTION_START.equals(intent.getAction())) {
            // START only starts when not already watching and the other watcher service is not
            // running. start() checks the same conditions again before it does anything.
            if (!isWatching() && !isDictClipboardServiceRunning()) {
                start();
                setIsWatching(true);
            }
        } else if (ACTION_KEEP_ALIVE.equals(intent.getAction())) {
            initWatch();
        } else if (ACTION_STOP.equals(intent.getAction())) {
            if (isWatching()) {
                stop();
                setIsWatching(false);
                stopSelf();
                // After stopSelf the whole process is killed, so the static fields such as
                // mIsWatching, preText and CurLang return to their defaults in the next process.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else if (ACTION_FIRST_START.equals(intent.getAction())) {
            // FIRST_START resumes watching only if the persisted flag says it was on. A first
            // launch with no saved value reads false and does nothing.
            boolean isRunning = prefs.getBoolean(PREF_IS_WATCHING, false);
            if (isRunning && !isWatching() && !isDictClipboardServiceRunning()) {
                start();
                setIsWatching(true);
            }
        } else if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
            // Unlike STOP, this does not clear the persisted flag, so a later FIRST_START can turn
            // watching back on.
            stop();
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (ACTION_TRANS_LANG.equals(intent.getAction())) {
            String curLang = intent.getStringExtra("cur-lang");
            // CurLang is static, so the language stays in effect for every later query in this
            // process until the process is killed.
            this.CurLang = curLang;
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForegroundCompat(CLIPBOARD_FOREGROUND_NOTIFY_ID);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Created during service construction on the main thread, so the no-argument Handler binds to
     * the main looper. Polling, view updates and toasts posted through it all run there.
     */
    DelayHandler handler = new DelayHandler();

    static final int CHECK_CLIPBOARD = 1;
    /**
     * These are message codes for the handler. CLIPBOARD_FOREGROUND_NOTIFY_ID shares the value 1
     * with CHECK_CLIPBOARD but is used only as a notification id.
     */
    static final int DELAY_CLOSE_CLIPBOARD = CHECK_CLIPBOARD + 1;
    static final int CLIPBOARD_FOREGROUND_NOTIFY_ID = 1;
    static String CurLang = "自动检测语言";

    private void initWatch() {
        // Any pending check is removed first, so repeated START or KEEP_ALIVE intents do not
        // create several parallel 300 ms polling chains.
        handler.removeMessages(CHECK_CLIPBOARD);
        handler.sendEmptyMessageDelayed(CHECK_CLIPBOARD, 100);
    }

    private void createView() {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            view = (ClipboardResult) inflater.inflate(R.layout.clipboard_tips, null, false);
            // Restores the position saved by stop(). With nothing saved, it defaults to 0, 0.
            view.setXY(prefs.getFloat("result_x", 0), prefs.getFloat("result_y", 0));
        }
    }

    /**
     * With true, any existing view is closed and a fresh one is inflated for the new result. With
     * false, an existing view is reused.
     */
    private void createView(boolean hasData) {
        if (hasData) {
            if (view != null) {
                view.closeView();
                view = null;
            }
            createView();
        } else {
            createView();
        }
    }

    private void showLocalResult(String word, String result) {
        // The view is recreated before the word check, so a null or empty word leaves a fresh view
        // without data.
        createView(true);
        if (word == null || word.length() == 0) {
            return;
        }
        view.setState(2);
        view.setData(this, word, result);
    }

    private void showOfflineDictResult(JSONObject ret) {
        createView();
        showNoResult();
    }

    private void showNoResult() {
        createView(true);
        view.setState(3);
        // preText, the last clipboard text seen by the poller, is shown as the word next to the
        // message.
        view.setData(this, preText, "本地词库暂无释义，点击进入翻译官查询");
    }

    private void showNoOfflinePackage() {
        createView(true);
        view.setState(1);
        // CurLang is matched as a substring of this pipe-separated list. For example, "中 >> 俄"
        // matches and gets the unsupported-language message, while other values get the download
        // prompt.
        if ("中 >> 俄|中 >> 西|俄 >> 中|西 >> 中".contains(CurLang)) {
            view.setData(this, preText, "抱歉，目前还未支持该语言离线数据包");
        } else {
            view.setData(this, preText, "未下载离线数据包，请进入有道翻译官[设置]中下载离线数据包");
        }
    }

    @SuppressLint("HandlerLeak")
    class DelayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CHECK_CLIPBOARD) {
                // Returning before the reschedule ends the polling chain. Only initWatch starts it
                // again.
                if (!isWatching()) {
                    return;
                }
                if (clipboard.hasText()) {
                    CharSequence txt = clipboard.getText();
                    if ((txt != null) && (txt.length() > 0)) {
                        // Only text that differs from the last seen text is queried, so the same
                        // copy is translated once. preText is updated before the query starts.
                        if (!txt.toString().equals(preText)) {
                            preText = txt.toString();
                            queryDictAndProcess(preText);
                        }
                    }
                }
                // Every check, including those that find no new text, schedules the next one 300
                // ms later.
                sendEmptyMessageDelayed(CHECK_CLIPBOARD, 300);
            } else if (msg.what == DELAY_CLOSE_CLIPBOARD) {
                // curViewId holds the hashCode recorded when the dismiss was scheduled, so a timer
                // left from an older result does not close a view created since. A view the user
                // is using is left open.
                if ((view != null) && (view.hashCode() == curViewId) && !view.isUsing()) {
                    view.closeView();
                }
            }
        }
    }

    public void queryDictAndProcess(String word) {
        Stats.doEventStatistics(Stats.StatsType.action, "clipboard_trans");
        // A new task is created for each changed clipboard text. Results are shown in
        // onPostExecute as each task finishes.
        TransTask task = new TransTask();
        task.execute(word);
    }

    public void dismissDelayed(long delay) {
        // Timers are not cleared first, so several pending DELAY_CLOSE_CLIPBOARD messages can be
        // queued. The curViewId check decides which one closes anything.
        handler.sendEmptyMessageDelayed(DELAY_CLOSE_CLIPBOARD, delay);
    }

    class TransTask extends AsyncTask<String, Integer, String> {
        /**
         * Set on the worker thread in doInBackground, read in onPostExecute, then reset, so
         * isRunning is true from the start of the background work until the result has been
         * handled.
         */
        private String word = null;

        public boolean isRunning() {
            return word != null;
        }

        @Override
        protected String doInBackground(String... words) {
            word = words[0];
            String rs = queryLocalTransEngine(word);
            return rs;
        }

        @Override
        protected void onPostExecute(String result) {
            // "no_pkg" is a marker returned by queryLocalTransEngine, not a translation. null or
            // blank covers an empty word, an init error and an empty translation.
            if (result == null || result.trim().length() == 0) {
                showNoResult();
            } else if (result.equals("no_pkg")) {
                showNoOfflinePackage();
            } else {
                showLocalResult(word, result);
                // Chinese results are measured in characters and English results in
                // whitespace-separated words. Under 5 closes after 5 s and 5 to 15 after 10 s.
                // Anything longer, or in neither language, stays open. For example, "hello big
                // world" gives 3 words and 5 s, and a 12-character Chinese sentence gives 10 s.
                if (TransEngine.instance().isCnSent(result)) {
                    int size = result.trim().length();
                    if (size < 5) {
                        curViewId = view.hashCode();
                        dismissDelayed(5000L);
                    } else if (size >= 5 && size <= 15) {
                        curViewId = view.hashCode();
                        dismissDelayed(10000L);
                    }
                } else if (TransEngine.instance().isEnSent(result)) {
                    int size = result.trim().split("\\s").length;
                    if (size < 5) {
                        curViewId = view.hashCode();
                        dismissDelayed(5000L);
                    } else if (size >= 5 && size <= 15) {
                        curViewId = view.hashCode();
                        dismissDelayed(10000L);
                    }
                }
            }
            word = null;
            super.onPostExecute(result);
        }
    }
    private String queryLocalTransEngine(String word) {
        // A blank word, such as whitespace only, shows a toast and returns null, which
        // onPostExecute turns into the no-result view.
        if (word == null || word.trim().length() == 0) {
            // Runs on the task's worker thread; the toast has to be shown from the main looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ClipboardQueryService.this, "复制词汇为空！", Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
        // The engine is initialised on every query with the current CurLang, so a language change
        // takes effect on the next copy. A return of 1 means no data package, 0 means ready, and
        // any other code returns null.
        int ret = TransEngine.instance().init(PathUtils.transDataPath(), this.CurLang);
        if (ret == 1) {
            return "no_pkg";
        } else if (ret == 0) {
            String result = TransEngine.instance().trans(word);
            // Query statistics are recorded only when the engine initialised and a translation was
            // attempted.
            Stats.doQueryStatistics(Stats.StatsType.action, "basic_local", word, LanguageSelectData.getInstance().getCurTransTypeForNet());
            return result;
        } else {
            return null;
        }
    }
}
