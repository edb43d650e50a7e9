/*
 * This receiver builds a reconnect message from saved state and starts the push service with it.
 * It reads the NETEASE_DOMAIN manifest meta-data as the domain key. It then collects the per-id
 * timestamp and signature entries and the last broadcast and attachment timestamps from the
 * "NetEasePushService" preferences, which PushServiceSystemReceiver maintains. It adds the network
 * type and IP, serialises everything through Utils.transformJSONData, and sends the result as
 * extras on a service intent whose action carries the service version.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.utils.DeviceInfo;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.Iterator;
import java.util.Map;

public class PushServiceReconnectReceiver
        extends BroadcastReceiver
{
    private static final String LOGTAG = LogUtil.makeLogTag(PushServiceReconnectReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtil.d(LOGTAG, "onReceive()...");
        SharedPreferences sharedPrefs = context.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE);
        // The service version becomes the action suffix further down, unlike the fixed _V1 action
        // the boot receiver uses.
        int version = Utils.getServiceVersion(context);

        // Both start empty, so a failed meta-data lookup leaves appKey as "". The timestamp fields
        // then look like ":0".
        String signaturesStr = "";
        String appKey = "";

        try {
            ApplicationInfo info =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                                                                   PackageManager.GET_META_DATA);
            // When the manifest declares no meta-data, metaData is null. The NullPointerException,
            // or a ClassCastException from a non-String value, lands in the broad catch and appKey
            // stays empty.
            Iterator<String> iterator = info.metaData.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equals("NETEASE_DOMAIN")) {
                    appKey = (String) info.metaData.get(key);
                }
            }
        } catch (Exception e) {
            LogUtil.e(LOGTAG, "failed to find package name --> namenotfound exception", e);
        }

        //new startservice intent
        Intent restartPushServiceIntent = new Intent();
        Map<String, String> signaturesMap = (Map<String, String>) sharedPrefs.getAll();
        Iterator<String> iterator = signaturesMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // The key suffix after the timestamp prefix identifies an entry. The specify topic in
            // PushServiceSystemReceiver writes these keys. Each entry is appended as
            // "id:timestamp:signature;", with an empty signature when none is stored. For example,
            // id "a" with timestamp "5" and signature "s" gives "a:5:s;".
            if (key.startsWith("com.netase.pomelo.timestamp_G7")) {
                String tmp = key.replaceFirst("com.netase.pomelo.timestamp_G7", "");
                signaturesStr +=
                        tmp + ":" + signaturesMap.get(key) + ":" +
                                sharedPrefs.getString("com.netase.pomelo.signature_G7" + tmp, "") +
                                ";";
            }
        }

        // This drops the trailing separator. For example, "a:5:s;b:7:;" becomes "a:5:s;b:7:". An
        // empty string is left as it is.
        if (!signaturesStr.equals("")) {
            signaturesStr = signaturesStr.substring(0, signaturesStr.length() - 1);
        }

        // network type for device
        String networkType = DeviceInfo.getNetworkType(context);
        String ip = DeviceInfo.getIp(context);

        // Both last-seen values are sent as appKey:value and default to "0" when nothing has been
        // stored yet. For example, domain "d" with a stored value "1700" gives "d:1700".
        String reconnect = Utils.transformJSONData(MessageType.reconnect2,
                                                   null,
                                                   null,
                                                   Utils.generateUUID(context),
                                                   appKey + ":" +
                                                           sharedPrefs.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP", "0"),
                                                   appKey + ":" +
                                                           sharedPrefs.getString("LAST_ATTACHMENT_MESSAGE_TIMESTAMP",
                                                                                 "0"),
                                                   signaturesStr,
                                                   networkType,
                                                   ip);
        restartPushServiceIntent.putExtra("pomelo_reconnect_message", reconnect);
        restartPushServiceIntent.putExtra("pomelo_reconnect_domain", appKey);
        // The version read earlier selects which service action this intent targets.
        restartPushServiceIntent.setAction("netease.pomelo.push.dl.new.messageservice_V" + version);
        if (Utils.getPackageName(context) != null) {
            restartPushServiceIntent.setPackage(Utils.getPackageName(context));
        } 
        else {
            restartPushServiceIntent.setPackage(context.getPackageName());
        }
        // Any exception from startService is discarded without logging.
        try {
            context.startService(restartPushServiceIntent);
        } catch (Exception e) {
        }
    }
}
