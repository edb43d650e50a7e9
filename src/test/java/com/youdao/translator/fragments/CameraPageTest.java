/*
 * Robolectric tests of the camera page of the main screen, run in native graphics mode. setUp
 * registers a back and a front camera that both have flash modes and one focus area, grants the
 * camera permission, opens MainActivity, switches the pager to page 1 and takes the CameraFragment
 * from the pager's adapter. Tests press views and feed the shadow camera focus results and preview
 * frames. idle advances the main looper's clock so delayed UI work runs, while
 * CameraTestSupport.await waits for work done off the main thread. Screens the page starts are
 * read back from the activity's shadow.
 */
package com.youdao.translator.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitavik.mobile.ocr4.Engine;
import com.youdao.ocr.common.OCREngine;
import com.youdao.ocr.utils.DeviceOrientationEventListener;
import com.youdao.translator.R;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.activity.ocr.CropperActivity;
import com.youdao.translator.activity.ocr.OCRTransActivity;
import com.youdao.translator.activity.trans.EmotionTransActivity;
import com.youdao.translator.camera.CameraTestSupport;
import com.youdao.translator.camera.PreviewManager;
import com.youdao.translator.data.LanguageSelectData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.natives.ShadowYuvImage;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera page of the main screen: its modes, flash, camera swap, grid, orientation tip, the word lens, and album pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPageTest {
    private MainActivity main;
    private CameraFragment page;

    /** A device camera with flash and tap-to-focus. */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        // Four flash modes give the flash button modes to step through, including torch for the
        // word lens.
        parameters.setSupportedFlashModes("off", "auto", "on", "torch");
        parameters.setMaxNumFocusAreas(1);
        camera.release();
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due, so postDelayed work
     * runs without real waiting.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Granted before the activity starts, so the page can open a camera at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        // Gives the camera page time to be created and to start its preview after the pager moves.
        idle(500);
        page = (CameraFragment) pager.getAdapter().instantiateItem(pager, 1);
    }

    @Test
    public void pageOpensOnAModeWhoseButtonsWork() throws Exception {
        PreviewManager preview = page.getPreviewManager();
        View flash = main.findViewById(R.id.iv_flash_mode);
        View album = main.findViewById(R.id.im_album_choose);
        View swap = main.findViewById(R.id.im_camera_exchange);
        // photo translation is on: back camera, flash, album and grid shown
        assertTrue(main.findViewById(129).isSelected());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, preview.getCameraFacing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewgroup_ocr_grid_line).getVisibility());
        assertEquals(View.GONE, swap.getVisibility());
        // Two clicks in a row must step the flash to auto and then to off.
        flash.performClick();
        assertEquals("auto", preview.getFlashMode());
        flash.performClick();
        assertEquals("off", preview.getFlashMode());

        album.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The mask keeps the low 16 bits of the request code, which is where a request made from a
        // fragment keeps its own code; the page asks with 17.
        assertEquals(17, pick.requestCode & 0xffff);

        // the tip turns with the device: a right turn lays it on its side
        DeviceOrientationEventListener orientation = ReflectionHelpers.getField(page, "orientationListener");
        // The listener is taken from the page's orientationListener field and fed 90 directly. A
        // second of idling lets the tip finish turning, and the rotation is then checked to within
        // 0.1 degree.
        orientation.onOrientationChanged(90);
        idle(1000);
        TextView tip = (TextView) main.findViewById(R.id.tv_ocr_grid_line_tip);
        assertEquals(-90f, tip.getRotation(), 0.1f);

        // word lens: the flash turns into a torch, no album
        main.findViewById(130).performClick();
        idle(300);
        flash.performClick();
        assertEquals("torch", preview.getFlashMode());
        assertEquals(View.GONE, album.getVisibility());

        // face emotion: front camera, and the swap button turns to the back one
        page.showEmotionTrans();
        idle(300);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, preview.getCameraFacing());
        assertEquals(View.GONE, flash.getVisibility());
        swap.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, preview.getCameraFacing());
        assertEquals(View.VISIBLE, flash.getVisibility());
    }

    @Test
    public void wordLensFramesEndInTheFailurePathOfTheRefusedEngine() throws Exception {
        main.findViewById(130).performClick();
        idle(300);
        View button = main.findViewById(R.id.btn_function);
        long now = SystemClock.uptimeMillis();
        // The function button is pressed here and released only after the frame has been handled,
        // more than a second later.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The page's camera is read from PreviewManager's mCamera field so its shadow can fire the
        // focus and preview callbacks.
        Camera camera = ReflectionHelpers.getField(page.getPreviewManager(), "mCamera");
        ShadowCamera shadowCamera = Shadow.extract(camera);
        shadowCamera.invokeAutoFocusCallback(true, camera);
        Camera.Size size = page.getPreviewManager().getPreviewSize();
        // A YUV frame of width times height times 3/2 bytes, for example 460800 for 640 by 480,
        // filled with 128, giving a flat mid-grey with neutral colour.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        shadowCamera.invokePreviewCallback(frame);
        // Waits first for the OCR engine to report that it has initialised, then for mIsOCRSkip on
        // the third function menu item to clear; both are set off the main thread.
        CameraTestSupport.await(() -> OCREngine.getInstance().isOCREngineInitialed());
        CameraTestSupport.await(() -> !ReflectionHelpers.<Boolean>getField(
                ReflectionHelpers.<Object[]>getField(page, "mMenuItemFunc")[2], "mIsOCRSkip"));
        Thread.sleep(1100);
        button.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));

        // Engine.getInstance() stays null, and the page takes its failure path: the result view
        // stays hidden and the toast view shows the retry hint.
        assertNull(Engine.getInstance());
        assertEquals(View.GONE, main.findViewById(R.id.ocr_result_view).getVisibility());
        assertEquals(main.getString(R.string.ocr_retry_hint),
                ((TextView) main.findViewById(R.id.ocr_toast_view)).getText().toString());
    }

    /** Presses the shutter and lets the camera focus and deliver one frame. */
    private void shoot() throws Exception {
        main.findViewById(R.id.btn_function).performClick();
        idle(10);
        Camera camera = ReflectionHelpers.getField(page.getPreviewManager(), "mCamera");
        ShadowCamera shadowCamera = Shadow.extract(camera);
        // Focus is answered only if the page asked for it. The frame that follows is all zero
        // bytes, sized as YUV at width times height times 3/2.
        if (shadowCamera.hasRequestedAutoFocus()) {
            shadowCamera.invokeAutoFocusCallback(true, camera);
        }
        Camera.Size size = page.getPreviewManager().getPreviewSize();
        shadowCamera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    /** Waits for the screen to be started for a result; returns its request. */
    private ShadowActivity.IntentForResult awaitStarted(Class<?> screen) throws Exception {
        // A one-element array lets the lambda keep what it finds.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        CameraTestSupport.await(() -> {
            ShadowActivity.IntentForResult next;
            // Every poll drains all started-for-result requests and keeps the last one for the
            // given screen, so screens started earlier, such as by a previous shot, are skipped.
            while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    @Config(shadows = ShadowYuvImage.class)
    public void shutterOpensPhotoTranslationOnlineOrCropOfflineAndFaceEmotion() throws Exception {
        page.showImageTransOption();
        idle(300);
        shoot();
        Intent online = awaitStarted(OCRTransActivity.class).intent;
        assertTrue(online.getBooleanExtra("ocr_from_camera", false));
        assertEquals("Up", online.getStringExtra("pic_orientation"));
        // The frame from the back camera, mounted at 90 degrees, must come out as a bitmap taller
        // than it is wide.
        assertTrue(CameraFragment.sCameraBitmap.getHeight() > CameraFragment.sCameraBitmap.getWidth());

        // offline, the frame goes to the crop screen instead
        ConnectivityManager connectivity = (ConnectivityManager) main.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved here so it can be restored after the offline shot.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the page treats the shot as offline and sends it to the crop
        // screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.startPreview();
        shoot();
        ShadowActivity.IntentForResult crop = awaitStarted(CropperActivity.class);
        assertEquals("take_photo", crop.intent.getStringExtra("FROM"));
        // 21 after masking, the same request code the emotion screen is started with below.
        assertEquals(21, crop.requestCode & 0xffff);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        page.showEmotionTrans();
        idle(300);
        page.startPreview();
        shoot();
        ShadowActivity.IntentForResult emotion = awaitStarted(EmotionTransActivity.class);
        assertEquals("photo", emotion.intent.getStringExtra("from"));
        assertEquals(21, emotion.requestCode & 0xffff);
    }

    @Test
    public void albumPictureOpensPhotoTranslationWithItsWordsTranslated() throws Exception {
        // The languages are set so that the English word in the album picture is translated into
        // the Chinese text the overlay is checked for.
        LanguageSelectData.setPhotoLangFrom("英文");
        LanguageSelectData.setPhotoLangTo("中文");
        page.showImageTransOption();
        idle(300);
        main.findViewById(R.id.im_album_choose).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // A 600 by 300 JPEG with one line of text at size 44.
        Intent picked = new Intent().setData(CameraTestSupport.jpeg(CameraTestSupport.text(600, 300, 44, "apple"), "album"));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        // The album result starts the photo screen without asking for a result, so it is read with
        // getNextStartedActivity.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OCRTransActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the photo screen is built
        // directly from the started intent.
        OCRTransActivity photo = Robolectric.buildActivity(OCRTransActivity.class, started).setup().get();
        ViewGroup overlay = (ViewGroup) photo.findViewById(R.id.ocr_view);
        // Waits until some TextView child of the overlay contains the translation; children of
        // other kinds are skipped.
        CameraTestSupport.await(() -> {
            for (int i = 0; i < overlay.getChildCount(); i++) {
                if (overlay.getChildAt(i) instanceof TextView
                        && ((TextView) overlay.getChildAt(i)).getText().toString().contains("苹果")) {
                    return true;
                }
            }
            return false;
        });
    }
}
