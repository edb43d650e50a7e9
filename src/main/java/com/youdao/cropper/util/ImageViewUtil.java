/*
 * Loads a bitmap from a content uri in two decodes: a first pass reads only the image size to pick
 * a power-of-two sample size, and a second pass decodes the pixels at that size.
 */
package com.youdao.cropper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image loading for the crop screens.
 */
public class ImageViewUtil {

    /**
     * Decodes the image behind the uri, scaled down by a power of two so that it fits reqWidth x reqHeight.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight)
            throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds only: outWidth and outHeight are filled and no pixels are allocated.
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        int sampleSize = 1;
        // A non-positive width or height means no scaling, so the image is decoded at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            // Keeps doubling while a further halving still meets the request in either dimension.
            // For 4000x3000 with a 1000x1000 request, 2 and then 4 pass, 8 gives 500x375 and
            // stops, so the result is 1000x750.
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    || options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        // New options clear inJustDecodeBounds, so this pass returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options)
            throws FileNotFoundException {
        // openInputStream throws FileNotFoundException for an unknown uri. The stream is closed
        // even when decoding fails.
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
