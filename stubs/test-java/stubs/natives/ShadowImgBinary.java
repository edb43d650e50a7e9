/*
 * Stand-in for the native part of com.youdao.common.ImgBinary (libbinary.so), which can't be had: Robolectric
 * shadows the natives that the word lens uses, and the Java around them runs as written. It keeps a grey
 * image (the camera frame's Y plane), crops and turns it clockwise, shrinks it, binarises it with Otsu's
 * threshold (dark text on white) and hands it back as a BMP file. Natives it does not stand in for answer
 * false or null, which the Java turns into its "JNI error".
 */
package stubs.natives;

import com.youdao.common.ImgBinary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

@Implements(ImgBinary.class)
public class ShadowImgBinary {
    private int[] grey;
    private int width;
    private int height;

    @Implementation
    protected static void nativeClassInit() {
    }

    @Implementation
    protected boolean nativeConstruct() {
        return true;
    }

    @Implementation
    protected void nativeDestroy() {
        grey = null;
    }

    /** An NV21 frame: its first w*h bytes are the luminance. */
    @Implementation
    protected boolean nativeSetImageXYZV(byte[] img, int w, int h, int z, int v) {
        if (img == null || w <= 0 || h <= 0 || img.length < w * h) {
            return false;
        }
        grey = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            grey[i] = img[i] & 0xff;
        }
        width = w;
        height = h;
        return true;
    }

    /** Keeps (x0,y0)-(x1,y1), then turns it clockwise by angle (0, 90, 180 or 270). */
    @Implementation
    protected boolean nativeCropRotate(int x0, int y0, int x1, int y1, int angle) {
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        x1 = Math.min(width, x1);
        y1 = Math.min(height, y1);
        int cw = x1 - x0;
        int ch = y1 - y0;
        if (grey == null || cw <= 0 || ch <= 0 || angle % 90 != 0) {
            return false;
        }
        int turns = ((angle / 90) % 4 + 4) % 4;
        int nw = turns % 2 == 0 ? cw : ch;
        int nh = turns % 2 == 0 ? ch : cw;
        int[] out = new int[nw * nh];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int nx;
                int ny;
                switch (turns) {
                    case 1: nx = ch - 1 - y; ny = x; break;
                    case 2: nx = cw - 1 - x; ny = ch - 1 - y; break;
                    case 3: nx = y; ny = cw - 1 - x; break;
                    default: nx = x; ny = y; break;
                }
                out[ny * nw + nx] = grey[(y0 + y) * width + x0 + x];
            }
        }
        grey = out;
        width = nw;
        height = nh;
        return true;
    }

    /** Scales the image to w x h, each new pixel the mean of the pixels it covers. */
    @Implementation
    protected boolean nativeSetSmallSize(int w, int h) {
        if (grey == null || w <= 0 || h <= 0) {
            return false;
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy0 = y * height / h;
            int sy1 = Math.max(sy0 + 1, (y + 1) * height / h);
            for (int x = 0; x < w; x++) {
                int sx0 = x * width / w;
                int sx1 = Math.max(sx0 + 1, (x + 1) * width / w);
                long sum = 0;
                for (int sy = sy0; sy < sy1; sy++) {
                    for (int sx = sx0; sx < sx1; sx++) {
                        sum += grey[sy * width + sx];
                    }
                }
                out[y * w + x] = (int) (sum / ((sy1 - sy0) * (sx1 - sx0)));
            }
        }
        grey = out;
        width = w;
        height = h;
        return true;
    }

    /** Otsu's threshold; the result is black text on white whichever way round the picture was. */
    @Implementation
    protected boolean nativeSetBinaryAlg(int alg, boolean upsideDown) {
        if (grey == null) {
            return false;
        }
        int[] histogram = new int[256];
        for (int p : grey) {
            histogram[p]++;
        }
        int total = grey.length;
        long sumAll = 0;
        for (int i = 0; i < 256; i++) {
            sumAll += (long) i * histogram[i];
        }
        long sumBack = 0;
        int countBack = 0;
        double best = -1;
        int threshold = 127;
        for (int t = 0; t < 256; t++) {
            countBack += histogram[t];
            if (countBack == 0 || countBack == total) {
                continue;
            }
            sumBack += (long) t * histogram[t];
            double meanBack = (double) sumBack / countBack;
            double meanFore = (double) (sumAll - sumBack) / (total - countBack);
            double between = (double) countBack * (total - countBack) * (meanBack - meanFore) * (meanBack - meanFore);
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        int dark = 0;
        for (int p : grey) {
            if (p <= threshold) {
                dark++;
            }
        }
        // text is the smaller part: when most pixels are dark, the text is light and the picture is inverted
        boolean invert = dark > total / 2;
        for (int i = 0; i < total; i++) {
            boolean isDark = grey[i] <= threshold;
            grey[i] = isDark != invert ? 0 : 255;
        }
        return true;
    }

    /** The image as an 8-bit grey BMP file. */
    @Implementation
    protected byte[] nativeGetBinaryBmp() {
        if (grey == null) {
            return null;
        }
        int rowSize = (width + 3) & ~3;
        int dataOffset = 14 + 40 + 256 * 4;
        int fileSize = dataOffset + rowSize * height;
        ByteArrayOutputStream out = new ByteArrayOutputStream(fileSize);
        out.write('B');
        out.write('M');
        writeInt(out, fileSize);
        writeInt(out, 0);
        writeInt(out, dataOffset);
        writeInt(out, 40);
        writeInt(out, width);
        writeInt(out, height);
        writeShort(out, 1);
        writeShort(out, 8);
        writeInt(out, 0);
        writeInt(out, rowSize * height);
        writeInt(out, 2835);
        writeInt(out, 2835);
        writeInt(out, 256);
        writeInt(out, 0);
        for (int i = 0; i < 256; i++) {
            out.write(i);
            out.write(i);
            out.write(i);
            out.write(0);
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < rowSize; x++) {
                out.write(x < width ? grey[y * width + x] : 0);
            }
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
