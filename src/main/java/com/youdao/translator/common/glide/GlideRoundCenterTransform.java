/*
 * Centre-crops the picture to the requested output size with Glide's helper. It then paints the
 * result through a shader as a rectangle with rounded corners onto a new transparent bitmap, so
 * the corners stay empty.
 */
package com.youdao.translator.common.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Crops the picture to the target size around its centre and rounds its corners by radius dp.
 */
public class GlideRoundCenterTransform extends BitmapTransformation {

    /**
     * Corner radius in pixels; at density 3, a radiusDp of 4 gives 12.
     */
    private final float radius;

    public GlideRoundCenterTransform(Context context, int radiusDp) {
        super(context);
        this.radius = context.getResources().getDisplayMetrics().density * radiusDp;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Scales the picture to cover outWidth × outHeight and trims the overflow around the
        // centre.
        Bitmap cropped = TransformationUtils.centerCrop(null, toTransform, outWidth, outHeight);
        // A fresh ARGB_8888 bitmap starts transparent, so the corners outside the rounded
        // rectangle stay clear.
        Bitmap result = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(cropped, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(0, 0, cropped.getWidth(), cropped.getHeight()), radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // The radius is part of the id so that transformations with different radii are cached
        // separately.
        return getClass().getName() + radius;
    }
}
