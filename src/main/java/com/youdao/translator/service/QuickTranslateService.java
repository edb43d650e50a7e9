/*
 * Runs a started service that keeps an ongoing, low-importance notification on screen, and that
 * notification opens MainActivity. startService and stopService start and stop it with an explicit
 * intent. Each start command posts the notification again under one fixed id, and onDestroy
 * cancels that same id, so the notification is removed when the service is destroyed.
 */
package com.youdao.translator.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.youdao.translator.R;
import com.youdao.translator.activity.MainActivity;

/**
 * Service of the "quick word query" setting: while it runs, an ongoing notification offers quick
 * translation and opens the translator.
 */
public class QuickTranslateService extends Service {

    /**
     * Both notify and cancel use this id, so a second post replaces the first rather than adding
     * another.
     */
    public static final int QUICK_TRANSLATE_NOTIFY_ID = 0x1002;
    private static final String CHANNEL_ID = "quick_translate";

    public static void startService(Context context) {
        context.startService(new Intent(context, QuickTranslateService.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, QuickTranslateService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; creating a channel whose id already
        // exists just updates it, so repeating this on every start command does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.quick_trans), NotificationManager.IMPORTANCE_LOW));
        }
        Intent main = new Intent(this, MainActivity.class);
        // The extra marks launches that come from this notification.
        main.putExtra("from_notification", true);
        // NEW_TASK is needed because the activity is started from a service, not from an activity.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE stops the holder of the PendingIntent from changing the wrapped intent;
        // newer Android versions require mutability to be stated.
        PendingIntent content = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_IMMUTABLE);
        manager.notify(QUICK_TRANSLATE_NOTIFY_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.quick_trans))
                .setContentText(getString(R.string.quick_trans_intro))
                .setContentIntent(content)
                .setOngoing(true)
                .build());
        // START_STICKY asks the system to recreate the service after it is killed; the new start
        // command may come with a null intent, which is fine because the intent is not read here.
        return START_STICKY;
    }

    /**
     * Removes the ongoing notification, since the service that keeps it is going away.
     */
    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(QUICK_TRANSLATE_NOTIFY_ID);
        super.onDestroy();
    }
}
