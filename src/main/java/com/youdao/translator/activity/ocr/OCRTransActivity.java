/*
 * Gets a picture, either the shared camera bitmap or an image decoded from the intent Uri. It
 * scales the picture to fit the overlay view, uploads it as JPEG to the OCR translation endpoint
 * with the photo language pair and the orientation, and draws the returned regions over it.
 * Loading and the request wait for the view's first layout through post, so the view's size is
 * known. The server answer is kept as raw text in ocrResult, and the AR checkbox redraws from it
 * at any time; the AR bitmap is built once and cached in arResult.
 */
package com.youdao.translator.activity.ocr;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.CompoundButton;

import com.youdao.cropper.util.ImageViewUtil;
import com.youdao.translator.common.http.uploader.FileUploader;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.ocr.OCRResult;
import com.youdao.translator.fragments.CameraFragment;
import com.youdao.translator.view.OcrFailPopupWindow;
import com.youdao.translator.view.camera.OCRTranslationView;
import com.youdao.vision.YDVisionUtils;
import com.youdao.yjson.YJson;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Photo translation online: the picture taken by the camera page (CameraFragment.sCameraBitmap) or the
 * image behind the intent's Uri is sent to the OCR and translation server, and its answer is drawn over
 * the picture, plain or on the picture's own background with the text removed (AR). When the server finds
 * no text, the fail tip pops up.
 */
public class OCRTransActivity extends BaseActivity {
    /**
     * Query parameters are appended straight after the trailing question mark.
     */
    public static final String OCR_TRANS_URL = "http://fanyi.youdao.com/appapi/ocrtrans?";

    @ViewId(R.id.ocr_translation_view)
    private OCRTranslationView ocrTranslationView;

    @ViewId(R.id.cb_ar)
    private CompoundButton cbAR;

    private boolean fromCamera;
    private String orientation;
    private Uri imageUri;
    /**
     * The fitted picture; its width and height are the coordinate space passed to the drawing
     * calls.
     */
    private Bitmap picture;
    /**
     * Raw JSON text from the server. It stays null until an answer with regions arrives, and the
     * checkbox draws nothing while it is null.
     */
    private String ocrResult;
    /**
     * Built on the first AR draw and reused on later toggles; it depends on picture and ocrResult,
     * and neither changes after the answer is set.
     */
    private Pair<Bitmap, List<Integer>> arResult;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ocr_trans;
    }

    @Override
    protected void readIntent() {
        fromCamera = getIntent().getBooleanExtra("ocr_from_camera", false);
        // May be null, in which case the request sends Up.
        orientation = getIntent().getStringExtra("pic_orientation");
        imageUri = getIntent().getData();
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.camera_menu_trans);
        ocrTranslationView.setActivity(this);
        // the overlay draws in the picture's pixels, so the picture is fitted to the view before it is sent
        ocrTranslationView.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, when the view's width and height are set.
                picture = fitToView(loadPicture());
                // Null when the camera bitmap is missing or recycled, when there is no Uri, or
                // when the file cannot be opened.
                if (picture == null) {
                    Toaster.toast(OCRTransActivity.this, R.string.err_choose_img);
                    finish();
                    return;
                }
                ocrTranslationView.setPicture(picture);
                requestOCRTrans();
            }
        });
    }

    @Override
    protected void setListeners() {
        cbAR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A toggle before the answer arrives only changes the box; showResult reads the
                // box when the answer comes in.
                if (ocrResult != null) {
                    showResult();
                }
            }
        });
    }

    private Bitmap loadPicture() {
        if (fromCamera) {
            // Returns the same bitmap object the camera page stored in the static field.
            return CameraFragment.sCameraBitmap;
        }
        if (imageUri == null) {
            return null;
        }
        try {
            return ImageViewUtil.getBitmapFromUri(this, imageUri, 1024, 1024);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private Bitmap fitToView(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int viewWidth = ocrTranslationView.getWidth();
        int viewHeight = ocrTranslationView.getHeight();
        // Before layout both sizes are 0, and the bitmap is then used unscaled.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return bitmap;
        }
        // One factor for both axes keeps the aspect ratio. For example, 2000x1000 in a 1000x800
        // view gives min(0.5, 0.8) = 0.5, which yields 1000x500. The factor can be above 1, which
        // enlarges small images.
        float scale = Math.min((float) viewWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
        // Each side is kept at least 1 pixel, because createScaledBitmap rejects a zero size.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private void requestOCRTrans() {
        // The dialog stays up until onPostExecute, unless the screen is finishing by then.
        showLoadingDialog();
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compression happens on the UI thread before the task starts, so only the bytes are used
        // on the background thread.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        LanguageSelectData.getInstance();
        // The stored display names are turned into language keys for the query.
        final String from = LanguageSelectData.getLangKeyByName(LanguageSelectData.getPhotoLangFrom());
        final String to = LanguageSelectData.getLangKeyByName(LanguageSelectData.getPhotoLangTo());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Both language keys are URL-encoded as UTF-8, and orientation falls back to
                    // Up. The common info string is joined with its own "&".
                    return FileUploader.postImage(OCR_TRANS_URL + "from=" + URLEncoder.encode(from, "UTF-8")
                            + "&to=" + URLEncoder.encode(to, "UTF-8")
                            + "&orientation=" + (TextUtils.isEmpty(orientation) ? "Up" : orientation)
                            + "&" + Env.agent().getCommonInfoWithoutAnd(), jpeg.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IO failure yields null, which onPostExecute treats like an answer with no
                    // text.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // A closing screen does not update its views or show the popup.
                if (isFinishing()) {
                    return;
                }
                dismissLoadingDialog();
                OCRResult parsed = YJson.getObj(result, OCRResult.class);
                // A null parse, a missing regions array and an empty one all count as no text
                // found. Each logs a stats event and shows the fail popup over the view, and
                // ocrResult stays null.
                if (parsed == null || parsed.getRegions() == null || parsed.getRegions().length == 0) {
                    Stats.doEventStatistics(Stats.StatsType.action, "newocr_reg_null");
                    new OcrFailPopupWindow(OCRTransActivity.this).showFailWindow(ocrTranslationView);
                    return;
                }
                ocrResult = result;
                showResult();
            }
        }.execute();
    }

    private void showResult() {
        // Both branches pass the picture's height, then its width, then 0.
        if (cbAR.isChecked()) {
            if (arResult == null) {
                arResult = YDVisionUtils.createARBitmap(ocrResult, picture);
            }
            ocrTranslationView.drawARResult(ocrResult, picture.getHeight(), picture.getWidth(), 0,
                    arResult.first, arResult.second);
        } else {
            ocrTranslationView.drawResult(ocrResult, picture.getHeight(), picture.getWidth(), 0);
        }
    }
}
