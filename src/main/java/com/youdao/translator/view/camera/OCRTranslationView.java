/*
 * Shows a photo with a translation overlay that pans and zooms together with it and is toggled
 * with a tap. A result is drawn into the hidden OCRResultView, captured as a bitmap in a posted
 * runnable, and shown in resultPhotoView above bgPhotoView. Normal and AR captures are cached
 * separately, and later draw calls reuse them until removePreResult clears both. All touches are
 * intercepted here and passed to both image views unless the gesture detector reports them
 * handled.
 */
package com.youdao.translator.view.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.Stats;

import java.util.List;

public class OCRTranslationView extends FrameLayout {

    /**
     * Lower bound for the max zoom that setPicture gives both image views.
     */
    private static final float DEFAULT_MAX_ZOOM = 2.0f;
    @ViewId(R.id.photo_orc_result)
    private GestureImageView resultPhotoView;
    @ViewId(R.id.photo_background)
    private GestureImageView bgPhotoView;
    @ViewId(R.id.ocr_view)
    private OCRResultView resultView;

    private Bitmap mCacheNormalResultBitmap;
    private Bitmap mCacheARResultBitmap;
    private GestureDetector gestureDetector = null;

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

    public void setActivity(Activity activity) {
        resultView.setActivity(activity);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_ocrtranslation, this, true);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // A confirmed single tap toggles the overlay, showing or hiding the translation over
            // the photo.
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (resultPhotoView.getVisibility() == View.VISIBLE) {
                    resultPhotoView.setVisibility(INVISIBLE);
                } else {
                    resultPhotoView.setVisibility(VISIBLE);
                }
                return true;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before the next two lines, which dereference the injected image views.
        Injector.inject(this, this);
        resultPhotoView.getController().getSettings().setFillViewport(true);
        bgPhotoView.getController().getSettings().setFillViewport(true);
    }

    public void setPicture(Bitmap bitmap) {
        bgPhotoView.setImageBitmap(bitmap);
        // Max zoom is the ratio of view height to bitmap height when that ratio exceeds 2, so a
        // small picture can be zoomed to fill the height: 1920 over 480 gives 4. Both views get
        // the same limit so they stay in step.
        if (((float) getHeight() / bitmap.getHeight()) > DEFAULT_MAX_ZOOM) {
            this.resultPhotoView.getController().getSettings().setMaxZoom(((float) getHeight() / bitmap.getHeight()));
            this.bgPhotoView.getController().getSettings().setMaxZoom(((float) getHeight() / bitmap.getHeight()));
        } else {
            this.resultPhotoView.getController().getSettings().setMaxZoom(DEFAULT_MAX_ZOOM);
            this.bgPhotoView.getController().getSettings().setMaxZoom(DEFAULT_MAX_ZOOM);
        }
    }

    public void drawResult(final String transResult, final int pictureHeight, final int pictureWidth, final float outRotation) {
        resetViews();
        if (resultView != null) {
            // While a cached capture exists, the new transResult and sizes are not used; the
            // cached bitmap is shown as it is.
            if(mCacheNormalResultBitmap != null){
                setResult(mCacheNormalResultBitmap,false);
            } else {
                resultView.drawResult(transResult, pictureHeight, pictureWidth, outRotation, null,null);
                drawResult(false);
            }

        }
    }

    public void drawARResult(final String transResult, final int pictureHeight, final int pictureWidth, final float outRotation, final Bitmap resultBitmap,final List<Integer> colors) {
        resetViews();
        if (resultView != null) {
            if(mCacheARResultBitmap != null){
                setResult(mCacheARResultBitmap,true);
            } else {
                resultView.drawResult(transResult, pictureHeight, pictureWidth, outRotation, resultBitmap,colors);
                drawResult(true);
            }
        }
    }

    private void drawResult(final boolean AR) {
        // The result view stays hidden and only its captured bitmap is shown; post runs the
        // capture later on the UI thread rather than inside this call.
        this.resultView.setVisibility(INVISIBLE);
        this.resultView.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = loadBitmapFromView(resultView);
                if(AR){
                    mCacheARResultBitmap = bitmap;
                }else {
                    mCacheNormalResultBitmap = bitmap;
                }
                setResult(bitmap,AR);
            }
        });
    }

    private void setResult(Bitmap bitmap,boolean AR){
        // Records a statistics event, named for AR or plain display, each time a result is shown,
        // cached or not.
        Stats.doEventStatistics(Stats.StatsType.action, AR?"newocr_arshow":"newocr_layershow");
        resultPhotoView.setImageBitmap(bitmap);
        if (resultPhotoView.getVisibility() == INVISIBLE) {
            resultPhotoView.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking every event means the children never see touches directly; onTouchEvent decides
        // where they go.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector reports handled stop here; the rest go to both image views, so pan
        // and zoom move them together.
        if (!gestureDetector.onTouchEvent(event)) {
            bgPhotoView.onTouchEvent(event);
            resultPhotoView.onTouchEvent(event);
        }

        return true;
    }


    public Bitmap loadBitmapFromView(View v) {
        Bitmap b;
        // A view that was never measured is measured at the size its layout params give and laid
        // out on the spot.
        if (v.getMeasuredHeight() <= 0) {
            // EXACTLY specs need real sizes, so this path relies on the layout params holding
            // pixel sizes, such as the picture size that OCRResultView.drawResult sets.
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(v.getLayoutParams().height, View.MeasureSpec.EXACTLY));
            // ARGB_8888 uses 4 bytes per pixel, so a 1080 by 1440 capture takes about 6.2 MB.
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


    private void resetViews(){
        if (resultView != null) {
            resultView.removeAllViews();
        }
        if(resultPhotoView != null){
            resultPhotoView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Also drops both cached captures, so the next draw call renders its new result.
     */
    public void removePreResult(){
        resetViews();
        mCacheNormalResultBitmap = null;
        mCacheARResultBitmap = null;
    }

    public boolean isShowResultBitmap(){
        return resultPhotoView.getVisibility() == VISIBLE;
    }
}
