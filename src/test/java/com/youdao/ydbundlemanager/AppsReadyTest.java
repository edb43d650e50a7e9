/*
 * Sends the download provider's completion broadcast for an APK tagged by GetApkFromNetwork and
 * checks how it is received. A status of 404 starts nothing. A status of 200 opens the package
 * installer on the file and broadcasts ACTION_PACKAGE_READY carrying the app info.
 */
package com.youdao.ydbundlemanager;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.youdao.downloadprovider.DownloadManager;
import com.youdao.ydbundlemanager.strategy.apk.GetApkFromNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppsReadyTest {

    /**
     * The tag is the GetApkFromNetwork tag, its separator and a JSON app description naming the
     * package; the path extra is a file URI string.
     */
    private Intent completed(File apk, int status) {
        return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETED)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_PATH, Uri.fromFile(apk).toString())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_STATUS, status)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_TAG, GetApkFromNetwork.TAG + GetApkFromNetwork.TAG_SEP
                        + "{\"package\":\"com.example.app\",\"apk\":\"Example\"}");
    }

    @Test
    public void finishedDownloadOpensTheInstallerOnlyOnSuccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "example.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{1, 2, 3});
        }

        // The same APK is reported first with status 404, which must start no activity, then with
        // 200.
        app.sendBroadcast(completed(apk, 404));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(completed(apk, 200));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        // Scans every broadcast sent so far for a ready action whose BundleAppInfo extra names
        // com.example.app.
        boolean ready = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            ready |= BundleManager.ACTION_PACKAGE_READY.equals(sent.getAction())
                    && sent.getStringExtra("BundleAppInfo").contains("com.example.app");
        }
        assertEquals(true, ready);
    }
}
