package com.youdao.translator.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.DirectoryDataSource;
import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.youdao.ocr.common.OCREngine;
import com.youdao.translator.common.utils.YDFileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import sun.misc.Unsafe;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the camera tests: pictures (drawn on real pixels, the tests run in native graphics mode), waiting for
 * background work, and the OCR engine as a licensed start would leave it, for tries behind its licence check.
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
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /** An engine as Engine.createInstance leaves it once its licence is accepted, in use by OCREngine for English. */
    public static void startEngineBehindTheLicence() throws Exception {
        if (!YDFileUtils.copyOcrLibs()) {
            throw new AssertionError("engine data not copied");
        }
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Engine engine = (Engine) ((Unsafe) theUnsafe.get(null)).allocateInstance(Engine.class);
        ReflectionHelpers.setField(engine, "_dataFilesExtensions", new Engine.DataFilesExtensions(".mp3", ".mp3", ".mp3"));
        ReflectionHelpers.setField(engine, "_dataSources",
                Collections.<DataSource>singletonList(new DirectoryDataSource(YDFileUtils.getOcrLibsPath() + "/")));
        ReflectionHelpers.setStaticField(Engine.class, "_instance", engine);
        ReflectionHelpers.callStaticMethod(Class.forName("com.mitavik.mobile.ocr4.RecognitionContext"), "createInstance");
        ReflectionHelpers.setField(OCREngine.getInstance(), "mEngine", engine);
        ReflectionHelpers.callInstanceMethod(OCREngine.getInstance(), "initMitavik", ReflectionHelpers.ClassParameter.from(
                RecognitionLanguage[].class, (Object) new RecognitionLanguage[]{RecognitionLanguage.English}));
    }

    /** Back to the start: no engine. */
    public static void stopEngine() {
        Engine.destroyInstance();
        ReflectionHelpers.setField(OCREngine.getInstance(), "mEngine", null);
        ReflectionHelpers.setField(OCREngine.getInstance(), "mitavikOcrManager", null);
    }

    /** Runs the main looper (its clock too) until the condition holds, background work included, for at most 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 30 s");
    }
}
