/*
 * Runs the launch screen. On activity creation it sets an update-check flag, starts background
 * downloads of missing offline language packages when Wi-Fi is up, decides whether this launch
 * counts as a first run, and queues copy and unzip tasks, plus a translation-engine load task for
 * returning users. Task reports arrive through onTaskReport, which updates the shared unzip
 * progress and, once the right task ends, posts a delayed message to mHandler that opens either
 * the main screen or the guide and finishes the activity. Download events go to mDownLoadHandler,
 * which posts and replaces per-package notifications through the static mNotifyManager. Offline
 * data already on external storage is scanned into two static maps when the class loads.
 */
package com.youdao.translator.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.youdao.dict.DictApplication;
import com.youdao.localtransengine.TransEngine;
import com.youdao.tasks.YTask;
import com.youdao.tasks.YTaskRunner;
import com.youdao.translator.R;
import com.youdao.translator.activity.GuideActivity;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.activity.OfflineDataDownloadActivity;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.UnzipInfoManager;
import com.youdao.translator.env.Env;
import com.youdao.translator.fragments.base.BaseFragment;
import com.youdao.translator.tasks.CopyFileTask;
import com.youdao.translator.tasks.HttpDownloadConnection;
import com.youdao.translator.tasks.UnzipTransDataTask;
import com.youdao.translator.utils.PreferenceUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LaunchFragment extends BaseFragment {
    private static final String TAG = "LaunchFragment";

    /**
     * Message codes for mHandler; nextPage and onTaskReport post them with SPLASH_DELAY_MILLIS, so
     * the launch screen stays up for at least one second before leaving.
     */
    private static final int GO_HOME = 1000;

    private static final int GO_GUIDE = 1001;

    private static final long SPLASH_DELAY_MILLIS = 1000;

    private static final String UNZIP_DIALOG_TITLE = "正在解压离线数据包...";

    public static final String CHECK_UPDATE_ONCE = "check_update_once";

    /**
     * Static and assigned in init, and dereferenced by beginDownload and compressEnd, so it must
     * be set before any download message is handled; init assigns it before checkWifiAndDownload
     * can start a download.
     */
    private static NotificationManager mNotifyManager = null;

    /**
     * True only when external storage reported mounted at class load.
     */
    private static boolean mSDExist = false;

    /**
     * Keys are names of subdirectories of the translation data directory, such as c2j;
     * checkNativeDataExist tests them only with containsKey.
     */
    private static Map<String, Boolean> transMap = new HashMap<String, Boolean>();// 翻译离线数据文件匹配表

    /**
     * Keys are names of plain files in the OCR data directory, such as jpn.traineddata; each value
     * put is true, which is what checkNativeDataExist compares against.
     */
    private static Map<String, Boolean> ocrMap = new HashMap<String, Boolean>();// OCR离线数据文件匹配表

    static {
        // Runs once when the class loads, and nothing in this class refreshes the maps afterwards.
        // Both maps stay empty unless both directories exist, so a missing OCR directory makes
        // every package look absent.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
        if (!sdCardExist) {
            mSDExist = false;
        } else {
            mSDExist = true;
            File rootPath = Environment.getExternalStorageDirectory();// 获取跟目录
            File transDataDir = new File(rootPath.getAbsoluteFile()
                    + "/Youdao/Translator/transdata/data/");// 翻译离线数据包存放位置
            File ocrDataDir = new File(rootPath.getAbsoluteFile()
                    + "/Youdao/Translator/tessdata/");// OCR离线数据包存放位置
            if (transDataDir.exists() && ocrDataDir.exists()
                    && transDataDir.isDirectory() && ocrDataDir.isDirectory()) {
                File[] transDataFiles = transDataDir.listFiles();
                File[] ocrDataFiles = ocrDataDir.listFiles();
                // listFiles returns null on an I/O error, so empty arrays keep the loops below
                // from throwing.
                if (transDataFiles == null) transDataFiles = new File[0];
                if (ocrDataFiles == null) ocrDataFiles = new File[0];
                for (File file : transDataFiles) {
                    if (file.isDirectory()) {
                        String name = file.getName();
                        transMap.put(name, true);
                    }
                }
                for (File file : ocrDataFiles) {
                    if (!file.isDirectory()) {
                        String name = file.getName();
                        ocrMap.put(name, true);
                    }
                }
            }
        }
    }

    /**
     * Total file count from the unzip task's count report, used to turn the remaining count into a
     * done count.
     */
    private int mTotlaNum = 0;

    private static final String SHAREDPREFERENCES_NAME = "first_pref";

    /**
     * Set by checkFirstLaunch during init and read by loadData and onTaskReport, so it must be
     * decided before loadData runs.
     */
    boolean isFirstIn = false;

    /**
     * Task ids matched against msg.arg2 in onTaskReport; they are unrelated to the notification
     * ids posted by beginDownload.
     */
    private static final int ID_UNZIP_DATA = 102;

    private static final int ID_LOAD_DATA = 103;

    private static final int ID_COPY_FILE = 104;

    /**
     * Dispatches download events by msg.what, with the package file name in msg.obj: 0 posts a
     * progress notification, 3 replaces it with a completion notice, and other codes are ignored.
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    private Handler mDownLoadHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String pkgStartTitle = (String) msg.obj;// 离线数据包的下载保存名称
                    beginDownload(pkgStartTitle);
                    break;
                case 3:
                    String pkgEndTitle = (String) msg.obj;// 离线数据包的解压保存名称
                    compressEnd(pkgEndTitle);
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_launch;
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected void initControls(Bundle savedInstanceState) {

    }

    @Override
    protected void setListeners() {

    }

    /**
     * Posts an in-progress notification for one of four known packages; blank or unknown names
     * post nothing. Each package has a fixed id (cj 101, ck 102, cf 103, cs 104) that compressEnd
     * later cancels.
     */
    private void beginDownload(String pkgStartTitle) {
        if (pkgStartTitle == null || pkgStartTitle.trim().length() == 0) {
            return;
        }
        // Cuts at the last dot, so "cj.zip" becomes "cj", while "a.b.zip" becomes "a.b", which
        // matches no package.
        if (pkgStartTitle.indexOf(".") != -1) {
            // 剔除字符串中的后缀名
            pkgStartTitle = pkgStartTitle.substring(0,
                    pkgStartTitle.lastIndexOf("."));
        }
        long when = System.currentTimeMillis();
        if ("cj".equals(pkgStartTitle)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());
            mBuilder.setContentText("中日离线数据包下载中，包含中日互译和摄像头取词数据").setContentTitle("cj.zip")
                    .setWhen(when).setSmallIcon(R.drawable.material_down_normal)
                    .setTicker("中日离线数据包").setAutoCancel(true);
            Notification notification = mBuilder.build();
            // Only for this one device model reported by Env does the notification get a
            // PendingIntent opening MainActivity; on other devices it has no content intent.
            if ("GT-I9100G".equals(Env.agent().model())) {
                Intent notificationIntent = new Intent(getActivity(),
                        MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(getActivity(),
                        0, notificationIntent, 0);
                notification.contentIntent = contentIntent;
            }
            mNotifyManager.notify(101, notification);
        } else if ("ck".equals(pkgStartTitle)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());
            mBuilder.setContentText("中韩离线数据包下载中，包含中韩互译和摄像头取词数据").setContentTitle("ck.zip")
                    .setWhen(when).setSmallIcon(R.drawable.material_down_normal)
                    .setTicker("中韩离线数据包").setAutoCancel(true);
            Notification notification = mBuilder.build();
            if ("GT-I9100G".equals(Env.agent().model())) {
                Intent notificationIntent = new Intent(getActivity(),
                        MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(getActivity(),
                        0, notificationIntent, 0);
                notification.contentIntent = contentIntent;
            }
            mNotifyManager.notify(102, notification);
        } else if ("cf".equals(pkgStartTitle)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());
            mBuilder.setContentText("中法离线数据包下载中，包含中法互译和摄像头取词数据").setContentTitle("cf.zip")
                    .setWhen(when).setSmallIcon(R.drawable.material_down_normal)
                    .setTicker("中法离线数据包").setAutoCancel(true);
            Notification notification = mBuilder.build();
            if ("GT-I9100G".equals(Env.agent().model())) {
                Intent notificationIntent = new Intent(getActivity(),
                        MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(getActivity(),
                        0, notificationIntent, 0);
                notification.contentIntent = contentIntent;
            }
            mNotifyManager.notify(103, notification);
        } else if ("cs".equals(pkgStartTitle)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());
            mBuilder.setContentText("中西离线数据包下载中，包含中西互译和摄像头取词数据").setContentTitle("cs.zip")
                    .setWhen(when).setSmallIcon(R.drawable.material_down_normal)
                    .setTicker("中西离线数据包").setAutoCancel(true);
            Notification notification = mBuilder.build();
            if ("GT-I9100G".equals(Env.agent().model())) {
                Intent notificationIntent = new Intent(getActivity(),
                        MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(getActivity(),
                        0, notificationIntent, 0);
                notification.contentIntent = contentIntent;
            }
            mNotifyManager.notify(104, notification);
        }
    }

    /**
     * Swaps the in-progress notification for a completion notice: cj cancels 101 and posts 201,
     * and so on through cs with 104 and 204. The package is marked present in
     * OfflineDataDownloadActivity even for a name outside the four, since that call comes after
     * the branches.
     */
    private void compressEnd(String pkgEndTitle) {
        if (pkgEndTitle == null || pkgEndTitle.trim().length() == 0) {
            return;
        }
        if (pkgEndTitle.indexOf(".") != -1) {
            // 剔除字符串中的后缀名
            pkgEndTitle = pkgEndTitle.substring(0, pkgEndTitle.lastIndexOf("."));
        }
        long when = System.currentTimeMillis();
        if ("cj".equals(pkgEndTitle)) {
            mNotifyManager.cancel(101);
            Notification notification = new Notification(R.drawable.material_down_normal,
                    "中日离线包下载完成", when);
            notification.setLatestEventInfo(getActivity(), "cj.zip",
                    "中日离线数据包下载完成", null);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotifyManager.notify(201, notification);
        } else if ("ck".equals(pkgEndTitle)) {
            mNotifyManager.cancel(102);
            Notification notification = new Notification(R.drawable.material_down_normal,
                    "中韩离线包下载完成", when);
            notification.setLatestEventInfo(getActivity(), "ck.zip",
                    "中韩离线数据包下载完成", null);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotifyManager.notify(202, notification);
        } else if ("cf".equals(pkgEndTitle)) {
            mNotifyManager.cancel(103);
            Notification notification = new Notification(R.drawable.material_down_normal,
                    "中法离线包下载完成", when);
            notification.setLatestEventInfo(getActivity(), "cf.zip",
                    "中法离线数据包下载完成", null);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotifyManager.notify(203, notification);
        } else if ("cs".equals(pkgEndTitle)) {
            mNotifyManager.cancel(104);
            Notification notification = new Notification(R.drawable.material_down_normal,
                    "中西离线包下载完成", when);
            notification.setLatestEventInfo(getActivity(), "cs.zip",
                    "中西离线数据包下载完成", null);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotifyManager.notify(204, notification);
        }
        // 刷新PkgExistArray中的数据
        OfflineDataDownloadActivity.updatePkgExistArray(pkgEndTitle, true);
    }

    private void init() {
        mNotifyManager = (NotificationManager) getActivity().getSystemService(
                LaunchFragment.this.getActivity().NOTIFICATION_SERVICE);
        // 检测wifi是否存在，然后对离线数据包进行下载
        checkWifiAndDownload();
        // 检测应用是否是第一次启动
        checkFirstLaunch();
    }

    /**
     * A stored current_version that differs from the running version, including a missing one,
     * forces a first run; otherwise the stored isFirstIn flag decides, defaulting to true. Nothing
     * in this class writes either preference.
     */
    private void checkFirstLaunch() {
        String version = PreferenceUtil.getString(
                "current_version", "");
        if (!Env.agent().version().equals(version)) {
            isFirstIn = true;
        } else {
            isFirstIn = PreferenceUtil.getBoolean(
                    "isFirstIn", true);
        }
    }

    /**
     * Both paths wait SPLASH_DELAY_MILLIS; mHandler then launches the chosen activity and finishes
     * this one.
     */
    private void nextPage() {
        if (!isFirstIn) {
            mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
        } else {
            mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
        }
    }

    /**
     * The auto_download preference holds a comma-separated list such as "cj,cs,". A single "auto"
     * entry anywhere triggers all four packages; otherwise each listed package is handled in turn.
     * Without Wi-Fi nothing is downloaded and the list is kept for a later launch.
     */
    private void checkWifiAndDownload() {
        if (NetworkUtils.isWifiAvailable(getActivity())) {// wifi连接是否存在
            SharedPreferences sp = getActivity().getSharedPreferences("auto_download",
                    Context.MODE_PRIVATE);// 获取preferences
            String btnArrayStr = sp.getString("auto_download", "");// 获取启动应用之前所记录的自动下载设置
            if (btnArrayStr != null && btnArrayStr.trim().length() != 0) {
                // split drops trailing empty strings, so "cj,ck," gives two entries; empty entries
                // in the middle are skipped by downloadSpecificPkg's blank check.
                String[] btnArray = btnArrayStr.split(",");// 解析字符串
                for (String btnStr : btnArray) {
                    if (btnStr.equals("auto")) {// 全自动下载离线数据包
                        downloadAllPkg();
                        return;
                    }
                }
                for (String btnStr : btnArray) {
                    downloadSpecificPkg(btnStr);// 特定下载离线数据包
                }
            }
        }
    }

    private void downloadAllPkg() {
        // The "auto" record is removed before the loop, and each downloadSpecificPkg call then
        // removes its own title if listed, so the stored setting is acted on once.
        clearRelativeRecord("auto");
        String[] allPkgArray = new String[]{"cj", "ck", "cf", "cs"};
        for (String pkgTitle : allPkgArray) {
            downloadSpecificPkg(pkgTitle);
        }
    }

    /**
     * Starts a download only when checkNativeDataExist reports the package incomplete. Afterwards
     * the title is removed from the stored list whether or not a download started, so a recorded
     * package is tried on one Wi-Fi launch only. A blank title returns before clearing, and an
     * unknown title is only cleared.
     */
    private void downloadSpecificPkg(String pkgTitle) {
        if (pkgTitle == null || pkgTitle.trim().length() == 0) {
            return;
        }
        if ("cj".equals(pkgTitle)) {// 判断中日数据包是否存在
            if (!checkNativeDataExist(pkgTitle)) {
                downloadPkg("cj.zip");
            }
        } else if ("ck".equals(pkgTitle)) {// 判断中韩数据包是否存在
            if (!checkNativeDataExist(pkgTitle)) {
                downloadPkg("ck.zip");
            }
        } else if ("cf".equals(pkgTitle)) {// 判断中法数据包是否存在
            if (!checkNativeDataExist(pkgTitle)) {
                downloadPkg("cf.zip");
            }
        } else if ("cs".equals(pkgTitle)) {// 判断中西数据包是否存在
            if (!checkNativeDataExist(pkgTitle)) {
                downloadPkg("cs.zip");
            }
        }
        // 清理记录
        clearRelativeRecord(pkgTitle);
    }

    /**
     * A package counts as present only when both direction directories are in transMap and its OCR
     * file is in ocrMap. For example, c2j and j2c present but jpn.traineddata missing gives false,
     * and cj is downloaded again. Any other title returns false.
     */
    private boolean checkNativeDataExist(String pkgTitle) {
        boolean data_exist = false;
        if ("cj".equals(pkgTitle)) {// 判断中日数据包是否存在
            if (transMap.containsKey("c2j") && transMap.containsKey("j2c")
                    && Boolean.TRUE.equals(ocrMap.get("jpn.traineddata"))) {
                data_exist = true;
            }
        } else if ("ck".equals(pkgTitle)) {// 判断中韩数据包是否存在
            if (transMap.containsKey("c2k") && transMap.containsKey("k2c")
                    && Boolean.TRUE.equals(ocrMap.get("kor.traineddata"))) {
                data_exist = true;
            }
        } else if ("cf".equals(pkgTitle)) {// 判断中法数据包是否存在
            if (transMap.containsKey("c2f") && transMap.containsKey("f2c")
                    && Boolean.TRUE.equals(ocrMap.get("fra.traineddata"))) {
                data_exist = true;
            }
        } else if ("cs".equals(pkgTitle)) {// 判断中西数据包是否存在
            if (transMap.containsKey("c2s") && transMap.containsKey("s2c")
                    && Boolean.TRUE.equals(ocrMap.get("spa.traineddata"))) {
                data_exist = true;
            }
        }
        return data_exist;
    }

    /**
     * Removes one title from the stored list, preferring the form followed by a comma: "cj,ck,"
     * minus cj becomes "ck,", and "cj,ck" minus ck becomes "cj,". The match is a plain substring
     * replace over the whole string. Nothing is written when the stored list is blank.
     */
    private void clearRelativeRecord(String pkgTitle) {
        // 清理记录
        SharedPreferences sp = getActivity().getSharedPreferences("auto_download",
                Context.MODE_PRIVATE);
        String btnArrayStr = sp.getString("auto_download", "");// 获取启动应用之前所记录的自动下载设置
        if (btnArrayStr != null && btnArrayStr.trim().length() > 0) {
            if (btnArrayStr.contains(pkgTitle + ",")) {
                btnArrayStr = btnArrayStr.replace(pkgTitle + ",", "");
            } else if (btnArrayStr.contains(pkgTitle)) {
                btnArrayStr = btnArrayStr.replace(pkgTitle, "");
            }
            sp.edit().putString("auto_download", btnArrayStr).commit();
        }
    }

    /**
     * HttpDownloadConnection is given mDownLoadHandler, so its messages reach beginDownload and
     * compressEnd; the name passed here, such as "cj.zip", is what those methods strip back to
     * "cj".
     */
    private void downloadPkg(String fileName) {
        new HttpDownloadConnection(LaunchFragment.this.getActivity(),
                mDownLoadHandler, 3).create(fileName,
                "http://download.example/mobile/offdata/", "");
    }

    /**
     * 跳转至主页面
     */
    private void goHome() {
        // Restores the saved language selection before MainActivity starts; the intent is built
        // from the application context, but the activity still starts it and finishes itself.
        LanguageSelectData.recoveryLangFromMem(DictApplication.getInstance());
        Intent it = new Intent(DictApplication.getInstance(),
                MainActivity.class);
        getActivity().startActivity(it);
        getActivity().finish();
    }

    /**
     * 跳转至引导页
     */
    private void goGuide() {
        LanguageSelectData.recoveryLangFromMem(getActivity());
        Intent it = new Intent(getActivity(), GuideActivity.class);
        // Passes the first-run decision on to GuideActivity.
        it.putExtra("first_time_enter", isFirstIn);
        getActivity().startActivity(it);
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 存入已检查更新的标记
        notifyCheckUpdate();
        init();
        loadData();
    }

    @Override
    public void onDestroy() {
        // A delayed home or guide message must not reach a fragment that has left its activity;
        // a recreated fragment schedules its own in onActivityCreated.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sets check_update_once to true in a preference file of the same name on every launch.
     */
    private void notifyCheckUpdate() {
        SharedPreferences sp = getActivity().getSharedPreferences(CHECK_UPDATE_ONCE,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(CHECK_UPDATE_ONCE, true).commit();
    }

    /**
     * Returning users get a third task that initialises the translation engine. First-run users
     * skip it, so for them the unzip task's reports alone decide when to leave. runTasks hands all
     * tasks to the base class, which reports back through onTaskReport.
     */
    private void loadData() {
        YTask[] tasks = null;
        if (isFirstIn) {
            tasks = new YTask[2];
        } else {
            tasks = new YTask[3];
        }
        tasks[0] = new CopyFileTask(getActivity(), ID_COPY_FILE, isFirstIn);

        tasks[1] = new UnzipTransDataTask(ID_UNZIP_DATA);
        ((UnzipTransDataTask) tasks[1]).setLibDirectory(PathUtils.dataPath());

        if (!isFirstIn) {
            tasks[2] = new YTask(ID_LOAD_DATA) {

                @Override
                public void run() {
                    TransEngine.instance().init(PathUtils.transDataPath(),
                            "自动检测语言");
                    TransEngine.initTransPkgExistArray();
                    Log.d(TAG, "trans engine init done!");
                }
            };
        }
        runTasks(tasks);
    }

    /**
     * Flags that keep navigation from being scheduled twice: hasGoGuide marks a scheduled guide
     * jump, hasGoHome marks that the unzip end already started the home jump, and clearPref marks
     * that the unzip task has ended.
     */
    boolean hasGoGuide = false;

    boolean hasGoHome = false;

    boolean clearPref = false;

    @Override
    protected void onTaskReport(Message msg) {
        super.onTaskReport(msg);
        // The engine-load end schedules the home jump unless the unzip end already did.
        if (msg.arg2 == ID_LOAD_DATA) {
            if (msg.arg1 == YTaskRunner.TaskMsgType.TYPE_TASK_TYPE_END) {
                if (!hasGoHome) {
                    nextPage();
                }
            }
        } else if (msg.arg2 == ID_UNZIP_DATA) {
            if (msg.arg1 == UnzipTransDataTask.TYPE_UNZIP_FILE_NUM) {
                mTotlaNum = msg.getData().getInt("unzip-file-num");
                UnzipInfoManager.getInstance().setTitle(UNZIP_DIALOG_TITLE);
                UnzipInfoManager.getInstance().setTotlaNum(mTotlaNum);
                // On a first run the guide timer starts as soon as the file count is known, so the
                // guide can open while unzipping continues; clearPref blocks this if the unzip end
                // was already reported.
                if (isFirstIn && !clearPref) {
                    // 首次登录，进入开启引导页面的计时
                    hasGoGuide = true;
                    mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
                }
            } else if (msg.arg1 == UnzipTransDataTask.TYPE_UNZIP_FILE_UNZIP) {
                String fileName = msg.getData().getString("unzip-file-name");
                UnzipInfoManager.getInstance().setTitle(
                        UNZIP_DIALOG_TITLE + "\n" + fileName + "...");
            } else if (msg.arg1 == UnzipTransDataTask.TYPE_UNZIP_FILE_DONE) {
                int leftNum = msg.getData().getInt("unzip-file-left");
                // For example, 5 files in total with 2 left gives 3 done.
                int doneNum = mTotlaNum - leftNum;
                UnzipInfoManager.getInstance().setDoneNum(doneNum);
            } else if (msg.arg1 == UnzipTransDataTask.TYPE_UNZIP_FILE_ERROR
                    || msg.arg1 == YTaskRunner.TaskMsgType.TYPE_TASK_TYPE_END) {
                UnzipInfoManager.getInstance().setFinished(true);
                // For a returning user, the first error or end report takes the else branch, sets
                // hasGoHome and starts the home jump; a later report falls into the first branch,
                // where hasGoHome blocks another jump. For a first run, the guide is scheduled
                // here only if the count report did not already schedule it.
                if (isFirstIn || hasGoHome) {
                    clearPref = true;
                    if (!hasGoGuide && !hasGoHome) {
                        // 首次登录，直接开启引导页面
                        hasGoGuide = true;
                        mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
                    }
                } else {
                    hasGoHome = true;
                    nextPage();
                }
            }
        }
    }

    /**
     * Declared after its uses but initialised with the instance, so it exists before
     * onActivityCreated can lead to posts on it. Each jump finishes the activity, and onDestroy
     * drops any pending messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
