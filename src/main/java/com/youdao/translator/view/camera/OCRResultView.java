/*
 * Lays out translated OCR text over a picture-sized frame. drawResult sizes and centres this
 * frame, adds one full-size background view, then parses the JSON result and adds one
 * auto-resizing TextView per region. For each region, calculateExpansion measures the free space
 * to the right. getRotatedTextView then maps the box's corner through the text orientation, the
 * text angle and the outer picture rotation to a margin and a view rotation. mBoxList holds the
 * current result's boxes so that expansion can compare each box with its neighbours.
 */
package com.youdao.translator.view.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.data.ocr.OCRBoundingBox;
import com.youdao.translator.data.ocr.OCRRegion;
import com.youdao.translator.data.ocr.OCRResult;
import com.youdao.translator.view.autofittextview.AutoResizeTextView;
import com.youdao.yjson.YJson;

import java.util.ArrayList;
import java.util.List;

public class OCRResultView extends FrameLayout {

    /**
     * Degrees that getRotationDegree returns for the orientation strings; both the orientation
     * degree and outRotation are compared with == against them.
     */
    private static float DEGREE_UP = 0f;
    private static float DEGREE_RIGHT = 90f;
    private static float DEGREE_DOWN = 180f;
    private static float DEGREE_LEFT = 270f;


    private ArrayList<OCRBoundingBox> mBoxList = new ArrayList<OCRBoundingBox>();
    private Activity mActivity;

    public OCRResultView(Context context) {
        this(context, null);
    }

    public OCRResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     *
     * @param transResult the origin translated result
     * @param pictureHeight when before rotate, the height of the picture
     * @param pictureWidth when before rotate, the width of the picture
     * @param outRotation the rotation degree of the origin picture
     */
    public void drawResult(String transResult, int pictureHeight, int pictureWidth, float outRotation, @Nullable Bitmap resultBitmap,@Nullable List<Integer> colors) {
        //fix picture
        int topMargin = (getHeight() - pictureHeight) / 2;
        // Centres the frame vertically: with a view height of 1920 and a picture height of 1440,
        // topMargin is 240; a picture taller than the view gives a negative margin.
        YLog.d("topMargin: " + topMargin);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pictureWidth, pictureHeight);
        params.setMargins(0, topMargin, 0, 0);
        setLayoutParams(params);
        requestLayout();

        //draw background
        drawResultBackground(resultBitmap);
        //draw text content
        drawText(transResult, pictureHeight, pictureWidth, outRotation,colors);
    }

    private void drawResultBackground(@Nullable Bitmap resultBitmap){
        // Added before the text views, so it draws beneath them; with no bitmap it is a
        // half-transparent black layer.
        View view = new View(mActivity);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        if(resultBitmap != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(new BitmapDrawable(getResources(), resultBitmap));
            } else {
                view.setBackgroundDrawable(new BitmapDrawable(getResources(), resultBitmap));
            }
        } else {
            view.setBackgroundColor(Color.BLACK);
            view.setAlpha(0.5f);
        }
        addView(view);
    }

    /**
     * Does nothing when the JSON does not parse or has no regions. mBoxList holds only this
     * result's boxes.
     */
    private void drawText(String transResult, int pictureHeight, int pictureWidth, float outRotation, @Nullable List<Integer> colors){
        //add text
        OCRResult result = YJson.getObj(transResult, OCRResult.class);
        if (null == result) {
            return;
        }

        OCRRegion[] regionList = result.getRegions();
        if (null == regionList) {
            return;
        }

        float textAngle = 0;
        if (null != result.getTextAngle()) {
            // getTextAngle must hold text that parses as a float, or Float.valueOf throws.
            textAngle = Float.valueOf(result.getTextAngle());
        }

        String orient = result.getOrientation();

        // Every box is collected before any expansion is computed, because calculateExpansion
        // scans the whole list for neighbours.
        mBoxList.clear();
        for (OCRRegion region : regionList) {
            mBoxList.add(region.getBoundingBox());
        }

        for (int i = 0; i < regionList.length; i++) {
            OCRRegion region = regionList[i];
            OCRBoundingBox box = region.getBoundingBox();
            int offSet = calculateExpansion(box, pictureHeight, pictureWidth, orient);
            box.setExpansion(offSet);
            TextView view = getRotatedTextView(region, orient,pictureWidth,pictureHeight, textAngle, offSet,outRotation);
            // Runs after getRotatedTextView has set white, so a colour at the same index replaces
            // it; regions beyond the list keep white.
            if (null != colors && i < colors.size()) {
                view.setTextColor(colors.get(i));
            }
            // Consuming every long click keeps it from going further, while LinkMovementMethod
            // below lets links in the text respond to taps.
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //disable click
                    return true;
                }
            });
            view.setMovementMethod(LinkMovementMethod.getInstance());
            addView(view);
        }
    }

    /**
     * Returns 90 percent of the gap between this box's right edge and the nearest box to its right
     * that overlaps it vertically, or the picture edge if there is none. With a right edge at 300
     * and a neighbour at x 500, the result is 180; with no neighbour and a width of 1080, it is
     * 702. Sideways orientations use the picture height as the edge. A box equal to thisBox is
     * skipped.
     */
    private int calculateExpansion(OCRBoundingBox thisBox, int pictureHeight, int pictureWidth, String orient) {
        final float scale = 0.9f;
        int limitMax = pictureWidth;
        float degree = getRotationDegree(orient);
        if (degree == DEGREE_LEFT || degree == DEGREE_RIGHT) {
            limitMax = pictureHeight;
        }

        for (OCRBoundingBox box : mBoxList) {
            if (!box.equals(thisBox)
                    && (box.getY() + box.getHeight() >= thisBox.getY())
                    && (box.getY() <= thisBox.getY() + thisBox.getHeight())
                    && box.getX() < limitMax
                    && box.getX() > (thisBox.getX() + thisBox.getWidth())) {
                limitMax = box.getX();
            }
        }

        return (int) ((limitMax - (thisBox.getX() + thisBox.getWidth())) * scale);
    }


    /**
     *
     * @param region data of one text block
     * @param orient text orient, for the rotation before drawing text
     * @param textAngle the real rotation angle picture, for the rotation when drawing text
     * @param outRotation the rotation degree of the origin picture
     */
    private TextView getRotatedTextView(OCRRegion region, String orient, int pictureWidth, int pictureHeight, float textAngle, int expansion, float outRotation) {
        // Only the top-left corner is moved; the size stays the box's own, and the view is turned
        // about that corner because the pivot is set to 0,0 below.
        int srcX, srcY, desX, desY;

        OCRBoundingBox box = region.getBoundingBox();
        srcX = box.getX();
        srcY = box.getY();

        float rotateAngle = getRotationDegree(orient);

        int centerX = pictureWidth / 2;
        int centerY = pictureHeight / 2;
        // For a picture turned 90 or 270 degrees, width and height swap for the first rotation and
        // swap back before the second.
        if(outRotation == DEGREE_LEFT || outRotation == DEGREE_RIGHT) {
            int temp = pictureWidth;
            pictureWidth = pictureHeight;
            pictureHeight = temp;
            centerX = pictureWidth / 2;
            centerY = pictureHeight / 2;
        }

        if (rotateAngle == DEGREE_LEFT || rotateAngle == DEGREE_RIGHT) {
            // For sideways text, the corner is shifted by half the difference of height and width
            // before it is rotated about the centre.
            srcX = srcX - (pictureHeight - pictureWidth) / 2;
            srcY = srcY + (pictureHeight - pictureWidth) / 2;
        }

        rotateAngle += textAngle;
        float arc = (float) (rotateAngle / 180 * Math.PI); //to arc
        // Standard 2D rotation about the centre. For 180 degrees and a centre at 540,720, a corner
        // at 100,200 lands at about 980,1240.
        desX = (int) ((srcX - centerX) * Math.cos(arc) - (srcY - centerY) * Math.sin(arc) + centerX);
        desY = (int) ((srcX - centerX) * Math.sin(arc) + (srcY - centerY) * Math.cos(arc) + centerY);

        srcX = desX;
        srcY = desY;
        if(outRotation == DEGREE_LEFT || outRotation == DEGREE_RIGHT) {
            int temp = pictureWidth;
            pictureWidth = pictureHeight;
            pictureHeight = temp;
            centerX = pictureWidth / 2;
            centerY = pictureHeight / 2;
            srcX = srcX - (pictureHeight - pictureWidth) / 2;
            srcY = srcY + (pictureHeight - pictureWidth) / 2;
        }
        // The second rotation undoes outRotation, and the same negative angle is added to the
        // view's rotation so the text turns with its corner.
        arc = (float) (-outRotation / 180 * Math.PI); //to arc
        desX = (int) ((srcX - centerX) * Math.cos(arc) - (srcY - centerY) * Math.sin(arc) + centerX);
        desY = (int) ((srcX - centerX) * Math.sin(arc) + (srcY - centerY) * Math.cos(arc) + centerY);
        rotateAngle += (-outRotation);

        AutoResizeTextView tv = new AutoResizeTextView(mActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(box.getWidth(), box.getHeight());
        params.setMargins(desX, desY, 0, 0);
        tv.setLayoutParams(params);
        // The text size in pixels is the region's line height when that is positive, otherwise the
        // full box height.
        if (region.getLineheight() > 0) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, region.getLineheight());
        } else {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, box.getHeight());
        }
        tv.setLineSpacing(region.getLinespace(), 1);
        tv.setWidth(box.getWidth());
        tv.setHeight(box.getHeight());
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPivotX(0);
        tv.setPivotY(0);
        tv.setExpansion(expansion);
        tv.setRotation(rotateAngle);
        tv.setIncludeFontPadding(false);

        tv.setMinTextSize(Utils.sp2px(getContext(), 5));  // 设定最小文本 5sp
        tv.setText(region.getTranContent());
        tv.setTextColor(Color.WHITE);

        return tv;
    }

    /**
     * Maps "Left" to 270, "Down" to 180, "Right" to 90 and anything else to 0; orient is
     * dereferenced, so it must not be null.
     */
    public static float getRotationDegree(String orient) {
        return orient.equals("Left") ? DEGREE_LEFT : orient.equals("Down") ? DEGREE_DOWN : orient.equals("Right") ? DEGREE_RIGHT : DEGREE_UP;
    }
}
