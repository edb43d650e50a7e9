/*
 * Runs a press-and-hold camera OCR screen. While the switcher button is held, the camera
 * autofocuses and frames arrive at the main Handler as GET_PIX messages; CameraManager and
 * OCREngine both receive this Handler. Each frame becomes an OCR job queued on
 * UIOperateController, and its result comes back through operationFinish. A result found in the
 * local dictionary is looked up through QueryService, and OCRDictEventHandler shows the entry and
 * asks for the next pass by posting START_OCR. Releasing the button locks the camera so later
 * results are dropped. Surface callbacks open and close the camera, and onResume/onPause install
 * and remove the listeners.
 */
package com.youdao.ocr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.youdao.dict.model.DictRequest;
import com.youdao.dict.model.DictResponse;
import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.dict.queryserver.QueryEventHandler;
import com.youdao.dict.queryserver.QueryService;
import com.youdao.ocr.common.CameraManager;
import com.youdao.ocr.common.OCREngine;
import com.youdao.ocr.common.OCRJobRunnable;
import com.youdao.ocr.common.OCRResult;
import com.youdao.ocr.controller.UIOperateController;
import com.youdao.ocr.utils.UseTimeUtil;
import com.youdao.ocr.view.OCRResultView;
import com.youdao.ocr.view.OCRToastView;
import com.youdao.ocr.view.OcrPreviewFrameRectView;
import com.youdao.translator.R;
import com.youdao.translator.common.pronouncer.Pronouncer;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Utils;

import org.apache.http.HttpException;

/**
 * Gets surface lifecycle callbacks, UIOperateController results and the close button's clicks;
 * each arrives on the UI thread through its own callback.
 */
public class OCRFromCameraActivity extends Activity implements SurfaceHolder.Callback,
        UIOperateController.OperationFinishListener, View.OnClickListener {
    public static final String TAG = "Tesseract3OCRDemo";

    public static final int OCR_PHOTO_MAX_FILE_SIZE = 800;
    public static final String OCR_PHOTO_NAME = "ocrFile.jpg";
    public static final String OCR_PHOTO_PATH = "/Youdao/Dict/";

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
     * the camera at once and waiting for surfaceCreated.
     */
    private boolean hasSurface = false;

    private CheckBox focusView;
    OCRResultView resultView;

    private OcrPreviewFrameRectView mPreviewTestView;

    private View mMaskView;

    private Context mContext;

    /**
     * Message codes for mainHandler; only GET_PIX, START_OCR, CAMERA_ERROR and
     * ENABLE_FLASH_SWITCHER are acted on there, and the rest fall to the default branch.
     */
    public static final int GET_PICTURE = 100;
    public static final int GET_PIX = 101;
    public static final int START_OCR = 102;
    public static final int DRAW_SEL = 103;
    public static final int UPDATE_CAPTURE_LAYOUT = 104;
    public static final int PHOTO_TAKEN = 105;
    public static final int GO_PHOTO_BLOCK = 106;
    public static final int CAMERA_ERROR = 107;
    public static final int ENABLE_FLASH_SWITCHER = 108;

    private Handler mainHandler;

    private CheckBox mFlashSwitcher;

    private long mLastFlashSwitchTime;

    private Button mOCRSwitcher;

    /**
     * Set only when a dictionary entry is shown and cleared by startOCR; stopOCR reads it to pick
     * the release toast and statistics label.
     */
    private boolean mHasResult = false;
    /**
     * 1000毫秒内的长按视为无效
     */
    private final long MIN_OCR_TIME = 1000;
    /**
     * 开始识别的时间
     */
    private long mStartOCRTime;

    /**
     * Holds the onResume timestamp and is overwritten in onPause with the elapsed time before
     * reporting, so it is only a duration between onPause and the next onResume.
     */
    long appStartTime;

    /**
     * Each constant's name is the string passed as the "source" extra and later reported in the
     * ocr_begin statistic.
     */
    public enum Source {
        TRANSLATOR("translator"), WIDGET("widget"), QUICK("quick");

        private String name;

        Source(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * initCamera reads the "source" extra for statistics; a launch without it is reported as
     * "dict".
     */
    public static void startActivity(Context ct, Source source) {
        Intent it = new Intent(ct, OCRFromCameraActivity.class);
        it.putExtra("source", source.getName());
        ct.startActivity(it);
    }

    /**
     * CameraManager.Initialize must run before any CameraManager.get(), and runMainHandler must
     * run before initControls because initControls hands mainHandler to CameraManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.ocr);

        CameraManager.Initialize(this);

        mContext = this;

        // Engine init is queued only when the engine is not yet initialised; completion comes back
        // as OCR_INIT in operationFinish, which sets the flag so later launches skip this step.
        if (!OCREngine.getInstance().isOCREngineInitialed()) {
            // 8: 初始化OCR引擎
        	addCommand(UIOperateController.OCR_INIT, new UIOperateController.DictRunnable() {
                @Override
                public void run() {
                	OCREngine.getInstance().initOCREngine();
                }
            });
        }
        
        runMainHandler();

        initControls();

        hasSurface = false;

        queryServer = QueryService.getInstance();
        dictHandler = new OCRDictEventHandler();

        CameraManager.get().setLock(false);

        // The previous pronouncer listener is kept so onPause can put it back; onResume installs
        // this activity's listener in its place.
        oldPronounceListener = Pronouncer.getInstance().getListener();
        pronounceListener = new Pronouncer.WordPronouncerListener() {

            public void onPronounceOfflineDictFile(int dictFileResID) {
            }

            @Override
            public void onPronounceError(Exception e) {
                // An HttpException gives the no-network message; any other exception, and null,
                // gives the short failure message.
                if (e != null && e instanceof HttpException) {
                    ocrToastView.showWarningToast(R.string.load_speech_failed_no_network);
                } else {
                    ocrToastView.showWarningToast(R.string.load_speech_failed_short);
                }
            }

            @Override
            public void onDownloadFileStart(int dictFileResID) {
                ocrToastView.showNormalToast(R.string.loading_speech);
            }
        };
        mContext = this;
        
        Stats.doEventStatistics(Stats.StatsType.action, "ocr_open");
    }

    private QueryService queryServer;
    private OCRDictEventHandler dictHandler;
    private Pronouncer.WordPronouncerListener oldPronounceListener;
    private Pronouncer.WordPronouncerListener pronounceListener;

    OCRToastView ocrToastView;

    @Override
    protected void onDestroy() {
        // Only the query service reference is dropped here; camera and listeners are already
        // released in onPause.
        queryServer = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UseTimeUtil.startUse();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // With a live surface (resume after pause without surface loss) the camera opens now;
        // otherwise surfaceCreated will open it.
        if (hasSurface) {
            initCamera(mContext, surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
        Pronouncer.getInstance().setListener(pronounceListener);
        // Use the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        appStartTime = System.currentTimeMillis();

        addEventListener();

        // onPause removes any pending ENABLE_FLASH_SWITCHER message, so the switcher is re-enabled
        // here in case it was left disabled by switchFlash.
        enableFlashSwitcher();
    }

    private void initControls() {
        CameraManager.get().getScreenFramingRect(this);

        focusView = (CheckBox) findViewById(R.id.ocr_focus);
        ocrToastView = (OCRToastView) findViewById(R.id.ocr_toast_view);

        // 获取对焦框位置
        focusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older devices use the
                // deprecated name for the same removal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    focusView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    focusView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // 摄像头预览框
                Rect r = CameraManager.get().getScreenFramingRect(focusView.getContext());
                // 对焦框margin top
                int ho = r.top + (r.height() - focusView.getHeight()) / 2;
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) focusView
                        .getLayoutParams();
                m.setMargins(0, ho, 0, 0);
                focusView.setLayoutParams(m);
                // 设置点击吐丝位置
                int mo = ho - ocrToastView.getHeight()
                        - Utils.dip2px(focusView.getContext(), 10);
                ViewGroup.MarginLayoutParams mtm = (ViewGroup.MarginLayoutParams) ocrToastView
                        .getLayoutParams();
                mtm.setMargins(0, mo, 0, 0);
                ocrToastView.setLayoutParams(mtm);
            }
        });

        resultView = (OCRResultView) findViewById(R.id.ocr_result_view);

        mPreviewTestView = (OcrPreviewFrameRectView) findViewById(R.id.ocr_preview_test);
        // The preview-rectangle view stays hidden; GET_PIX still updates its rectangle.
        mPreviewTestView.setVisibility(View.GONE);

        CameraManager.get().setHandler(mainHandler);

        mFlashSwitcher = (CheckBox) findViewById(R.id.ocr_flash);
        // Any check change, including the reset in onPause, goes through switchFlash.
        mFlashSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchFlash();
            }
        });

        View closeBtn = findViewById(R.id.ocr_close);
        closeBtn.setOnClickListener(this);

        // Devices without flash keep the switcher disabled; enableFlashSwitcher applies the same
        // check, so it never turns it back on for them.
        if (!CameraManager.get().hasFlashFeature(mContext)) {
            mFlashSwitcher.setEnabled(false);
        }

        mOCRSwitcher = (Button) findViewById(R.id.ocr_switcher);
        // Press starts recognition and release stops it; returning false leaves the event
        // unconsumed, so the button keeps its normal touch handling.
        mOCRSwitcher.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mOCRSwitcher.setText(R.string.ocr_switcher_on);
                        startOCR();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        mOCRSwitcher.setText(R.string.ocr_switcher_off);
                        stopOCR();
                        break;
                    }
                }
                return false;
            }
        });

        mMaskView = findViewById(R.id.mask_view);
    }

    long lastAutoFocusTime;

    /**
     * Results are ignored while a photo is being taken. For OCR results, a locked camera (button
     * released) drops the result. A successful, non-empty result in the local dictionary clears
     * the autofocus count: the same word as last time starts the next pass at once, and a new word
     * plays the focus sound and is queried, with the next pass started by OCRDictEventHandler. In
     * every other case the next pass is posted only when the autofocus controller does not need a
     * focus request.
     */
    @Override
    public void operationFinish(int token, Object result) {
        if (CameraManager.get().isTakingPhoto()) {
            return;
        }

        switch (token) {
            // OCR识别任务完成
            case UIOperateController.OCR: {
                if (CameraManager.get().isLock()) {
                    break;
                }
                OCRResult ocrResult = (OCRResult) result;
                if (ocrResult != null && ocrResult.getResultType() == OCRResult.RESULT_TYPE.SUCESS
                        && !TextUtils.isEmpty(ocrResult.getResult())) {
                    if (ocrResult.isInLocalDict()) {
                        Stats.doEventStatistics("ocr", "LocalDictUse_OCR", "english", null, null,
                                ocrResult.getResult());
                        // 本地词库匹配到之后清除计数
                        CameraManager.get().getAutoFocusController().clearCount();
                        if (!TextUtils.isEmpty(lastWord) && lastWord.equals(ocrResult.getResult())) {
                            startNextOCR(0);
                        } else {
                            lastWord = ocrResult.getResult();
                            CameraManager.get().playSoundOnFocus();
                            queryServer.exec(new DictRequest(DictRequest.LOCAL_DICT_QUERY_TOKEN, lastWord), dictHandler);
                        }
                    } else if (!CameraManager.get().getAutoFocusController()
                            .needCallRequestAutoFocus()) {
                        startNextOCR(0);
                    }
                } else if (!CameraManager.get().getAutoFocusController().needCallRequestAutoFocus()) {
                    startNextOCR(0);
                }
                break;
            }
            // OCR引擎初始化完成
            case UIOperateController.OCR_INIT: {
                OCREngine.getInstance().setOCREngineInitialed(true);
                break;
            }
        }
    }

    /**
     * Listeners are keyed by token, so unregistering removes whatever is registered for OCR and
     * OCR_INIT; both are added in onResume and removed in onPause.
     */
    private void addEventListener() {
        UIOperateController.getInstance().registerListener(UIOperateController.OCR, this);
        UIOperateController.getInstance().registerListener(UIOperateController.OCR_INIT, this);
    }

    private void removeEventListener() {
        UIOperateController.getInstance().unRegisterListener(UIOperateController.OCR);
        UIOperateController.getInstance().unRegisterListener(UIOperateController.OCR_INIT);
    }

    private void addCommand(int commandID, UIOperateController.DictRunnable r) {
        UIOperateController.getInstance().addCommand(commandID, r);
    }

    /**
     * Receives local-dictionary lookups started in operationFinish.
     */
    private class OCRDictEventHandler implements QueryEventHandler {

        @Override
        public void beforeLoading(DictRequest request) {

        }

        /**
         * startNextOCR runs whether or not an entry came back, so a failed lookup still keeps the
         * recognition loop going.
         */
        @Override
        public void gotRenderEvent(DictRequest request, DictResponse response) {
            YDLocalDictEntity entity = (YDLocalDictEntity) response.result;
            if (entity != null) {
                resultView.setContent(entity);
                Stats.doEventStatistics(null, "ocr", "DictResult_OCR");
                resultView.setVisibility(View.VISIBLE);

                mHasResult = true;
            }
            startNextOCR(0);
        }
    }

    /**
     * The holder must be set before the driver is opened so the preview has a surface to draw on.
     */
    private void initCamera(Context ct, SurfaceHolder surfaceHolder) {
        if (CameraManager.get() != null) {
            setCameraSurfaceHolder(surfaceHolder);
            initCamera(ct);
        }

    }

    /**
     * A driver that fails to open, or any exception from restart or preview start, shows the
     * camera-failed toast and closes the activity.
     */
    private void initCamera(Context ct) {
        if (CameraManager.get() != null) {
            if (CameraManager.get().OpenDriver(ct)) {
                try {
                    CameraManager.get().cameraRestart();
                    CameraManager.get().startPreview();

                    String source = getIntent().getStringExtra("source");
                    if (source == null) {
                        source = "dict";
                    }
                    Stats.doEventStatistics("ocr", "ocr_begin", source);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.camera_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(this, R.string.camera_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Autofocus is cancelled and the preview stopped before the driver is closed; onPause and
     * surfaceDestroyed both call this.
     */
    private void stopCamera() {
        CameraManager.get().cancleAutoFocus();
        CameraManager.get().stopPreview();
        CameraManager.get().closeDriver();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a second surfaceCreated from opening the camera twice while a surface is
        // already in use.
        if (!hasSurface) {
            hasSurface = true;
            setCameraSurfaceHolder(holder);
            initCamera(mContext);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for a new surface instead of opening the
        // camera on the destroyed one.
        hasSurface = false;
        stopCamera();
    }

    private void setCameraSurfaceHolder(SurfaceHolder surfaceHolder) {
        if (surfaceHolder != null && CameraManager.get() != null) {
            CameraManager.get().SetSurfaceHolder(surfaceHolder);
        }
    }

    private void runMainHandler() {
        // Created in onCreate on the UI thread, so the handler runs its messages on the main
        // looper and can touch views directly.
        mainHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case GET_PIX: {
                        OCRJobRunnable ocrJob = new OCRJobRunnable();
                        // the camera hands a BMP file; the job reads a Bitmap
                        byte[] bmp = (byte[]) msg.obj;
                        ocrJob.setPara(BitmapFactory.decodeByteArray(bmp, 0, bmp.length));
                        // The decoded frame is handed to an OCR job on UIOperateController; its
                        // result returns under the OCR token in operationFinish.
                        addCommand(UIOperateController.OCR, ocrJob);
                        mPreviewTestView.setRect(CameraManager.get().getScreenFramingRect(mContext));
                        break;
                    }
                    case START_OCR: {
                        // START_OCR is the only path that starts the next recognition; stopOCR
                        // removes pending ones so none fire after release.
                        CameraManager.get().startOCR();
                        break;
                    }
                    case CAMERA_ERROR: {
                        // A camera error posted to this handler closes the activity.
                        finish();
                        break;
                    }
                    case ENABLE_FLASH_SWITCHER: {
                        enableFlashSwitcher();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
        // OCREngine gets the same handler, so engine messages use these same cases.
        OCREngine.getInstance().setMainHandler(mainHandler);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 延迟指定毫秒后开始下一次识别
     * 
     * @param delay
     */
    private void startNextOCR(int delay) {
        // A zero or negative delay posts at once; every call here passes 0.
        if (delay <= 0) {
            mainHandler.sendEmptyMessage(START_OCR);
        } else {
            mainHandler.sendEmptyMessageDelayed(START_OCR, delay);
        }
    }

    /**
     * Clears any earlier result, unlocks the camera so operationFinish accepts results again, and
     * records the press time that stopOCR compares against MIN_OCR_TIME.
     */
    private void startOCR() {
        resultView.setVisibility(View.INVISIBLE);
        mHasResult = false;

        focusView.setVisibility(View.VISIBLE);
        focusView.setChecked(false);
        mStartOCRTime = System.currentTimeMillis();

        CameraManager.get().setLock(false);
        CameraManager.get().callAutoFocus();
        hideMask();

        ocrToastView.showNormalToast(R.string.release_to_lock_word);
    }

    protected void onPause() {
        super.onPause();

        UseTimeUtil.endUse();
        // Unchecking a checked switcher calls switchFlash, which posts ENABLE_FLASH_SWITCHER; the
        // removeMessages at the end of this method drops that message.
        mFlashSwitcher.setChecked(false);
        stopCamera();
        Pronouncer.getInstance().setListener(oldPronounceListener);
        CameraManager.get().cancleAutoFocus();
        // statistics
        appStartTime = System.currentTimeMillis() - appStartTime;
        Stats.doTimingStatistics("ocr_avg_time", appStartTime);
        Stats.doEventStatistics("ocr", "ocr_close", null);

        removeEventListener();
        /**
         * 移除可能的enableFlashSwitcher事件
         */
        mainHandler.removeMessages(ENABLE_FLASH_SWITCHER);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        // Only the first back-key event closes the activity; auto-repeat events go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            handle = true;
        } else {
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

    String lastWord;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ocr_close: {
                Stats.doEventStatistics(Stats.StatsType.click, "ocr_close");
                finish();
                break;
            }
        }
    }

    /**
     * After a flash change the switcher is disabled and re-enabled 1000 ms later through
     * ENABLE_FLASH_SWITCHER, which blocks rapid toggling.
     */
    private void switchFlash() {
        CameraManager.get().setFlashMode(mFlashSwitcher.isChecked());

        Stats.doEventStatistics("ocr", mFlashSwitcher.isChecked() ? "OCR_LightOn" : "OCR_LightOff",
                null);

        mFlashSwitcher.setEnabled(false);
        mainHandler.sendEmptyMessageDelayed(ENABLE_FLASH_SWITCHER, 1000);
    }

    /**
     * Setting the lock first makes operationFinish drop any OCR result that arrives after release;
     * pending START_OCR messages are then removed so the loop stops.
     */
    private void stopOCR() {
        CameraManager.get().setLock(true);
        focusView.setChecked(true);
        mainHandler.removeMessages(START_OCR);
        CameraManager.get().stopOCR();

        CameraManager.get().cancleAutoFocus();
        // With no result, a press shorter than MIN_OCR_TIME counts as a tap; a longer one gets the
        // retry hint. With a result, the word is reported as locked.
        if (!mHasResult) {
            if ((System.currentTimeMillis() - mStartOCRTime) < MIN_OCR_TIME) {
                ocrToastView.showWarningToast(R.string.ocr_too_short);
                Stats.doEventStatistics("ocr", "OCR_ClickStartArea", null);
            } else {
                Stats.doEventStatistics("ocr", "OCR_PressStartArea", null);
                ocrToastView.showNormalToast(R.string.ocr_retry_hint);
            }

        } else {
            Stats.doEventStatistics("ocr", "OCR_PressStartArea", null);
            ocrToastView.showNormalToast(getString(R.string.word_has_been_locked));
        }
        Stats.doEventStatistics("ocr", "OCR_ReleaseStartArea", mHasResult ? "Result" : "NoResult");

        showMask();
    }

    private void enableFlashSwitcher() {
        if (CameraManager.get().hasFlashFeature(mContext)) {
            mFlashSwitcher.setEnabled(true);
        }
    }

    /**
     * Fades the mask in over 300 ms after the button is released.
     */
    private void showMask() {
        mMaskView.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(300);
        mMaskView.startAnimation(alphaAnimation);
    }

    /**
     * Fades the mask out over 300 ms when a press starts, uncovering the preview.
     */
    private void hideMask() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(300);
        mMaskView.startAnimation(alphaAnimation);
        mMaskView.setVisibility(View.INVISIBLE);
    }

}
