/*
 * Keeps usage counters in a private SharedPreferences file and reports them, along with single
 * action events, as form-encoded HTTPS POSTs. Callers bump counters with inc and call
 * tryUploadStats, which starts UploadYNoteStatsServiece once a day has passed since the last
 * clear. bundleAction queues one action report. The service then calls back into uploadStats or
 * uploadInstallAction off the main thread. The statics sp, lastCheckedTime and lastFrom are shared
 * by these paths. A 'checked' action opens a three-minute window in which a following 'install' is
 * reported under the remembered source.
 */
package com.youdao.note.statistics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.youdao.translator.common.utils.HttpClientUtils;
import com.youdao.translator.common.env.Env;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class YNoteStats {

    /**
     * The %s takes the category: Value.bundle for action reports and Value.share for counter
     * reports. The same value is also sent as the category form field.
     */
    private static final String LOG_URL_FORMATE = "https://note.youdao.com/yws/mapi/ilogrpt?method=third-party&category=%s";
    /**
     * Opened lazily by initPreference or getCount; callers of dumpShare open it first.
     */
    private static SharedPreferences sp;
    public  static final String ACTION_UPLOAD_STATS = "upload_ stats";
    public  static final String ACTION_UPLOAD_ACTION = "upload_ action";
    /**
     * Preference key holding the millis of the last successful counter upload; it is written again
     * right after the file is cleared, so it survives the reset.
     */
    private static String CLEAR_TIME = "clear_time";

    /**
     * These names serve as preference keys for the counters and also as intent extra and form
     * field names.
     */
    public interface Key {
        public static final String WordSaveTimes = "WordSaveTimes";
        public static final String ArticleSaveTimes = "ArticleSaveTimes";
        public static final String DailySaveTimes = "DailySaveTimes";
        public static final String action = "action";
        public static final String from = "from";
        public static final String category = "category";
        public static final String pushid = "pushid";
    }



    public interface Value {
        public static final String word = "word";
        public static final String article = "article";
        public static final String daily = "daily";
        public static final String bundle = "DictBundledNote-Android";
        public static final String share = "DictNoteUsage-Android";
        public static final String push = "push";
        public static final String show = "show";
        public static final String guide = "guide";
        public static final String checked = "checked";
        public static final String install = "install";
        public static final String update = "update";
        public static final String launch = "launch";
    }

    private static Context getContext() {
        return Env.context();
    }

    /**
     * Read-modify-write starting from 0 when the key is absent, so the first call stores 1; commit
     * writes synchronously. Counters go back to zero after a successful upload.
     */
    public static void inc(String key) {
        initPreference();
        int count = sp.getInt(key, 0);
        sp.edit().putInt(key, ++count).commit();
        dumpShare();
    }

    private static void dumpShare() {
        log("WordSaveTimes:" + sp.getInt(Key.WordSaveTimes, 0));
        log("ArticleSaveTimes:" + sp.getInt(Key.ArticleSaveTimes, 0));
        log("DailySaveTimes:" + sp.getInt(Key.DailySaveTimes, 0));
    }

    /**
     * Opens the 'YNoteStats' file once and caches it; Env.context() must be ready before the first
     * call.
     */
    private static void initPreference() {
        if (sp == null) {
            sp = getContext().getSharedPreferences("YNoteStats", Context.MODE_PRIVATE);
        }
    }
    
    /**
     * Time and source of the most recent 'checked' action; any other action resets both, so only a
     * call directly after a 'checked' can use them.
     */
    private static long lastCheckedTime = 0;
    private static String lastFrom = null;
    /**
     * Builds the service intent first, then applies the check window. An 'install' is dropped
     * unless checkInstall holds, and when sent, its from extra is replaced by lastFrom. Example: a
     * checked from 'guide' at t followed by an install at t+60 s is sent with from 'guide'; an
     * install at t+200 s is dropped.
     */
    public static void bundleAction(String action, String from, String pushid){
        Intent uploadInstall = new Intent(getContext(), UploadYNoteStatsServiece.class);
        uploadInstall.setAction(ACTION_UPLOAD_ACTION);
        uploadInstall.putExtra("action", action);
        uploadInstall.putExtra("from", from);
        uploadInstall.putExtra("pushid", pushid);
        
        log(String.format("send action %s : %s : %s :%s", action, from, pushid, checkInstall()));
        if (Value.install.equals(action)){
            if (!checkInstall()){
                lastCheckedTime = 0;
                lastFrom = null;
                return;
            }
            uploadInstall.putExtra("from", lastFrom);
        }
        
        // The window state is set before startService so the next call sees it; a 'checked' action
        // is itself uploaded too.
        if (Value.checked.equals(action)){
            lastCheckedTime = System.currentTimeMillis();
            lastFrom = from;
        } else {
            lastCheckedTime = 0;
            lastFrom = null;
        }
        
        getContext().startService(uploadInstall);
    }
    
    public static boolean checkInstall(){
        // True while under 180 000 ms have passed since the last 'checked' and a non-empty source
        // is stored; with lastCheckedTime at 0, the difference is the whole epoch time, so the
        // result is false.
        return ((System.currentTimeMillis() - lastCheckedTime < 3*60*1000) && !TextUtils.isEmpty(lastFrom));
    }

    /**
     * Blocking network call run on the service thread; any exception, such as an encoding or I/O
     * failure, is printed and turned into false so the caller retries.
     */
    public static boolean uploadInstallAction(String action, String from, String pushid) {
        log(String.format("upload action %s : %s : %s ", action, from, pushid));
        boolean res = false;
        try {
            HttpPost post = getInstallActionPost(action, from, pushid);
            res = doPost(post);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Starts the service only when at least 86 400 000 ms have passed since CLEAR_TIME; with
     * nothing stored (0), the upload is always due. uploadStats repeats this check.
     */
    public static void tryUploadStats() {
        initPreference();
        dumpShare();
        long last = sp.getLong(CLEAR_TIME, 0);
        long now = System.currentTimeMillis();
        if ((now - last) >= 24*60*60*1000){
            Intent uploadStats = new Intent(getContext(), UploadYNoteStatsServiece.class);
            uploadStats.setAction(ACTION_UPLOAD_STATS);
            getContext().startService(uploadStats);
        }
    }
    
    /**
     * Returns true without sending when under a day has passed, so the service treats the call as
     * done. On a 2xx response, the counters are wiped and CLEAR_TIME is set to now; on failure
     * nothing is cleared and the counts wait for the next attempt.
     */
    public static boolean uploadStats() {
        initPreference();
        long last = sp.getLong(CLEAR_TIME, 0);
        long now = System.currentTimeMillis();
        boolean result = true;
        if ((now - last) < 24*60*60*1000){
            result = true;
        } else {
            result = false;
            log("upload stats");
            dumpShare();
            try {
                HttpPost post = getStatsPost();
                result = doPost(post);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result) {
                // clear also removes CLEAR_TIME, which is why it is written back in a second
                // commit.
                sp.edit().clear().commit();
                sp.edit().putLong(CLEAR_TIME, System.currentTimeMillis()).commit();
            }
        }
        return result;
    }

    /**
     * pushid is added only when from equals 'push'; for other sources it is left out even if
     * given.
     */
    private static HttpPost getInstallActionPost(String action, String from, String pushid)
            throws UnsupportedEncodingException {
        String url = String.format(LOG_URL_FORMATE, Value.bundle);
        HttpPost post = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // 基本参数,包括品牌等信息
        addBasicParameter(params);
        params.add(new BasicNameValuePair(Key.action, action));
        params.add(new BasicNameValuePair(Key.from, from));
        if (Value.push.equals(from)){
            params.add(new BasicNameValuePair(Key.pushid, pushid));
        }
        params.add(new BasicNameValuePair(Key.category, Value.bundle));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "utf-8");
        post.setEntity(entity);
        return post;
    }

    /**
     * Status codes 200 to 299 divide to 2 and count as success; any other status returns false,
     * while I/O errors propagate.
     */
    private static boolean doPost(HttpPost post) throws ClientProtocolException, IOException {
        HttpClientUtils.HttpApnSetting apnSetting = new HttpClientUtils.HttpApnSetting(getContext().getApplicationContext());
        HttpClient client = new DefaultHttpClient();
        apnSetting.setApn(client);
        HttpResponse response = client.execute(post);
        if (response.getStatusLine().getStatusCode() / 100 == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each counter is sent as 0 if it was never incremented; the values are read before
     * uploadStats clears them.
     */
    private static HttpPost getStatsPost() throws UnsupportedEncodingException {
        String url = String.format(LOG_URL_FORMATE, Value.share);
        HttpPost post = new HttpPost(url);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // 基本参数,包括品牌等信息
        addBasicParameter(params);

        // 笔记收藏次数
        params.add(getPair(Key.ArticleSaveTimes));
        // 每日一句次数
        params.add(getPair(Key.DailySaveTimes));
        // 取词次数
        params.add(getPair(Key.WordSaveTimes));
        params.add(new BasicNameValuePair(Key.category, Value.share));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "utf-8");
        post.setEntity(entity);
        return post;
    }

    /**
     * Appends the device fields shared by both reports. size joins width and height with a dot, so
     * 720 and 1280 give '720.1280', while resolution sends the smaller side, 720.
     */
    private static void addBasicParameter(List<NameValuePair> params) {
        params.add(new BasicNameValuePair("keyfrom", Env.agent().keyFrom()));
        params.add(new BasicNameValuePair("vendor", "dict_lite_" + Env.agent().vendor()));
        params.add(new BasicNameValuePair("imei", Env.agent().imei()));
        params.add(new BasicNameValuePair("mid", Env.agent().mid()));
        params.add(new BasicNameValuePair("model", Env.agent().model()));

        params.add(new BasicNameValuePair("phoneVersion", "android"));

        // 屏幕大小
        params.add(new BasicNameValuePair("size", String.format("%d.%d", Env.agent().screenWidth(),
                Env.agent().screenHeight())));

        // dpi is read from the default display's metrics on every call.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        params.add(new BasicNameValuePair("dpi", String.valueOf(outMetrics.densityDpi)));
        // 分辨率
        params.add(new BasicNameValuePair("resolution", String.valueOf(Math.min(
                Env.agent().screenHeight(), Env.agent().screenWidth()))));

        // 设备状况
        params.add(new BasicNameValuePair("level", getDeviceLevel()));

        // 网络状况
        params.add(new BasicNameValuePair("net", Env.agent().network()));

    }

    /**
     * Same lazy open as initPreference; a missing key reads as 0.
     */
    private static int getCount(String key) {
        if (sp == null) {
            sp = getContext().getSharedPreferences("YNoteStats", Context.MODE_PRIVATE);
        }
        int ret = sp.getInt(key, 0);
        return ret;
    }

    private static BasicNameValuePair getPair(String key) {
        int count = getCount(key);
        return new BasicNameValuePair(key, String.valueOf(count));
    }

    /**
     * True when the build tags contain 'test-keys' or either listed APK path exists; any Throwable
     * from the file checks is swallowed and the result falls through to false.
     */
    private static boolean isDeviceRooted() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
            file = new File("/system/app/MiuiHome.apk");
            if (file.exists()){
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Maps the check to the 'level' form value, 'root' or 'user'.
     */
    private static String getDeviceLevel() {
        return isDeviceRooted() ? "root" : "user";
    }
    
    private static void log(String info) {
        Log.i("YNoteStats", info);
    }
}
