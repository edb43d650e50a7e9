/*
 * Runs a live camera OCR screen with a press-and-hold button, plus a separate photo flow. Pressing
 * the switcher sets a crop area from the focus box and starts recognition passes. Frames go
 * through mainHandler into UIOperateController command 7, and operationFinish sends each new word
 * to the local dictionary, an online service or the offline engine before scheduling the next pass
 * with START_OCR. Releasing the button locks the camera and stops the passes. startPreview and
 * stopPreview must alternate, guarded by isPreviewStarted, and they register and unregister the
 * listeners. The photo flow takes or picks an image, undoes its EXIF rotation and hands it to the
 * crop or emotion activity; when that activity returns, the same picker opens again.
 */
package com.youdao.translator.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.youdao.animation.YDAnimation;
import com.youdao.animation.nineoldandroids.animation.Animator;
import com.youdao.dict.model.DictRequest;
import com.youdao.dict.model.DictResponse;
import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.dict.queryserver.QueryEventHandler;
import com.youdao.dict.queryserver.QueryService;
import com.youdao.localtransengine.TransEngine;
import com.youdao.ocr.common.CameraManager;
import com.youdao.ocr.common.OCREngine;
import com.youdao.ocr.common.OCRJobRunnable;
import com.youdao.ocr.common.OCRResult;
import com.youdao.ocr.controller.UIOperateController;
import com.youdao.ocr.utils.UseTimeUtil;
import com.youdao.ocr.utils.Util;
import com.youdao.ocr.view.OCRResultView;
import com.youdao.ocr.view.OCRToastView;
import com.youdao.ocr.view.OcrPreviewFrameRectView;
import com.youdao.translator.R;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.common.http.uploader.FileUploader;
import com.youdao.translator.common.pronouncer.Pronouncer;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.common.utils.SDCardUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.data.FanyiField;
import com.youdao.translator.data.HttpResponseData;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.env.Env;
import com.youdao.translator.fragments.base.BaseFragment;
import com.youdao.translator.model.SelectionModel;
import com.youdao.translator.model.TranslateAResult;
import com.youdao.translator.ocr.CropperActivity;
import com.youdao.translator.utils.IntentManager;
import com.youdao.translator.utils.Toaster;
import com.youdao.translator.view.SelectionPopupWindow;
import com.youdao.translator.view.anim.AlphaInAnimator;
import com.youdao.translator.view.anim.AlphaOutAnimator;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpException;

/**
 * Acts as its own surface callback, its own UIOperateController listener for commands 7 and 8, and
 * the click listener for the two translation-mode labels.
 */
public class OCRFromCameraFragment extends BaseFragment implements SurfaceHolder.Callback,
		UIOperateController.OperationFinishListener, View.OnClickListener {

	@ViewId(R.id.ocr_result_view)
	private OCRResultView resultView;

	@ViewId(R.id.mask_view)
	private View mMaskView;

	@ViewId(R.id.ocr_preview_test)
	private OcrPreviewFrameRectView mPreviewTestView;
	
	@ViewId(R.id.ocr_toast_view)
	private OCRToastView ocrToastView;	
	
	@ViewId(R.id.ocr_focus)
	private CheckBox focusView;

	@ViewId(R.id.ocr_flash)
	private CheckBox mFlashSwitcher;
	
	@ViewId(R.id.ocr_switcher)
	private Button mOCRSwitcher;

	@ViewId(R.id.tv_emotion_trans)
	private TextView mTansEmotion;
	
	@ViewId(R.id.tv_text_trans)
	private TextView mTransText;

	private Handler mainHandler;// 主线程Handler，处理取图、开始识别和相机错误消息
	
	/**
	 * JPEG bytes of the last frame received through GET_PIX; they are decoded again for the log
	 * upload when a pass yields a new word.
	 */
	private byte[] mOCRBmp;
	
	/**
	 * Makes startCameraPreview and stopCameraPreview idempotent, so the camera is not opened twice
	 * or closed while already closed.
	 */
	private boolean isPreviewStarted;

	/**
	 * Set by startOCR and compared with MIN_OCR_TIME in stopOCR to tell a short tap from a real
	 * hold.
	 */
	private long mStartOCRTime;
	/**
	 * Request codes for startActivityForResult. Text and emotion flows use separate take and
	 * choose codes, and both flows share CROP_CODE for the returning crop or emotion activity.
	 */
	private static final int TAKE_PHOTO_CODE = 19;
	private static final int CROP_CODE = 21;
	private static final int CHOOSE_PHOTO_CODE = 17;
	private static final int TAKE_PHOTO_EMOTION_CODE=20;
	private static final int CHOOSE_PHOTO_EMOTION_CODE = 22;
	/**
	 * Static, so the capture target survives the fragment instance being recreated while the
	 * external camera app is in front.
	 */
	private static File photoFile;
	/**
	 * Holds the preview start time until stopPreview, which overwrites it with the elapsed
	 * milliseconds before reporting.
	 */
	private long appStartTime;
	private QueryService queryServer;
	private OCRDictEventHandler dictHandler;
	private boolean hasSurface = false;
	/**
	 * The last recognized word, stored trimmed. A pass that returns the same text skips the lookup
	 * and goes straight to the next pass.
	 */
	private String lastWord;
	/**
	 * Cleared on every press; set once a translation or dictionary entry is shown. stopOCR uses it
	 * to pick the release toast.
	 */
	private boolean mHasResult = false;
	/**
	 * A hold shorter than 1000 ms with no result counts as a tap and gets the "too short" warning.
	 */
	private final long MIN_OCR_TIME = 1000;
	/**
	 * Remembers which take or choose request started the photo flow, so a CROP_CODE return reopens
	 * the same mode (text or emotion).
	 */
	private int currentPhotoCode;
	/**
	 * The Pronouncer listener in place before this screen took over; stopPreview restores it.
	 */
	private Pronouncer.WordPronouncerListener oldPronounceListener;
	private Pronouncer.WordPronouncerListener pronounceListener;
	
	/**
	 * Static for the same reason as photoFile: it is written before launching the camera app and
	 * read in onActivityResult.
	 */
	private static Uri photoUri;

    // 消息相关
    public final static int GET_PIX = 101;
    /**
     * Only GET_PIX, START_OCR and CAMERA_ERROR have cases in mainHandler; the other codes fall to
     * its default branch.
     */
    public final static int START_OCR = 102;
    public final static int UPDATE_CAPTURE_LAYOUT = 104;
    public final static int PHOTO_TAKEN = 105;
    public final static int GO_PHOTO_BLOCK = 106;
    public final static int CAMERA_ERROR = 107;

	/**
	 * Defaults the photo mode to the text capture request, so a CROP_CODE return before any choice
	 * reopens text capture.
	 */
	public OCRFromCameraFragment() {
		currentPhotoCode = TAKE_PHOTO_CODE;
	}
	
	public static OCRFromCameraFragment newInstance() {
		return new OCRFromCameraFragment();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_ocr;
	}

	@Override
	protected void readIntent() {}

	/**
	 * Runs once per view creation. If the engine is not yet initialized, it queues the engine-init
	 * job as command 8, whose completion arrives in operationFinish and marks the engine
	 * initialized.
	 */
	@Override
	protected void initControls(Bundle savedInstanceState) {
		// 初始化相机
		CameraManager.Initialize(mActivity);
		if (!OCREngine.getInstance().isOCREngineInitialed()) {
			addCommand(8, new UIOperateController.DictRunnable() {
				@Override
				public void run() {
					OCREngine.getInstance().initOCREngine(mActivity);
				}
			});
		}
		// Must run before setHandler on the next line, because runMainHandler is what creates
		// mainHandler.
		runMainHandler();
		mPreviewTestView.setVisibility(View.GONE);
		CameraManager.get().setHandler(mainHandler);

		if (!CameraManager.get().hasFlashFeature(mActivity)) {
			mFlashSwitcher.setEnabled(false);
		}

		hasSurface = false;
		queryServer = QueryService.getInstance();
		dictHandler = new OCRDictEventHandler();
		// Starts unlocked, so results are not discarded by the isLock check in operationFinish.
		CameraManager.get().setLock(false);
		// Saved before it is replaced, because startPreview installs pronounceListener and
		// stopPreview puts this one back.
		oldPronounceListener = Pronouncer.getInstance().getListener();
		pronounceListener = new Pronouncer.WordPronouncerListener() {

			@Override
			public void onDownloadFileStart(int script) {
				ocrToastView.showNormalToast(R.string.loading_speech);
			}

			@Override
			public void onPronounceError(Exception e) {
				// instanceof is already false for null, so only HttpException errors get the
				// no-network message.
				if (e != null && e instanceof HttpException) {
					ocrToastView.showWarningToast(R.string.load_speech_failed_no_network);
				} else {
					ocrToastView.showWarningToast(R.string.load_speech_failed_short);
				}
			}

			@Override
			public void onPronounceOfflineDictFile(int script) {}
		};

		Stats.doEventStatistics(Stats.StatsType.action, "ocr_open");
	
	}

	@Override
	protected void setListeners() {
		mTansEmotion.setOnClickListener(this);
		mTransText.setOnClickListener(this);
		rootView.findViewById(R.id.lv_preview).setOnClickListener(this);
		mFlashSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switchFlash();
			}
		});

		// Returns false so the button still gets its normal touch handling. Press starts
		// recognition and release stops it, whatever happens to the other listeners.
		mOCRSwitcher.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mOCRSwitcher.setText(R.string.ocr_switcher_on);
						// The crop area is recomputed on every press from the current focus-box
						// layout, mapped into preview pixels by getPreviewCropArea.
						CameraManager.get().setCameraCropArea(getPreviewCropArea());
						startOCR();
						Stats.doOCREventStatistics("action", "ocr_PressStarArea", LanguageSelectData.getInstance().getOCRDescType());
						break;
					case MotionEvent.ACTION_UP:
						mOCRSwitcher.setText(R.string.ocr_switcher_off);
						stopOCR();
						Stats.doOCREventStatistics("action", "ocr_ReleaseStarArea", LanguageSelectData.getInstance().getOCRDescType());
						break;
					default:
						break;
				}
				return false;
			}
		});
	}
	
	@Override
	public void onDestroy() {
		queryServer = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers for commands 7 and 8 again and re-enables the flash switch, because
		// stopPreview removed the listeners.
		addListener();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Public entry points used from outside; they only act when the preview is in the opposite
	 * state.
	 */
	public void startCameraPreview() {
		if(!isPreviewStarted)
			startPreview();
	}

	public void stopCameraPreview() {
		if(isPreviewStarted)
			stopPreview();
	}

	private void updateSurfaceViewParams(SurfaceView sv) {
		ViewGroup.LayoutParams lp = sv.getLayoutParams();
		// The width is left to the layout; only the height is set to the value CameraManager
		// computes for this activity.
		lp.height = CameraManager.get().getSurfaceViewHeight(mActivity);
		sv.setLayoutParams(lp);
	}

	private void startPreview() {
		// Set first, so the guard in startCameraPreview holds even if a step below throws.
		isPreviewStarted = true;
		UseTimeUtil.startUse();
		SurfaceView surfaceView = (SurfaceView) mActivity.findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// Opens the camera on the existing holder right away. The callback added next handles a
		// surface that is created later.
		initCamera(mActivity, surfaceHolder);
		surfaceHolder.addCallback(this);

		Pronouncer.getInstance().setListener(pronounceListener);
		mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		appStartTime = System.currentTimeMillis();
		addListener();
		hideMask();
		// The overlay layout only runs when CameraManager reports a camera; without one the
		// surface size and focus box are left as inflated.
		if (CameraManager.get().isCameraExit()) {
			updateSurfaceViewParams(surfaceView);
			// One-shot layout listener: it removes itself on first call because it needs the real
			// focus-box and toast heights, which are only known after layout. The API 16 split
			// picks the non-deprecated removal method.
			focusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						focusView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						focusView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					Rect screenFrameRect = CameraManager.get().getScreenFramingRect(focusView.getContext());
					// Centers the focus box vertically inside the framing rect. For example, top
					// 300, rect height 400 and box height 200 give a margin of 300 + (400 - 200) /
					// 2 = 400.
					int focusViewMarginTop = screenFrameRect.top + (screenFrameRect.height() - focusView.getHeight()) / 2;
					ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) focusView.getLayoutParams());
					lp.setMargins(0, focusViewMarginTop, 0, 0);
					focusView.setLayoutParams(lp);
					
					// Places the toast just above the focus box: box margin minus the toast height
					// minus 10 dp.
					int toastViewMarginTop = focusViewMarginTop - ocrToastView.getHeight() - Utils.dip2px(focusView.getContext(), 10);
					lp = ((ViewGroup.MarginLayoutParams) ocrToastView.getLayoutParams());
					lp.setMargins(0, toastViewMarginTop, 0, 0);
					ocrToastView.setLayoutParams(lp);
				}
			});
		}
	}

	private void stopPreview() {
		isPreviewStarted = false;
		UseTimeUtil.endUse();
		// Unchecking fires the flash listener, which calls switchFlash to turn the flash off. This
		// has to happen before stopCamera closes the driver.
		mFlashSwitcher.setChecked(false);
		stopCamera();
		Pronouncer.getInstance().setListener(oldPronounceListener);
		CameraManager.get().cancleAutoFocus();
		// Turns the stored start timestamp into a duration for the timing statistic.
		appStartTime = System.currentTimeMillis() - appStartTime;
		Stats.doTimingStatistics("ocr_avg_time", appStartTime);
		Stats.doEventStatistics("ocr", "ocr_close", null);
		// After this, recognition results for commands 7 and 8 no longer reach this fragment until
		// addListener runs again.
		removeEventListener();
		showMask();
	}

	private void addListener() {
		addEventListener();
		enableFlashSwitcher();
	}

	@Override
	public void operationFinish(int command, Object bundle) {
		// Any result that arrives while a photo is being taken is dropped, for both commands.
		if(CameraManager.get().isTakingPhoto())
			return;
		// Command 7 is one finished OCR pass; command 8 is the engine-init job queued in
		// initControls.
		if (command == 7) {
			// stopOCR sets the lock on release, so passes still in flight after release are
			// ignored and schedule no further pass.
			if (CameraManager.get().isLock()) {
				return;
			}
			OCRResult result = (OCRResult) bundle;
			// A usable pass needs a non-null result, the success type and non-empty text; anything
			// else goes to the else branch below.
			if (result != null && result.getResultType() == OCRResult.RESULT_TYPE.SUCESS && !TextUtils.isEmpty(result.getResult())) {
				Stats.doEventStatistics("ocr", "LocalDictUse_OCR", LanguageSelectData.getInstance().getOCRFromLangAbbr(), null, null, result.getResult());
				CameraManager.get().getAutoFocusController().clearCount();
				// The stored word is trimmed but the comparison uses the raw text; an unchanged
				// word skips the lookup and the upload.
				if (TextUtils.isEmpty(lastWord) || !lastWord.equals(result.getResult())) {
					lastWord = result.getResult().trim();
					CameraManager.get().playSoundOnFocus();
					// Re-encodes the frame at JPEG quality 100 into a temp file and uploads it
					// with the word and frame size. Any failure is printed and the lookup still
					// goes ahead.
					if(mOCRBmp != null) {
			        	try {
			        		File ocrTmp = PathUtils.tmpFile("ocr", ".jpg");
							Bitmap bmp = BitmapFactory.decodeByteArray(mOCRBmp, 0, mOCRBmp.length);
							int ocrw = bmp.getWidth();
							int ocrh = bmp.getHeight();
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(ocrTmp));
							bmp.recycle();
							// On Wi-Fi every new word is uploaded. On other networks only when the
							// current millisecond is divisible by 10, which is about one word in
							// ten.
							if (Util.isNetworkAvailable(getActivity()) && (Util.isWifiConnected(getActivity()) || 0 == System.currentTimeMillis() % 10)) {
								FileUploader.uploadOCRLog(ocrTmp, lastWord, LanguageSelectData.getOcrLangFrom(), ocrw, ocrh, Env.agent().keyFrom(), "ocr");
							}
			        	} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					String fromLang = LanguageSelectData.getOcrLangFrom();
					String toLang = LanguageSelectData.getOcrLangTo();
					// Routing: the pair SUPPORT_ARRAY[1] to [0] uses the local dictionary even
					// offline. The reverse pair uses the online dictionary API, and any other pair
					// uses queryTranslateA. With no network, the offline engine is tried if the
					// pair is supported; otherwise the no-network message is shown.
					if (fromLang.equals(LanguageSelectData.SUPPORT_ARRAY[1]) && toLang.equals(LanguageSelectData.SUPPORT_ARRAY[0])) {
						// 查询本地词典
						DictRequest dictRequest = new DictRequest(1, lastWord);
						queryServer.exec(dictRequest, dictHandler);
					} else if (NetworkUtils.isNetworkAvailable(mActivity)) {
						// 在线翻译
						if (toLang.equals(LanguageSelectData.SUPPORT_ARRAY[1])
								&& fromLang.equals(LanguageSelectData.SUPPORT_ARRAY[0])) {
							queryServer(lastWord, fromLang, toLang);
						} else {
							queryTranslateA(lastWord);
						}
					} else if (Utils.isYDServiceSupport(fromLang, toLang)) {
						// 本地翻译
						String selectStr = Utils.getCurSelectByLangs(fromLang, toLang);
						// The engine is initialized for this language pair on every word. A
						// non-zero return shows the no-network message instead of translating.
						int res = TransEngine.instance().init(PathUtils.transDataPath(), selectStr);
						if (res == 0) {
							// Runs trans off the UI thread; onPostExecute then runs on the UI
							// thread, where setTransResult may touch views and schedule the next
							// pass.
							new AsyncTask<Void, Void, String>() {
								@Override
								protected String doInBackground(Void... params) {
									String result = TransEngine.instance().trans(lastWord);
									return result;
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									setTransResult(lastWord, result);
								}
							}.execute();
							Stats.doQueryStatistics(Stats.StatsType.action, "basic_local", lastWord, TransEngine.getLocalPkgDir(selectStr));
						} else {
							setResult(lastWord, getString(R.string.error_no_network));
						}
					} else {
						setResult(lastWord, getString(R.string.error_no_network));
					}
				} else {
					// The same word as last time: skip the lookup and ask for the next pass
					// immediately.
					startNextOCR(0);
				}
			} else {
				// On a failed pass, the next pass starts only when the autofocus controller does
				// not want a refocus first.
				if (!CameraManager.get().getAutoFocusController().needCallRequestAutoFocus()) {
					startNextOCR(0);
				}
			}
		} else if (command == 8) {
			// Marks the engine ready and applies the OCR language setting once initialization has
			// finished.
			OCREngine.getInstance().setOCREngineInitialed(true);
			LanguageSelectData.setOCREngineLang();
		}
	}
	
	/**
	 * Calls the dictionary API on a new thread, then posts back to resultView so setTransResult
	 * runs on the UI thread. A response with no fanyi field only schedules the next pass.
	 */
	private void queryServer(final String text, final String fromLang, final String toLang) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String curSelect = Utils.getCurSelectByLangs(fromLang, toLang);
					String selection = LanguageSelectData.getInstance().getTransTypeForNet(curSelect);
					Stats.doQueryStatistics(Stats.StatsType.action, "basic_online", text, selection);
					final HttpResponseData data = HttpRequester.requestDictApi(text, "json", true, selection);
					// View.post hands the runnable to the UI thread, where the view and
					// mainHandler calls below are allowed.
					resultView.post(new Runnable() {
						
						@Override
						public void run() {
							if (data != null) {
								FanyiField fanyi = data.getFanyi();
								if (fanyi == null) {
									startNextOCR(0);
								} else {
									setTransResult(fanyi.getOrg(), fanyi.getTrans());
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Both statistics are recorded before the request, so they count attempts, not successes.
	 */
	private void queryTranslateA(final String text) {
		final String langFrom = LanguageSelectData.getInstance().getOCRFromLangAbbr();
		final String langTo = LanguageSelectData.getInstance().getOCRToLangAbbr();
		Stats.doTransEventStatistics("text_trans", langFrom + "_to_" + langTo, "online");
		Stats.doQueryStatistics(Stats.StatsType.action, "bing_online", text, langFrom + "_to_" + langTo);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final TranslateAResult result = HttpRequester.requestTranslateA(text, langFrom, langTo);
					resultView.post(new Runnable() {
						@Override
						public void run() {
							if (result != null) {
								setTransResult(result.getQuery(), result.getData());
							} else {
								startNextOCR(0);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// startNextOCR only sends a message to mainHandler, so calling it from this
					// worker thread is allowed.
					startNextOCR(0);
				}
			}
		}).start();
	}
	
	/**
	 * Shows the pair only when both strings are non-empty. The next pass is scheduled either way,
	 * keeping the recognition loop going after an empty translation.
	 */
	private void setTransResult(final String word, final String trans) {
		if (!TextUtils.isEmpty(word) && !TextUtils.isEmpty(trans)) {
			setResult(word, trans);
			Stats.doEventStatistics((String) null, "ocr", "DictResult_OCR");
			mHasResult = true;
		}
		startNextOCR(0);
	}
	
	private void setResult(String word, String trans) {
		// Returns only when both strings are empty; the error paths pass the word with an error
		// text, so those are shown.
		if (TextUtils.isEmpty(word) && TextUtils.isEmpty(trans)) {
			return;
		}
		// The focus box is checked on release, so a result that arrives after the user lets go is
		// not displayed.
		if (focusView != null && !focusView.isChecked()) {
			resultView.setVisibility(View.VISIBLE);
			resultView.setContent(word, trans);
		}
	}

	/**
	 * Unregistering is by command id alone, so removeEventListener clears whatever listener holds
	 * ids 7 and 8.
	 */
	private void addEventListener() {
		UIOperateController.getInstance().registerListener(7, this);
		UIOperateController.getInstance().registerListener(8, this);
	}

	private void removeEventListener() {
		UIOperateController.getInstance().unRegisterListener(7);
		UIOperateController.getInstance().unRegisterListener(8);
	}

	private void addCommand(int cmdID, UIOperateController.DictRunnable r) {
		UIOperateController.getInstance().addCommand(cmdID, r);
	}


	/**
	 * Receives local dictionary results for the query sent in operationFinish; only gotRenderEvent
	 * acts.
	 */
	private class OCRDictEventHandler implements QueryEventHandler {
		
		
		public void beforeLoading(DictRequest request) {
		}

		public void gotRenderEvent(DictRequest request, DictResponse response) {
			YDLocalDictEntity result = (YDLocalDictEntity) response.result;
			if (result != null && (!TextUtils.isEmpty(result.word)
					|| !(result.translations == null || result.translations.size() == 0))) {
				// A dictionary hit is shown only while the focus box is unchecked, that is, before
				// the button is released. The next pass is scheduled on a hit and on a miss alike.
				if (!focusView.isChecked()) {
					resultView.setContent(result);
					Stats.doEventStatistics((String) null, "ocr", "DictResult_OCR");
					resultView.setVisibility(View.VISIBLE);
					mHasResult = true;
				}
				startNextOCR(0);
			} else {
				startNextOCR(0);
			}
		}
	}

	/**
	 * Sets the holder before opening, so the preview has a surface to draw on. Nothing happens
	 * when CameraManager has no instance.
	 */
	private void initCamera(Context ct, SurfaceHolder surfaceHolder) {
		if (CameraManager.get() != null) {
			setCameraSurfaceHolder(surfaceHolder);
			initCamera(ct);
		}
	}

	private void initCamera(Context ct) {
		if (CameraManager.get() != null) {
			// A false return from OpenDriver and an exception while restarting or starting the
			// preview both end in the same camera-failed toast.
			if (CameraManager.get().OpenDriver(ct)) {
				try {
					CameraManager.get().cameraRestart();
					CameraManager.get().startPreview();
					Stats.doEventStatistics("ocr", "ocr_begin", "translator");
				} catch (Exception e) {
					Toaster.toast(mActivity, R.string.camera_failed);
				}
			} else {
				Toaster.toast(mActivity, R.string.camera_failed);
			}
		}
	}

	/**
	 * Cancels autofocus and stops the preview before closing the driver, so no callback is pending
	 * on a closed camera.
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
		// hasSurface ensures the camera is opened only once per created surface; surfaceDestroyed
		// clears it.
		if (!hasSurface) {
			hasSurface = true;
			setCameraSurfaceHolder(holder);
			initCamera(mActivity);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// When the surface goes away the camera is closed, independent of isPreviewStarted.
		hasSurface = false;
		stopCamera();
	}
	
	private void setCameraSurfaceHolder(SurfaceHolder surfaceHolder) {
		if (surfaceHolder != null) {
			if (CameraManager.get() != null) {
				CameraManager.get().SetSurfaceHolder(surfaceHolder);
			}
		}
	}
	
	/**
	 * Creates the handler on the calling thread (the UI thread here, from initControls) and shares
	 * it with OCREngine; CameraManager gets the same handler in initControls.
	 */
	private void runMainHandler() {
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Stores the frame bytes and queues a decoded bitmap as an OCR job under
					// command 7. Its result returns through operationFinish.
					case GET_PIX: {
						mOCRBmp = (byte[]) msg.obj;
						Bitmap bitmap = BitmapFactory.decodeByteArray(mOCRBmp, 0, mOCRBmp.length);
						OCRJobRunnable ocrJob = new OCRJobRunnable();
						ocrJob.setPara(bitmap);
						addCommand(7, ocrJob);	
						// The framing rect is passed to the preview test view, which initControls
						// hides.
						mPreviewTestView.setRect(CameraManager.get().getScreenFramingRect(mActivity));
					}
					break;
					// Each START_OCR asks CameraManager for another recognition pass; startNextOCR
					// sends this message.
					case START_OCR: {
						CameraManager.get().startOCR();
					}
					break;
					case CAMERA_ERROR: {
						Toaster.toast(mActivity, R.string.camera_failed);
					}
					break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		};
		OCREngine.getInstance().setMainHandler(mainHandler);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * A delay of zero or less sends the message at once; a positive delay is in milliseconds. All
	 * callers here pass 0.
	 */
	private void startNextOCR(int delayMills) {
		if (delayMills <= 0) {
			mainHandler.sendEmptyMessage(START_OCR);
		} else {
			mainHandler.sendEmptyMessageDelayed(START_OCR, delayMills);
		}
	}

	/**
	 * Called on button press: it hides the old result, unchecks the focus box so results display,
	 * unlocks the camera and triggers autofocus.
	 */
	private void startOCR() {
		resultView.setVisibility(View.INVISIBLE);
		mHasResult = false;

		focusView.setVisibility(View.VISIBLE);
		focusView.setChecked(false);
		mStartOCRTime = System.currentTimeMillis();
		CameraManager.get().setLock(false);
		CameraManager.get().callAutoFocus();
		ocrToastView.showNormalToast(R.string.release_to_lock_word);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.tv_emotion_trans:
				showEmotionTransOption();
				
				break;
			case R.id.tv_text_trans:
				showTextTransOption();
				break;
		}
	}

	/**
	 * Only RESULT_OK returns are handled. A cancelled picker or camera leaves photoUri as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case CHOOSE_PHOTO_CODE:
					
					// The picked image URI is replaced by a rotated temp-file URI when EXIF says
					// it needs rotating, or by null if reading it fails.
					photoUri = adjustPhotoRotatedUri(data.getData());
					startCrop(photoUri, "picture");
					break;
				case TAKE_PHOTO_CODE:
					if (photoUri == null) {
						Toaster.toast(mActivity, R.string.photo_error);
						break;
					}
					photoUri = adjustPhotoRotatedUri(photoUri);
					startCrop(photoUri, "photo");
					break;
				case CROP_CODE :
					// When the crop or emotion activity finishes, its FROM extra says which source
					// to reopen: "photo" restarts capture, "picture" restarts the gallery. Both
					// use currentPhotoCode and run 500 ms later.
					final String fromType = data != null ? data.getStringExtra("FROM") : null;
					if (data != null && fromType != null) {
						if (fromType.equals("photo")) {
							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									takePhoto(currentPhotoCode);
								}
							}, 500);
						} else if (fromType.equals("picture")) {
							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									choosePicture(currentPhotoCode);
								}
							}, 500);
						}
					}
					break;
					
				// Emotion requests skip the cropper and go straight to the emotion activity, which
				// also returns under CROP_CODE with the same FROM value.
				case CHOOSE_PHOTO_EMOTION_CODE:
					photoUri = adjustPhotoRotatedUri(data.getData());
					IntentManager.startEmotionTransActivity(this, photoUri, CROP_CODE, "picture");
					break;
					
				case TAKE_PHOTO_EMOTION_CODE:
					if (photoUri == null) {
						Toaster.toast(mActivity, R.string.photo_error);
						break;
					}
					photoUri = adjustPhotoRotatedUri(photoUri);
					IntentManager.startEmotionTransActivity(this, photoUri, CROP_CODE, "photo");
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Items map by position: 0 takes a photo and 1 picks from the album, both with the emotion
	 * request codes.
	 */
	public void showEmotionTransOption() { 
		SelectionModel model = new SelectionModel();
		model.addItem(R.drawable.ic_portrait, getString(R.string.take_photo));
		model.addItem(R.drawable.ic_album, getString(R.string.pick_photo));
		SelectionPopupWindow popup = new SelectionPopupWindow(mActivity, model, new SelectionPopupWindow.OnSelectionItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				super.onItemClick(adapterView, view, position, id);
				switch (position) {
					case 0:
						takePhoto(TAKE_PHOTO_EMOTION_CODE);
						break;
					case 1:
						choosePicture(CHOOSE_PHOTO_EMOTION_CODE);
						break;
				}
			}
		});

		popup.setPopupWidth(Utils.dip2px(mActivity, 196));
		int offY = Utils.dip2px(mActivity, 24);
		// The x offset is relative to the switcher's left edge inside its parent, so subtracting
		// getLeft puts the popup's left edge 5 dp from the parent's left.
		popup.showAsDropDown(mOCRSwitcher, Utils.dip2px(mActivity, 5) - mOCRSwitcher.getLeft(), offY);
	}

	public void showTextTransOption() {
		SelectionModel model = new SelectionModel();
		model.addItem(R.drawable.ic_text, getString(R.string.take_photo));
		model.addItem(R.drawable.ic_album, getString(R.string.pick_photo));
		SelectionPopupWindow popup = new SelectionPopupWindow(mActivity, model, new SelectionPopupWindow.OnSelectionItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				super.onItemClick(adapterView, view, position, id);
				switch (position) {
					case 0:
						Stats.doEventStatistics(Stats.StatsType.click,"ocr_photo_open");
						takePhoto(TAKE_PHOTO_CODE);
						break;
					case 1:
						Stats.doEventStatistics(Stats.StatsType.click,"ocr_photo_open");
						choosePicture(CHOOSE_PHOTO_CODE);
						break;
				}
			}
		});

		popup.setPopupWidth(Utils.dip2px(mActivity, 196));
		int offY = Utils.dip2px(mActivity, 24);
		// Mask width minus 201 dp gives the popup's left edge, so with its 196 dp width the right
		// edge sits 5 dp inside the mask's right edge.
		popup.showAsDropDown(mOCRSwitcher, mMaskView.getWidth() - Utils.dip2px(mActivity, 201) - mOCRSwitcher.getLeft(), offY);
	}
	
	/**
	 * Stops the preview and closes the camera, then launches the gallery picker 300 ms later using
	 * the code stored in currentPhotoCode.
	 */
	private void choosePicture(int requestCode) {
		currentPhotoCode = requestCode;
		stopPreview();
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction("android.intent.action.GET_CONTENT");
				startActivityForResult(intent, currentPhotoCode);
			}
		}, 300);
	}
	
	
	/**
	 * Each call creates a new temp file and replaces the static photoFile; the camera app writes
	 * the capture there through EXTRA_OUTPUT.
	 */
	private Uri generatePhotoUri() {
		photoFile = PathUtils.tmpFile("photo_tmp", ".jpg");
		return Uri.fromFile(photoFile);
	}
	
	/**
	 * Same pattern as choosePicture. Without external storage it only shows a toast; the preview
	 * stays stopped and no activity starts.
	 */
	private void takePhoto(int requestCode) {
		currentPhotoCode = requestCode;
		stopPreview();
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!SDCardUtils.isSDCardExist()) {
					Toaster.toast(mActivity, R.string.sdcard_exits);
				} else {
					photoUri = generatePhotoUri();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera-facing extra is added only for the emotion capture; text capture
					// leaves the choice to the camera app.
					if (currentPhotoCode == TAKE_PHOTO_EMOTION_CODE) {
						intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				
					startActivityForResult(intent, currentPhotoCode);
				}
			}
		}, 300);
	}

	/**
	 * Passes the source tag as FROM and the image as input_uri. onActivityResult reads FROM back
	 * when CROP_CODE returns.
	 */
	private void startCrop(final Uri uri, final String from) {
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(mActivity, CropperActivity.class);
				Bundle extra = new Bundle();
				extra.putString("FROM", from);
				extra.putParcelable("input_uri", uri);
				intent.putExtras(extra);
				startActivityForResult(intent, CROP_CODE);
			}
		}, 300);
	}
	
	
	/**
	 * Applies the checkbox state to the camera and briefly disables the switch;
	 * enableFlashSwitcher re-enables it right away when the device has a flash.
	 */
	private void switchFlash() {
		CameraManager.get().setFlashMode(mFlashSwitcher.isChecked());
		Stats.doEventStatistics("ocr", mFlashSwitcher.isChecked() ? "OCR_LightOn" : "OCR_LightOff", null);
		mFlashSwitcher.setEnabled(false);
		enableFlashSwitcher();
	}

	/**
	 * Called on button release. The lock makes operationFinish drop late passes, checking the
	 * focus box hides late results, and removing START_OCR cancels a queued next pass.
	 */
	private void stopOCR() {
		CameraManager.get().setLock(true);
		focusView.setChecked(true);
		mainHandler.removeMessages(START_OCR);
		CameraManager.get().stopOCR();
		CameraManager.get().cancleAutoFocus();
		if (!mHasResult) {
			// No result within 1000 ms counts as a tap; a longer hold with no result suggests a
			// retry. A found result is reported as locked.
			if (System.currentTimeMillis() - mStartOCRTime < MIN_OCR_TIME) {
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
	}

	/**
	 * The null check covers calls that come before the view fields are bound.
	 */
	private void enableFlashSwitcher() {
		if (CameraManager.get().hasFlashFeature(mActivity) && mFlashSwitcher != null) {
			mFlashSwitcher.setEnabled(true);
		}
	}

	/**
	 * Fades the mask in over 300 ms to cover the stopped preview.
	 */
	private void showMask() {
		mMaskView.setVisibility(View.VISIBLE);
		YDAnimation.builder(AlphaInAnimator.class).duration(300).playOn(mMaskView);
	}

	/**
	 * Fades the mask out over 500 ms and makes it invisible only when the animation ends, so the
	 * preview stays covered until then.
	 */
	private void hideMask() {
		YDAnimation.builder(AlphaOutAnimator.class).duration(500).addAnimatorListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {}
			
			@Override
			public void onAnimationRepeat(Animator animator) {}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				mMaskView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator animator) {}
		}).playOn(mMaskView);
	}

	/**
	 * Returns the URI unchanged when the image needs no rotation or no file path can be found for
	 * a content URI. A rotated image becomes a new temp-file URI; a null input or any exception
	 * gives null.
	 */
	private Uri adjustPhotoRotatedUri(Uri uri) {
		
		if (uri == null) {
			uri = null;
		} else {
			String p = uri.getPath();
			Cursor cursor = null;
			// Uri.getPath normally has no scheme, so content URIs are detected by their scheme;
			// a plain path falls through to ExifInterface as it is.
			if (p.startsWith("file://")) {
				p = p.substring(7);
			} else if ("content".equals(uri.getScheme())) {
				p = null;
				// Asks the content resolver for the DATA column to get a file path ExifInterface
				// can open; a missing column or empty cursor leaves p null.
				cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index > -1) {
						p = cursor.getString(index);
					}
					cursor.close();
				}
				if (p == null) {
					return uri;
				}
			}
			
			try {
				ExifInterface exif = new ExifInterface(p);
				// Only the 90, 180 and 270 tags are handled. Other orientation values, including
				// mirrored ones, leave degree at 0, so no new file is written.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				int degree = 0;
				switch(orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
				}
				if (degree != 0) {
					
					Bitmap originalBitmap = BitmapFactory.decodeFile(p);
					Matrix matrix = new Matrix();  
	                matrix.postRotate(degree);
	                // Rotates with filtering. If createBitmap hands back the original or null, the
	                // original is kept and not recycled.
	                Bitmap rotateBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
	                if (rotateBitmap == null) {
	                	rotateBitmap = originalBitmap;
	                }
	                if (rotateBitmap != originalBitmap) {
	                	originalBitmap.recycle();
	                }
	                // The file gets a .tmp suffix but holds JPEG data at quality 80.
	                File uriFile = PathUtils.tmpFile("photo_tmp", ".tmp");
	                FileOutputStream out = new FileOutputStream(uriFile);
	                rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
	                out.close();
	                rotateBitmap.recycle();
	                uri= Uri.fromFile(uriFile);
				}
			} catch (Exception e) {
				// Any failure, including an unreadable path or a decode failure, turns the result
				// into null for the callers.
				uri = null;
			}
		}
		return uri;
	}
	

	/**
	 * Maps the focus box from surface-view pixels into preview pixels. Because the preview is
	 * rotated 90 degrees, the returned rect is in the preview's own axes.
	 */
	private Rect getPreviewCropArea() {
		Camera.Size previewSize = CameraManager.get().getPreviewSize();
		// 预览画面相对屏幕旋转了90度，宽高互换
		int cameraWidth = previewSize.height;
		int cameraHeight = previewSize.width;
		View surfaceView = mActivity.findViewById(R.id.preview_view);
		int w1 = surfaceView.getWidth();
		int h1 = surfaceView.getHeight(); 
		Point winSize = new Point(w1, h1);
		Point winPos = new Point(surfaceView.getLeft(), surfaceView.getTop());
		// Scale factors from view to preview. For example, a 1280x720 preview gives 720 wide and
		// 1280 high; on a 1080x1920 surface both rates are about 0.667.
		final float wrate = 1f * cameraWidth / winSize.x;
		final float hrate = 1f * cameraHeight / winSize.y;
		final int left = (int) ((focusView.getX() - winPos.x) * wrate);
		final int top = (int) ((focusView.getY() - winPos.y) * hrate);
		final int width = (int) (focusView.getWidth() * wrate);
		final int height = (int) (focusView.getHeight() * hrate);

		// Axes are swapped to match the unrotated preview. With the rates above, a 900x300 box at
		// (90, 600) gives left 60, top 400, width 600 and height 200, so Rect(400, 60, 600, 660).
		return new Rect(top, left, top + height, left + width);
	}
	

}
