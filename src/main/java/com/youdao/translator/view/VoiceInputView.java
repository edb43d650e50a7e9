/*
 * Draws a filled circle whose radius follows a volume level. refresh maps the volume to a radius
 * and schedules a redraw through postInvalidate, so it can be called off the UI thread.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.youdao.translator.common.utils.Utils;

public class VoiceInputView extends View {
    private static final String TAG = "VoiceInputView";

    private Paint paint = null;

    private int centerX = 0;
    private int centerY = 0;
    private int radius = 0;
    private Context mContext = null;

    public VoiceInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setColor(0xff8adae5);
        paint.setAntiAlias(true);

        // The center is 55 dp on both axes, so the largest radius, equal to centerX, reaches the
        // view's top and left edges.
        centerX = Utils.dip2px(context, 55);
        centerY = centerX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    /**
     * Volume 20 or more gives the full 55 dp radius and 0 hides the circle. Values from 1 to 19
     * map to volume + 35 dp, e.g. 10 gives 45 dp and 19 gives 54 dp.
     */
    public void refresh(int volume) {
        if (volume >= 20) {
            radius = centerX;
        } else if (volume == 0) {
            radius = 0;
        } else {
            radius = Utils.dip2px(mContext, volume + 35);
        }

        postInvalidate();
    }
}
