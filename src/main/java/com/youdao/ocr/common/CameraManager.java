/*
 * Runs the device camera for live text recognition and for still photos, as one process-wide
 * instance created by Initialize and fetched with get. The expected order is Initialize,
 * SetSurfaceHolder, OpenDriver and then startPreview; OpenDriver opens the default camera,
 * attaches the surface and callbacks and applies preview, picture, frame-rate and focus settings.
 * In OCR mode a preview frame that passes the gates is cropped, rotated 90 degrees and binarized
 * through ImgBinary, and the result goes to the main handler as message 101. Frame delivery is
 * then switched off until startOCR runs again, usually from the autofocus callback. In photo mode
 * takePhoto stops OCR and autofocuses; 400 ms after focus a JPEG is taken, scaled to the screen,
 * posted as 105, written rotated to a file and announced as 106. The flags isTakingPhoto,
 * isPhotoTaken, isAutoFocusFinished and isStartOCRCalled are shared by the public calls and the
 * camera callbacks to keep the two modes apart.
 */
package com.youdao.ocr.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.youdao.common.ImgBinary;
import com.youdao.ocr.utils.L;
import com.youdao.ocr.utils.Util;
import com.youdao.translator.common.utils.Utils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible to manager the camera  
 * 
 */
public final class CameraManager implements AutoFocusController.AutoFocusCallBack {
	/**
	 * Passed to setPreviewFormat, so the byte arrays that onPreviewFrame hands to the OCR tool
	 * arrive in this layout.
	 */
	public static final int PREVIEW_IMAGE_FORMAT = ImageFormat.NV21;
	/**
	 * Milliseconds between the end of autofocus and the call to GetPicture.
	 */
	private static final int TAKE_PHOTO_DELAY_TIME = 400;

	private static CameraManager mCameraManager;
	private Camera mCamera;
	private Camera.Parameters mCameraPara;
	private boolean isInitialized;
	private boolean isPreviewing;
	/**
	 * Filled once by getScreenResolution and reused by every rectangle and scale computation
	 * below.
	 */
	private Point mPtScreenResolution;

	private Rect mFramingRect;
	private AutoFocusController autoFocusController;
	private AudioManager mAudioManager;
	/**
	 * Set to the current time in milliseconds each time a preview frame is handed to the OCR tool.
	 */
	public static long ocrStamp;
	private Context mContext;
	private Handler mainHandler;
	private final boolean isDebug = false;

	private CameraManager(Context ct) {
		mContext = ct;
		mCamera = null;
		isInitialized = false;
		isPreviewing = false;
		isTakingPhoto = false;
		isPhotoTaken = false;
		autoFocusController = new AutoFocusController(this);
		getScreenResolution(ct);
		mAudioManager = (AudioManager) ct
				.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * 当前是否正在拍照中
	 */
	public boolean isTakingPhoto() {
		return isTakingPhoto;
	}

	/**
	 * 当前相机是否存在
	 */
	public boolean isCameraExit() {
		return mCamera != null;
	}

	/**
	 * 先自动对焦，对焦完了之后再拍照
	 */
	private boolean isTakingPhoto;
	private boolean isPhotoTaken;
	private String picFileName = null;
	/**
	 * Ignored while a photo is already in progress. The autofocus callback sees isTakingPhoto and
	 * schedules the capture. If no camera is open, isTakingPhoto stays true until cameraRestart
	 * clears it, so startOCR and requestAutoFocus refuse to run.
	 */
	public void takePhoto(String fileName) {
		if ((fileName == null) || isTakingPhoto) {
			return;
		}
		isTakingPhoto = true;
		isPhotoTaken = false;
		picFileName = fileName;
		stopOCR();
		if (mCamera != null) {
			isAutoFocusFinished = false;
			mCamera.autoFocus(mAutoFocusCallback);
		}
	}

	ImgBinary mOcrTool = ImgBinary.getInstance();

	/**
	 * 设置相机的对焦模式
	 * 
	 * @param mode
	 * @return
	 */
	public boolean SetFocusMode(String mode) {
		boolean res = false;
		if (mCamera != null) {
			Parameters mParameters = mCamera.getParameters();
			List<String> focusList = mParameters.getSupportedFocusModes();
			if (focusList != null) {
				for (String focusMode : focusList) {
					if (mode.equals(focusMode)) {
						mParameters.setFocusMode(mode);
						res = true;
						try {
							mCamera.setParameters(mParameters);

						} catch (Exception e) {
							L.e(this, "set camera paramenters error", e);
						}
						break;
					}
				}
			}
		}
		return res;
	}


	public void RequestPicture(Handler hr) {

	}

	/**
	 * Only stores the handler, and only while the camera is open and previewing; setHandler stores
	 * it in every case.
	 */
	public void RequestCameraFocus(Handler mHandle) {
		if ((mCamera != null) && isPreviewing) {
			mainHandler = mHandle;
		}
	}

	public static void Initialize(Context m) {
		if (mCameraManager == null) {
			mCameraManager = new CameraManager(m);
		} else { // 重新初始化
			// getScreenResolution reads the display only while the cached point is null, so a
			// second Initialize keeps the size measured the first time.
			mCameraManager.getScreenResolution(m);
		}
	}

	/**
	 * Registering the preview callback and setting isStartOCRCalled are both needed:
	 * onPreviewFrame ignores frames unless the flag is set.
	 */
	public void startOCR() {
		if (isTakingPhoto) {
			return;
		}
		if (mCamera != null) {
			mCamera.setPreviewCallback(mPreViewCallback);
		}
		isStartOCRCalled = true;
		Log.e("test", "startOcr");
	}

	/**
	 * Detaching the callback stops onPreviewFrame from being called at all, not just from
	 * processing.
	 */
	public void stopOCR() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
		}
		isStartOCRCalled = false;
		Log.e("test", "stopOcr");
	}

	public static CameraManager get() {
		return mCameraManager;
	}

	/**
	 * Clears both photo flags, so requestAutoFocus and startOCR accept calls again after a
	 * capture.
	 */
	public void cameraRestart() {
		isTakingPhoto = false;
		isPhotoTaken = false;
	}

	public AutoFocusController getAutoFocusController() {
		return autoFocusController;
	}

	private SurfaceHolder mParentSurfaceHolder = null;

	/**
	 * Note: this method must be called first
	 * 
	 * @param surfaceHolder
	 */
	public void SetSurfaceHolder(SurfaceHolder surfaceHolder) {
		mParentSurfaceHolder = surfaceHolder;
	}

	/**
	 * Returns false when no surface holder is set or when opening or attaching the camera throws.
	 * Returns true without reconfiguring when a camera is already open. The preview callback is
	 * attached here, but frames are ignored until startOCR sets isStartOCRCalled.
	 */
	public boolean OpenDriver(Context ct) {
		if (mParentSurfaceHolder != null) { // 如果这个为null，则说明surface lifecycle not ready
			if (mCamera == null) {
				try {
					mCamera = Camera.open();
					mCamera.setDisplayOrientation(90);
					mCamera.setPreviewDisplay(mParentSurfaceHolder);
					mCamera.setPreviewCallback(mPreViewCallback);
					mCamera.setErrorCallback(mErrorCallback);
				} catch (Exception e) {
					return false;
				}
				if (!isInitialized) {
					isInitialized = true;
					getScreenResolution(ct);
				}
				SetCameraParameters();
			} else
				return true;
			return true;
		} else
			return false;
	}

	/**
	 * Release is deferred by 100 ms on the calling thread's looper. Clearing the holder makes
	 * OpenDriver return false until SetSurfaceHolder is called again.
	 */
	public void closeDriver() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if(mCamera != null){
					mCamera.release();
					mCamera = null;
					mParentSurfaceHolder = null; // 暂时不考虑在surface destroy之后无法进行surface create
				}

			}
		}, 100);
	}

	public void startPreview() {
		
		if (mCamera != null && !isPreviewing) {

			mCamera.startPreview();
			isPreviewing = true;
			if (mCameraPara == null) {
				// Parameters are read once and cached; the preview size getters and onPreviewFrame
				// read their size from this cache.
				mCameraPara = getCameraParas();
			}
		}
	}

	public void stopPreview() {
		if (mCamera != null && isPreviewing) {
			// The callback is removed before stopping so no frame reaches the OCR path during
			// shutdown.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			isPreviewing = false;
		}
	}

	/**
	 * True when no focus is pending; requestAutoFocus starts a new focus only in that state.
	 */
	private boolean isAutoFocusFinished = true;
	private boolean isStartOCRCalled = false;

	// 对焦完成后：拍照模式下延迟拍照，否则开始OCR
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			L.d(this, "auto focus callback");
			isAutoFocusFinished = true;
			if (isTakingPhoto) {
				if (!isPhotoTaken) {
					// Guards against a second focus callback scheduling a second capture for the
					// same takePhoto call.
					isPhotoTaken = true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							GetPicture();
						}
					}, TAKE_PHOTO_DELAY_TIME);
				}
			} else {
				startOCR();
			}
		}
	};

	/**
	 * While a focus is still running this only re-enables OCR instead of stacking another
	 * autofocus call.
	 */
	public void requestAutoFocus() {
		if (!isTakingPhoto && !isPhotoTaken && mCamera != null && isPreviewing) {
			if (isAutoFocusFinished) {
				isAutoFocusFinished = false;
				mCamera.autoFocus(mAutoFocusCallback);
			}
			else {
				startOCR();
			}
		}
	}

	public void cancleAutoFocus() {

		if (mCamera != null) {
			// Marked finished before cancelling so the next requestAutoFocus can start a focus
			// even if the cancel call throws.
			isAutoFocusFinished = true;
			try {
				mCamera.cancelAutoFocus(); //cancel有可能抛出cant not excute error
			} catch (Exception e) {
				
			}
		}
	}
	public boolean hasAutoFocus() {
			return false;
	}

	/**
	 * Uses the longer preview side. Example: with a 1280x720 preview, a 1920 px tall screen and
	 * 624 px for the action bar and the 152 dp bottom area, height is 1296; 1280 > 1296 is false,
	 * so 1296 is returned. A 1920x1080 preview would return the full 1920.
	 */
	public int getSurfaceViewHeight(Context ct){
		long height = 0;
		
		
		int camWidth = get().getPreviewWidthInPix();
        int camHeight = get().getPreviewHeightInPix();
        int previewWidth = 0;
        if(camWidth > camHeight)previewWidth = camWidth;
        else previewWidth = camHeight;
        
		
		int screenHeight = get().getScreenResolution(ct).y;
		height = screenHeight - Utils.getActionBarSize(ct) - Utils.dip2px(ct, 152);// 底部提示操作的部分
		return previewWidth > height ? screenHeight : (int)height;
	}
	

	/**
	 * frameOffHeight works out to backButtonHeight. Example: 1080 px wide, height 1296, 20 dp = 60
	 * px gives left 180, right 900, top 216 - 60 = 156 and bottom 276.
	 */
	public Rect getScreenFramingRect(Context ct) {
		int width = mPtScreenResolution.x;
		int height = getSurfaceViewHeight(ct);
		
		int frameOffHeight = 0;
		float heightRate = 1/6.0f;
		float widthRate = 1/6.0f;
		int backButtonHeight = Util.dip2px(ct, 20);
		frameOffHeight = backButtonHeight * height / height;
		int leftRange = (int)(width * widthRate);
		int rightRange = (int)(width - width * widthRate);
		int topRange = (int)(height * heightRate - frameOffHeight);
		int bottomRange = (int)(height * heightRate + frameOffHeight);
		return new Rect(leftRange, topRange, rightRange, bottomRange);
	}

	public Rect getPreviewFrameRect() {
		int width = getPreviewWidthInPix();
		int height = getPreviewHeightInPix();
		return getPreviewFrameRect(width, height);
	}

	/**
	 * Works in unrotated preview coordinates, where the preview x axis runs along the screen's
	 * height. Example: width 1280, screen 1080x1920, density 3: blackRegionHeight = (1080 - 450) /
	 * 2 = 315 and frameOffHeight = 60 * 1280 / 1920 = 40, giving left 173, right 253, top 315,
	 * bottom 765.
	 */
	private Rect getPreviewFrameRect(int width, int height) {
		int screenHeight = mPtScreenResolution.y;
		
		int blackRegionHeight = (mPtScreenResolution.x - Utils.dip2px(mContext, 150))/2;
		
		int backButtonHeight = Util.dip2px(mContext, 20);
		int frameOffHeight = backButtonHeight * width / screenHeight;
		
		float widthRate = 1/6.0f;
		int leftRange = (int)(width * widthRate - frameOffHeight);
		int rightRange = (int)(width * widthRate + frameOffHeight);
		int topRange = blackRegionHeight;
		int bottomRange = mPtScreenResolution.x - blackRegionHeight;
		return new Rect(leftRange, topRange, rightRange, bottomRange);
	}
	
	private Rect cropArea;
	/**
	 * When this stays null, onPreviewFrame computes getPreviewFrameRect on the first frame and
	 * keeps it.
	 */
	public void setCameraCropArea(Rect ocrCropArea){
		cropArea = ocrCropArea;
	}
	
	
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)  
    private void setupFocusAreas(Camera.Parameters parameters) {  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {  
            if (parameters.getMaxNumFocusAreas() <= 0) {  
                return;  
            }  
      
            Rect rect = getPreviewFrameRect(2000,2000);  
            rect.offset(-1000, -1000); // 由于对焦坐标系统是预览页面的左上角为原点，(-1000~1000的坐标系统) , 而这里的frameRect坐标系统为预览页面在屏幕02页面中的相对坐标，故需要换算到(-1000~1000)之间的坐标
            
            List<Camera.Area> rectAreas = new ArrayList<Camera.Area>();  
            rectAreas.add(new Camera.Area(rect, parameters.getMaxNumFocusAreas()));  
            parameters.setFocusAreas(rectAreas);  
        }  
    }
	
	public void GetPicture() {
		if (mCamera != null) {
			// Only the JPEG callback is supplied; the shutter and raw callbacks are null.
			mCamera.takePicture(null, null, mPictureCallbackJPG);
		}
	}

	PictureCallback mPictureCallbackJPG = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cm) {
			if (data == null || picFileName == null) {
				return;
			}

			// An undecodable JPEG ends the callback silently, without messages 105 or 106.
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bm == null) {
				return;
			}
			

			int width = bm.getWidth();
			int height = bm.getHeight();
			int newWidth = mPtScreenResolution.x;
			int newHeight = mPtScreenResolution.y;
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			Matrix mMatrix = new Matrix();
			// Width and height are scaled separately to match the screen exactly, so the aspect
			// ratio can change. Example: 4000x3000 to 1080x1920 uses scales 0.27 and 0.64.
			mMatrix.postScale(scaleWidth, scaleHeight);
			mMatrix.postRotate(0);
			Bitmap scaled = Bitmap.createBitmap(bm, 0, 0, width, height, mMatrix, true);
			bm.recycle();
			bm = scaled;
			
			Message msg105 = new Message();
			msg105.what = 105;
			// The receiver of 105 gets the same scaled bitmap that the rotated file copy is built
			// from below.
			msg105.obj = bm;
			mainHandler.sendMessage(msg105);
			
			// 暂存文件
			mMatrix = new Matrix();
			mMatrix.postRotate(90);
			// Rotates the scaled bitmap 90 degrees and saves it as JPEG at quality 100. Any
			// failure returns before message 106 is sent.
			Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, mPtScreenResolution.x,
					mPtScreenResolution.y, mMatrix, true);
			try {
				FileOutputStream out = new FileOutputStream(picFileName);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				bitmap.recycle();
				out.close();
			} catch (Exception e) {
				return;
			}

			Message msg = new Message();
			msg.what = 106;
			msg.obj = picFileName;

			mainHandler.sendMessage(msg);


		}
	};
    /**
     * Preview fps ranges are expressed in frames per second times 1000, so this is 30 fps.
     */
    private final int MAX_RATE = 1000 * 30; //摄像头帧率控制在一定范围内，不处理其他范围内得帧率

  
    /**
     * Expects an open camera, as when called from OpenDriver. All settings go out in one
     * setParameters call; if it throws, the error is logged and none of them take effect.
     */
    public void SetCameraParameters() {// 进行相机参数设置
		if (mPtScreenResolution != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			int prevewDisplayRotation = 90;
			Point bestPreviewSize = getBestPreviewSize(parameters, mPtScreenResolution, prevewDisplayRotation);
			Point pictureSize = getBestPictureSize(parameters, mPtScreenResolution);
			
			if(pictureSize != null){
				parameters.setPictureSize(pictureSize.x, pictureSize.y);
			}
			if(bestPreviewSize != null){
				parameters.setPreviewSize(bestPreviewSize.x, bestPreviewSize.y);
			}
			
			setupPreviewFrameRate(parameters); //设置摄像头帧率
			
			setupFocusMode(parameters);
			
			parameters.set("video_input", "main");
			parameters.setPreviewFormat(PREVIEW_IMAGE_FORMAT);
			
			setupFocusAreas(parameters);
			
			try {
				mCamera.setParameters(parameters);
			} catch (Exception e) {		
				L.e(this, "set camera paramenters error", e);
				
			}
		}
	}
	
	private void setupFocusMode(Parameters parameters) {
		String focusMode = getAutoFocusMode(parameters);
		if(focusMode != null){
			parameters.setFocusMode(focusMode);
		}
	}
	
	/**
	 * Returns "auto" only when the camera lists it; null leaves the camera's default focus mode in
	 * place.
	 */
	private String getAutoFocusMode(Parameters parameters) {
		List<String> focusModes = parameters.getSupportedFocusModes();
		
		if (focusModes != null) {
			Iterator<String> iter = focusModes.iterator();
			while (iter.hasNext()) {
				String mode = iter.next();
				if (mode.equals("auto")) {
					return "auto";
				}
			}
		}
		return null;
	}

	public Size getPreviewSize() {
		return mCamera.getParameters().getPreviewSize();
	}

	/**
	 * The size of the default display at the first call is kept for the lifetime of the instance.
	 */
	public Point getScreenResolution(Context ct) {
		if (mPtScreenResolution == null) {
			WindowManager manager = (WindowManager) ct
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			mPtScreenResolution = new Point(display.getWidth(),
					display.getHeight());
		}
		return mPtScreenResolution;
	}



	public void setHandler(Handler h) {
		this.mainHandler = h;
	}

	private Camera.Parameters getCameraParas() {
		if (mCamera == null) {
			return null;
		}
		Parameters mParameters = mCamera.getParameters();
		List<String> focusList = mParameters.getSupportedFocusModes();
		if (focusList != null) {
			for (String str : focusList) {
				L.d(this, "support focus mode : " + str);
			}
		}
		return mParameters;
	}

	public int getPreviewWidthInPix() {
		if (mCameraPara == null) {
			mCameraPara = getCameraParas();
		}
		// 0 until a camera is open (the screen lays out its frame before the camera starts)
		return mCameraPara == null ? 0 : mCameraPara.getPreviewSize().width;
	}

	public int getPreviewHeightInPix() {
		if (mCameraPara == null) {
			mCameraPara = getCameraParas();
		}
		return mCameraPara == null ? 0 : mCameraPara.getPreviewSize().height;
	}

	private ToneGenerator mToneGenerator;

	/**
	 * The system stream volume is capped at 40 and used as the tone volume. Any earlier generator
	 * is released first.
	 */
	public void playSoundOnFocus() {
		int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		volume = Math.min(volume, 40);
		if (mToneGenerator != null) {
			mToneGenerator.release();
		}
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM,
				volume);
		mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
	}

	/**
	 * While true, onPreviewFrame ignores every frame.
	 */
	private boolean isLocked;

	public void setLock(boolean b) {
		isLocked = b;
	}

	public boolean isLock() {
		return isLocked;
	}

	/**
	 * The axes cross because the preview is rotated 90 degrees. Example: screen 1080x1920 and
	 * preview 1280x720 give 1920 / 720 = 2.67 here and 1080 / 1280 = 0.84 below.
	 */
	public float preview2CaptureWidthRate() {
		return (float) (mPtScreenResolution.y) / getPreviewHeightInPix();
	}

	public float preview2CaptureHeightRate() {
		return (float) (mPtScreenResolution.x) / getPreviewWidthInPix();
	}

	public boolean isInitialized() {
		return isInitialized;
	}
	
	
    final float RATE = 1.0f/6.0f;
	
	
	private Camera.PreviewCallback mPreViewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			try {
				// A frame is used only when OCR is on, the lock is off, no photo is in progress
				// and the engine is initialised and idle.
				if (data != null && isStartOCRCalled && !isLock()) {
					if (!OCREngine.getInstance().isOCREngineInitialed()
							|| isTakingPhoto ||
									OCREngine.getInstance().isWorking()) {
						return;
					}
					ocrStamp = System.currentTimeMillis();
					// After this the frame is the only one processed until startOCR registers the
					// callback again.
					stopOCR();
					int width = mCameraPara.getPreviewSize().width;
					int height = mCameraPara.getPreviewSize().height;

					try {
						if (cropArea == null) {
							cropArea = getPreviewFrameRect();
						}
						Rect rect = cropArea;
	
						int cropWidth = rect.width();
						int cropHeight = rect.height();
						boolean res;
						// A false result from the tool is thrown and caught below, so no message
						// 101 is sent for this frame.
						res = mOcrTool.setImage(data, width, height, 1, 1);
						if (!res) {
							throw new RuntimeException("cannot load ocr picture data");
						}
						// The rectangle is in preview coordinates; the 90 degree rotation turns
						// the crop upright for the screen.
						res = mOcrTool.cropRotate(rect.left, rect.top, rect.right, rect.bottom, 90);
						if (!res) {
							throw new RuntimeException("cannot crop ocr picture");
						}
	
						int screentSideSize = 512;
						// Example: a crop 450 high gives rate 450 / 512 + 1 = 1, smallW 450 and no
						// downsizing; a crop 1200 high gives rate 3 and a 400-wide result. Width
						// and height are swapped because of the rotation.
						int resizeRate = cropHeight / screentSideSize + 1; // 1 for safe
						int smallW = cropHeight / resizeRate;
						int smallH = cropWidth / resizeRate;
						if (smallW < cropHeight) {
							mOcrTool.setSmallSize(smallW, smallH);
						}
						
						int mode = 0;
						boolean isDrawRotate90 = true; // 预览页面需要旋转90度
						mOcrTool.setBinaryAlg(mode, isDrawRotate90);
	
						byte[] bmpData = mOcrTool.getBinaryBmp();
						// Message 101 carries the binarized bitmap bytes.
						Message msg = mainHandler.obtainMessage();
						msg.what = 101;
						msg.obj = bmpData;
						mainHandler.sendMessage(msg);

					} catch (Exception e) {
						Log.e("OCR", "onPreviewFrame", e);
					}

				}
			} catch (Throwable e) {
				Log.e("OCR", "onPreviewFrame", e);
			}
		}

	};

	private Camera.ErrorCallback mErrorCallback = new Camera.ErrorCallback() {

		@Override
		public void onError(int error, Camera camera) {
			// Clearing isPreviewing lets startPreview run again once the camera is reopened.
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
				isPreviewing = false;
			}
			// Only an unknown camera error is reported, as message 107.
			if (error == Camera.CAMERA_ERROR_UNKNOWN) {
				Message msg = new Message();
				msg.what = 107;
				mainHandler.sendMessage(msg);
			}
		}
	};

	@Override
	public void callAutoFocus() {
		// Called through AutoFocusController.AutoFocusCallBack and handled exactly like a direct
		// requestAutoFocus.
		requestAutoFocus();
	}
	/**
	 * The first range is always the starting choice. The loop then takes each later range whose
	 * maximum is below 30000 and stops at the first that reaches it. Example: (15000,15000),
	 * (15000,30000), (30000,30000) keeps 15000..15000. On older releases the highest rate of at
	 * most 30 is used, or 0 if none qualifies.
	 */
	private void setupPreviewFrameRate(Parameters parameters) {  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {  		
            List<int[]> list = parameters.getSupportedPreviewFpsRange();  
            if (list == null || list.isEmpty()) {
                return;
            }  
      
            int min = list.get(0)[0];  
            int max = list.get(0)[1];  
            for(int i = 1; i < list.size(); i++){
            	int[] range = list.get(i);
            	if(range[1] < MAX_RATE){
            		min = range[0];
            		max = range[1];
            	} else{
            		break;
            	}
            }
            parameters.setPreviewFpsRange(min, max);
        }else{
        	List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
	        if (frameRates != null) {
	        	int max = 0;
	            for (Integer frameRate : frameRates) {
	            	if(frameRate > max && frameRate <= 30){
	            		max = frameRate;
	            	}
	            }
	            parameters.setPreviewFrameRate(max);
	         }
        }
    }  
	
	private Point getBestPreviewSize(Parameters parameters,
			Point screenResolution, int prevewDisplayRotation) {
		int resultX, resultY;
		// For 90 or 270 degree display rotation, the screen size is swapped to match the camera's
		// landscape sizes.
		if (prevewDisplayRotation == 90 || prevewDisplayRotation == 270) {
			resultX = screenResolution.y;
			resultY = screenResolution.x;
		} else {
			resultX = screenResolution.x;
			resultY = screenResolution.y;
		}
		L.d(this, "screen size " + resultX + " " + resultY);
		final int targetX = resultX, targetY = resultY;
		List<Size> supportSize = parameters.getSupportedPreviewSizes();
		int minDis = Integer.MAX_VALUE;

		if (supportSize != null) {
			for (Size size : supportSize) {
				// Aspect check compares the rotated screen height/width with the size's height/width and
				// allows a gap of 0.05; e.g. 1080/1920 = 0.5625 against 720/1280 = 0.5625 passes.
				float ratioDis = (float) targetY
						/ targetX - (float) size.height / size.width;
				if (ratioDis > 0.05f || ratioDis < -0.05f)
					continue;
				int newDis = (targetY - size.height)
						* (targetY - size.height)
						+ (targetX - size.width)
						* (targetX - size.width);
				// Example: target 1920x1080; 1280x720 scores 360² + 640² = 539200, while 1920x1080
				// scores 0 and wins. If no size passes the aspect check, the rotated screen size
				// itself is returned.
				if (newDis < minDis) {
					minDis = newDis;
					resultX = size.width;
					resultY = size.height;
				}
				L.d(this, "suported size " + size.width + " " + size.height);
			}
		}

		L.d(this, "best size " + resultX + " " + resultY);
		return new Point(resultX, resultY);
	}

	private Point getBestPictureSize(Parameters parameters, Point screenResolution) {
		int resultX = screenResolution.x, resultY = screenResolution.y;
		L.d(this, "screen size " + resultX + " " + resultY);
		List<Size> sizeList = parameters.getSupportedPictureSizes();
		int maxSize = Integer.MAX_VALUE;
		for (int i = 0; i < sizeList.size(); i++) {
			// Picks the smallest-area size that covers the screen in either orientation. Example:
			// on a 1080x1920 screen, 4000x3000 and 2048x1536 both qualify and 2048x1536 wins. When
			// none qualifies, the screen size is returned.
			if ((sizeList.get(i).height >= screenResolution.y && sizeList.get(
					i).width >= screenResolution.x)
					|| (sizeList.get(i).height >= screenResolution.x && sizeList
							.get(i).width >= screenResolution.y)) {
				int dis = (sizeList.get(i).width * sizeList.get(i).height);
				if (dis < maxSize) {
					resultX = sizeList.get(i).width;
					resultY = sizeList.get(i).height;
					maxSize = dis;
				}
			}
		}
		L.d(this, "best picture size " + resultX + " " + resultY);
		return new Point(resultX, resultY);
	}
	
	public void setFlashMode(boolean isFlashOpen){
		if(mCamera != null){
			Parameters parameters = mCamera.getParameters();
			// Torch keeps the flash on continuously, not only during capture. An exception from
			// setParameters is not caught here.
			parameters.setFlashMode(isFlashOpen ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(parameters);
		}
	}
	
	public boolean hasFlashFeature(Context context){
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
	
	
}
