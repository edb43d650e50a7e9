/*
 * Runs as a background service that watches the clipboard and opens ClipboardTransActivity for
 * each newly copied text that is not blank. Callers control it with startWatch and stopWatch,
 * which send START or STOP intents to onStartCommand. onCreate chooses the mechanism by API level.
 * Below Honeycomb, and on Jelly Bean MR2, a DelayHandler polls the legacy clipboard every 100 ms
 * and uses mLastText to skip repeats. On other levels a primary-clip listener reacts to every
 * change event.
 */
package com.youdao.translator.clip;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.youdao.translator.activity.ClipboardTransActivity;
import com.youdao.translator.common.utils.YLog;

import java.lang.ref.WeakReference;

/**
 * 剪贴板监听服务（监听剪贴板内容，进行查词）
 */
public class ClipboardWatcher extends Service {

    /**
     * Fully qualified service class names kept as strings; the first equals this class's own name.
     */
    public static final String YD_TRANS_SERVICE_NAME = "com.youdao.translator.clip.ClipboardWatcher";
    public static final String YD_DICT_SERVICE_NAME = "com.youdao.dict.backend.ClipboardWatcher";

    private static final String ACTION_START = "START";
    private static final String ACTION_STOP = "STOP";

    private ClipboardManager clipboard;
    private android.text.ClipboardManager oldClipboard;
    private static final int CHECK_CLIPBOARD = 1;
    private DelayHandler handler;
    /**
     * START sets this flag and STOP clears it; only the polling handler checks it before querying.
     */
    private boolean mIsWatching = false;
    /**
     * Holds the last trimmed text seen on the polling path, so that text is not queried twice in a
     * row; the listener path never sets it.
     */
    private String mLastText;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isWatching() {
        return mIsWatching;
    }

    public void setIsWatching(Boolean isWatching) {
        this.mIsWatching = isWatching;
    }

    /**
     * Sends START through startService, so onCreate runs first if the service is not alive yet.
     */
    public static void startWatch(Context context) {
        try {
            Intent intent = new Intent(context, ClipboardWatcher.class);
            intent.setAction(ACTION_START);
            context.startService(intent);
        } catch (SecurityException e) {
            YLog.exception(e, "ClipboardWatcher startService error", 20);
        }
    }

    /**
     * STOP also goes through startService rather than stopService, so onStartCommand can clear the
     * flag and end the process.
     */
    public static void stopWatch(Context context) {
        try {
            Intent intent = new Intent(context, ClipboardWatcher.class);
            intent.setAction(ACTION_STOP);
            context.startService(intent);
        } catch (SecurityException e) {
            YLog.exception(e, "ClipboardWatcher stopWatch error", 20);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // API 18 takes the polling branch along with pre-Honeycomb devices; onStartCommand checks
        // the same condition before calling start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(new ClipboardListener());
        } else {
            oldClipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            handler = new DelayHandler(this);
        }
        mIsWatching = false;
    }

    private static boolean isValidText(String clipboardText) {
        return !TextUtils.isEmpty(clipboardText);
    }

    private void queryWord(String word) {
        Intent intent = new Intent(this, ClipboardTransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("text", word);
        this.startActivity(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed. Such a restart can
        // deliver a null intent, which the guard below ignores.
        int result = Service.START_STICKY;

        if (intent != null && intent.getAction() != null) {
            if (ACTION_START.equals(intent.getAction())) {
                if (!isWatching()) {
                    setIsWatching(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                            || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        start();
                    }
                }
            } else if (ACTION_STOP.equals(intent.getAction())) {
                setIsWatching(false);
                stopSelf();
                // Kills the whole app process, not only this service, right after stopSelf.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        return result;
    }

    public void start() {
        // Seeds mLastText with what is already on the clipboard, so text copied before watching
        // began is not looked up on the first poll.
        if (oldClipboard != null && oldClipboard.hasText()) {
            CharSequence text = oldClipboard.getText();
            mLastText = text == null ? null : text.toString().trim();
        }
        initWatch();
    }

    private class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {

        @Override
        public void onPrimaryClipChanged() {
            ClipData data = clipboard.getPrimaryClip();
            if (data == null || data.getItemCount() == 0) {
                return;
            }
            ClipData.Item item = data.getItemAt(0);
            CharSequence copyText = item.getText();
            // Only the first clip item is read. For example, "  hello " becomes "hello", while an
            // item with no text or only spaces becomes empty and is dropped.
            String word = copyText == null ? "" : copyText.toString().trim();
            if (isValidText(word)) {
                queryWord(word);
            }
        }
    }

    private static class DelayHandler extends Handler {
        WeakReference<ClipboardWatcher> mServiceRef;

        DelayHandler(ClipboardWatcher service) {
            mServiceRef = new WeakReference<ClipboardWatcher>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final ClipboardWatcher mService = mServiceRef.get();
            // Whatever happens here, the message is posted again below, which keeps a 100 ms
            // polling loop going.
            if (mService != null && msg.what == CHECK_CLIPBOARD) {
                if (mService.isWatching() && mService.oldClipboard.hasText()) {
                    // 老版本剪贴板监听
                    CharSequence copyText = mService.oldClipboard.getText();
                    String word = copyText == null ? null : copyText.toString().trim();
                    // A null word fails isValidText, so equals is never called on null. If
                    // mLastText is "cat" and the clipboard still holds "cat", nothing happens.
                    if (isValidText(word) && !word.equals(mService.mLastText)) {
                        mService.mLastText = word;
                        mService.queryWord(word);
                    }
                }
            }
            sendEmptyMessageDelayed(CHECK_CLIPBOARD, 100);
        }
    }

    private void initWatch() {
        if (handler != null) {
            // Clearing pending messages first keeps a single polling loop even if start runs more
            // than once.
            handler.removeMessages(CHECK_CLIPBOARD);
            handler.sendEmptyMessageDelayed(CHECK_CLIPBOARD, 100);
        }
    }
}
