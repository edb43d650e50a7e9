/*
 * Under Robolectric with native graphics, so bitmaps are really drawn and encoded, a plain
 * activity starts the crop screen through the Builder. It uses a generated 400×200 JPEG and
 * request code 7. The test takes the recorded intent, builds the crop activity from it, and runs
 * the main looper between clicks so posted work completes. It clicks rotate-right and then
 * confirm. Finally it checks the result code, the echoed output path, and that the saved PNG
 * decodes taller than wide.
 */
package com.youdao.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.youdao.translator.camera.CameraTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's crop screen, started through its Builder: rotate, crop, and the cropped file comes back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YDCropActivityTest {

    @Test
    public void cropScreenRotatesAndSavesTheCroppedPicture() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cropped.png");
        // A 400×200 bitmap is wider than tall, so a quarter turn must swap the sides.
        new YDCropActivity.Builder().setInput(CameraTestSupport.jpeg(Bitmap.createBitmap(400, 200,
                Bitmap.Config.ARGB_8888), "wide")).setOutput(out.getPath()).startCrop(host, 7);
        // Robolectric does not launch the activity; it only records the intent, so the crop screen
        // is built from that intent below.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);

        YDCropActivity crop = Robolectric.buildActivity(YDCropActivity.class, started.intent).setup().get();
        // Lets work posted to the main thread while the screen loads finish before the first
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.rotate_right).performClick();
        // Runs what the rotation posted before confirming.
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.crop_confirm).performClick();

        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The result carries back the same output path the Builder was given.
        assertEquals(out.getPath(), result.getStringExtra(YDCropActivity.OUTPUT_PATH));
        byte[] png = Files.readAllBytes(out.toPath());
        Bitmap cropped = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(cropped);
        // turned a quarter: the wide picture is now tall
        assertTrue(cropped.getHeight() > cropped.getWidth());
    }
}
