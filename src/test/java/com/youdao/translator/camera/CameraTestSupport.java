package com.youdao.translator.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the camera tests: pictures (drawn on real pixels, the tests run in native graphics mode), and waiting
 * for background work.
 */
public final class CameraTestSupport {
    private CameraTestSupport() {
    }

    /** Black text lines centred on white. */
    public static Bitmap text(int width, int height, float textSize, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Baselines are 1.6 text sizes apart. The first sits 1.2 sizes below the top of the
        // centred block. Example: height 300, size 40, one line gives lineHeight 64 and y = (300 -
        // 64) / 2 + 48 = 166.
        float lineHeight = textSize * 1.6f;
        float y = (height - lineHeight * lines.length) / 2 + textSize * 1.2f;
        for (String line : lines) {
            canvas.drawText(line, width / 2f, y, paint);
            y += lineHeight;
        }
        return bitmap;
    }

    /** The picture as a JPEG file in the app's cache. */
    public static Uri jpeg(Bitmap bitmap, String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 of 100 keeps the JPEG close to the drawn pixels.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /** Runs the main looper (its clock too) until the condition holds, background work included, for at most 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock because background threads run in real time. idleFor
        // moves the looper's own clock 50 ms per round, so delayed posts come due.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep gives background threads real time before the next round.
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 30 s");
    }
}
