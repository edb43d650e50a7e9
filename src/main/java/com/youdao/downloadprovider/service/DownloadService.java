/*
 * Sticky service that listens for the system's download-complete broadcast from onCreate until
 * onDestroy. For each finished id it first checks DownloadProviderHelper and ignores downloads
 * without a row. It then asks the system download manager for the local uri and final status,
 * derives a status code, and sends ACTION_DOWNLOAD_COMPLETED only to this app's package.
 */
package com.youdao.downloadprovider.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.youdao.downloadprovider.DownloadManager;
import com.youdao.downloadprovider.database.DownloadProviderHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Watches the system download manager for the app's downloads and, when one ends, broadcasts
 * DownloadManager.ACTION_DOWNLOAD_COMPLETED: path, status (200 when the file arrived and matches its
 * md5, else the system's reason) and tag.
 */
public class DownloadService extends Service {

    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private final BroadcastReceiver mCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id extra gives -1, which normally has no row and is ignored.
            onDownloadComplete(intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mCompleteReceiver, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system restarts the service after killing it; the intent is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mCompleteReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onDownloadComplete(long id) {
        String[] row = DownloadProviderHelper.getInstance(this).query(id);
        if (row == null) {
            return;
        }
        android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(new android.app.DownloadManager.Query().setFilterById(id));
        String path = null;
        // Stays 404 with a null path when the system no longer knows the id.
        int status = 404;
        try {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI));
                if (cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS))
                        == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                    // An empty or null stored md5 accepts any file. Otherwise the hashes are
                    // compared ignoring case, and a mismatch or an unreadable file, whose md5 is
                    // null, gives 412.
                    status = TextUtils.isEmpty(row[1]) || row[1].equalsIgnoreCase(md5(path)) ? 200 : 412;
                } else {
                    // A download that did not succeed reports the system's COLUMN_REASON code
                    // instead.
                    status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_REASON));
                }
            }
        } finally {
            cursor.close();
        }
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETED);
        // setPackage limits delivery to receivers in this app.
        done.setPackage(getPackageName());
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_PATH, path);
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_STATUS, status);
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_TAG, row[0]);
        sendBroadcast(done);
    }

    /**
     * Takes the file uri string from COLUMN_LOCAL_URI and hashes the file at its path. Returns
     * null for a null uri or a read failure.
     */
    private static String md5(String uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(new File(Uri.parse(uri).getPath()))) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            // %032x keeps leading zeros, so a digest starting with byte 0x0a still yields 32 hex
            // characters beginning "0a".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
