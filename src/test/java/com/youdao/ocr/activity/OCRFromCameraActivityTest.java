/*
 * Runs the camera translation screen under Robolectric. A host activity starts it through its
 * static starter, and the recorded intent is used to build the screen. The preview surface
 * callback is then called by hand, so the screen opens the camera and initialises the OCR engine.
 * After waiting for that initialisation, the test checks that the screen stayed open and shows its
 * switcher, while the Engine singleton is still null.
 */
package com.youdao.ocr.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.mitavik.mobile.ocr4.Engine;
import com.youdao.ocr.common.OCREngine;
import com.youdao.translator.R;
import com.youdao.translator.camera.CameraTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The standalone word-lens screen: started, it opens the camera and brings up the engine (which its licence keeps off). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OCRFromCameraActivityTest {

    @Test
    public void screenStartsPreviewAndInitialisesTheEngine() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Registers a back-facing camera with orientation 90 at id 0, so the screen finds a camera
        // to open.
        ShadowCamera.addCameraInfo(0, back);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OCRFromCameraActivity.startActivity(host, OCRFromCameraActivity.Source.TRANSLATOR);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("translator", started.getStringExtra("source"));

        OCRFromCameraActivity ocr = Robolectric.buildActivity(OCRFromCameraActivity.class, started).setup().get();
        SurfaceView preview = (SurfaceView) ocr.findViewById(R.id.preview_view);
        ocr.surfaceCreated(preview.getHolder());
        // Polls until the OCR engine singleton reports that it is initialised, then checks the
        // screen's state.
        CameraTestSupport.await(() -> OCREngine.getInstance().isOCREngineInitialed());

        assertFalse(ocr.isFinishing());
        assertTrue(ocr.findViewById(R.id.ocr_switcher).isShown());
        assertNull(Engine.getInstance());
    }
}
