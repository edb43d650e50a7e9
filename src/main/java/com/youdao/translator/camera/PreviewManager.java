/*
 * Runs one Android camera behind a SurfaceView: it opens the chosen camera, picks preview and
 * picture sizes by aspect ratio, sets orientation, frame rate, flash and focus, and stretches the
 * view's height to match the preview shape. The camera's single preview callback fans each frame
 * out to listeners kept in a token-keyed map. A capture registers a one-shot listener under
 * FLAG_CAPTURE_IMAGE that stops preview, turns the YUV frame into a rotated JPEG on a background
 * task and hands it to a PictureCallback. mLocker guards opening and releasing mCamera, and
 * startPreview must succeed before focus, flash or callback registration do anything.
 */
package com.youdao.translator.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.camera.params.AspectRatio;
import com.youdao.translator.camera.params.Size;
import com.youdao.translator.camera.params.SizeMap;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.common.utils.YLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class PreviewManager {

    /**
     * Last flash mode the camera accepted; initCamera applies it again so it survives reopening,
     * and resetParam puts it back to off on a camera switch.
     */
    private String mFlashMode = Parameters.FLASH_MODE_OFF;
    /**
     * True from Camera.open until release; most public methods check it together with mCamera
     * before touching the camera.
     */
    boolean mCameraIsAccessed = false;
    /**
     * Key into mCameraInfoMap; stays -1 when no camera was found, and startPreview then throws.
     */
    int mCameraId = -1;
    SurfaceView mSurfacePreview;
    private final Object mLocker = new Object();
    Camera mCamera;
    /**
     * Position of the last ACTION_DOWN, read by the click listener because onClick gets no
     * coordinates.
     */
    int mClickX;
    int mClickY;
    /**
     * Degrees passed to setDisplayOrientation and later used to rotate captured frames upright.
     */
    int mCameraOrientation = 0;
    Handler mHandler;
    boolean mSupportFocus = false;
    /**
     * False while an autoFocus request is outstanding; startFocus cancels such a request before
     * issuing a new one.
     */
    boolean mIsCameraFocused = true;
    /**
     * Tells useCamera whether to reopen preview after changing camera.
     */
    boolean mIsPreview = false;
    /**
     * Frame-rate ranges are in thousandths of a frame per second, so 30000 is 30 fps.
     */
    private final int MAX_RATE = 30000;
    Context mContext;
    
    Camera.Parameters mCameraParameters;
    Camera.Size mPreviewSize;
    Camera.Size mPictureSize;
    Rect mScreenResolution;

    /**
     * Listeners keyed by token; the camera's own callback is attached only while this map has
     * entries.
     */
    Map<Integer, PreviewCallback> mPreviewCallbackMap;
    Camera.PreviewCallback mPreviewCallback;
    Camera.ErrorCallback mErrorCallback;
    /**
     * Camera index to its info, filled once in initVar.
     */
    Map<Integer, CameraInfo> mCameraInfoMap;

    /** 用于拍摄和翻译的特殊回调 */
    public static final int FLAG_CAPTURE_IMAGE = -1;
    
    private PreviewManager(Context context, SurfaceView surfaceView, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        this.mSurfacePreview = surfaceView;

        // Returns false so the touch still reaches the click listener; it only stores where the
        // finger went down.
        mSurfacePreview.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mClickX = (int) event.getX();
                        mClickY = (int) event.getY();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        mSurfacePreview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // 只有当前手机支持Setting Focus Areas时才生效
                if (mSupportFocus) {
                    // Half-size of the focus square is one eighth of the shorter view side, e.g.
                    // 135 for a 1080x1440 view.
                    int areaWidth = mSurfacePreview.getWidth() < mSurfacePreview.getHeight()
                            ? mSurfacePreview.getWidth() : mSurfacePreview.getHeight();
                    areaWidth /= 8;
                    int areaHeight = areaWidth;

                    // 根据PreviewSize与SurfaceView的比例算出映射点坐标
                    int focusX = mPreviewSize.width * mClickY / mSurfacePreview.getHeight();
                    int focusY = mPreviewSize.height - mPreviewSize.height * mClickX
                            / mSurfacePreview.getWidth();

                    // Clamps each edge to the preview so the square never leaves the frame.
                    int left = focusX - areaWidth < 0 ? 0 : focusX - areaWidth;
                    int top = focusY - areaHeight < 0 ? 0 : focusY - areaHeight;

                    int right = focusX + areaWidth > mPreviewSize.width
                            ? mPreviewSize.width : focusX + areaWidth;
                    int bottom = focusY + areaHeight > mPreviewSize.height
                            ? mPreviewSize.height : focusY + areaHeight;

                    // Maps preview pixels to the camera's -1000..1000 area space. Continuing the
                    // example, left 345 gives 345/1920*2000-1000 = -640.6, truncated to -640, and
                    // top 675 gives 675/1080*2000-1000 = 250; weight 1000 is the highest area
                    // weight.
                    Rect rect = new Rect(
                            (int) ((float) left / mPreviewSize.width * 2000 - 1000),
                            (int) ((float) top / mPreviewSize.height * 2000 - 1000),
                            (int) ((float) right / mPreviewSize.width * 2000 - 1000),
                            (int) ((float) bottom / mPreviewSize.height * 2000 - 1000));
                    startFocus(null, new Area(rect, 1000));
                }
            }
        });

        initVar();
        calcScreenResolution();
    }

    public static PreviewManager newInstance(Context context, SurfaceView surfaceView,
            Handler handler) {
        return new PreviewManager(context, surfaceView, handler);
    }

    /**
     * Builds the frame dispatcher and error handler, then lists cameras; index 0 becomes current
     * when any camera exists.
     */
    private void initVar() {
        mPreviewCallbackMap = new HashMap<Integer, PreviewCallback>();
        mPreviewCallback = new PreviewCallback() {

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // 丢弃此帧
                if (null == data || data.length == 0 || camera == null) {
                    Toaster.toast(mContext, R.string.camera_error);
                    mCamera.setPreviewCallback(null);
                    return;
                }
                // Every registered listener receives the same frame buffer; null entries are
                // skipped.
                for (Integer token : mPreviewCallbackMap.keySet()) {
                    if (mPreviewCallbackMap.get(token) != null) {
                        mPreviewCallbackMap.get(token).onPreviewFrame(data, camera);
                    }
                }
            }
        };
        mErrorCallback = new Camera.ErrorCallback() {

            @Override
            public void onError(int error, Camera camera) {

                // The outer check avoids locking when the camera is already gone; the inner one
                // repeats it under mLocker because stop and restart may release the camera
                // concurrently. mCameraId is kept, so the next startPreview reopens the same
                // camera.
                if (mCamera != null) {
                    synchronized (mLocker) {
                        if (mCamera != null) {
                            mCamera.release();
                            mCamera = null;
                            mCameraIsAccessed = false;
                        }
                    }
                }
            }
        };

        mCameraInfoMap = new HashMap<Integer, Camera.CameraInfo>();
        // If getCameraInfo throws part way, the cameras read before the failure stay in the map.
        try {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                mCameraInfoMap.put(i, cameraInfo);
            }
        } catch (Exception e) {
            YLog.exception(e, "PreviewManager initVar error", 50);
        }

        if (mCameraInfoMap.size() > 0) {
            mCameraId = 0;
        }
    }

    private void calcScreenResolution() {

        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        mScreenResolution = new Rect(0, 0, display.getWidth(), display.getHeight());
    }

    /**
     * Counts any focus mode containing "continuous" as running focus on its own; needs
     * mCameraParameters, so a camera must have been opened.
     */
    private boolean isAutoFocus() {

        String mode = mCameraParameters.getFocusMode();
        return mode != null && mode.contains("continuous");
    }

    /**
     * With isVideo it picks a continuous mode with fixed, infinity and then the first listed mode
     * as fallbacks; without it, it switches to single auto focus for a tap, but only when focus
     * areas are supported. Either way the parameters are committed at once.
     */
    private void setFocusMode(boolean isVideo) {

        if (mCameraParameters == null || mCamera == null) {
            return;
        }
        if (isVideo) {
            List<String> focusModeList = mCameraParameters.getSupportedFocusModes();
            if (focusModeList
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                mCameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                mCameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            } else if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                mCameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            } else {
                mCameraParameters.setFocusMode(focusModeList.get(0));
            }
        } else {
            if (mSupportFocus) {
                mCameraParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            }
        }
        mCamera.setParameters(mCameraParameters);
    }

    /**
     * 根据适配的SurfaceView，选择一个最合适的PreviewSize与PictureSize，最好的SizeMap为：
     * 1.其宽高都不能cut掉SurfaceView的宽高；2.优先使用默认比例，至少SurfaceView可以相对完整显示
     */
    private Pair<Size, Size> findBestPreviewAndPictureSize() {

        // Returns null without a view or parameters. Otherwise it tries the default ratio, then
        // each preview ratio in SizeMap order, then all sizes whatever their ratio; every path
        // ends in createSize, which also sets mPreviewSize and mPictureSize and resizes the view.
        int w = 0;
        int h = 0;
        Pair<Size, Size> ensureSizePair = null;
        if (mSurfacePreview != null && mCameraParameters != null) {
            // Before layout these are 0, and then every size counts as big enough, so the first
            // size of the chosen set is taken.
            w = mSurfacePreview.getWidth();
            h = mSurfacePreview.getHeight();
        } else {
            return null;
        }

        SizeMap supportedPreviewSizes = new SizeMap();
        List<Camera.Size> platformSizes = mCameraParameters.getSupportedPreviewSizes();
        for (Camera.Size size : platformSizes) {
            supportedPreviewSizes.add(new Size(size.width, size.height));
        }
        SizeMap supportedPictureSizes = new SizeMap();
        platformSizes = mCameraParameters.getSupportedPictureSizes();
        for (Camera.Size size : platformSizes) {
            supportedPictureSizes.add(new Size(size.width, size.height));
        }

        if (isBestRatio(w, h, supportedPreviewSizes, supportedPictureSizes,
                AspectRatio.DEFAULT_ASPECT_RATIO)) {
            ensureSizePair = findBestSize(w, h, supportedPreviewSizes, supportedPictureSizes,
                    AspectRatio.DEFAULT_ASPECT_RATIO);
        } else {
            // Only ratios from the preview list are tried; isBestRatio also requires the picture
            // list to have the same ratio.
            for (AspectRatio aspectRatio : supportedPreviewSizes.ratios()) {
                if (isBestRatio(w, h, supportedPreviewSizes, supportedPictureSizes, aspectRatio)) {
                    ensureSizePair = findBestSize(w, h, supportedPreviewSizes,
                            supportedPictureSizes, aspectRatio);
                    break;
                }
            }
            // This fallback ignores ratio, so preview and picture sizes may differ in shape.
            if (ensureSizePair == null) {
                ensureSizePair = createSize(w, h, supportedPreviewSizes.sizes(),
                        supportedPictureSizes.sizes());
            }
        }
        return ensureSizePair;
    }

    /**
     * 验证指定的比例的PreviewSize、PictureSize中最大SIZE，能否大于预期宽高
     */
    private boolean isBestRatio(int w, int h, SizeMap previewSizes, SizeMap pictureSizes,
            AspectRatio aspectRatio) {

        // A ratio qualifies when both lists have it and the last size of each set covers the view
        // in either orientation.
        if (previewSizes.ratios().contains(aspectRatio)
                && pictureSizes.ratios().contains(aspectRatio)) {
            Size previewSize = previewSizes.sizes(aspectRatio).last();
            Size pictureSize = pictureSizes.sizes(aspectRatio).last();

            // 预览大小不一定大于等于显示的SurfaceView大小，只要旋转一下，预览大小的长宽就可以显示SurfaceView
            return isSizeBigger(w, h, previewSize) && isSizeBigger(w, h, pictureSize);
        }
        return false;
    }

    private Pair<Size, Size> findBestSize(int w, int h, SizeMap previewSizes,
            SizeMap pictureSizes, AspectRatio aspectRatio) {

        // Narrows both lists to one ratio and lets createSize choose within it.
        SortedSet<Size> previewSizeSet = previewSizes.sizes(aspectRatio);
        SortedSet<Size> pictureSizeSet = pictureSizes.sizes(aspectRatio);
        return createSize(w, h, previewSizeSet, pictureSizeSet);
    }

    private Pair<Size, Size> createSize(int w, int h, SortedSet<Size> previewSizeSet,
            SortedSet<Size> pictureSizeSet) {

        // Each choice is the first size in set order that covers the view, or the last size when
        // none does.
        Size previewSize = chooseOptimalSize(previewSizeSet, w, h);
        Size pictureSize = chooseOptimalSize(pictureSizeSet, w, h);

        // Camera.Size is an inner class of Camera, so an open mCamera is required here.
        mPreviewSize = mCamera.new Size(previewSize.getWidth(), previewSize.getHeight());
        mPictureSize = mCamera.new Size(pictureSize.getWidth(), pictureSize.getHeight());
        YLog.d("PreviewSize: " + mPreviewSize.width + "_" + mPreviewSize.height);
        YLog.d("PictureSize: " + mPictureSize.width + "_" + mPictureSize.height);

        // 根据Size大小调整SurfaceView的高度
        ViewGroup.LayoutParams lp = mSurfacePreview.getLayoutParams();
        // Keeps the view width and sets height to width times the long-to-short side ratio, e.g. a
        // 1920x1080 preview in a 1080-wide view gives 1920*1080/1080 = 1920.
        if (previewSize.getWidth() > previewSize.getHeight()) {
            lp.height = previewSize.getWidth() * w / previewSize.getHeight();
        } else {
            lp.height = previewSize.getHeight() * w / previewSize.getWidth();
        }
        // requestLayout makes the new height take effect; the size choice above was made from the
        // height before this change.
        mSurfacePreview.setLayoutParams(lp);
        mSurfacePreview.requestLayout();
        return new Pair<Size, Size>(previewSize, pictureSize);
    }

    private Size chooseOptimalSize(SortedSet<Size> sizes, int w, int h) {

        Size sizeElement = null;
        // Keeps the last visited size so the fallback is the final element; an empty set yields
        // null.
        for (Size size : sizes) {
            sizeElement = size;
            if (isSizeBigger(w, h, size)) {
                break;
            }
        }
        return sizeElement;
    }

    private boolean isSizeBigger(int w, int h, Size size) {
        // && binds tighter than ||, so the size fits either as is or turned by 90 degrees.
        // Example: view 1080x1920 and size 1920x1080 fails the first pair (1920 > 1080) but passes
        // the second (1080 <= 1080, 1920 <= 1920).
        return w <= size.getWidth() && h <= size.getHeight() || w <= size.getHeight()
                && h <= size.getWidth();
    }

    private void setupPreviewFrameRate() {

        // Each range is {min, max}. Starting from the first, it keeps the last range whose max is
        // below 30000 and stops at the first that reaches it; e.g. [15000,15000], [15000,24000],
        // [24000,30000] yields 15000..24000. The first range is used even if it already reaches
        // 30000.
        List<int[]> frameRateList = mCameraParameters.getSupportedPreviewFpsRange();
        if (frameRateList == null || frameRateList.isEmpty()) {
            return;
        }
        int minRate = frameRateList.get(0)[0];
        int maxRate = frameRateList.get(0)[1];
        for (int i = 1; i < frameRateList.size(); i++) {
            int[] range = frameRateList.get(i);
            if (range[1] >= MAX_RATE) {
                // 达到MAX_RATE时停止，保留上一个帧率范围
                break;
            } else {
                minRate = range[0];
                maxRate = range[1];
            }
        }
        mCameraParameters.setPreviewFpsRange(minRate, maxRate);
    }

    /**
     * Opens the camera, binds the surface holder, then sets orientation, sizes, flash, fps and
     * focus; any failure propagates to startPreview, with mCameraIsAccessed already true once open
     * succeeded.
     */
    private void initCamera() throws Exception {
        mCamera = Camera.open(mCameraId);
        mCameraIsAccessed = true;
        mCameraParameters = mCamera.getParameters();
        mCamera.setPreviewDisplay(mSurfacePreview.getHolder());

        // 根据接口，获取当前手机摄像头方向信息,判断预览角度
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(mCameraId, cameraInfo);
        // 将当前设备的旋转角度的情况排除
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {

            // A front camera's preview is mirrored, so its orientation is negated: 270 becomes 90
            // and 0 stays 0. For a back camera, 90 stays 90.
            mCameraOrientation = cameraInfo.orientation % 360;
            mCameraOrientation = (360 - mCameraOrientation) % 360;
        } else {
            mCameraOrientation = (cameraInfo.orientation + 360) % 360;
        }
        mCamera.setDisplayOrientation(mCameraOrientation);
        mCamera.setErrorCallback(mErrorCallback);
        // Needs mCameraParameters and an open mCamera, so it must follow getParameters.
        Pair<Size, Size> ensureSizePair = findBestPreviewAndPictureSize();
        if (ensureSizePair != null) {
            mCameraParameters.setPreviewSize(ensureSizePair.first.getWidth(),
                    ensureSizePair.first.getHeight());
            mCameraParameters.setPictureSize(ensureSizePair.second.getWidth(),
                    ensureSizePair.second.getHeight());
        }
        // Focus support is read per opened camera; startFocus and tap focus return early when it
        // is false.
        mSupportFocus = (mCameraParameters.getMaxNumFocusAreas() > 0);
        setFlashMode(mFlashMode);
        setupPreviewFrameRate();
        // setFlashMode and setFocusMode each commit on their own; this last call also commits the
        // chosen sizes and frame rate.
        setFocusMode(true);
        mCamera.setParameters(mCameraParameters);
    }

    public void startPreview() throws Exception {

        // No camera was found at startup, so there is nothing to open.
        if (-1 == mCameraId) {
            throw new RuntimeException("Can not access Camera");
        }
        // An open camera is released first, so calling this twice reopens the camera. When focus
        // is supported, one initial focus pass runs right after preview starts.
        synchronized (mLocker) {
            if (mCamera != null) {
                releaseCamera();
            }
            initCamera();
            mCamera.startPreview();
            mIsPreview = true;
            if (isSupportFocus()) {
                cancelFocus();
                startFocus(null);
            }
        }
    }

    /** Detaches the callbacks and releases the camera; callers hold mLocker and have checked mCamera. */
    private void releaseCamera() {
        mCamera.setPreviewCallback(null);
        mCamera.setErrorCallback(null);
        mCamera.release();
        mCamera = null;
        mCameraIsAccessed = false;
    }

    public void stopPreview() throws Exception {
        // Captured under the lock so the delayed release can tell whether a newer camera has
        // replaced this one.
        final Camera stoppedCamera;
        synchronized (mLocker) {
            // Cleared before the guard, so mIsPreview is false even when nothing is stopped;
            // without a handler the camera stays open.
            mIsPreview = false;
            if (mCamera == null || mHandler == null || !mCameraIsAccessed) {
                return;
            }
            cancelFocus();
            mCamera.setPreviewCallback(null);
            mCamera.setErrorCallback(null);
            mCamera.stopPreview();
            stoppedCamera = mCamera;
        }
        // The camera is released 100 ms after stopping, on the handler, and only if it is still
        // the stopped camera; a startPreview in that gap releases the stopped camera itself first.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                synchronized (mLocker) {
                    if (mCamera != null && mCamera == stoppedCamera) {
                        releaseCamera();
                    }
                }
            }
        }, 100);
    }

    public void restartPreview() {

        // The current mCameraId is used, so after useCamera changes it the new camera is opened.
        // Exceptions from startPreview are swallowed, leaving no camera open.
        mIsPreview = false;
        if (mCamera == null || mHandler == null || !mCameraIsAccessed) {
            return;
        }
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // startPreview would release the camera too, but releasing here under the lock
                // first closes the old one before the new one opens.
                if (mCamera != null) {
                    synchronized (mLocker) {
                        if (mCamera != null) {
                            releaseCamera();
                        }
                    }
                    try {
                        startPreview();
                    } catch (Exception e) {
                    }
                }
            }
        }, 200);
    }

    public void registerPreviewCallback(int token, PreviewCallback previewCallback) {

        // Does nothing while no camera is open, so the listener is dropped rather than kept for
        // later.
        if (mCamera == null || !mCameraIsAccessed) {
            return;
        }
        // The dispatcher is attached only for the first listener; reusing a token replaces its
        // listener.
        if (mPreviewCallbackMap.size() == 0) {
            mCamera.setPreviewCallback(mPreviewCallback);
        }
        mPreviewCallbackMap.put(token, previewCallback);
    }

    public void unregisterPreviewCallback(int token) {

        if (mCamera == null || !mCameraIsAccessed) {
            return;
        }
        // The camera callback is detached whenever the map holds exactly one entry before removal,
        // whichever token that entry has.
        if (1 == mPreviewCallbackMap.size()) {
            mCamera.setPreviewCallback(null);
        }
        mPreviewCallbackMap.remove(token);
    }

    public void startFocus(final AutoFocusCallback autoFocusCallBack) {
        startFocus(autoFocusCallBack, null);
    }

    public void startFocus(final AutoFocusCallback autoFocusCallBack, Area area) {

        // Returns unless focus areas are supported and a camera is open; a pending focus request
        // is cancelled first.
        if (!mSupportFocus || mCamera == null || !mCameraIsAccessed) {
            return;
        }

        if (!mIsCameraFocused) {
            mCamera.cancelAutoFocus();
        }
        // No area, or the front camera, means focus runs without areas; otherwise it switches to
        // single auto focus and sets the one area.
        if (area == null || CameraInfo.CAMERA_FACING_FRONT == mCameraInfoMap.get(mCameraId).facing) {
            // 前置摄像头不设置聚焦区域
            mCameraParameters.setFocusAreas(null);
        } else {
            setFocusMode(false);
            if (mCameraParameters.getMaxNumFocusAreas() > 0) {
                List<Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(area);
                mCameraParameters.setFocusAreas(focusAreas);
            }
        }
        mCamera.setParameters(mCameraParameters);
        // Set before autoFocus so isCameraFocused reports false until the callback or the catch
        // below sets it back.
        mIsCameraFocused = false;
        try {
            mCamera.autoFocus(new AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // After the one-shot focus the continuous mode is restored, then the result is
                    // forwarded.
                    setFocusMode(true);
                    cancelFocus();
                    mIsCameraFocused = true;
                    if (autoFocusCallBack != null) {
                        autoFocusCallBack.onAutoFocus(success, camera);
                    }
                }
            });
        } catch (Exception e) {
            // If autoFocus throws, failure is reported at once with success false and the current
            // camera.
            mIsCameraFocused = true;
            if (autoFocusCallBack != null) {
                autoFocusCallBack.onAutoFocus(false, mCamera);
            }
        }
    }

    public void cancelFocus() {
        // Marks focus as done even without a camera. If cancelAutoFocus throws, the reference is
        // dropped without release and mCameraIsAccessed keeps its value.
        synchronized (mLocker) {
            mIsCameraFocused = true;
            if (mCamera != null) {
                try {
                    mCamera.cancelAutoFocus();
                } catch (Exception e) {
                    mCamera = null;
                }
            }
        }
    }

    public void setFlashMode(String mode) {
        // Before a camera is open this does nothing, and the stored mode is applied again by
        // initCamera.
        if (mCamera != null && mCameraParameters != null && mCameraIsAccessed) {
            
            List<String> flashModeList = mCameraParameters.getSupportedFlashModes();
            // With no flash support the stored mode falls back to off; a mode not in the list
            // leaves both the camera and mFlashMode unchanged.
            if (flashModeList == null || flashModeList.size() == 0) {
                mFlashMode = Parameters.FLASH_MODE_OFF;
            } else {
                for (String flashMode : mCameraParameters.getSupportedFlashModes()) {
                    if (flashMode.equals(mode)) {
                        mCameraParameters.setFlashMode(mode);
                        mCamera.setParameters(mCameraParameters);
                        mFlashMode = mode;
                    }
                }
            }
        }
    }

    public String getFlashMode() {
        return mFlashMode;
    }

    /**
     * @param isTextTrans 是否关联文字翻译时调用
     */
    public void captureImageAsync(final PictureCallback pictureFinishCallback,
            final boolean isTextTrans) {
        
        // Runs the capture on the handler's thread; mHandler must be set.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                captureImage(pictureFinishCallback, isTextTrans);
            }
        });
    }

    /**
     * @param isTextTrans pictureFinishCallback是否关联文字翻译时调用
     */
    private void captureImage(final PictureCallback pictureFinishCallback, final boolean isTextTrans) {

        // Without an open camera or a callback the capture is silently skipped.
        if (mCamera == null || pictureFinishCallback == null || !mCameraIsAccessed) {
            return;
        }
        // Compares the camera index with the facing constants 0 (back) and 1 (front), so
        // takePicture is used only for a camera index other than 0 or 1. It saves a quality-80
        // JPEG; any exception is swallowed and the callback is not called.
        if (mCameraId != CameraInfo.CAMERA_FACING_BACK
                && CameraInfo.CAMERA_FACING_FRONT != mCameraId) {

            try {
                mCameraParameters.setPictureFormat(ImageFormat.JPEG);
                mCameraParameters.set("jpeg-quality", 80);
                mCamera.setParameters(mCameraParameters);
                mCamera.takePicture(new Camera.ShutterCallback() {

                    @Override
                    public void onShutter() {
                    }
                }, new PictureCallback() {

                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                    }
                }, pictureFinishCallback);
            } catch (Exception e) {
            }
        } else if (isTextTrans && mSupportFocus) {
            // Text capture with focus support: stops continuous focus, runs one focus pass, and
            // grabs the next frame when focus ends, whether or not it succeeded.
            if (isAutoFocus()) {
                cancelFocus();
            }
            startFocus(new AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                    registerPreviewCallback(FLAG_CAPTURE_IMAGE, pictureFinishCallback);
                }
            });
        } else {
            // Otherwise the next preview frame is taken straight away.
            registerPreviewCallback(FLAG_CAPTURE_IMAGE, pictureFinishCallback);
        }
    }

    /**
     * mContext must be a BaseActivity. The loading dialog is shown even when registration does
     * nothing because no camera is open; a pending capture listener under the same token is
     * replaced.
     */
    private void registerPreviewCallback(int token, final PictureCallback pictureFinishCallback) {
        ((BaseActivity) mContext).showLoadingDialog();
        registerPreviewCallback(token, new PreviewCallback() {

            @Override
            public void onPreviewFrame(final byte[] data, final Camera camera) {
                previewFrame(data, camera, pictureFinishCallback);
            }
        });
    }

    public void previewFrame(final byte[] data, final Camera camera,
            final PictureCallback pictureFinishCallback) {

        // Unregisters itself and stops preview first, so only one frame is converted per capture.
        unregisterPreviewCallback(FLAG_CAPTURE_IMAGE);
        try {
            stopPreview();
        } catch (Exception e) {
        }
        if (data == null || pictureFinishCallback == null) {
            return;
        }

        new AsyncTask<Void, Void, byte[]>() {

            @Override
            protected byte[] doInBackground(Void... arg0) {

                // The frame is encoded as a quality-100 JPEG of the whole preview, decoded to a
                // bitmap, then transformed and encoded again at quality 80; e.g. a 1920x1080 frame
                // with orientation 90 becomes a 1080x1920 image.
                YuvImage image = new YuvImage(data, mCameraParameters.getPreviewFormat(),
                        mPreviewSize.width, mPreviewSize.height, null);
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                image.compressToJpeg(new Rect(0, 0, mPreviewSize.width, mPreviewSize.height), 100,
                        os);
                byte[] bytes = os.toByteArray();
                try {
                    os.close();
                } catch (Exception e1) {
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Bitmap temp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                Matrix mtx = new Matrix();
                // Compares the camera index with CAMERA_FACING_FRONT (1). preScale mirrors the
                // image horizontally before postRotate turns it by mCameraOrientation.
                if (CameraInfo.CAMERA_FACING_FRONT == mCameraId) {
                    mtx.preScale(-1, 1);
                }
                mtx.postRotate(mCameraOrientation);

                Bitmap newImage = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(),
                        mtx, true);
                temp.recycle();

                newImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                bytes = baos.toByteArray();
                newImage.recycle();
                return bytes;
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                super.onPostExecute(bytes);
                // Delivered on the UI thread with the frame's camera, which stopPreview has
                // already stopped and may release 100 ms later.
                pictureFinishCallback.onPictureTaken(bytes, camera);
            }
        }.execute();
    }
    
    public Camera.Size getPreviewSize() {
        // A missing size triggers the full size search, which also resizes the view and needs an
        // open camera; the result stays null when the search cannot run.
        if (mPreviewSize == null) {
            findBestPreviewAndPictureSize();
        }

        return mPreviewSize;
    }

    public Camera.Size getPictureSize() {
        return mPictureSize;
    }

    public Rect getScreenSize() {
        if (mScreenResolution == null) {
            calcScreenResolution();
        }

        return mScreenResolution;
    }

    public Point getSurfaceSize() {
        if (mSurfacePreview == null) {
            return new Point();
        }
        return new Point(mSurfacePreview.getWidth(), mSurfacePreview.getHeight());
    }

    public Point getSurfaceScreenPosition() {
        
        if (mSurfacePreview == null) {
            // (-1, -1) tells callers there is no view to locate.
            return new Point(-1, -1);
        }
        int[] location = new int[2];
        mSurfacePreview.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }
    
    public boolean isCameraFocused() {
        return mIsCameraFocused;
    }

    public int getCameraFacing() {
        return mCameraInfoMap.get(mCameraId).facing;
    }

    /**
     * 尝试前后摄像头切换，如果当前机器无前摄或无后摄，摄像头将不发生变化
     */
    public void exchangeCameraFacing() {

        // Needs at least two cameras; it asks for the opposite facing of the current camera, and
        // useCamera leaves things unchanged if there is none.
        if (mCameraInfoMap.size() >= 2) {

            if (mCameraInfoMap.get(mCameraId).facing == CameraInfo.CAMERA_FACING_BACK) {
                useCamera(CameraInfo.CAMERA_FACING_FRONT);
            } else {
                useCamera(CameraInfo.CAMERA_FACING_BACK);
            }
        }
    }
    
    /**
     * 尝试指定前后摄像头，如果当前机器无前摄或无后摄，摄像头将不发生变化
     */
    public void useCamera(int facing) {
        // Only the two facing constants are accepted.
        if (facing != CameraInfo.CAMERA_FACING_BACK
                && facing != CameraInfo.CAMERA_FACING_FRONT) {
            
            return;
        }
        CameraInfo cameraInfo;
        Iterator<Integer> iterator = mCameraInfoMap.keySet().iterator();
        while (iterator.hasNext()) {
            Integer key = iterator.next();
            cameraInfo = mCameraInfoMap.get(key);
            // Takes the first other camera with the wanted facing in HashMap key order; flash is
            // reset to off and preview is reopened only if it was running.
            if (facing == cameraInfo.facing && key != mCameraId) {
                mCameraId = key;
                resetParam();
                // 重新打开相机，并开启预览界面
                if (mIsPreview) {
                    restartPreview();
                }
                break;
            }
        }
    }
    
    public boolean isSupportFocus() {
        return mSupportFocus;
    }

    /**
     * Only the flash mode is reset; sizes and focus support are recomputed when the new camera
     * opens.
     */
    private void resetParam() {
        mFlashMode = Parameters.FLASH_MODE_OFF;
    }

    public int getCameraOrientation() {
        return mCameraOrientation;
    }
}
