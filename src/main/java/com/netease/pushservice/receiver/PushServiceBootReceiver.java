/*
 * Whenever it gets a broadcast, this receiver asks the push service to start. It sends an explicit
 * service intent with a fixed action, addressed to the package that Utils reports, or to this
 * app's own package when Utils reports null.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

public class PushServiceBootReceiver
        extends BroadcastReceiver
{
    private static final String LOGTAG = LogUtil.makeLogTag(PushServiceBootReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtil.d(LOGTAG, "onReceive()...");
        Intent restartPushServiceIntent = new Intent();
        restartPushServiceIntent.setAction("netease.pomelo.push.dl.new.messageservice_V1");
        // A null result from Utils.getPackageName falls back to the host app's package, so the
        // intent always names a target package.
        if (Utils.getPackageName(context) != null) {
            restartPushServiceIntent.setPackage(Utils.getPackageName(context));
        } else {
            restartPushServiceIntent.setPackage(context.getPackageName());
        }
        // A SecurityException from startService is only logged, so onReceive returns normally.
        try {
            context.startService(restartPushServiceIntent);
        } catch (SecurityException e) {
            LogUtil.e(LOGTAG, "start service error because of security Exception.");
        }
    }
}
