/*
 * Helpers for deciding whether a bundled app should be installed, for reading text streams and for
 * starting installation. checkNeedInstallApp relies on checkAppInstalled's PackageManager version
 * lookup. installBundledApps is the common end point for local assets and finished network
 * downloads: it announces the package with a broadcast, then opens the system installer.
 */
package com.youdao.ydbundlemanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.youdao.ydbundlemanager.model.BundleAppInfo;
import com.youdao.ydbundlemanager.model.RelatedApkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BundleDownloadUtils {

    /**
     * False if the main package is installed and true if there are no recommended apps; otherwise
     * true once getRecNum of them are installed, e.g. recNum 2 with two of three installed gives
     * true, with one gives false.
     */
    public static boolean checkNeedInstallApp(PackageManager packageManager,
                                          BundleAppInfo bundleAppInfo) {
        if (checkAppInstalled(packageManager, bundleAppInfo.getPackageX()) > 0) {
            return false;
        }
        if (bundleAppInfo.getRecApps() == null || bundleAppInfo.getRecApps().size() == 0) {
            return true;
        }
        int count = 0;
        for (RelatedApkInfo relatedApkInfo : bundleAppInfo.getRecApps()) {
            if (checkAppInstalled(packageManager, relatedApkInfo.getPackageName()) > 0) {
                count++;
                if (count >= bundleAppInfo.getRecNum()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the version code of a package,
     * -1 if the package is not installed
     */
    public static int checkAppInstalled(PackageManager packageManager,
                                           String packageName) {
        // Stays -1 when the package is unknown because NameNotFoundException is swallowed, and
        // callers treat only values above zero as installed.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return versionCode;
    }

    /**
     * Lines are joined without separators, so "a\nb" comes back as "ab".
     */
    public static String readFromStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder str = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            str.append(line);
        }
        bufferedReader.close();
        return str.toString();
    }

    public static void installBundledApps(Context context, File saveFile, String json, boolean isLocal) {
        try {
            // Only network installs show the toast, which fills the bundle_hit format slot with
            // the app name taken from the JSON.
            if (!isLocal) {
                BundleAppInfo bundleAppInfo = new Gson().fromJson(json, BundleAppInfo.class);
                String text = bundleAppInfo.getApk();
                if (!TextUtils.isEmpty(text)) {
                    Toast.makeText(context, String.format(context.getText(R.string.bundle_hit).toString(), text), Toast.LENGTH_SHORT).show();
                }
            }

            // A JSON parse failure skips both toast and broadcast, but the installer below still
            // launches.
            Intent intent = new Intent(BundleManager.ACTION_PACKAGE_READY);
            if (!TextUtils.isEmpty(json)) {
                intent.putExtra("BundleAppInfo", json);
            }
            context.sendBroadcast(intent);
        } catch (JsonSyntaxException e) {
            Log.e(BundleManager.TAG, e.toString());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The APK MIME type on a file URI routes the intent to the package installer; NEW_TASK is
        // required because the context here is not an activity.
        intent.setDataAndType(Uri.fromFile(saveFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
