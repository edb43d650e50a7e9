/*
 * Runs the camera screen: a live preview with a swipeable three-item menu (face/emotion, image
 * text translation, word OCR), a flash toggle, a camera switch and an album picker. onCreateView
 * inflates the root view once and then calls initView, readIntent, initControls and setListeners
 * in that order; initControls creates the PreviewManager before initMenuVar binds each menu slot
 * to a FunctionBinder that uses it. Captured or picked images go to a shared temp file or a
 * rotation-corrected copy, then on to the OCR, crop or emotion activities, with onActivityResult
 * routing the results back by request code. A device orientation listener, switched on and off by
 * the lifecycle and visibility callbacks, rotates the grid-line tip text and records the
 * orientation string passed on to OCR.
 */
package com.youdao.translator.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera.CameraInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.animation.YDAnimation;
import com.nineoldandroids.animation.Animator;
import com.youdao.ocr.utils.DeviceOrientationEventListener;
import com.youdao.translator.R;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.activity.ocr.CropperActivity;
import com.youdao.translator.camera.OnCaptureListener;
import com.youdao.translator.camera.OnFlashModeChangedListener;
import com.youdao.translator.camera.PreviewManager;
import com.youdao.translator.camera.func.CaptureFunctionBinder;
import com.youdao.translator.camera.func.EmotionFunctionBinder;
import com.youdao.translator.camera.func.FunctionBinder;
import com.youdao.translator.camera.func.FunctionManager;
import com.youdao.translator.camera.func.OCRFunctionBinder;
import com.youdao.translator.camera.func.TextFunctionBinder;
import com.youdao.translator.common.glide.GlideClient;
import com.youdao.translator.common.glide.GlideRoundCenterTransform;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.common.utils.YDFileUtils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.view.anim.AlphaInAnimator;
import com.youdao.translator.view.anim.AlphaOutAnimator;
import com.youdao.translator.view.camera.CameraMenuMask;
import com.youdao.translator.view.camera.OcrGridLineView;
import com.youdao.translator.view.camera.OcrGridLineViewGroup;
import com.youdao.ydmaterial.YDMaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class CameraFragment extends Fragment implements View.OnClickListener,
        CameraMenuMask.OnGestureIntentListener, DeviceOrientationEventListener.OnDeviceOrientationChangedListener {
    /**
     * Request codes for startActivityForResult; the values 17 and 22 are reached through
     * mMenuItemSelCode, and 21 is the code used for both crop and emotion-translation results.
     */
    private static final int CODE_NONE = -1;
    private static final int CODE_TRANS_CHOOSE_PHOTO = 17;
    private static final int CODE_TRANS_TAKE_PHOTO = 19;
    private static final int CODE_EMOTION_TAKE_PHOTO = 20;
    private static final int CODE_CROP_PHOTO = 21;
    private static final int CODE_EMOTION_CHOOSE_PHOTO = 22; //情绪识别相册
    /**
     * Static, so the OCR activity started from a text capture can read the frame; it is
     * overwritten on each text-function capture and never cleared here.
     */
    public static Bitmap sCameraBitmap; // 相机拍摄图像

    /**
     * Main-thread handler created with the fragment and shared with PreviewManager and every
     * FunctionBinder.
     */
    private Handler mHandler = new Handler();

    /**
     * Kept across view recreation so onCreateView inflates and initialises only once per fragment
     * instance.
     */
    private View rootView;
    private OnFlashModeChangedListener mOnFlashModeChangedListener;
    private DeviceOrientationEventListener orientationListener;
    /**
     * Last tip-text animation, kept so a new orientation change can cancel it before starting its
     * own.
     */
    private ViewPropertyAnimator animateGridLine;
    //Views
    private SurfaceView mSurfacePreview;
    private View mMaskView;
    private TextView gridLineTipTextView;
    private OcrGridLineViewGroup gridLineViewGroup;
    private ImageView mSwitcherFlashMode; // 切换闪光灯模式
    private ImageView mButtonChoosePic; // 打开图库，取照片进行翻译
    private ImageView mButtonExchangeCam; // 调转摄像头
    private CameraMenuMask mCameraMenuMaskView;
    private HorizontalScrollView mScrollMenu; // 底部菜单
    private Button mButtonFunction; // 顶部文字识别功能
    //Fields
    private PreviewManager mPreviewManager;
    private FunctionManager mFunctionManager;

    /**
     * The three arrays are parallel and indexed by menu position: 0 emotion, 1 image translation,
     * 2 word OCR.
     */
    private String[] mMenuItemStr; // 菜单文字
    private FunctionBinder[] mMenuItemFunc; // 功能绑定
    /**
     * Maps the selected menu index to the album request code: index 0 gives 22, indexes 1 and 2
     * both give 17.
     */
    private int[] mMenuItemSelCode; // 菜单->请求码

    /**
     * Fixed temp file reused by every camera capture; receivePhotoAndDo overwrites it and
     * mPhotoUri points at it for crop and emotion activities.
     */
    private final File mPhotoFile = PathUtils.tmpFile("photo_tmp", ".jpg"); // 暂时存放截图
    private final Uri mPhotoUri = Uri.fromFile(mPhotoFile);
    private Activity mActivity;
    /**
     * Cleared after the first failed preview start; while false, neither startLocalPreview nor
     * stopPreview does anything, so the error toast shows only once.
     */
    private boolean isCameraAccess = true;
    /**
     * Orientation label passed to the OCR activity; updated by onDeviceOrientationChanged and
     * starts as "Up".
     */
    private String mOrientation = "Up";

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity reference is captured once and reused by callbacks that may run after the
        // view is gone.
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Initialisation order matters: initView looks up the views that initControls hands to
        // PreviewManager and the binders, and setListeners needs the menu mask found in initView.
        if (null == rootView) {
            rootView = inflater.inflate(getLayoutId(), null);

            initView();
            readIntent();
            initControls();
            setListeners();
        }
        // A cached rootView may still be attached to the container from an earlier onCreateView;
        // it must be detached before the framework adds it again, or adding it would fail for
        // already having a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * On API 23 and later the preview starts only once CAMERA is granted; otherwise the request
     * result arrives in onRequestPermissionsResult. Older versions grant at install, so the
     * preview starts directly.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 0);
            } else {
                startLocalPreview();
            }
        } else {
            startLocalPreview();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is not checked; only the first result is read, which is the CAMERA
        // permission because it is the only one requested.
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocalPreview();
        }
    }

    private void initView() {
        mMaskView = rootView.findViewById(R.id.view_camera_mask);
        mCameraMenuMaskView = (CameraMenuMask) rootView.findViewById(R.id.view_camera_menu_mask);
        mScrollMenu = (HorizontalScrollView) rootView.findViewById(R.id.scroll_menu);
        mSwitcherFlashMode = (ImageView) rootView.findViewById(R.id.iv_flash_mode);
        // Flash is hidden at start because the front camera is selected first; the menu and
        // camera-switch handlers show it again for the back camera.
        mSwitcherFlashMode.setVisibility(View.GONE);
        mSurfacePreview = (SurfaceView) rootView.findViewById(R.id.surface_preview);
        mButtonFunction = (Button) rootView.findViewById(R.id.btn_function);
        mButtonChoosePic = (ImageView) rootView.findViewById(R.id.im_album_choose);
        mButtonExchangeCam = (ImageView) rootView.findViewById(R.id.im_camera_exchange);
        mButtonExchangeCam.setOnClickListener(this);

        // Runs once, after the first layout pass, so the menu can be laid out against the measured
        // scroll view; the listener removes itself using the API 16 name or the older misspelled
        // one.
        mScrollMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mScrollMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mScrollMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // mFunctionManager is set in initControls, which runs in onCreateView before any
                // layout pass, so it is non-null here.
                mFunctionManager.requestLayout();
            }
        });

        //识别线
        gridLineViewGroup = (OcrGridLineViewGroup) rootView.findViewById(R.id.viewgroup_ocr_grid_line);
        gridLineTipTextView = gridLineViewGroup.getGridLineTipTextView();
    }

    /**
     * Overridable layout hook; readIntent and initControls are protected for the same reason.
     */
    protected int getLayoutId() {
        return R.layout.fragment_camera;
    }

    protected void readIntent() {

    }

    protected void initControls() {
        // Must come before initMenuVar, since every FunctionBinder is built with mPreviewManager.
        mPreviewManager = PreviewManager.newInstance(mActivity, mSurfacePreview, mHandler);
        mPreviewManager.useCamera(CameraInfo.CAMERA_FACING_FRONT);

        initMenuVar();

        // Adds one text item per menu entry, pairing mMenuItemStr[i] with mMenuItemFunc[i] at the
        // same index.
        for (int i = 0; i < mMenuItemStr.length; i++) {
            TextView menuItem = (TextView) View.inflate(mActivity, R.layout.view_camera_menu_txt, null);
            menuItem.setText(mMenuItemStr[i]);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            mFunctionManager.addMenuItem(mMenuItemFunc[i], menuItem, layoutParams);
        }

        mFunctionManager.setOnItemSelectedListener(new FunctionManager.OnFunctionItemSelectedListener() {
            @Override
            public void onFunctionItemSelected(int postion, View view) {
                // Each branch sets up the buttons, camera facing and top bar for one mode; flash
                // is then reset to "off" for every selection, including unknown positions.
                switch (postion) {
                    case 0: {
                        // 人脸翻译
                        mSwitcherFlashMode.setVisibility(View.GONE);
                        mButtonChoosePic.setVisibility(View.VISIBLE);
                        mButtonExchangeCam.setVisibility(View.VISIBLE);
                        // Emotion mode uses the front camera, so flash is hidden and the camera
                        // switch is offered.
                        mPreviewManager.useCamera(CameraInfo.CAMERA_FACING_FRONT);
                        ((MainActivity) getActivity()).getTopBarView().setPhotoOCR(false);

                        // The tip is shown until the dialog is dismissed once, which stores false
                        // under this key.
                        if (PreferenceUtils.getBoolean("show_emotion_detect_tip", true)) {
                            showEmotionTip();
                        }

                        //取消网格线
                        if (gridLineViewGroup != null) {
                            gridLineViewGroup.setVisibility(View.GONE);
                        }

                    }
                    break;
                    case 1: {
                        // 图像翻译
                        mSwitcherFlashMode.setVisibility(View.VISIBLE);
                        mButtonChoosePic.setVisibility(View.VISIBLE);
                        mButtonExchangeCam.setVisibility(View.GONE);
                        // Image translation uses the back camera with flash and shows the OCR grid
                        // lines.
                        mPreviewManager.useCamera(CameraInfo.CAMERA_FACING_BACK);
                        ((MainActivity) getActivity()).getTopBarView().setPhotoOCR(true);
                        ((MainActivity) getActivity()).getTopBarView().setSelectedLanguage(false);
                        if (gridLineViewGroup != null) {
                            gridLineViewGroup.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
                    case 2: {
                        // 单词翻译
                        mSwitcherFlashMode.setVisibility(View.VISIBLE);
                        mButtonChoosePic.setVisibility(View.GONE);
                        mButtonExchangeCam.setVisibility(View.GONE);
                        mPreviewManager.useCamera(CameraInfo.CAMERA_FACING_BACK);
                        ((MainActivity) getActivity()).getTopBarView().setPhotoOCR(false);
                        ((MainActivity) getActivity()).getTopBarView().setSelectedLanguage(false);
                        // Word mode needs data the activity may still be loading; the loading
                        // dialog is shown until it finishes.
                        if (((MainActivity) mActivity).isLoadingData()) {
                            ((MainActivity) mActivity).showLoadingDialog();
                        }
                        //取消网格线
                        if (gridLineViewGroup != null) {
                            gridLineViewGroup.setVisibility(View.GONE);
                        }
                    }

                    break;
                    default:
                        break;
                }
                mPreviewManager.setFlashMode("off");
                mSwitcherFlashMode.setBackgroundResource(R.drawable.ic_camera_flash_off);
            }

        });

        setupImageChooseThumbnail();

        //orientation
        orientationListener = new DeviceOrientationEventListener(getContext());
        orientationListener.setOnDeviceOrientationChangedListener(CameraFragment.this);
    }

    /**
     * 用相册中最新的照片更新图标
     */
    private void setupImageChooseThumbnail() {
        // Finds the newest JPEG by putting "LIMIT 0, 1" in the sort clause, first in external
        // storage and, if that cursor has no rows, in internal storage, then uses its file path as
        // the album button thumbnail.
        ContentResolver cr = mActivity.getContentResolver();
        Cursor mCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_MODIFIED},
                MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg"},
                MediaStore.Images.Media.DATE_MODIFIED + " DESC LIMIT 0, 1");

        // A null external cursor skips the internal fallback and uses the default icon.
        if (mCursor == null) {
            setDefaultChooseImage();
            return;
        }

        String lastPhotoUri = null;
        boolean moveSuccess = mCursor.moveToFirst();
        if (moveSuccess) {
            // Column 0 is DATA, the file path of the image, which Glide loads as the thumbnail.
            lastPhotoUri = mCursor.getString(0);
            mCursor.close();
        } else {
            mCursor.close();
            mCursor = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_MODIFIED},
                    MediaStore.Images.Media.MIME_TYPE + "=?",
                    new String[]{"image/jpeg"},
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC LIMIT 0, 1");

            moveSuccess = mCursor.moveToFirst();
            if (moveSuccess) {
                lastPhotoUri = mCursor.getString(0);
            }
            mCursor.close();
        }

        if (lastPhotoUri != null) {
            GlideClient.GlideConfig glideConfig = new GlideClient.GlideConfig(getActivity());
            // Placeholder is the default album icon, shown until the image loads; the transform
            // rounds corners with radius 5.
            glideConfig.setImageUrl(lastPhotoUri).setImageView(mButtonChoosePic).setPlaceHolder(R.drawable.ic_album_choose)
                    .setTransformation(new GlideRoundCenterTransform(getActivity(), 5));
            GlideClient.getInstance().setConfig(glideConfig).loadImage();
        } else {
            setDefaultChooseImage();
        }
    }

    private void setDefaultChooseImage() {
        // The default icon gets a 5 dp inset on every side so it sits inside the button like a
        // thumbnail.
        int padding = Utils.dip2px(mActivity, 5);
        mButtonChoosePic.setPadding(padding, padding, padding, padding);
        mButtonChoosePic.setImageResource(R.drawable.ic_album_choose);
    }

    protected void setListeners() {
        mSwitcherFlashMode.setOnClickListener(this);
        mButtonChoosePic.setOnClickListener(this);
        mCameraMenuMaskView.setOnGestureIntentListener(this);
    }

    /**
     * 启动或重启照相预览（先检查相机权限）
     */
    public void startPreview() {
        // Public entry point: always goes through the permission check, so callers cannot start
        // the preview without CAMERA.
        checkPermissions();
    }

    /**
     * 启动本地预览
     */
    private void startLocalPreview() {
        // 相机无法使用时不再尝试
        if (isCameraAccess) {
            // The mask fades out at once while the camera starts; if starting throws, stopPreview
            // brings the mask back.
            hideMask();
            try {
                mPreviewManager.startPreview();
            } catch (Exception e) {
                // Called while isCameraAccess is still true, so the mask is shown and the preview
                // stopped before the flag is cleared.
                stopPreview();
                if (isCameraAccess) {
                    Toaster.toast(mActivity, R.string.camera_error);
                    isCameraAccess = false; // 防止重复弹窗提示
                }
            }
        }
    }

    /**
     * 停止照相预览
     */
    public void stopPreview() {
        // Does nothing once the camera has been marked unusable; errors while stopping are ignored
        // so the mask still appears.
        if (isCameraAccess) {
            showMask();
            try {
                mPreviewManager.stopPreview();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public void initMenuVar() {
        // The menu layout container is handed to FunctionManager, which owns the item views and
        // the current selection.
        mFunctionManager = FunctionManager.newInstance((ViewGroup) rootView.findViewById(R.id.layout_menu), 128);
        mMenuItemStr = new String[]{mActivity.getString(R.string.camera_menu_emotion),
                mActivity.getString(R.string.camera_menu_trans),
                mActivity.getString(R.string.camera_menu_ocr)};
        mMenuItemSelCode = new int[]{CODE_EMOTION_CHOOSE_PHOTO,
                CODE_TRANS_CHOOSE_PHOTO, CODE_TRANS_CHOOSE_PHOTO};
        // Slots are filled by index below, not in order; slot 1 is filled first so its listener
        // can be set through the CaptureFunctionBinder cast.
        mMenuItemFunc = new FunctionBinder[mMenuItemStr.length];

        // 图像翻译
        mMenuItemFunc[1] = new TextFunctionBinder(34, mHandler, mButtonFunction,
                mPreviewManager, getActivity());
        ((CaptureFunctionBinder) mMenuItemFunc[1]).setOnCaptureListener(new OnCaptureListener() {
            @Override
            public void onCapture(final Bitmap bitmap) {
                // The frame is stored before anything else so the OCR activity can read it;
                // orientation detection stops so mOrientation stays as it was at capture.
                sCameraBitmap = bitmap;
                setDetectingOrientation(false);
                // Online, the frame goes straight to OCR with the captured orientation; offline,
                // it is saved to mPhotoFile in the background and opened in the cropper instead.
                if (NetworkUtils.isNetworkAvailable(mActivity)) {
                    ((MainActivity) mActivity).dismissLoadingDialog();
                    stopPreview();
                    IntentManager.startOCRActivityFromCamera(getActivity(), mOrientation);
                } else {
                    // 离线
                    new com.youdao.logstats.internet.AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // receivePhotoAndDo recycles the bitmap after writing it, so it cannot
                            // be drawn again afterwards.
                            receivePhotoAndDo(bitmap);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // Dialog, preview and crop calls touch views and start an activity, so
                            // they are posted to the UI thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) mActivity).dismissLoadingDialog();
                                    stopPreview();
                                    // Crops the temp file written by receivePhotoAndDo, tagged
                                    // "take_photo" so the crop result does not reopen the album.
                                    startCrop(mPhotoUri, "take_photo");
                                }
                            });
                        }
                    }.execute();
                }
            }
        });

        // 单词翻译
        mMenuItemFunc[2] = new OCRFunctionBinder(33, mHandler, mButtonFunction,
                mPreviewManager, (SurfaceView) rootView.findViewById(R.id.surface_preview));

        // 人脸翻译
        mMenuItemFunc[0] = new EmotionFunctionBinder(32, mHandler, mButtonFunction,
                mPreviewManager, getActivity());
        ((EmotionFunctionBinder) mMenuItemFunc[0]).setOnCaptureListener(new OnCaptureListener() {
            @Override
            public void onCapture(final Bitmap bitmap) {
                // Every emotion capture is counted, then saved to mPhotoFile before the emotion
                // activity is started with it.
                Stats.doEventStatistics(Stats.StatsType.action, "ocr_emotion_photo");

                new com.youdao.logstats.internet.AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        receivePhotoAndDo(bitmap);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) mActivity).dismissLoadingDialog();
                                stopPreview();
                                // Results return with CODE_CROP_PHOTO and the "photo" source tag.
                                IntentManager.startEmotionTransActivity(CameraFragment.this, mPhotoUri, CODE_CROP_PHOTO, "photo");
                            }
                        });
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_flash_mode: // 点击切换闪光灯模式
                // Flash cycle: "auto" and "torch" go to "off"; "off" goes to "torch" in word mode
                // (index 2) and to "auto" otherwise; any other mode is left as it is.
                String oldFlashMode = mPreviewManager.getFlashMode();
                switch (oldFlashMode) {
                    case "auto":
                        mPreviewManager.setFlashMode("off");
                        break;
                    case "off":
                        // 当在单词翻译模式时，默认常亮
                        if (mFunctionManager.getCurrentSelectedIndex() == 2) { //只在单词翻译OCR模式
                            mPreviewManager.setFlashMode("torch");
                        } else {
                            mPreviewManager.setFlashMode("auto");
                        }
                        break;
                    case "torch":
                        mPreviewManager.setFlashMode("off");
                        break;
                    default:
                        break;
                }
                if (null != mOnFlashModeChangedListener) {
                    // The listener hears only real changes; for example an unknown mode that
                    // stayed the same produces no callback.
                    if (!oldFlashMode.equals(mPreviewManager.getFlashMode())) { // 有变化效果时才通知回调
                        mOnFlashModeChangedListener.onFlashModeChanged(oldFlashMode, mPreviewManager.getFlashMode());
                    }
                }
                // The icon follows the mode PreviewManager reports after the change; "on" and
                // "torch" share the same icon.
                String newFlashMode = mPreviewManager.getFlashMode();
                switch (newFlashMode) {
                    case "auto":
                        mSwitcherFlashMode.setBackgroundResource(R.drawable.ic_camera_flash_auto);
                        break;
                    case "off":
                        mSwitcherFlashMode.setBackgroundResource(R.drawable.ic_camera_flash_off);
                        break;
                    case "on":
                        mSwitcherFlashMode.setBackgroundResource(R.drawable.ic_camera_flash_on);
                        break;
                    case "torch":
                        mSwitcherFlashMode.setBackgroundResource(R.drawable.ic_camera_flash_on);
                        break;
                    default:
                        break;
                }
                break;

            case R.id.im_album_choose: // 从文件夹取照片
                choosePhoto();
                break;

            // Swapping cameras resets the flash icon to off; the facing is read back after the
            // swap and flash is shown only for the back camera.
            case R.id.im_camera_exchange: // 前后摄像头切换, 恢复闪光灯模式off状态
                mSwitcherFlashMode.setBackgroundResource(R.drawable.ic_camera_flash_off);
                mPreviewManager.exchangeCameraFacing();
                int facing = mPreviewManager.getCameraFacing(); // 实际facing
                if (facing == CameraInfo.CAMERA_FACING_BACK) {
                    mSwitcherFlashMode.setVisibility(View.VISIBLE);
                } else {
                    mSwitcherFlashMode.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; the OK branch falls into the CANCELED label, which just
        // breaks, so super is always called.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case CODE_TRANS_CHOOSE_PHOTO: { //文字翻译 从相册中选的图片
                        // Picked images are first rotated per EXIF into a temp copy or checked for
                        // being decodable; a null result means the toast has been shown and
                        // nothing else happens.
                        Uri imageUri = tryAdjustPhotoRotatedUri(data.getData());
                        if (imageUri != null) {
                            // Online, the image goes straight to OCR; offline it goes to the
                            // cropper tagged "from_album".
                            if (NetworkUtils.isNetworkAvailable(mActivity)) {
                                IntentManager.startOCRActivityFromUri(getActivity(), imageUri);
                            } else {
                                // 离线
                                startCrop(imageUri, "from_album");
                            }
                        }
                        break;
                    }
                    case CODE_EMOTION_CHOOSE_PHOTO: { //情绪识别 从相册中选的图片
                        Uri imageUri = tryAdjustPhotoRotatedUri(data.getData());
                        if (imageUri != null) {
                            IntentManager.startEmotionTransActivity(this, imageUri, CODE_CROP_PHOTO, "from_album");
                        }
                        break;
                    }

                    case CODE_CROP_PHOTO: //裁剪结果
                        // A crop tagged "from_album" reopens the album after 500 ms so the user
                        // can pick another image; crops of camera photos end here.
                        String fromType = data != null ? data.getStringExtra("FROM") : null;
                        //决定裁剪的源
                        if (data != null && fromType != null && fromType.equals("from_album")) {
                            //从相册选图片过来
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    choosePhoto();
                                }
                            }, 500);
                        }
                        break;
                    default:
                        break;
                }
            case Activity.RESULT_CANCELED:
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public PreviewManager getPreviewManager() {
        return mPreviewManager;
    }

    /**
     * 指定人脸翻译菜单
     */
    public void showEmotionTrans() {
        // Selecting through FunctionManager runs the same selection listener as a tap, so buttons,
        // camera and flash are set for the mode.
        mFunctionManager.setSelectedMenuItem(0);
    }

    /**
     * 指定图像翻译菜单
     */
    public void showImageTransOption() {
        mFunctionManager.setSelectedMenuItem(1);
    }

    /**
     * Starts CropperActivity after 300 ms with the source tag under "FROM" and the image under
     * "input_uri"; its result comes back as CODE_CROP_PHOTO and the tag decides whether the album
     * reopens.
     */
    private void startCrop(final Uri uri, final String from) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, CropperActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("FROM", from); //标明从哪来的
                bundle.putParcelable("input_uri", uri);
                intent.putExtras(bundle);
                startActivityForResult(intent, CODE_CROP_PHOTO);
            }
        }, 300);
    }

    /**
     * 尝试调整旋转
     *
     * @return 调整后的uri
     */

    private Uri tryAdjustPhotoRotatedUri(Uri uri) {
        // Any failure, including an unresolved path or an undecodable image, turns into an error
        // toast and a null uri, so callers only need a null check.
        try {
            uri = adjustPhotoRotatedUri(uri);
        } catch (Exception e) {
            Toaster.toast(mActivity, R.string.err_choose_img);
            uri = null;
        }
        return uri;
    }

    /**
     * 调整旋转 并 缓存到新地址
     *
     * @return 调整后的uri
     * @throws Exception
     */
    private Uri adjustPhotoRotatedUri(Uri uri) throws Exception {
        // A null uri is returned unchanged; callers treat it as nothing picked.
        if (uri != null) {
            String realPath = YDFileUtils.getFilePath(uri, mActivity);

            if (realPath == null) {
                throw new Exception();
            }

            ExifInterface exifInterface = new ExifInterface(realPath);
            // A missing orientation tag reads as ORIENTATION_NORMAL, giving degree 0; only the
            // three plain rotations are handled, other values also leave 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degree = 0;
            switch (orientation) {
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

            // For example ORIENTATION_ROTATE_90 gives 90 degrees, so a 4000x3000 image is rotated
            // into a 3000x4000 bitmap and saved as JPEG at quality 80 in a new temp file whose uri
            // is returned in place of the original.
            if (degree != 0) {
                Bitmap orientedBitmap;
                Bitmap bitmap = BitmapFactory.decodeFile(realPath);
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                orientedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // If no new bitmap comes back the original is used, and it is recycled only when a
                // separate rotated copy exists, so the bitmap being written is never recycled
                // first.
                if (orientedBitmap == null) {
                    orientedBitmap = bitmap;
                }
                if (orientedBitmap != bitmap) {
                    bitmap.recycle();
                }

                File file = PathUtils.tmpFile("photo_tmp", ".tmp");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                orientedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.close();

                orientedBitmap.recycle();

                uri = Uri.fromFile(file);
            } else {
                // Unrotated images keep their uri; a bounds-only decode checks the file is a
                // readable image without loading pixels, and a zero width or height makes the
                // caller show the error toast.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(realPath, options);
                if (options.outHeight == 0 || options.outWidth == 0) {
                    throw new Exception();
                }
            }
        }
        return uri;
    }

    /**
     * 从相册取照片
     */
    private void choosePhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The request code depends on the current menu index, so emotion picks come back as 22 and
        // both text modes as 17.
        startActivityForResult(intent, mMenuItemSelCode[mFunctionManager.getCurrentSelectedIndex()]);
        // Album opens in emotion mode are counted separately from emotion camera captures.
        if (CODE_EMOTION_CHOOSE_PHOTO == mMenuItemSelCode[mFunctionManager.getCurrentSelectedIndex()]) {
            Stats.doEventStatistics(Stats.StatsType.action, "ocr_emotion_picture");
        }

    }

    /**
     * 显示黑色遮罩掩盖预览，必须在主线程使用
     */
    private void showMask() {
        // Made visible before fading in so the alpha animation is seen.
        mMaskView.setVisibility(View.VISIBLE);
        YDAnimation.builder(AlphaInAnimator.class).duration(300).playOn(mMaskView);
    }

    /**
     * 隐藏黑色遮罩显示预览画面，必须在主线程使用。异步，已经从主窗口移除则不起作用。
     */
    private void hideMask() {
        // The mask becomes invisible only when the fade ends; until then it still covers the
        // preview.
        YDAnimation.builder(AlphaOutAnimator.class).duration(500).addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mMaskView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).playOn(mMaskView);
    }

    /**
     * 设置(手电筒)开关监听器
     */
    public void setOnFlashModeChangedListener(OnFlashModeChangedListener listener) {
        // Called from onClick only when the flash mode actually changes.
        mOnFlashModeChangedListener = listener;
    }

    // region 手势监听

    @Override
    public void onToRight() {
        // Previous item; the index is not clamped here, so at position 0 this passes -1 to
        // setSelectedMenuItem.
        mFunctionManager.setSelectedMenuItem(mFunctionManager.getCurrentSelectedIndex() - 1);
    }

    @Override
    public void onToLeft() {
        // Next item; also passed without bounds checking.
        mFunctionManager.setSelectedMenuItem(mFunctionManager.getCurrentSelectedIndex() + 1);
    }

    @Override
    public void onClick(int x, int y) {
        // Tap coordinates are compared with each item's on-screen rectangle, so x and y must be
        // screen coordinates; the first item that contains the point is selected.
        for (int i = 0; i < mFunctionManager.getMenuItemCount(); i++) {
            View itemV = mFunctionManager.getMenuItemView(i);
            int[] location = new int[2];
            itemV.getLocationOnScreen(location);
            Rect itemRect = new Rect(location[0], location[1], location[0] + itemV.getWidth(),
                    location[1] + itemV.getHeight());
            if (itemRect.contains(x, y)) {
                mFunctionManager.setSelectedMenuItem(i);
                break;
            }
        }
    }

    /**
     * Runs on a background thread for both capture paths; writes the frame to mPhotoFile as PNG,
     * which ignores the quality argument, and always recycles the bitmap, even when writing fails.
     */
    public void receivePhotoAndDo(Bitmap bitmap) {
        try {
            OutputStream out = new FileOutputStream(mPhotoFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
    }
    //  endregion

    /**
     * 情绪识别引导弹窗
     */
    private void showEmotionTip() {
        View contentView = View.inflate(mActivity, R.layout.dialog_emotion_detect, null);
        ImageView tipImg = (ImageView) contentView.findViewById(R.id.emotion_img);
        tipImg.setImageResource(R.drawable.img_detect_tip);
        TextView tipTxt = (TextView) contentView.findViewById(R.id.emotion_txt);
        tipTxt.setText(R.string.emotion_detect_tip);

        // Both buttons only dismiss; the dismiss listener stores the flag, so any way of closing
        // the dialog stops it showing again.
        final YDMaterialDialog dialog = new YDMaterialDialog(mActivity);
        dialog.setView(contentView);
        dialog.setWindowPadding(0, 0, 0, 0);
        dialog.setPositiveButton(R.string.emotion_try_it, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.emotion_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                PreferenceUtils.putBoolean("show_emotion_detect_tip", false); //不需要再弹出
            }
        });
        dialog.show();
    }

    @Override
    public void onDeviceOrientationChanged(int oldOri, int currOri, boolean isForce) {
        // Holds the tip text positions keyed by OcrGridLineView constants; each branch moves the
        // text from its TOP_TOP position by the difference to the target corner.
        HashMap<Integer, PointF> locationsOfTipText = gridLineViewGroup.getLocationsOfTipText();

        // Each branch cancels the running tip animation, animates rotation and translation, and
        // sets mOrientation; 2 records "Left" and 4 records "Right".
        switch (currOri) {
            case 1: { //up
                if (animateGridLine != null) {
                    animateGridLine.cancel();
                }

                animateGridLine = gridLineTipTextView.animate();
                // Back to upright: target and origin are both TOP_TOP, so translation is reset to
                // zero.
                animateGridLine.rotation(0);
                //位移
                PointF target = locationsOfTipText.get(OcrGridLineView.TOP_TOP);
                PointF origin = locationsOfTipText.get(OcrGridLineView.TOP_TOP);
                float x = target.x - origin.x, y = target.y - origin.y;
                animateGridLine.translationX(0);
                animateGridLine.translationY(0);
                animateGridLine.start();
                YLog.d("orientation up");
                mOrientation = "Up";
            }
            break;
            case 2: { //right
                if (animateGridLine != null) {
                    animateGridLine.cancel();
                }

                animateGridLine = gridLineTipTextView.animate();
                //旋转
                if (gridLineTipTextView.getRotation() > 0 && oldOri == 3) {
                    gridLineTipTextView.setRotation(-180); //恢复顺时针对称位置
                }
                animateGridLine.rotation(-90);
                //位移
                PointF target = locationsOfTipText.get(OcrGridLineView.LEFT_TOP);
                PointF origin = locationsOfTipText.get(OcrGridLineView.TOP_TOP);
                float x = target.x - origin.x, y = target.y - origin.y;
                animateGridLine.translationX(x);
                animateGridLine.translationY(y);
                animateGridLine.start();
                YLog.d("orientation right");
                mOrientation = "Left";
            }
            break;
            case 3: { //down
                if (animateGridLine != null) {
                    animateGridLine.cancel();
                }

                animateGridLine = gridLineTipTextView.animate();
                //旋转
                int toMinus = 0;
                // Picks +180 or -180 so the turn is short: from right (-90) it goes to -180, from
                // left (+90) to +180; from up or others the sign of the current rotation decides.
                if (oldOri == 2) { //顺时针翻转到逆时针
                    toMinus = -180;
                } else if (oldOri == 4) { //逆时针翻转到顺时针
                    toMinus = 180;
                } else if (oldOri == 1) { // up到down
                    toMinus = gridLineTipTextView.getRotation() < 0 ? -180 : 180;
                } else {
                    toMinus = gridLineTipTextView.getRotation() < 0 ? -180 : 180;
                }
                animateGridLine.rotation(toMinus);
                //位移
                PointF target = locationsOfTipText.get(OcrGridLineView.BOTTOM_TOP);
                PointF origin = locationsOfTipText.get(OcrGridLineView.TOP_TOP);
                float x = target.x - origin.x, y = target.y - origin.y;
                animateGridLine.translationX(x);
                animateGridLine.translationY(y);
                animateGridLine.start();
                YLog.d("orientation down");
                mOrientation = "Down";
            }
            break;
            case 4: { //left
                if (animateGridLine != null) {
                    animateGridLine.cancel();
                }

                animateGridLine = gridLineTipTextView.animate();
                //旋转
                if (gridLineTipTextView.getRotation() < 0 && oldOri == 3) {
                    gridLineTipTextView.setRotation(180); //恢复逆时针对称位置
                }
                animateGridLine.rotation(90);
                //位移
                PointF target = locationsOfTipText.get(OcrGridLineView.RIGHT_TOP);
                PointF origin = locationsOfTipText.get(OcrGridLineView.TOP_TOP);
                float x = target.x - origin.x, y = target.y - origin.y;
                animateGridLine.translationX(x);
                animateGridLine.translationY(y);
                animateGridLine.start();
                YLog.d("orientation left");
                mOrientation = "Right";
            }
            break;
        }
    }

    @Override
    public void onPause() {
        // Orientation is not tracked while paused.
        setDetectingOrientation(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resumes detection only when the fragment is the one the user sees, as set through
        // setUserVisibleHint.
        if (getUserVisibleHint()) {
            setDetectingOrientation(true);
        }
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility changes can arrive before the view is created; setDetectingOrientation then
        // does nothing because the listener is still null.
        if (!isVisibleToUser) {
            setDetectingOrientation(false);
        } else {
            setDetectingOrientation(true);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * orientationListener is null until initControls runs; enabling falls back to disable when the
     * device cannot detect orientation.
     */
    private void setDetectingOrientation(boolean isOpen) {
        if (orientationListener != null) {
            if (isOpen) {
                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                } else {
                    orientationListener.disable();
                }
            } else {
                orientationListener.disable();
            }
        }
    }
}
