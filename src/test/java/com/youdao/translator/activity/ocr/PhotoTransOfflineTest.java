/*
 * Tests photo translation without the server's OCR. The first test crops an album picture of the
 * word "apple" and confirms it. The local engine, which has no licence loaded, recognises nothing;
 * the test checks the recognize_null toast and that the cropper hands its "FROM" extra back on
 * back press. The second test drives OCRResultActivity: the translation comes from the stub
 * server, then it is copied, shown full screen, and the original text is edited through
 * TextEditActivity and translated again. Both tests use native graphics so pictures are really
 * drawn and encoded.
 */
package com.youdao.translator.activity.ocr;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.ocr4.License;
import com.youdao.translator.R;
import com.youdao.translator.activity.FullScreenActivity;
import com.youdao.translator.camera.CameraTestSupport;
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.data.LanguageSelectData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Photo translation offline: crop, the local engine refused by its licence, and the result screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTransOfflineTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // getInstance is called for its side effect of setting up the language selection data
        // before the activities read it.
        LanguageSelectData.getInstance();
    }

    @Test
    public void croppedPictureMeetsTheRefusedEngineLicence() throws Exception {
        PreferenceUtils.putBoolean("cropper_lang_select", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropperActivity.class)
                .putExtra("FROM", "from_album")
                .putExtra("input_uri", CameraTestSupport.jpeg(CameraTestSupport.text(400, 300, 40, "apple"), "crop"));
        CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, intent).setup().get();
        // The crop fragment and the OCR engine become ready asynchronously, so both are awaited
        // before confirm is clicked.
        CameraTestSupport.await(() -> cropper.getSupportFragmentManager().findFragmentById(R.id.fragment) != null);
        CameraTestSupport.await(() -> com.youdao.ocr.common.OCREngine.getInstance().isOCREngineInitialed());

        cropper.findViewById(R.id.confirm).performClick();
        // Recognition ends with a toast, so its appearance marks that the confirm has been
        // handled.
        CameraTestSupport.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(cropper.getString(R.string.recognize_null), ShadowToast.getTextOfLatestToast());
        // A null engine and an unloaded licence show that the licensed local engine never started.
        assertNull(Engine.getInstance());
        assertFalse(License.isLoaded());
        cropper.onBackPressed();
        // The result intent carries back the same "FROM" value the cropper was opened with.
        assertEquals("from_album", shadowOf(cropper).getResultIntent().getStringExtra("FROM"));
    }

    @Test
    public void resultScreenTranslatesCopiesEditsAndShowsFullScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OCRResultActivity.class)
                .putExtra("input", "apple").putExtra("lanFrom", "英文").putExtra("lanTo", "中文");
        OCRResultActivity result = Robolectric.buildActivity(OCRResultActivity.class, intent).setup().get();
        TextView output = (TextView) result.findViewById(R.id.tv_output);
        // The translation arrives asynchronously; the stub answers "apple" with "苹果".
        CameraTestSupport.await(() -> output.length() > 0);
        assertEquals("苹果", output.getText().toString());

        result.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the translated text, not the input, on the clipboard.
        assertEquals("苹果", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        result.findViewById(R.id.full_screen).performClick();
        ShadowActivity shadow = shadowOf(result);
        Intent fullScreen = shadow.getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("苹果", fullScreen.getStringExtra("data"));

        // a tap on the original text edits it; the edited text is translated again
        TextView input = (TextView) result.findViewById(R.id.tv_input);
        // A down and an up event at the same point, 50 ms apart, make a tap.
        long now = SystemClock.uptimeMillis();
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        input.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The editor is started for a result, with the original text passed as "content".
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals("apple", edit.intent.getStringExtra("content"));
        // The editor is built from the recorded intent, because starting an activity under
        // Robolectric only records it.
        TextEditActivity editor = Robolectric.buildActivity(TextEditActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.et_content)).setText("book");
        editor.findViewById(R.id.btn_done).performClick();
        // receiveResult hands the editor's result intent back to the result screen as if the
        // editor had returned, which starts a new translation.
        shadow.receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // "book" is translated by the stub to "书"; the await waits for that new output.
        CameraTestSupport.await(() -> "书".equals(output.getText().toString()));
        assertEquals("book", input.getText().toString());
    }
}
