/*
 * Tests photo translation through the server. An album picture of "apple" and "book" is sent to
 * /appapi/ocrtrans, and the translations are drawn as text views over the ocr_view overlay, first
 * plain and then in AR mode. A camera picture without text instead shows a failure popup and sends
 * its orientation. setUp clears the stub's recorded requests so ocrRequest only finds requests
 * from the current test. translations joins the overlay's texts so waits and assertions can look
 * for translated words.
 */
package com.youdao.translator.activity.ocr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.camera.CameraTestSupport;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.fragments.CameraFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo translation online: the picture goes to the OCR and translation server and its answer is drawn over it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTransOnlineTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
    }

    /**
     * Joins each TextView child's text followed by '|', for example "苹果|书|"; other children are
     * skipped.
     */
    private static String translations(ViewGroup overlay) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            if (child instanceof TextView) {
                texts.append(((TextView) child).getText()).append('|');
            }
        }
        return texts.toString();
    }

    /**
     * Returns the first recorded request to the OCR translation path, or null if there was none.
     */
    private static StubServer.Request ocrRequest() {
        for (StubServer.Request request : StubServer.requests()) {
            if ("/appapi/ocrtrans".equals(request.path)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void albumPictureIsReadTranslatedAndDrawnPlainAndAR() throws Exception {
        LanguageSelectData.getInstance();
        // The photo languages are set before the activity starts, so the request is made for
        // English to Chinese.
        LanguageSelectData.setPhotoLangFrom("英文");
        LanguageSelectData.setPhotoLangTo("中文");
        Bitmap picture = CameraTestSupport.text(600, 300, 44, "apple", "book");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OCRTransActivity.class)
                .setData(CameraTestSupport.jpeg(picture, "album")).putExtra("pic_orientation", "");
        OCRTransActivity activity = Robolectric.buildActivity(OCRTransActivity.class, intent).setup().get();
        final ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.ocr_view);
        CameraTestSupport.await(() -> translations(overlay).contains("苹果"));

        assertNotNull(ocrRequest());
        // The overlay's texts are the failure message, so a missing word shows what was actually
        // drawn.
        assertTrue(translations(overlay), translations(overlay).contains("书"));
        View drawn = activity.findViewById(R.id.photo_orc_result);
        CameraTestSupport.await(() -> drawn.getVisibility() == View.VISIBLE);

        // AR: the text's own background is painted over the words, and the text takes the words' colour
        ((CompoundButton) activity.findViewById(R.id.cb_ar)).setChecked(true);
        // The wait needs more than one child and a first child whose background is set but is not
        // a plain ColorDrawable.
        CameraTestSupport.await(() -> overlay.getChildCount() > 1 && overlay.getChildAt(0).getBackground() != null
                && !(overlay.getChildAt(0).getBackground() instanceof android.graphics.drawable.ColorDrawable));
        // The loop keeps the last TextView in the overlay.
        TextView word = null;
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof TextView) {
                word = (TextView) overlay.getChildAt(i);
            }
        }
        assertNotNull(word);
        // The text colour is taken from the words in the picture; the check expects its red
        // channel below 128.
        assertTrue(Color.red(word.getCurrentTextColor()) < 128);
    }

    @Test
    public void cameraPictureWithoutTextShowsTheFailTip() throws Exception {
        // The camera path reads its picture from this static field; no words are passed, so
        // nothing can be recognised.
        CameraFragment.sCameraBitmap = CameraTestSupport.text(400, 300, 40);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OCRTransActivity.class)
                .putExtra("ocr_from_camera", true).putExtra("pic_orientation", "Up");
        OCRTransActivity activity = Robolectric.buildActivity(OCRTransActivity.class, intent).setup().get();
        // The fail tip is a popup window, so the application's latest popup is awaited.
        CameraTestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals("Up", ocrRequest().param("orientation"));
    }
}
