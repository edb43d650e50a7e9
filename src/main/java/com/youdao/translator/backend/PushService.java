/*
 * Runs a self-rescheduling push poll as an Android service driven by intent actions:
 * ACTION_CHECK_TIME arms an AlarmManager alarm that re-delivers the same action, then counts a
 * stored countdown down by elapsed time scaled to the network type, and calls pull once it reaches
 * zero. pull fetches a JSON message list over HTTP on an AsyncTask, showPushMsg turns new items
 * into notifications, and register then reports token, allowed hours and push types at most once
 * per 24 hours. Static prefs, the interval fields and beginTime/endTime are loaded in onCreate and
 * overwritten by each server response. Because wasStarted returns false, every handler ends by
 * calling killSelf, and asynchronous paths do so from onPostExecute.
 */
package com.youdao.translator.backend;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.note.statistics.YNoteStats;
import com.youdao.translator.R;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.common.utils.HttpClientUtils;
import com.youdao.translator.env.Env;
import com.youdao.translator.env.PreferenceSetting;
import com.youdao.translator.updator.YNoteInstallService;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushService extends Service {
    private static final String TAG = "PushService";

    public static final String PUSH_PREFS_FILENAME = "com.youdao.translator.push";

    public static final String ACTION_CHECK_TIME = "START_POLL";

    public static final String ACTION_PULL = "PULL";

    public static final String ACTION_BOOT = "BOOT";

    public static final String ACTION_IMEI = "IMEI";
    
    public static final String ACTION_UPDATE_PREFS = "UPDATE_PREFS";
    

    /** 最小发送间隔 */
    public static final long MIN_INTERVAL = 5 * 60 * 1000;

    private static final long MILLISECONDS_OF_HOUR = 3600 * 1000;

    boolean changed;

    public static final int DAILY_PUSH_TYPE = 0x01;

    public static final int ARTICLE_PUSH_TYPE = 0x00000002;

    public static final int RECOMMENDATION_PUSH_TYPE = 0x00000004;

    public static final int UPDATE_PUSH_TYPE = 0x00000008;
    
    public static final int OTHER_PUSH_TYPE = 0x00000080;
    
    private NotificationManager mNotifMan;

    private HttpClientUtils.HttpApnSetting apnSetting;

    private static SharedPreferences prefs;

    /**
     * Network classes with the integer codes persisted under "lastNetworkStatus"; the code is only
     * a storage key, and the poll interval comes from getInterval.
     */
    private enum NetworkStatus {
        NONE(1), _2G(2), _3G(3), WIFI(4), UNKNOWN(5);

        private int i;

        private NetworkStatus(int i) {
            this.i = i;
        }

        public int toInt() {
            return this.i;
        }

        /**
         * Inverse of toInt for codes 1 to 4 only; UNKNOWN's code 5 and any other value read back
         * as NONE, so a check made on an unknown network is weighted like 2G next time (NONE falls
         * to the default branch of getInterval).
         */
        public static NetworkStatus fromInt(int i) {
            switch (i) {
                case 1:
                    return NONE;
                case 2:
                    return _2G;
                case 3:
                    return _3G;
                case 4:
                    return WIFI;
                default:
                    return NONE;
            }
        }

        /**
         * Gives how much faster than 2G the given network drains the countdown: interval2g divided
         * by the network's interval. Example: interval2g 60 min and interval3g 30 min give 2.0 for
         * _3G, so 20 elapsed minutes on 3G remove 40 minutes from the countdown.
         */
        public static float getRatio(NetworkStatus s) {
            if (s == _2G) {
                return 1;
            }
            return (float) getInterval(_2G) / getInterval(s);
        }

        /**
         * Reads the static prefs, so it needs onCreate to have run. With "push_recommendation" off
         * every network gets 24 hours, which makes every ratio 1.
         */
        private static long getInterval(NetworkStatus s) {
            long interval;
            if (!PushService.prefs.getBoolean("push_recommendation", true)) {
                return 24 * MILLISECONDS_OF_HOUR;
            }
            switch (s) {
                case _2G:
                    interval = interval2g;
                    break;
                case _3G:
                    interval = interval3g;
                    break;
                case WIFI:
                    interval = intervalWifi;
                    break;
                default:
                    interval = interval2g;
            }
            return interval;
        }
    }

    private ConnectivityManager mConnMan;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Poll intervals in milliseconds per network class, defaulting to one hour; onCreate restores
     * them from prefs and showPushMsg replaces them with server values of at least MIN_INTERVAL.
     */
    private static long interval2g = MILLISECONDS_OF_HOUR;

    private static long interval3g = MILLISECONDS_OF_HOUR;

    private static long intervalWifi = MILLISECONDS_OF_HOUR;

    /**
     * Hours of day bounding the push window, begin inclusive and end exclusive, as tested in
     * isVaildPushTime; the server may change them.
     */
    public static int beginTime = 8;

    public static int endTime = 22;

    /**
     * Restores the persisted intervals and push window before any intent is handled, so static
     * state from an earlier process is replaced by the last saved values.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(PUSH_PREFS_FILENAME, Context.MODE_PRIVATE);
        interval2g = prefs.getLong("interval2g", interval2g);
        interval3g = prefs.getLong("interval3g", interval3g);
        intervalWifi = prefs.getLong("intervalWifi", intervalWifi);
        beginTime = prefs.getInt("beginTime", beginTime);
        endTime = prefs.getInt("endTime", endTime);
        mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mNotifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        apnSetting = new HttpClientUtils.HttpApnSetting(this);
    }

    

    public static String PUSH_REGISTER_URL = "http://pushreg.example/register?";

    public static String PUSH_URL = "http://dict.example/appapi/pollingMessage?method=getPushData&history=";

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null || intent.getAction() == null) {
            if (!wasStarted()) {
                killSelf();
            }
            return;
        }
        if (intent.getAction().equals(ACTION_UPDATE_PREFS)) {
            updatePrefs(intent);
        }
        Log.d(TAG, "on Start:" + intent.getAction());
        if (intent.getAction().equals(ACTION_CHECK_TIME)) {
            checkTime();
        } else if (intent.getAction().equals(ACTION_PULL)) {
            pull();
        } else if (intent.getAction().equals(ACTION_BOOT)) {
            // Clearing the stamp makes register skip its 24-hour guard, so a boot always
            // re-registers.
            prefs.edit().remove("last_registered_time").commit();
            register();
        } else if (intent.getAction().equals(ACTION_IMEI)) {
            String imei = intent.getStringExtra("deviceId");
            putIMEI(imei);
        }
    }

    
    /**
     * Copies one boolean extra into the editor only when the key is absent or its value differs,
     * and sets the shared changed flag so the caller can tell whether anything needs committing. A
     * malformed extra is ignored.
     */
    private boolean updateBooleanPrefs(Intent intent, SharedPreferences prefs,
            SharedPreferences.Editor edit, String configName) {
        boolean returnValue = false;
        if (intent.hasExtra(configName)) {
            try {
                boolean speedEnableTemp = intent.getExtras().getBoolean(configName);
                if (!prefs.contains(configName)
                        || prefs.getBoolean(configName, false) != speedEnableTemp) {
                    edit.putBoolean(configName, speedEnableTemp);
                    changed = true;
                    returnValue = true;
                }
            } catch (Exception e) {
            }
        }
        return returnValue;
    }
    
    /**
     * Synchronized because changed is an instance field reset and read across the three
     * updateBooleanPrefs calls. Any change removes "last_registered_time" so register sends the
     * new settings at once instead of waiting out the 24 hours.
     */
    private synchronized void updatePrefs(Intent intent) {
        SharedPreferences.Editor edit = prefs.edit();
        changed = false;
        updateBooleanPrefs(intent, prefs, edit, "push_recommendation");
        updateBooleanPrefs(intent, prefs, edit, "push_night");
        updateBooleanPrefs(intent, prefs, edit, "traditional_index");
        if (changed) {
            Log.d(TAG, "changed");
            edit.remove("last_registered_time");
            edit.commit();
            register();
        } else {
            if (!wasStarted()) {
                killSelf();
            }
        }
        
    }
    
    /**
     * Within 24 hours of the last successful registration nothing is sent and the service stops;
     * otherwise the request runs off the main thread.
     */
    private synchronized void register() {
        Log.d(TAG, "register");
        // 24 * 3600000 24小时对应的毫秒数
        if (System.currentTimeMillis() - prefs.getLong("last_registered_time", 0) <= 24 * 3600000) {
            if (!wasStarted()) {
                killSelf();
            }
        } else {
            RegisterTask task = new RegisterTask();
            task.execute();
        }
    }

    /**
     * Sends the registration URL and records the time only on a 2xx status (status code / 100 ==
     * 2), so a failed or thrown request leaves the guard open and the next register call retries.
     */
    class RegisterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            HttpGet request = new HttpGet(buildRegisterUrl());
            Log.d(TAG, request.getURI().toString());
            try {
                HttpClient client = new DefaultHttpClient();
                apnSetting.setApn(client);
                HttpResponse response = client.execute(request);
                if (response.getStatusLine().getStatusCode() / 100 == 2) {
                    prefs.edit().putLong("last_registered_time", System.currentTimeMillis())
                            .commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Stops the service only after the request has finished, whatever its outcome.
            if (!wasStarted()) {
                killSelf();
            }
        }
    }
   
    /**
     * Builds the registration query: device token, the push window (0 to 24 when "push_night" is
     * on, otherwise beginTime to endTime), version key and a URL-encoded "|"-separated type list,
     * then the common info suffix. Example: with both optional types enabled the list is
     * "push_upversion|push_news|push_update" before encoding.
     */
    private String buildRegisterUrl() {
        StringBuffer url = new StringBuffer(PUSH_REGISTER_URL);
        url.append("token=").append(Env.agent().imei()).append("&app=10002");//token标识设备
        if (prefs.getBoolean("push_night", false)) {
            url.append("&startPushTime=0&endPushTime=24");
        } else {
            url.append("&startPushTime=").append(beginTime).append("&endPushTime=").append(endTime);
        }
        url.append("&version=").append(Env.agent().keyFrom()).append("&pushType=");
        // "push_upversion" is always listed; the other two follow the user switches checked in
        // isVaildPushType.
        StringBuffer pushTypes = new StringBuffer("push_upversion");
        if (isVaildPushType("push_news")) {
            pushTypes.append("|push_news");
        }
        if (isVaildPushType("push_update")) {
            pushTypes.append("|push_update");
        }
        url.append(URLEncoder.encode(pushTypes.toString()));
        url.append(Env.agent().getCommonInfo());
        return url.toString();
    }
    
    /**
     * Stores the device id supplied through ACTION_IMEI; nothing else in this class reads
     * "deviceId".
     */
    private synchronized void putIMEI(String imei) {
        prefs.edit().putString("deviceId", imei).commit();
        if (!wasStarted()) {
            killSelf();
        }
    }

    /**
     * Outside the push window nothing is fetched and the service stops. Inside it the pull runs
     * asynchronously, so the service is stopped later by PullTask through register.
     */
    private synchronized void pull() {
        if (isVaildPushTime()) {
            PullTask task = new PullTask();
            task.execute();
            int sdkInt = Build.VERSION.SDK_INT;
            //self_update
            if (sdkInt >= 9 && PreferenceSetting.getInstance().isWlanAutoDownloadUpdatePkgEnabled()) {
                CheckUpdateTask cut = new CheckUpdateTask();
                cut.execute();
            }
        } else {
            if (!wasStarted()) {
                killSelf();
            }
        }
    }

    class CheckUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (getNetworkStatus() == NetworkStatus.WIFI) {
            }
            return null;
        }
        
    }
    /**
     * Requests messages newer than the stored "pushRevision", passed as the history parameter. Any
     * network or JSON failure yields null.
     */
    class PullTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            long pushRevision = prefs.getLong("pushRevision", 0);
            HttpGet request = new HttpGet(PUSH_URL + pushRevision + Env.agent().getCommonInfo() + "&app=10002");
            JSONObject ji = null;
            try {
                HttpClient client = new DefaultHttpClient();
                apnSetting.setApn(client);
                HttpResponse response = client.execute(request);
                String strResult = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "push Rs: " + strResult);
                ji = new JSONObject(strResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ji;
        }

        
        @Override
        protected void onPostExecute(JSONObject j) {
            if (j != null) {
                showPushMsg(j);
            }
            register();
        }
    }

    /**
     * Each static helper starts the service with an explicit intent carrying one action, which
     * onStart dispatches.
     */
    public static void actionCheckTime(Context context) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_CHECK_TIME);
        context.startService(intent);
    }

    public static void actionPull(Context context) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_PULL);
        context.startService(intent);
    }

    public static void actionBoot(Context context) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_BOOT);
        context.startService(intent);
    }

    public static void putIMEI(Context context, String imei) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_IMEI);
        intent.putExtra("deviceId", imei);
        context.startService(intent);
    }

    /**
     * Core of the polling cycle. Each run re-arms the alarm before deciding whether to pull, so
     * polling continues whether or not this run fetches anything.
     */
    private synchronized void checkTime() {
        NetworkStatus s = getNetworkStatus();
        // With no network no alarm is set; polling resumes only when something else sends
        // ACTION_CHECK_TIME or ACTION_PULL.
        if (s == NetworkStatus.NONE) {
            Log.d(TAG, "check:no network");
            if (!wasStarted()) {
                killSelf();
            }
            return;
        }
        Intent i = new Intent();
        i.setClass(this, PushService.class);
        i.setAction(ACTION_CHECK_TIME);
        // Request code 0 and no flags always give the same PendingIntent, so each am.set replaces
        // the previously armed alarm instead of adding another.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        if (isVaildPushTime()) {
            long now = System.currentTimeMillis();
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, now + NetworkStatus.getInterval(s), pi);
            Log.d(TAG,
                    " next check time:"
                            + new Date(now + NetworkStatus.getInterval(s)));
            // The elapsed time is weighted by the network in use at the previous check, defaulting
            // to 2G. On the first run lastCheckTime defaults to now, so nothing is subtracted,
            // while a stored countdown of 0 still triggers an immediate pull.
            NetworkStatus lastNetworkStatus = NetworkStatus.fromInt(prefs.getInt(
                    "lastNetworkStatus", 2));
            long lastCheckTime = prefs.getLong("lastCheckTime", now);
            long sandglass = prefs.getLong("sandglass", 0);
            sandglass -= ((now - lastCheckTime) * NetworkStatus
                    .getRatio(lastNetworkStatus));
            Log.d(TAG, "count down:" + sandglass);
            boolean pull = false;
            if (sandglass <= 0) {
                pull = true;
                // After a pull the countdown restarts at one 2G interval; faster networks drain it
                // sooner through getRatio.
                sandglass = interval2g;
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("lastNetworkStatus", s.toInt());
            edit.putLong("lastCheckTime", now);
            edit.putLong("sandglass", sandglass);
            edit.commit();
            if (pull) {
                pull();
            } else {
                if (!wasStarted()) {
                    killSelf();
                }
            }
        } else {
            Log.d(TAG, "check:invaild time");
            // Schedules the next check at beginTime plus a random offset of up to 3599 seconds.
            // Example with 8 to 22: at 23:10 the target is tomorrow 08:00 plus the offset; at
            // 06:30 it is today 08:00 plus the offset. Minutes are set to 0, but the current
            // seconds are carried over.
            Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.HOUR_OF_DAY) >= endTime) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, beginTime);
            calendar.set(Calendar.MINUTE, 0);
            int offset = (int) (3600 * Math.random());
            calendar.add(Calendar.SECOND, offset);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            Log.d(TAG, " next check time:" + new Date(calendar.getTimeInMillis()));
            if (!wasStarted()) {
                killSelf();
            }
        }
    }

    private boolean wasStarted() {
        return false;
    }

    private void killSelf() {
        stopSelf();
    }

    /**
     * Maps the active connection to a class: mobile subtype 0 becomes UNKNOWN, GPRS and EDGE
     * become _2G, and every other mobile subtype counts as _3G; Wi-Fi is WIFI and any other type
     * UNKNOWN. No active network gives NONE.
     */
    private NetworkStatus getNetworkStatus() {
        NetworkInfo info = mConnMan.getActiveNetworkInfo();
        if (info == null) {
            return NetworkStatus.NONE;
        }
        NetworkStatus status;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (info.getSubtype()) {
                    case 0:
                        status = NetworkStatus.UNKNOWN;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        status = NetworkStatus._2G;
                        break;
                    default:
                        status = NetworkStatus._3G;
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
                status = NetworkStatus.WIFI;
                break;
            default:
                status = NetworkStatus.UNKNOWN;
        }
        return status;
    }
    
    /**
     * True only when the package manager knows the package; NameNotFoundException is logged and
     * gives false.
     */
    private boolean isYNoteInstalled() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo("com.youdao.note", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            return true;
        }
        
        return false;
    }
    @SuppressLint("NewApi")
	public void showPushMsg(JSONObject j) {
        SharedPreferences.Editor edit = prefs.edit();
        // Missing or small values are raised to MIN_INTERVAL. Example: "2g": 60000 or an absent
        // key gives 300000.
        interval2g = j.optLong("2g") > MIN_INTERVAL ? j.optLong("2g")
                : MIN_INTERVAL;
        interval3g = j.optLong("3g") > MIN_INTERVAL ? j.optLong("3g")
                : MIN_INTERVAL;
        intervalWifi = j.optLong("wifi") > MIN_INTERVAL ? j
                .optLong("wifi") : MIN_INTERVAL;

        // beginTime and endTime are saved only if both parse; when "end" is missing, the parsed
        // beginTime stays in memory without being written.
        try {
            beginTime = j.getInt("begin");
            endTime = j.getInt("end");
            edit.putInt("beginTime", beginTime)
                .putInt("endTime", endTime);
        } catch (Exception e) {
        }

        edit.putLong("interval2g", interval2g)
                .putLong("interval3g", interval3g)
                .putLong("intervalWifi", intervalWifi).commit();

        if (!isVaildPushTime()) {
            return;
        }
        long version = j.optLong("version");
        if (prefs.getLong("pushRevision", 0) == version) {
            return;
        }
        // The revision is stored before the items are processed, so the same response is never
        // shown twice, even if posting a notification throws.
        prefs.edit().putLong("pushRevision", version).commit();
        JSONArray array = j.optJSONArray("message");
        if (array == null || array.length() == 0) {
            return;
        }
        String ydScheme = "yddict://web?url=";
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            long time = item.optLong("time");
            String type = item.optString("type");
            String url = item.optString("url");
            String abTest = item.optString("abtest");
            String infoId = item.optString("infoId");
            if (type != null) {
                // Each type remembers the time of its last item; an item repeating that time is
                // skipped. The time is recorded before the type switch is checked, so a message of
                // a switched-off type is also consumed and not shown later.
                if (prefs.getLong(type + "_time", 0) != time) {
                    prefs.edit().putLong(type + "_time", time).commit();
                    if (!isVaildPushType(type)) {
                        continue;
                    }
                } else {
                    continue;
                }
            } else {
                continue;
            }
            String alert = item.optString("alert");
            String alert_title = item.optString("alert_title");
            // Accepts the title under either "alert_title" or "alert-title".
            if (TextUtils.isEmpty(alert_title)) {
                alert_title = item.optString("alert-title");
            }

            Intent actIntent;
            String title;
            if ("push_update".equals(type)) {
                if (TextUtils.isEmpty(url)) {
                    actIntent = new Intent(this, MainActivity.class);
                } else {
                    // Links to the note proxy are skipped when isYNoteInstalled reports the
                    // package present; otherwise the link is handed to YNoteInstallService with
                    // its pushid and a "show" event is logged.
                    if (url.contains("m.note.example/noteproxy/")) {
                        Uri uri = Uri.parse(url);
                        String ntype = uri.getQueryParameter("type");
                        String pushId = uri.getQueryParameter("pushid");
                        
                        if (isYNoteInstalled()) {
                            continue;
                        }
                        
                        actIntent = new Intent(this, YNoteInstallService.class);
                        actIntent.putExtra("url", url);
                        actIntent.putExtra("pushid", pushId);
                        YNoteStats.bundleAction("show", "push", pushId);
                    } else {
                        actIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ydScheme + URLEncoder.encode(url)));
                        actIntent.putExtra("push_type", "push_recommendation");
                    }
                }
                title = getString(com.youdao.translator.R.string.youdao_fanyi);
            } else if ("push_upversion".equals(type)) {
                if (TextUtils.isEmpty(url)) {
                    actIntent = new Intent(this, MainActivity.class);
                } else {
                    actIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ydScheme + URLEncoder.encode(url)));
                    actIntent.putExtra("push_type", "push_update");
                }
                title = getString(com.youdao.translator.R.string.push_update);
            } else {
                actIntent = new Intent(this, MainActivity.class);
                actIntent.putExtra("push_type", "push_other");
                title = getString(com.youdao.translator.R.string.youdao_fanyi);
            }

            if (!TextUtils.isEmpty(abTest)) {
                actIntent.putExtra("abtest", abTest);
            }
            if (!TextUtils.isEmpty(infoId)) {
                actIntent.putExtra("infoId", infoId);
            }

            // The item time narrowed to int serves as both notification id and PendingIntent
            // request code, so items with distinct times get separate notifications and intents,
            // while one with the same id replaces the earlier one. FLAG_UPDATE_CURRENT refreshes
            // the extras of a matching intent.
            int id = (int) time;
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // MainActivity is placed beneath the target intent so that going back from the opened
            // screen returns to the main activity.
            stackBuilder.addNextIntent(new Intent(this, MainActivity.class));
            stackBuilder.addNextIntent(actIntent);
            PendingIntent contentIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
            
            // On Android 8.0 and later a notification needs a channel; creating the "push" channel
            // again on each item does not change an existing one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push");
            // The server title wins when present; otherwise the per-type string resource chosen
            // above is used.
            builder.setContentIntent(contentIntent)
                    .setContentTitle(TextUtils.isEmpty(alert_title) ? title : alert_title)
                    .setContentText(alert)
                    .setDefaults(Notification.DEFAULT_LIGHTS).setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
            if (mNotifMan == null) {
                mNotifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            mNotifMan.notify(id, builder.build());
        }
    }

    /**
     * With "push_night" on any hour is valid. Otherwise the current hour must satisfy beginTime <=
     * hour < endTime; example with 8 and 22: 21:59 is valid, 22:00 is not.
     */
    private boolean isVaildPushTime() {
        boolean night = prefs.getBoolean("push_night", false);
        if (!night) {
            Calendar c = Calendar.getInstance();
            int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            if (hourOfDay < beginTime || hourOfDay >= endTime) {
                return false;
            }
        }
        return true;
    }

    /**
     * "push_update" follows the "push_recommendation" switch and "push_news" follows
     * "push_article"; every other type, including "push_upversion", is always allowed. Both
     * switches default to on.
     */
    private boolean isVaildPushType(String type) {
        boolean result = true;
        if ("push_update".equals(type)) {
            result = prefs.getBoolean("push_recommendation", true);
        } else if ("push_news".equals(type)) {
            result = prefs.getBoolean("push_article", true);
        }
        return result;
    }

    /**
     * 获取当前客户端版本信息 例如字符串：1.0.1.456(YOUDAO) 返回：1.0.1.456
     */
    public String getApplicationVersion() {
        String versionName = getVersionName();
        int left = versionName.indexOf('(');
        String ret = versionName;
        if (left != -1) {
            ret = versionName.substring(0, left);
        }
        return ret.trim();
    }

    /**
     * Falls back to "1.0.0" when the package manager cannot find this package.
     */
    public String getVersionName() {
        String versionName = "1.0.0";
        try {
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }
}
