/*
 * Image helpers for OCR: an Otsu threshold that turns gray pixels into opaque black and white,
 * conversions between gray levels and ARGB codes, a quality score for a region of a stored image,
 * and JPEG writers for raw JPEG bytes, YUV frames and Bitmaps that ignore errors. The
 * black-and-white output lives in a static buffer, so each call overwrites the previous result.
 */
package com.youdao.ocr.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.provider.MediaStore;

import com.youdao.ocr.common.YDImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureHelper {

    private static int[] pixelData;

    /**
     * Reused output of grayToBW, reallocated only when the pixel count changes.
     */
    private static int[] pixBW;

    private static byte[] grayData;

    private static int[] pixTmp = null;

    /**
     * Source for getPictureQuarity; it must be assigned before a non-null Rect is passed.
     */
    private static YDImage internalImage;
    private static YDImage internalBWImage;

    public static byte[] getGrayData() {
        return grayData;
    }

    public PictureHelper() {
    }

    /**
     * Picks the level that maximises between-class variance, reading only the low byte of each
     * pixel, which for a gray ARGB pixel is the gray level. A single-colour image returns 0.
     */
    public static int getThresholdOTSU(int[] data, int width, int height) {
        float[] hist = new float[256];
        for (int i = 0; i < 256; i++) {
            hist[i] = 0;
        }

        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                hist[data[h * width + w] & 0xff]++;
            }
        }

        int K = 0;
        float t_max = 0;
        float n = 0;
        float s = 0;
        for (int k = 0; k < 256; k++) {
            n += hist[k];
            s += (k * hist[k]);
        }

        float n1 = 0;
        float n2 = n;
        float s1 = 0;
        float s2 = s;
        for (int k = 0; k < 256; k++) {
            n1 += hist[k];
            n2 -= hist[k];
            s1 += (k * hist[k]);
            s2 -= (k * hist[k]);

            // If either side is empty the division gives NaN, so t is NaN and never wins the
            // comparison.
            float mu1 = s1 / n1;
            float mu2 = s2 / n2;

            float p1 = n1 / (n1 + n2);
            float p2 = 1 - p1;

            float mu = mu1 * p1 + mu2 * p2;

            float t = p1 * (mu1 - mu) * (mu1 - mu) + p2 * (mu2 - mu) * (mu2 - mu);

            if (t > t_max) {
                t_max = t;
                K = k;
            }
        }

        return K;
    }

    public static int[] grayToBW(int[] img, int width, int height) {
        int K = getThresholdOTSU(img, width, height);

        if (null == pixBW || pixBW.length != height * width) {
            pixBW = new int[height * width];
        }

        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                // 阈值比较
                if ((img[h * width + w] & 0xff) > K) {
                    pixBW[h * width + w] = 0xffffffff;
                } else {
                    pixBW[h * width + w] = 0xff000000;
                }
            }
        }

        // This is the shared pixBW array, so keep a copy before the next call.
        return pixBW;
    }

    public static YDImage grayToBW(YDImage image) {
        int[] bw_data = grayToBW(image.getRawData(), image.getWidth(), image.getHeight());
        YDImage ret = new YDImage(bw_data, image.getWidth(), image.getHeight(), YDImage.IMAGE_TYPE_BW);
        return ret;
    }

    /**
     * 获得Rect区域的图像质量，若Rect是null，则返回1.0
     */
    public static float getPictureQuarity(Rect rect) throws Exception {
        if (null == rect) {
            return 1.0f;
        }
        internalImage.setRect(rect);
        YDImage crImage = internalImage.getRectImage(rect);

        crImage.setType(internalImage.getType());

        return crImage.getPictureQuality(1, 40.0f, 100.0f, 5000.0f);
    }

    /**
     * Example: byte 0xF0 is -16 signed and 240 after masking.
     */
    public int unsignedByte2Int(byte b) {
        return (int) b & 0xFF;
    }

    public static int grayToRGBCode(int gray) {
        // Puts gray into blue, green and red with full alpha; gray 0x80 gives 0xFF808080. Values
        // above 255 spill into other channels.
        return 0xFF000000 | gray | (gray << 8) | (gray << 16);
    }

    public static int rgbToGrayCode(int RGB) {
        int B = RGB & 0xFF;
        int G = (RGB >> 8) & 0xFF;
        int R = (RGB >> 16) & 0xFF;
        // The weights sum to 1 and the added 0.5 rounds; pure red 0xFFFF0000 gives 76.245 + 0.5,
        // truncated to 76.
        return (int) (R * 0.299 + G * 0.587 + B * 0.114 + 0.5);
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            // Any failure yields null.
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * 保存Jpeg图片
     * 
     * @param data
     *            jpeg数据
     */
    public static final void saveJpg(byte[] data, File fileName) {
        // Null inputs and write errors are both silent, so callers cannot tell whether the file
        // was written.
        if (data == null || fileName == null) {
            return;
        }
        FileOutputStream fs;
        try {
            fs = new FileOutputStream(fileName);  
            fs.write(data, 0, data.length);
            fs.close();
        } catch (Exception ex) {
        }
    }

    /**
     * 保存未经过Jpeg编码的yuv图片
     * 
     * @param data
     *            图像数据
     * @param imgFormat
     *            imgFormat for example ImageFormat.NV21
     */
    public static void saveJpg(byte[] data, int imgFormat, int width, int height, File fileName) {
        if (data == null || fileName == null) {
            return;
        }
        YuvImage yuvimage = new YuvImage(data, imgFormat, width, height, null);
        FileOutputStream fs = null;
        Rect rect = new Rect(0, 0, width, height);
        try {
            fs = new FileOutputStream(fileName);
            // Encodes the whole frame at quality 100; the Bitmap writer below uses 80.
            yuvimage.compressToJpeg(rect, 100, fs);
            fs.flush();
        } catch (Exception e) {
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 保存jpeg图片
     */
    public static final void saveBitmap2Jpg(Bitmap bm, File fileName) {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName));
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
        }
    }
}
