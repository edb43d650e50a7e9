/*
 * Unbound service that resumes or reports app downloads and starts ad preloading. Each start
 * command carrying a "url" extra looks up the stored task. A task that is not running is
 * relaunched; one already running makes the service show that task's "already downloading" text.
 * Every start command, with or without a URL, also schedules an ad preload and tracking pass 100
 * ms later. Destroying the service stops all downloads.
 */
package com.youdao.sdk.common;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.youdao.sdk.nativeads.BrandTrackerMgr;
import com.youdao.sdk.other.AdRefreshManager;
import com.youdao.sdk.other.DownloadLauncher;
import com.youdao.sdk.other.DownloadManager;
import com.youdao.sdk.other.DownloadManager.DownloadTask;
import com.youdao.sdk.other.IDownloadOptions;
import com.youdao.sdk.other.NetworkUtils2;

/**
 * 用于后台下载APK
 *
 * 1、服务停止后，停止下载操作
 * 2、服务启动后，检查是否有任务，有，就恢复。
 *
 */
public class YouDaoAppService extends Service {

    /**
     * Created while the service instance is built, so its posts run on that thread's looper.
     */
    Handler handler = new Handler();
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops the downloads before the framework tears the service down.
        DownloadManager.getInstance().stopAll();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A restarted service can be given a null intent, and a start without extras carries no
        // URL; both skip the download handling.
        if(intent!=null && intent.getExtras()!=null){
            String url = intent.getExtras().getString("url");
            if(url != null){
                // 检查下载任务是否存在
                DownloadTask task = DownloadManager.getInstance().getTask(url);
                // An unknown URL (null task) falls through both branches and does nothing.
                if(task!=null && !task.isDownloading()){
                // 存在没下载完成的任务，进行恢复下载
                    DownloadLauncher launcher = new DownloadLauncher(getApplicationContext(), task);
                    launcher.start();
                } else {
                    // 任务正在下载，提示用户
                    if (task!=null && task.isDownloading()) {
                        IDownloadOptions downloadOptions = task.getDownloadInfo().getIDownloadOptions();
                        // A duration of 1 equals Toast.LENGTH_LONG; the text comes from the
                        // options stored with that task.
                        Toast toast = Toast.makeText(getApplicationContext(), downloadOptions.getTaskDownloading(), 1);
                        toast.show();
                    }
                }

            }
        }

        // Runs after every start command. Impressions and cache clicks are recorded only when a
        // network is connected, while the preload call is made regardless.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // 预加载广告数据
                AdRefreshManager.getInstance().preload(getApplicationContext());
                if(NetworkUtils2.isNetworkConnected(getApplicationContext())){
                    BrandTrackerMgr trackerMgr = BrandTrackerMgr.getInstance();
                    trackerMgr.recordImpression(getApplicationContext(), false);
                    trackerMgr.recordCacheClick(getApplicationContext());
                }

            }
        }, 100);

        // Keeps the default Service restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

}
