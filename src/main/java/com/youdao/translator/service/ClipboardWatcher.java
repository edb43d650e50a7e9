/*
 * Background service that watches the clipboard and opens ClipboardTransActivity with each new
 * piece of copied text. Callers drive it through startWatch and stopWatch, which send START or
 * STOP actions to onStartCommand. START also posts an ongoing notification whose button turns the
 * feature off. On API 18 (JELLY_BEAN_MR2) it polls the older text clipboard every 100 ms through
 * DelayHandler and remembers the last queried text. Every other level uses a primary-clip
 * listener. STOP ends the service's whole process.
 */
package com.youdao.translator.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.youdao.translator.R;
import com.youdao.translator.activity.ClipboardTransActivity;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.receiver.NotificationControlReceiver;

import java.lang.ref.WeakReference;

public class ClipboardWatcher extends Service {

    public static final String YD_TRANS_SERVICE_NAME = "com.youdao.translator.service.ClipboardWatcher";
    public static final String YD_DICT_SERVICE_NAME = "com.youdao.dict.backend.ClipboardWatcher";

    /**
     * The what-code of DelayHandler's polling ticks.
     */
    private static final int CHECK_CLIPBOARD = 1;
    /**
     * A fixed id, so a later notify with it replaces the ongoing notification instead of adding a
     * second one.
     */
    public static final int CLIPBOARD_NOTIFY_ID = 0x1001;
    private static final String CHANNEL_ID = "clipboard_watcher";

    private ClipboardManager clipboard;
    private android.text.ClipboardManager oldClipboard;
    /**
     * Guards START, so the notification and polling begin only once per watching period; onCreate
     * and STOP reset it.
     */
    private boolean mIsWatching = false;
    /**
     * Used only by the polling path, to skip text that was already queried.
     */
    private String mLastText;
    private static final String ACTION_START = "START";
    private static final String ACTION_STOP = "STOP";

    private DelayHandler handler;

    public boolean isWatching() {
        return mIsWatching;
    }

    public void setIsWatching(Boolean isWatching) {
        mIsWatching = isWatching;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A SecurityException from startService is logged and swallowed, so callers get no sign that
     * starting failed.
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
     * Stopping also goes through startService, with the STOP action rather than stopService, so
     * onStartCommand performs the shutdown.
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
        // Exactly one path is set up. On API 18 the handler exists and the listener does not;
        // elsewhere handler stays null, so initWatch does nothing.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The listener does not consult mIsWatching, so on these levels queries start as soon
            // as the service is created.
            clipboard.addPrimaryClipChangedListener(new ClipboardListener());
        } else {
            oldClipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            handler = new DelayHandler(this);
        }
        mIsWatching = false;
    }

    private static boolean isValidText(String text) {
        return !TextUtils.isEmpty(text);
    }

    private void queryWord(String text) {
        Intent intent = new Intent(this, ClipboardTransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("text", text);
        startActivity(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system delivers when it recreates a sticky service, changes
        // nothing.
        if (intent != null && intent.getAction() != null) {
            if (ACTION_START.equals(intent.getAction())) {
                if (!isWatching()) {
                    setIsWatching(true);
                    showNotification();
                    // Polling is started only on API 18; other levels already rely on the listener
                    // registered in onCreate.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        start();
                    }
                }
            } else if (ACTION_STOP.equals(intent.getAction())) {
                setIsWatching(false);
                stopSelf();
                // killProcess ends every component in this process, not just this service.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }


    /**
     * Ongoing notification whose button broadcasts to NotificationControlReceiver, which turns
     * copy-to-translate off.
     */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.copy_trans), NotificationManager.IMPORTANCE_LOW));
        }
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_view);
        Intent intent = new Intent(this, NotificationControlReceiver.class);
        // The broadcast is addressed to NotificationControlReceiver by class, with request code 0
        // and an immutable intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.cancel_notification_button, pendingIntent);
        // setOngoing keeps the user from swiping the notification away, and on O and later the
        // low-importance channel posts it without sound.
        manager.notify(CLIPBOARD_NOTIFY_ID, new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContent(remoteViews).setSmallIcon(R.drawable.notification_icon).setOngoing(true)
                .setTicker(getString(R.string.copy_trans)).build());
    }

    private class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clip = clipboard.getPrimaryClip();
            // A missing or empty clip is ignored.
            if (clip == null || clip.getItemCount() == 0) {
                return;
            }
            ClipData.Item item = clip.getItemAt(0);
            CharSequence charSequence = item.getText();
            // Only the first item is read. Non-text items become "" and are skipped, and trimming
            // drops whitespace-only copies; for example "  apple \n" is queried as "apple".
            String text = (charSequence == null) ? "" : charSequence.toString().trim();
            if (isValidText(text)) {
                queryWord(text);
            }
        }
    }

    public void start() {
        // The text already in the clipboard is kept as the last text, so polling skips it.
        if (oldClipboard != null && oldClipboard.hasText()) {
            CharSequence text = oldClipboard.getText();
            mLastText = text == null ? null : text.toString().trim();
        }
        // The text recorded above is what the first poll compares against.
        initWatch();
    }

    private void initWatch() {
        if (handler != null) {
            // Any pending tick is cleared before one is scheduled, so repeated start calls keep a
            // single 100 ms loop.
            handler.removeMessages(CHECK_CLIPBOARD);
            handler.sendEmptyMessageDelayed(CHECK_CLIPBOARD, 100);
        }
    }

    private static class DelayHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep a destroyed service alive; once it
         * is cleared the check is skipped.
         */
        WeakReference<ClipboardWatcher> mServiceRef;

        DelayHandler(ClipboardWatcher service) {
            mServiceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ClipboardWatcher mService = mServiceRef.get();
            // oldClipboard is set whenever this handler exists, since onCreate creates both on the
            // same path.
            if (mService != null && msg.what == CHECK_CLIPBOARD && mService.isWatching()) {
                // Polling checks on every tick, but text equal to the last queried text is skipped.
                if (mService.oldClipboard.hasText()) {
                    CharSequence charSequence = mService.oldClipboard.getText();
                    String text = charSequence == null ? null : charSequence.toString().trim();
                    // Copying "apple" twice queries it once, but copying "pear" and then "apple"
                    // again queries each time.
                    if (isValidText(text) && !text.equals(mService.mLastText)) {
                        mService.mLastText = text;
                        mService.queryWord(text);
                    }
                }
            }
            // The next tick is scheduled on every message, even when not watching or after the
            // service is gone, so the 100 ms loop keeps running.
            sendEmptyMessageDelayed(CHECK_CLIPBOARD, 100);
        }
    }
}
