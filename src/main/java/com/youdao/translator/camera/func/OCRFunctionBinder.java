/*
 * Overlays a hold-to-scan word lookup on a camera preview. While the bound button is held, preview
 * frames are cropped to the on-screen focus frame, binarized and handed to an OCRProcessor, whose
 * results come back through mOCRHandler. Only one frame is in recognition at a time: the preview
 * callback sets mIsOCRSkip after submitting a frame, and the handler clears it and re-registers
 * the callback when a result arrives. A newly recognized word triggers a beep and a dictionary
 * query whose answer fills the result view. Releasing the button stops scanning and checks the
 * focus box, which stops late results from updating the view.
 */
package com.youdao.translator.camera.func;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;

import com.youdao.common.ImgBinary;
import com.youdao.dict.model.QueryService;
import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.ocr.common.OCRResult;
import com.youdao.ocr.view.OCRResultView;
import com.youdao.ocr.view.OCRToastView;
import com.youdao.translator.R;
import com.youdao.translator.camera.PreviewManager;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.http.uploader.FileUploader;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.data.LanguageSelectData;

import java.io.File;
import java.io.FileOutputStream;

public class OCRFunctionBinder extends SimpleFunctionBinder {
    /**
     * True only between a button press and its release; while it is false the preview callback
     * does no OCR work and unregisters itself.
     */
    private boolean mIsOCR = false;
    private OCRProcessor mOCRProcessor;
    /**
     * Starts true, is cleared on press and on every result message, and is set again after each
     * submitted frame, so frames that arrive during recognition are dropped.
     */
    private boolean mIsOCRSkip = true;

    private OnOCRResultListener mOnOCRResultListener;
    private OnTransResultListener mOnTransResultListener;

    private ViewGroup mContainer;
    private View mSurfaceView;
    private View mContentView;

    private CheckBox mOCRFocus;
    private OCRResultView mOCRResult;
    private OCRToastView mOCRToast;

    private long mStartOCRTime;

    /**
     * Trimmed text of the last word looked up; a repeat of it gets no beep and no new query.
     */
    private String mLastWord = "";
    /**
     * Set asynchronously by the dictionary callback and reset on press; read on release to pick
     * which toast to show.
     */
    private boolean mHasResult = false;
    private AudioManager mAudioManager;
    private ToneGenerator mToneGenerator;

    private long ocrStamp;

    /**
     * Crop rectangle in camera frame pixels, computed lazily on press; null means it must be
     * recomputed, which the layout listener forces after the overlay's first layout.
     */
    private Rect mPreviewCropArea = new Rect();
    private Rect mPreviewFocusArea = new Rect();

    /**
     * Milliseconds; a release sooner than this after the press, with no result, shows the
     * too-short warning instead of the retry hint.
     */
    private final int OCR_DURATION_THRESHOLD = 1000;
    /**
     * Used both as the OCRProcessor request code and as the handler message what, so finished OCR
     * jobs arrive here as FLAG_OCR messages.
     */
    private final int FLAG_OCR = 0x40;

    /**
     * Decided for each submitted frame and read when that frame's result arrives, so the text log
     * follows the same network check as the frame image.
     */
    private boolean isNeedUploadLog = false;

    public OCRFunctionBinder(int uniqueToken, Handler handler, View view,
            PreviewManager previewManager, SurfaceView surfaceView) {
        super(uniqueToken, handler, view, previewManager);

        mSurfaceView = surfaceView;
        // The surface must already have a parent ViewGroup, because the overlay is later added to
        // that container.
        mContainer = (ViewGroup) mSurfaceView.getParent();
        mContentView = View.inflate(mContainer.getContext(), R.layout.view_ocr_word, null);
        mOCRResult = (OCRResultView) mContentView.findViewById(R.id.ocr_result_view);
        mOCRToast = (OCRToastView) mContentView.findViewById(R.id.ocr_toast_view);
        mOCRFocus = (CheckBox) mContentView.findViewById(R.id.ocr_focus);
        mAudioManager = (AudioManager) getFunctionView().getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setOnOCRResultListener(OnOCRResultListener onOCRResultListener) {
        mOnOCRResultListener = onOCRResultListener;
    }

    public void setOnTransResultListener(OnTransResultListener onTransResultListener) {
        mOnTransResultListener = onTransResultListener;
    }

    @Override
    public void attachFunction() {
        super.attachFunction();

        if (mContainer == null) {
            mContainer = (ViewGroup) mSurfaceView.getParent();
        }

        // Detaching the overlay from any earlier parent first lets attach run again, since addView
        // throws IllegalStateException for a child that still has a parent.
        if (mContentView.getParent() != null) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }

        // The overlay is sized from the container's current width and height, so the container
        // should already be laid out when this runs.
        mContentView.setLayoutParams(new ViewGroup.LayoutParams(mContainer.getWidth(),
                mContainer.getHeight()));
        mContainer.addView(mContentView);

        // After the first layout pass the listener removes itself and nulls both areas, so the
        // next press recomputes them from the focus frame's final on-screen position.
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN) {
                    mOCRFocus.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else{
                    mOCRFocus.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                mPreviewCropArea = null;
                mPreviewFocusArea = null;
            }
        });

        mOCRFocus.setVisibility(View.VISIBLE);
        mOCRResult.setVisibility(View.GONE);
        mOCRToast.setVisibility(View.INVISIBLE);
        mOCRFocus.setChecked(false);

        if (mView != null) {
            mView.setOnTouchListener(mOnTouchListener);
            mView.setBackgroundResource(R.drawable.btn_ocr_switcher);
            ((Button) mView).setText(R.string.ocr_switcher_off);
        }

        // A new processor is created and registered on every attach; detach unregisters its
        // listener.
        mOCRProcessor = OCRProcessor.newInstance(mView.getContext(), mOCRHandler,
                FLAG_OCR);
        mOCRProcessor.registerOCRListener();
    }

    @Override
    public void detachFunction() {
        super.detachFunction();

        if (mContainer != null) {
            mContainer.removeView(mContentView);
        }

        if (mPreviewManager != null) {
            mPreviewManager.unregisterPreviewCallback(getUniqueToken());
        }
        if (mView != null) {
            mView.setOnTouchListener(null);
            ((Button) mView).setText("");
        }

        // Clearing mIsOCR makes any preview frame still delivered unregister the callback instead
        // of running OCR.
        mIsOCR = false;
        if (mOCRProcessor != null) {
            mOCRProcessor.unregisterOCRListener();
        }
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /**
     * Maps the focus frame's on-screen bounds into camera frame pixels and then into focus
     * coordinates; when the preview size is unknown nothing is assigned and both areas keep their
     * current values.
     */
    private void initPreviewCropArea() {
        Camera.Size previewSize = mPreviewManager.getPreviewSize();

        if (previewSize != null) {
            // preview frames are rotated relative to the screen, so width and height swap
            int ph = previewSize.width;
            int pw = previewSize.height;
            Point surfaceSize = mPreviewManager.getSurfaceSize();
            Point surfacePos = mPreviewManager.getSurfaceScreenPosition();
            // Each scale converts surface pixels to frame pixels along one screen axis, using the
            // already swapped frame dimensions.
            float scaleX = (float) pw / surfaceSize.x;
            float scaleY = (float) ph / surfaceSize.y;
            int[] focusLoc = new int[2];
            mOCRFocus.getLocationOnScreen(focusLoc);
            // For example, a 1080-wide surface over a 1280x720 preview gives scaleX = 720 / 1080,
            // so a focus frame starting 270 px into the surface maps to x = 180.
            int x = (int) ((focusLoc[0] - surfacePos.x) * scaleX);
            int y = (int) ((focusLoc[1] - surfacePos.y) * scaleY);
            int w = (int) (mOCRFocus.getWidth() * scaleX);
            int h = (int) (mOCRFocus.getHeight() * scaleY);

            // Screen x and y trade places because the frame's horizontal axis runs along the
            // screen's vertical one; with a 1280-wide frame, a left of 320 then becomes 320 / 1280
            // * 2000 - 1000 = -500 in the focus area.
            mPreviewCropArea = new Rect(y, x, y + h, x + w);

            // map the crop area into the camera's -1000..1000 focus coordinate space
            mPreviewFocusArea = new Rect((int)((float) mPreviewCropArea.left / ph * 2000 - 1000),
                    (int)((float) mPreviewCropArea.top / pw * 2000 - 1000),
                    (int)((float) mPreviewCropArea.right / ph * 2000 - 1000),
                    (int)((float) mPreviewCropArea.bottom / pw * 2000 - 1000));
        }
    }

    /**
     * With a bitmap, saves it as a full-quality JPEG to a temp file; with result text, uploads the
     * temp file and text only on Wi-Fi or when the current millisecond count ends in 0. Each call
     * here passes one argument as null, so a single call does only one of the two, and any
     * exception is printed and swallowed so scanning continues.
     */
    private void uploadOCRLog(Bitmap bitmap,String result) {
        try {
            File ocrTmp = PathUtils.tmpFile("ocr", ".ocr");
            int ocrw = 0;
            int ocrh = 0;
            if(null != bitmap){
                ocrw = bitmap.getWidth();
                ocrh = bitmap.getHeight();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(ocrTmp));
            }
            if(null != result && NetworkUtils.isNetworkAvailable(getFunctionView().getContext()) && (NetworkUtils.isWifiAvailable(getFunctionView().getContext()) || 0 == System.currentTimeMillis() % 10)) {
                FileUploader.uploadOCRLog(ocrTmp, result, LanguageSelectData.getInstance().getOcrLangFrom(), ocrw,ocrh, Env.agent().keyFrom(), "ocr");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Release and cancel both end the scan; checking the focus box makes the
                    // handler ignore results that are still pending.
                    mIsOCR = false;

                    ((Button) mView).setText(R.string.ocr_switcher_off);
                    mView.setPressed(false);
                    mOCRFocus.setChecked(true);

                    mPreviewManager.cancelFocus();

                    if (mPreviewManager != null) {
                        mPreviewManager.unregisterPreviewCallback(getUniqueToken());
                    }

                    // Drops result messages already queued, so they cannot re-register the preview
                    // callback after release.
                    mOCRHandler.removeMessages(FLAG_OCR);

                    if (!mHasResult) {
                        // For example, a 600 ms press with no word found shows the warning, while
                        // a 1500 ms one shows the retry hint.
                        if (System.currentTimeMillis() - mStartOCRTime < OCR_DURATION_THRESHOLD) {
                            mOCRToast.showWarningToast(R.string.ocr_too_short);
                        } else {
                            mOCRToast.showNormalToast(R.string.ocr_retry_hint);
                        }
                    } else {
                        mOCRToast.showNormalToast(v.getResources().getString(R.string.word_has_been_locked));
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    LanguageSelectData.getInstance().setOCREngineLang();
                    if (mPreviewCropArea == null) {
                        initPreviewCropArea();
                    }

                    mIsOCR = true;
                    mIsOCRSkip = false;

                    ((Button) mView).setText(R.string.ocr_switcher_on);
                    mView.setPressed(true);
                    // Stops parent views from intercepting the gesture so the matching ACTION_UP
                    // reaches this listener.
                    mView.getParent().requestDisallowInterceptTouchEvent(true);
                    mOCRFocus.setChecked(false);

                    // Frames are requested only after autofocus reports back, whether or not it
                    // succeeded; 1000 is the highest weight a Camera.Area accepts.
                    mPreviewManager.startFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (mPreviewManager != null) {
                                mPreviewManager.registerPreviewCallback(getUniqueToken(), mPreviewCallback);
                            }
                        }
                    }, new Camera.Area(mPreviewFocusArea, 1000));

                    mHasResult = false;
                    mStartOCRTime = System.currentTimeMillis();
                    mOCRToast.showNormalToast(R.string.release_to_lock_word);

                    break;
                }
            }

            // Every event is consumed so this button also receives the release that ends the scan.
            return true;
        }
    };

    /**
     * Created with the default constructor, so it runs on the looper of the thread that builds the
     * binder, and the view updates below happen there.
     */
    Handler mOCRHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case FLAG_OCR:
                    // Every result message, even one with a null obj from a failed or empty
                    // recognition, clears the skip flag and re-registers the callback so the next
                    // frame is scanned.
                    mIsOCRSkip = false;
                    mPreviewManager.registerPreviewCallback(getUniqueToken(), mPreviewCallback);

                    // A checked focus box means the button was released, so late results are
                    // neither shown nor passed on.
                    if (msg.obj != null && !mOCRFocus.isChecked()) {
                        OCRResult ocrResult = (OCRResult) msg.obj;

                        // Only non-empty text that differs from the last word, compared after
                        // trimming, beeps and starts a lookup.
                        if (!TextUtils.isEmpty(ocrResult.getResult())
                                && (TextUtils.isEmpty(mLastWord) || !mLastWord.equals(ocrResult.getResult().trim()))) {
                            float maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                            float curVol = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                            // Volume follows the system stream as a percentage capped at 40; level
                            // 3 of 15 gives 20, while level 12 of 15 gives 80 and is capped to 40.
                            int volume = Math.min((int) (curVol / maxVol * 100), 40);

                            // The previous generator is released before a new one is made, so only
                            // one is held at a time.
                            if (mToneGenerator != null) {
                                mToneGenerator.release();
                            }
                            mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, volume);
                            mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);

                            mLastWord = ocrResult.getResult().trim();
                            if(isNeedUploadLog) {
                                uploadOCRLog(null, mLastWord);
                            }
                            QueryService.getInstance(mContainer.getContext()).execQueryWord(mLastWord,
                            LanguageSelectData.getOcrLangFrom(),
                            LanguageSelectData.getOcrLangTo(),
                                    new QueryService.QueryCallback() {
                                        @Override
                                        public void onResult(QueryService.QueryResult result) {
                                            if (result != null) {
                                                // translation is either a local dictionary entry or
                                                // plain text; blank text falls back to the source
                                                // text so the view always shows something.
                                                if (result.translation instanceof YDLocalDictEntity) {
                                                    mOCRResult.setContent((YDLocalDictEntity) result.translation);
                                                } else if (result.translation instanceof String){
                                                    String translation = (String) result.translation;
                                                    if (translation.trim().length() == 0) {
                                                        translation = result.srcText;
                                                    }
                                                    mOCRResult.setContent(result.srcText, translation);
                                                }

                                                mOCRResult.setVisibility(View.VISIBLE);
                                                // Set only here, after the asynchronous lookup, so a
                                                // release before the lookup answers still counts as
                                                // having no result.
                                                mHasResult = true;

                                                if (mOnTransResultListener != null) {
                                                    mOnTransResultListener.onTransResult(result);
                                                }
                                            }
                                        }
                                    });
                        }

                        // Called for every non-null result while unlocked, including repeats of
                        // the last word that skipped the lookup.
                        if (mOnOCRResultListener != null) {
                            mOnOCRResultListener.onOCRResult(ocrResult);
                        }
                    }

                    break;
            }
        }
    };

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A frame that arrives while scanning is off, or while an earlier frame is still being
            // recognized, unregisters the callback; the handler registers it again when the result
            // comes in.
            if (mOCRProcessor != null && mIsOCR && !mIsOCRSkip) {
                long time = System.currentTimeMillis();
                ocrStamp = time;

                boolean res;
                ImgBinary ocrTool = ImgBinary.getInstance();
                int z = 1, v = 1;
                Camera.Size previewSize = mPreviewManager.getPreviewSize();
                ocrTool.setImage(data, previewSize.width, previewSize.height, z, v);
                // Crops the raw frame to mPreviewCropArea and rotates it by the camera
                // orientation; a failed crop throws instead of submitting a bad frame.
                res = ocrTool.cropRotate(mPreviewCropArea.left, mPreviewCropArea.top, mPreviewCropArea.right, mPreviewCropArea.bottom, mPreviewManager.getCameraOrientation());
                if (!res) {
                    throw new RuntimeException("cannot crop ocr picture");
                }
                // After rotation the crop's width and height trade places, and the divisor keeps
                // the side taken from the crop height below 512. A 300x1200 crop gives bin = 1200
                // / 512 + 1 = 3 and a 400x100 target; a crop under 512 high gets bin 1, so
                // binDstWid equals binHei and no shrink is set.
                int binWid = mPreviewCropArea.width();
                int binHei = mPreviewCropArea.height();
                int bin = binHei / 512 + 1;
                int binDstWid = binHei / bin;
                int binDstHei = binWid / bin;

                if (binDstWid < binHei) {
                    ocrTool.setSmallSize(binDstWid, binDstHei);
                }

                ocrTool.setBinaryAlg(0, true);
                byte[] bmp = ocrTool.getBinaryBmp();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);

                // log over wifi, otherwise only for roughly one frame in ten
                if(NetworkUtils.isNetworkAvailable(getFunctionView().getContext()) && (NetworkUtils.isWifiAvailable(getFunctionView().getContext()) || 0 == System.currentTimeMillis() % 10)) {
                    isNeedUploadLog = true;
                    uploadOCRLog(bitmap,null);
                } else {
                    isNeedUploadLog = false;
                }

                Log.v("dur", "dur=" + (System.currentTimeMillis() - time));
                // Set before doOCR so no other frame is submitted until the handler clears it.
                mIsOCRSkip = true;
                mOCRProcessor.doOCR(bitmap, LanguageSelectData.getOcrLangFrom());
            } else {
                mPreviewManager.unregisterPreviewCallback(getUniqueToken());
            }
        }
    };

    /**
     * Receives each non-null OCR result that arrives while the focus box is unchecked.
     */
    interface OnOCRResultListener {
        void onOCRResult(OCRResult ocrResult);
    }

    /**
     * Receives the dictionary lookup result for each newly recognized word.
     */
    interface OnTransResultListener {
        void onTransResult(QueryService.QueryResult ocrResult);
    }
}
