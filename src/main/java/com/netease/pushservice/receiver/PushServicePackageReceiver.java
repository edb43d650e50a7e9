/*
 * Listens for package removal and installation broadcasts. On removal, if this app has a running
 * task and the removed package had an entry in register_domain.dat among several registered
 * domains, it asks a push message service to restart after a random delay. On installation, it
 * drops the new package's key from the set kept in uninstall.dat. Both paths read the same
 * register_domain.dat property file, keyed by package name.
 */
package com.netease.pushservice.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.List;
import java.util.Set;

public class PushServicePackageReceiver
        extends BroadcastReceiver
{
    private static final String LOGTAG = LogUtil.makeLogTag(PushServicePackageReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtil.d(LOGTAG, "onReceive()...");
        // The data string carries the package name, so without it neither branch can act.
        if ((intent == null) || (intent.getAction() == null) || (intent.getDataString() == null)) {
            return;
        }
        if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            LogUtil.d(LOGTAG, "receive remove application broadcast");
            // Package broadcasts carry data of the form "package:<name>", so dropping the first 8
            // characters leaves just the package name.
            String packageName = intent.getDataString().substring(8);
            Set<String> allRegisterDomains = Utils.getAllRegisterDomains();
            // A null result means the removed package never registered a domain through this file.
            String preRegisterDomain = FileUtil.getProperty("register_domain.dat", packageName);
            // No restart is sent unless one of this app's own tasks is active.
            if (!checkIfRunning(context)) {
                LogUtil.d(LOGTAG, "there is no running application.");
                return;
            }
            // A single registered domain, or none, is treated as nothing left to serve, so the
            // restart is skipped.
            if ((preRegisterDomain == null) || (allRegisterDomains == null) || (allRegisterDomains.size() == 1)) {
                return;
            }
            // This reads the same key as preRegisterDomain, so it holds the removed package's
            // entry.
            String appKey = FileUtil.getProperty("register_domain.dat", packageName);
            int version = Utils.getServiceVersion(context);
            final Intent restartPushServiceIntent = new Intent();
            restartPushServiceIntent.setAction("netease.pomelo.push.dl.new.messageservice_V1");
            // The target package from Utils takes precedence; this app's own package is the
            // fallback.
            if (Utils.getPackageName(context) != null) {
                restartPushServiceIntent.setPackage(Utils.getPackageName(context));
            } else {
                restartPushServiceIntent.setPackage(context.getPackageName());
            }
            // A service version above 1 sends that version, otherwise the removed package's key is
            // sent under the uninstall extra.
            if (version > 1) {
                restartPushServiceIntent.putExtra("pomelo_has_service", version);
            } else {
                restartPushServiceIntent.putExtra("pomelo_uninstall", appKey);
            }
            // The random wait runs off the main thread; the pending result keeps the broadcast alive.
            final PendingResult pendingResult = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The random delay is derived from 3000 by Utils.randomWaitTime.
                    SystemClock.sleep(Utils.randomWaitTime(3000));
                    try {
                        context.startService(restartPushServiceIntent);
                    } catch (SecurityException e) {
                        LogUtil.e(LOGTAG, "start service error because of security Exception.");
                    }
                    // Runs whether or not starting the service raised a SecurityException, so the
                    // broadcast is released.
                    pendingResult.finish();
                }
            }).start();
        } else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            LogUtil.d(LOGTAG, "receive add application broadcast");
            String packageName = intent.getDataString().substring(8);
            String added_appKey = FileUtil.getProperty("register_domain.dat", packageName);
            if (added_appKey != null) {
                // uninstall.dat holds a set of keys for packages that were removed.
                Set<String> uninstallApps = FileUtil.getValues("uninstall.dat");
                boolean isInValues = false;
                if (uninstallApps != null) {
                    for (String uninstallApp : uninstallApps) {
                        if (added_appKey.equals(uninstallApp)) {
                            isInValues = true;
                            break;
                        }
                    }

                    // The key is cleared once the package is installed again; the file is deleted
                    // when the set empties rather than rewritten empty.
                    if (isInValues) {
                        uninstallApps.remove(added_appKey);
                        if (uninstallApps.size() == 0) {
                            FileUtil.deleteFile("uninstall.dat");
                        } else {
                            FileUtil.writeValues("uninstall.dat", uninstallApps);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns true if any task has both its top and base activity in this app's package.
     */
    private boolean checkIfRunning(final Context context){
        LogUtil.d(LOGTAG, "checkIfRunning()...");
        boolean ret = false;
        String packageName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d(LOGTAG, "could not find package name --> NameNotFound exception", e);
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 tasks returned are examined.
        List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo appProcess : appProcesses) {
            // Both checks are needed, so a task started by another app that merely shows one of
            // this app's activities does not count.
            if (appProcess.topActivity.getPackageName().equals(packageName) 
                && appProcess.baseActivity.getPackageName().equals(packageName)) {
                ret = true;
            }
        }
        return ret;
    }
}
