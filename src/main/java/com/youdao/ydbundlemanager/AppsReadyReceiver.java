/*
 * Handles download-finished broadcasts. It acts only when the tag marks a download queued by
 * GetApkFromNetwork, the status is 200 and the file exists. It then hands the file and the bundle
 * JSON carried in the tag to BundleDownloadUtils.installBundledApps as a network install.
 */
package com.youdao.ydbundlemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.youdao.ydbundlemanager.strategy.apk.GetApkFromNetwork;

import java.io.File;

public class AppsReadyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String downloadPath = intent.getStringExtra("extra_download_path");
        int downloadStatus = intent.getIntExtra("extra_download_status", -1);

        // The tag is built as TAG + TAG_SEP + JSON, so any tag that does not split into exactly
        // two parts is ignored, including one whose JSON itself contains the separator.
        String[] separated = intent.getStringExtra("extra_download_tag").split(GetApkFromNetwork.TAG_SEP);
        if (separated.length != 2) {
            return;
        }
        String tag = separated[0];
        String json = separated[1];

        if (!TextUtils.isEmpty(downloadPath) && downloadStatus == 200
                && GetApkFromNetwork.TAG.equals(tag)) {
            File file = new File(Uri.parse(downloadPath).getPath());
            if (file.exists()) {
                BundleDownloadUtils.installBundledApps(context, file, json, false);
            }
        }
    }
}
