/*
 * Turns a raw push payload string into a PushMessage subclass and gives those subclasses a shared
 * notification helper. create parses the JSON and picks a class by its type field. instance then
 * builds that class reflectively and calls setData so the subclass reads its own fields. The
 * caller then calls doPush; PushWebPage's doPush ends in notifyMsg.
 */
package com.youdao.translator.push.msg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.youdao.translator.R;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.push.models.PushWebPage;

import java.util.Random;

import org.json.JSONObject;

public class PushMessageFactory {


    /**
     * 获取原始PushMsg数据解析后的PushMessage对象
     */
    public static PushMessage create(String _value) throws Exception {
        PushMessage msg = null;

        // A string that is not valid JSON throws JSONException here, before any type check.
        JSONObject valueObject = new JSONObject(_value);

        String type = valueObject.optString("type");

        // Only "activityRecommend" is mapped, to PushWebPage, and setData receives the whole
        // top-level object rather than a nested field. optString returns "" for a missing key, so
        // the switch never sees null.
        switch (type) {
            case "activityRecommend":
                msg = instance(PushWebPage.class, valueObject);
                break;
        }

        // Both an empty type and an unmapped one leave msg null, so both end in
        // IllegalArgumentException.
        if (TextUtils.isEmpty(type) || msg == null) {
            throw new IllegalArgumentException();
        }

        return msg;
    }

    /**
     * newInstance needs an accessible no-argument constructor; any reflective failure propagates
     * as the declared Exception.
     */
    public static PushMessage instance(Class<? extends PushMessage> clazz, JSONObject msg) throws Exception {
        PushMessage instance = clazz.newInstance();
        instance.setData(msg);
        return instance;
    }

    public abstract static class PushMessage {

        /**
         * Each instance draws a random non-negative id below Integer.MAX_VALUE, which subclasses
         * use as both request code and notification id.
         */
        public final int pushNotifyId = new Random().nextInt(Integer.MAX_VALUE);

        /**
         * 解析jsonMessage赋值给相应的属性
         *
         * @param msgContent
         */
        public abstract void setData(JSONObject msgContent);

        /**
         * 处理推送消息
         *
         * @param ctx
         */
        public abstract void doPush(Context ctx);

        protected void notifyMsg(Context ctx, Intent intent, int reqCode, String title, String text, int msgId) {
            // MainActivity is put beneath the target intent, so pressing back from the opened
            // screen lands on the main screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addNextIntent(new Intent(ctx, MainActivity.class));
            stackBuilder.addNextIntent(intent);
            // FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take
            // this intent's extras.
            PendingIntent pi = stackBuilder.getPendingIntent(reqCode, PendingIntent.FLAG_UPDATE_CURRENT);
            String channelId = "push";
            // Channels exist only from Android O. Creating the "push" channel on every call does
            // not duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(channelId, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);
            builder.setContentIntent(pi)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher));

            NotificationManager notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id already on screen replaces that notification.
            notifManager.notify(msgId, builder.build());
        }
    }
}
