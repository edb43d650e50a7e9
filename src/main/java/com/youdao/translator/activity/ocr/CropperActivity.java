/*
 * Lets the user crop a photo in an embedded crop fragment, runs on-device OCR on the cropped
 * bitmap and opens the result screen with the recognized text. initControls adds the fragment
 * after a short delay, prepares the OCR engine with the chosen photo source language, and after
 * five seconds hides the language hint and may upload the input image. Confirm either shows the
 * language dialog or goes straight to startRecognition, which works on an AsyncTask and hands its
 * result to dispatchRecognitionResult on the UI thread. The shared bitmap and recognizing flag
 * decide when the bitmap may be recycled on back, destroy or a returned result.
 */
package com.youdao.translator.activity.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.youdao.cropper.YDCropFragment;
import com.youdao.ocr.common.OCREngine;
import com.youdao.ocr.utils.Util;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.common.http.uploader.FileUploader;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.view.TopBarView;
import com.youdao.ydmaterial.YDMaterialDialog;

import java.io.File;
import java.io.FileOutputStream;

public class CropperActivity extends BaseActivity implements View.OnClickListener, RecognitionManager.RecognitionCallback {

    /**
     * Extra key read from the launching intent and put back unchanged into the result intent on
     * back press.
     */
    public final static String FROM_KEY = "FROM";

    /**
     * Request code for the OCR result screen; onActivityResult finishes this screen only when
     * RESULT_OK comes back with this code.
     */
    private static final int OCR_CODE = 13;

    @ViewId(R.id.view_top_bar)
    private TopBarView topBarView;

    @ViewId(R.id.confirm)
    private ImageView ivConfirm;

    @ViewId(R.id.select_language_hint)
    private TextView selectHint;

    /**
     * Cropped image taken from the fragment on the background thread in startRecognition; recycled
     * on back, destroy or a successful return from the result screen.
     */
    private Bitmap bitmap;

    /**
     * True from the start of startRecognition until onPostExecute; while set, back and destroy
     * leave the bitmap alone because the background task may still be using it.
     */
    private boolean recognizing;

    private YDCropFragment fragment;

    private String fromType;

    @Override
    protected void initControls(Bundle savedInstanceState) {
        toolbar.setTitle("");
        // The layout is the library crop screen's too: show this screen's own controls and hide the
        // library's crop view and row, which nothing here handles.
        toolbar.setVisibility(View.VISIBLE);
        selectHint.setVisibility(View.VISIBLE);
        ivConfirm.setVisibility(View.VISIBLE);
        findViewById(R.id.CropImageView).setVisibility(View.GONE);
        findViewById(R.id.footer).setVisibility(View.GONE);
        topBarView.setActivity(this);
        topBarView.setMain(false);
        topBarView.setPhotoOCR(true);
        fromType = getIntent().getStringExtra(FROM_KEY);
        fragment = new YDCropFragment();
        fragment.setArguments(getIntent().getExtras());
        // Five seconds after setup, tries the optional upload of the input image and fades out the
        // language hint.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadFileService();
                selectHint.startAnimation(AnimationUtils.loadAnimation(CropperActivity.this, android.R.anim.fade_out));
                selectHint.setVisibility(View.GONE);
            }
        }, 5000);
        addCropFragment();
        OCREngine.getInstance().initOCREngineIfNeed();
        LanguageSelectData.getInstance();
        // The engine's recognition language follows the current photo source language selection.
        LanguageSelectData.setOCREngineLang(LanguageSelectData.getPhotoLangFrom());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cropper;
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected void setListeners() {
        toolbar.setOnMenuItemClickListener(this);
        ivConfirm.setOnClickListener(this);
    }

    /**
     * Shows the loading dialog, then adds the crop fragment 100 ms later on the main thread; the
     * fragment already carries the launching intent's extras as its arguments.
     */
    private void addCropFragment() {
        showLoadingDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment, fragment)
                        .commit();
            }
        }, 100);
    }

    private void uploadFileService() {
        // Uploads nothing unless Wi-Fi is available and the setting to save OCR pictures is on.
        if (!NetworkUtils.isWifiAvailable(this) || !PreferenceSetting.getInstance().isAllowSaveOcrpic()) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        Uri uri = bundle.getParcelable("input_uri");
        HttpRequester.uploadSavedFile(this, uri);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                Stats.doOCREventStatistics("click", "ocr_select_done", LanguageSelectData.getInstance().getPhotoDescType());
                // The preference defaults to true, so the language dialog shows on every confirm
                // until the user presses its don't-show-again button.
                boolean isShowSelectDialog = PreferenceUtils.getBoolean("cropper_lang_select", true);
                if (isShowSelectDialog) {
                    showLangTipDialog();
                } else {
                    startRecognition();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ocr_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_rotate:
                fragment.rotate();
                break;
            default:
                break;
        }
        // Rotation is handed to the crop fragment; the method returns false for every item.
        return false;
    }


    /**
     * The title shows source and target photo languages as "from->to"; both buttons start
     * recognition, and the negative one also clears the preference so later confirms skip the
     * dialog.
     */
    private void showLangTipDialog() {
        String title = String.format(getString(R.string.cropper_lang_title), LanguageSelectData.getPhotoLangFrom() + "->" + LanguageSelectData.getPhotoLangTo());
        YDMaterialDialog.createDefaultDialog(this, title, getString(R.string.cropper_lang_msg), getString(R.string.confirm), getString(R.string.no_longer_tip), new YDMaterialDialog.OnMaterialDialogListener() {
            @Override
            public void onPositiveBtnClick() {
                startRecognition();
            }

            @Override
            public void onNegativeBtnClick() {
                PreferenceUtils.putBoolean("cropper_lang_select", false);
                startRecognition();
            }
        });
    }

    private void startRecognition() {
        showLoadingDialog();
        // Confirm is disabled and recognizing set before the task starts so a second tap cannot
        // start another run; dispatchRecognitionResult enables the button again.
        ivConfirm.setClickable(false);
        recognizing = true;
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                bitmap = fragment.getCropperImage();
                // No crop means a null result, which dispatchRecognitionResult reports with the
                // recognize-null toast.
                if (bitmap == null) {
                    return null;
                }
                Object result = null;
                try {
                    File ocrBmp = PathUtils.tmpFile("ocr", ".jpg");
                    int ocrw = bitmap.getWidth();
                    int ocrh = bitmap.getHeight();
                    // The crop is also written as a full-quality JPEG temp file, which is the
                    // image sent with the OCR log.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(ocrBmp));
                    result = OCREngine.getInstance().doMitavikOCR(bitmap);
                    // The log goes up only with a non-null result and a network; on Wi-Fi always,
                    // otherwise only when the current millisecond count is divisible by 10, e.g. a
                    // time ending in 3450 uploads and one ending in 3451 does not.
                    if (null != result && Util.isNetworkAvailable(CropperActivity.this)
                            && (Util.isWifiConnected(CropperActivity.this) || 0L == System.currentTimeMillis() % 10)) {
                        String resultText = result.toString();
                        LanguageSelectData.getInstance();
                        FileUploader.uploadOCRLog(ocrBmp, resultText,
                                LanguageSelectData.getPhotoLangFrom(), ocrw, ocrh, Env.agent().keyFrom(), "photo");
                    }
                }catch (Throwable throwable) {
                    // result keeps whatever was set before the failure, so a failing log upload
                    // after a successful OCR still returns the recognized text.
                    throwable.printStackTrace();
                    bitmap.recycle();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Cleared on the UI thread before dispatch, so a later back or destroy may recycle
                // the bitmap.
                recognizing = false;
                dispatchRecognitionResult(result);
            }
        }.execute();
    }

    private void dispatchRecognitionResult(Object result) {
        dismissLoadingDialog();
        ivConfirm.setClickable(true);
        // A null result and empty text both count as failure: a failure event is logged, a toast
        // shown and no screen opened.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            Stats.doEventStatistics(Stats.StatsType.action, "oldocr_serve_fail");
            Toaster.toast(this,R.string.recognize_null);
            return;
        }
        Stats.doEventStatistics(Stats.StatsType.action, "oldocr_serve_success");
        // Started for OCR_CODE, so an OK return from the result screen finishes this one through
        // onActivityResult.
        IntentManager.startOCRResultActivity(this, result.toString(), null,
                LanguageSelectData.getPhotoLangFrom(),
                LanguageSelectData.getPhotoLangTo(), OCR_CODE);
    }

    @Override
    public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo mocrPrebuiltLayoutInfo) {

    }

    @Override
    public boolean onRecognitionProgress(int percentage, int warningCode) {
        return false;
    }

    @Override
    public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {

    }

    /**
     * Places the view over the whole window by adding it to the decor view, and does nothing when
     * the decor view is not a ViewGroup.
     */
    public void addViewInWindowTop(View view) {
        View decorView = getWindow().getDecorView();
        if (decorView instanceof ViewGroup) {
            ((ViewGroup) decorView).addView(view);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        topBarView.setSelectedLanguage(false);
    }

    @Override
    protected void onDestroy() {
        // The bitmap is not recycled while recognizing because the background task may still hold
        // it.
        if (bitmap != null && !recognizing) {
            bitmap.recycle();
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        dismissLoadingDialog();
        if (bitmap != null && !recognizing) {
            bitmap.recycle();
        }
        System.gc();
        // Back reports RESULT_OK, not a cancel, carrying the FROM_KEY value this screen was
        // started with.
        Intent data = new Intent();
        data.putExtra(FROM_KEY, fromType);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK return from the result screen finishes this one, passing that screen's data
        // on as this activity's result; any other result leaves the user on the crop screen.
        if (resultCode == Activity.RESULT_OK && requestCode == OCR_CODE) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            System.gc();
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
