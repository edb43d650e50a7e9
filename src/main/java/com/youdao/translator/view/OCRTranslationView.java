/*
 * Shows a photo with a translated-text overlay on top, and both can be zoomed and panned together.
 * drawResult has resultView lay out the translation. After layout it is captured into a bitmap
 * with loadBitmapFromView, and that bitmap is placed in resultPhotoView, which sits over
 * bgPhotoView. This frame intercepts every touch. A confirmed single tap toggles the overlay, and
 * events the detector reports as unhandled go to both image views so they move as one. setPicture
 * reads getHeight(), so if it is called before layout the height is 0 and the default zoom cap is
 * used.
 */
package com.youdao.translator.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;

public class OCRTranslationView extends FrameLayout {
    /**
     * Zoom cap used unless the view is more than this many times taller than the bitmap.
     */
    private static final float DEFAULT_MAX_ZOOM = 2.0f;

    /**
     * These three are set through Injector.inject in onFinishInflate from the annotated ids, and
     * they are null before that.
     */
    @ViewId(R.id.photo_background)
    private GestureImageView bgPhotoView;
    @ViewId(R.id.photo_orc_result)
    private GestureImageView resultPhotoView;
    @ViewId(R.id.ocr_view)
    private OCRResultView resultView;
    private GestureDetector gestureDetector = null;
    private Activity mActivity;

    /**
     * Needs resultView already injected, so call it only after inflation finishes.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
        resultView.setActivity(activity);
    }

    public OCRTranslationView(Context context) {
        this(context, null);
    }

    public OCRTranslationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OCRTranslationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_ocrtranslation, this, true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // INVISIBLE rather than GONE keeps the overlay's layout slot, so it reappears
                // aligned with the photo.
                if (resultPhotoView.getVisibility() == View.VISIBLE) {
                    resultPhotoView.setVisibility(View.INVISIBLE);
                } else {
                    resultPhotoView.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Injector.inject(this, this);
        // Both image views get the same fill setting so the overlay bitmap and the photo scale
        // identically.
        resultPhotoView.getController().getSettings().setFillViewport(true);
        bgPhotoView.getController().getSettings().setFillViewport(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * The bitmap must be non-null. For example, with a view 1920 px tall, a 480 px bitmap gives
     * ratio 4 > 2, so max zoom is 4. A 1200 px bitmap gives 1.6, so the cap stays 2. Both views
     * always get the same cap so neither can zoom further than the other.
     */
    public void setPicture(Bitmap bitmap) {
        bgPhotoView.setImageBitmap(bitmap);
        if (getHeight() / (float) bitmap.getHeight() > DEFAULT_MAX_ZOOM) {
            resultPhotoView.getController().getSettings().setMaxZoom(getHeight() / (float) bitmap.getHeight());
            bgPhotoView.getController().getSettings().setMaxZoom(getHeight() / (float) bitmap.getHeight());
        } else {
            resultPhotoView.getController().getSettings().setMaxZoom(DEFAULT_MAX_ZOOM);
            bgPhotoView.getController().getSettings().setMaxZoom(DEFAULT_MAX_ZOOM);
        }
    }

    /**
     * The live resultView is hidden because only its bitmap snapshot is shown. The snapshot goes
     * through resultPhotoView, which then gets the pan/zoom behaviour.
     */
    public void drawResult(final String transResult, final String keyWordsResult, final float boxScale, final int imageHeight, final int imageWidth) {
        if (resultView != null) {
            resultView.drawResult(transResult, keyWordsResult, boxScale, imageHeight, imageWidth);
            resultView.setVisibility(View.INVISIBLE);
            // Posting defers the capture until after resultView has been measured and laid out
            // with the new result, so the bitmap has its real size.
            resultView.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = loadBitmapFromView(resultView);
                    resultPhotoView.setImageBitmap(bitmap);
                    if (resultPhotoView.getVisibility() == View.INVISIBLE) {
                        resultPhotoView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never receive touches directly, so every gesture passes through onTouchEvent
        // below.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!gestureDetector.onTouchEvent(event)) {
            bgPhotoView.onTouchEvent(event);
            resultPhotoView.onTouchEvent(event);
        }
        // Returning true keeps this view receiving the rest of each gesture.
        return true;
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of the view. In the unmeasured branch the layout
     * params' width and height must be positive pixel sizes, since they are used directly as
     * EXACTLY specs.
     */
    public Bitmap loadBitmapFromView(View v) {
        Bitmap b;
        // A view that has never been measured is measured at its layout params' size and laid out
        // here so it can be drawn off-screen. Otherwise its current size and position are used.
        if (v.getMeasuredHeight() <= 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getLayoutParams().width, View.MeasureSpec.EXACTLY)
                    , View.MeasureSpec.makeMeasureSpec(v.getLayoutParams().height, View.MeasureSpec.EXACTLY));

            b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            v.draw(c);
        } else {
            b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            v.draw(c);
        }
        return b;
    }

    /**
     * Only the result view's children are cleared. The overlay bitmap already in resultPhotoView
     * stays until the next drawResult.
     */
    public void removePreResult() {
        if (resultView != null) {
            resultView.removeAllViews();
        }
    }
}
