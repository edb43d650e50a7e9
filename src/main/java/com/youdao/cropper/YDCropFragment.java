/*
 * Hosts a CropImageView inside another screen, reading its input Uri and aspect settings from the
 * fragment arguments under the public keys. The image is loaded on the first global layout, so the
 * root view's measured size can bound the decode; the listener then removes itself. After that the
 * host can call rotate, getCropperImage or getOutputUri, and onDestroy recycles the bitmap.
 */
package com.youdao.cropper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.edmodo.cropper.CropImageView;
import com.youdao.cropper.util.ImageViewUtil;

import java.io.FileNotFoundException;

public class YDCropFragment extends Fragment {
    public static final String INPUT_URI = "input_uri";

    public static final String SCALE = "scale";

    public static final String ASPECT_X = "aspectX";

    public static final String ASPECT_Y = "aspectY";

    public static final String BITMAP_WIDTH = "bitmap_width";

    public static final String BITMAP_HEIGHT = "bitmap_height";

    public static final int ROTATE_NINETY_DEGREES = 90;
    private View rootView;
    private CropImageView imageView;
    private Uri mUri;
    private Bitmap mBitmap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so later onCreateView calls return the same view; it is
        // inflated without a parent.
        if (rootView==null){
            rootView = inflater.inflate(R.layout.fragment_cropper, null);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Before layout the root view is 0x0, so decoding waits until a layout pass gives it a
        // real size.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Bundle extras = getArguments();
                mUri = extras.getParcelable(INPUT_URI);
                boolean isScale = extras.getBoolean(SCALE, false);
                int aspectX = extras.getInt(ASPECT_X);
                int aspectY = extras.getInt(ASPECT_Y);
                imageView = (CropImageView) rootView.findViewById(R.id.CropImageView);
                imageView.setFixedAspectRatio(isScale);
                try {
                    mBitmap = ImageViewUtil.getBitmapFromUri(getActivity(), mUri,rootView.getWidth(), rootView.getHeight());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                imageView.setImageBitmap(mBitmap);
                if (isScale) imageView.setAspectRatio(aspectX, aspectY);
                // removeOnGlobalLayoutListener exists from API 16; older devices use the earlier
                // removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else{
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });// 注册监听
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // After recycling, mBitmap is null, so getCropperImage returns null instead of cropping a
        // recycled image.
        if (mBitmap!=null){
            mBitmap.recycle();
            mBitmap=null;
        }
        super.onDestroy();
    }

    /**
     * imageView is assigned only in the layout callback, so this must not run before the first
     * layout.
     */
    public void rotate(){
        imageView.rotateImage(ROTATE_NINETY_DEGREES);
    }

    public Bitmap getCropperImage() {
        return mBitmap==null?null:imageView.getCroppedImage();
    }
    public Uri getOutputUri(){
        // insertImage returns null if the insert fails, and Uri.parse throws on null, so a failed
        // save returns null instead.
        String url = MediaStore.Images.Media.insertImage(getActivity().getContentResolver() , getCropperImage(), null, null);
        return url == null ? null : Uri.parse(url);
    }
}
