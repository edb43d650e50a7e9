/*
 * Turns the app's Request into a request for the Android system download manager and enqueues it.
 * It then records the system id and tag in DownloadProviderHelper and starts DownloadService,
 * which sends the completion broadcast. The returned uri is CONTENT_URI with the id appended, and
 * DownloadProviderHelper.update reads that id back from its last segment. A single instance holds
 * the application context.
 */
package com.youdao.downloadprovider;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.youdao.downloadprovider.database.DownloadProviderHelper;
import com.youdao.downloadprovider.notification.DownloadNotification;
import com.youdao.downloadprovider.service.DownloadService;

import java.io.File;

/**
 * The app's downloads, run by the system download manager. When one ends, DownloadService
 * broadcasts ACTION_DOWNLOAD_COMPLETED with the file path, a status (200 on success) and the
 * request's tag.
 */
public class DownloadManager {

    public static final String ACTION_DOWNLOAD_COMPLETED = "com.youdao.downloadprovider.ACTION_DOWNLOAD_COMPLETED";
    public static final String EXTRA_DOWNLOAD_PATH = "extra_download_path";
    public static final String EXTRA_DOWNLOAD_STATUS = "extra_download_status";
    public static final String EXTRA_DOWNLOAD_TAG = "extra_download_tag";

    /**
     * Base of the uris returned by enqueue; the last segment is the system download id.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.youdao.downloadprovider/downloads");

    private static DownloadManager sInstance;

    private final Context mContext;

    private DownloadManager(Context context) {
        // Uses the application context so the singleton never keeps an Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * The first context creates the instance; later arguments are ignored.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context);
        }
        return sInstance;
    }

    /** @return the download's uri, ending with its id */
    public Uri enqueue(Request request) {
        android.app.DownloadManager.Request sys = new android.app.DownloadManager.Request(request.mUri);
        // A public directory wins over a destination path when both are set. With neither, the
        // system picks its default location.
        if (request.mPublicDirType != null) {
            sys.setDestinationInExternalPublicDir(request.mPublicDirType, request.mFileName);
        } else if (request.mDestinationPath != null) {
            // The file name is the last segment of the address, so "…/files/a.apk" with path
            // "/sdcard/dl" lands at "/sdcard/dl/a.apk".
            sys.setDestinationUri(Uri.fromFile(new File(request.mDestinationPath, request.mUri.getLastPathSegment())));
        }
        if (request.mDescription != null) {
            sys.setDescription(request.mDescription);
        }
        if (request.mTitle != null) {
            sys.setTitle(request.mTitle);
        }
        if (request.mMimeType != null) {
            sys.setMimeType(request.mMimeType);
        }
        // 0, the default, leaves the system's network setting unchanged.
        if (request.mAllowedNetworkTypes > 0) {
            sys.setAllowedNetworkTypes(request.mAllowedNetworkTypes);
        }
        // Always applied. A request that never set it passes 0, the system's VISIBILITY_VISIBLE.
        sys.setNotificationVisibility(request.mNotificationType);
        long id = ((android.app.DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(sys);
        // Runs after the system enqueue, so the row is keyed by the system id. DownloadService
        // ignores completions of ids without a row.
        DownloadProviderHelper.getInstance(mContext).insert(id, request.mTag);
        // Started on every enqueue; the service only listens, so repeated starts add no work.
        mContext.startService(new Intent(mContext, DownloadService.class));
        // For system id 42 this gives ".../downloads/42".
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * Builder of one download. Only the address is required; each setter stores a value and
     * returns this, and enqueue reads the fields.
     */
    public static class Request {
        private final Uri mUri;
        private String mDestinationPath;
        private String mPublicDirType;
        private String mFileName;
        private String mDescription;
        private String mTitle;
        private String mMimeType;
        private String mTag;
        private int mAllowedNetworkTypes;
        private int mNotificationType;
        private Class<? extends DownloadNotification> mNotificationClass;

        public Request(Uri uri) {
            mUri = uri;
        }

        /** Saves into this folder, under the name the address ends with. */
        public Request setDestinationPath(String path) {
            mDestinationPath = path;
            return this;
        }

        /**
         * subPath is the file's path relative to the public directory of dirType.
         */
        public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            mPublicDirType = dirType;
            mFileName = subPath;
            return this;
        }

        public Request setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Request setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Request setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        /** Handed back in the completion broadcast. */
        public Request setDownloadTag(String tag) {
            mTag = tag;
            return this;
        }

        /** android.app.DownloadManager.Request network flags (1 mobile, 2 wifi). */
        public Request setAllowedNetworkTypes(int types) {
            mAllowedNetworkTypes = types;
            return this;
        }

        /** A notification visibility of android.app.DownloadManager.Request, and the notification class. */
        public Request setNotificationShowType(int type, Class<? extends DownloadNotification> clazz) {
            mNotificationType = type;
            mNotificationClass = clazz;
            return this;
        }
    }
}
