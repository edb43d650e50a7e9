package com.youdao.sharesdk.platform.other;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.youdao.translator.common.utils.Toaster;
import com.youdao.ydaccountshare.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The system share sheet (ACTION_SEND), and the send intent that the platform clients without an
 * SDK hand to their app.
 */
public class SystemShareClient {
    private static SystemShareClient instance;

    public static synchronized SystemShareClient getInstance() {
        if (instance == null) {
            instance = new SystemShareClient();
        }
        return instance;
    }

    public void sharePublic(Context context, String title, String text, Uri imageUri) {
        Intent intent = buildSend(title, text, shareable(context, imageUri));
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_to));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Sends to one app; a toast tells when it can't be reached.
     */
    public static boolean sendTo(Context context, String packageName, String title, String text, Uri imageUri) {
        if (TextUtils.isEmpty(text) && imageUri == null) {
            Toaster.toast(context, R.string.text_not_null);
            return false;
        }
        Intent intent = buildSend(title, text, shareable(context, imageUri)).setPackage(packageName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toaster.toast(context, R.string.share_fail);
            return false;
        }
    }

    /**
     * Writes the bitmap to a PNG in the cache folder for a send intent; null when it can't.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            Toaster.toast(context, R.string.image_not_null);
            return null;
        }
        File file = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir()
                : context.getCacheDir(), "share_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            Toaster.toast(context, R.string.share_fail);
            return null;
        }
    }

    /**
     * A file is handed to other apps as a content link of the app's FileProvider, with read access
     * granted by the intent; a file link may not leave the app.
     */
    public static Uri shareable(Context context, Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme())) {
            return uri;
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(uri.getPath()));
    }

    private static Intent buildSend(String title, String text, Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(imageUri != null ? "image/*" : "text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (imageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }
}
