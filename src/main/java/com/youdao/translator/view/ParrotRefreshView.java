package com.youdao.translator.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Full-window wait indicator laid over a screen while a request runs; it also takes the touches
 * so that the screen underneath can't be used meanwhile.
 */
public class ParrotRefreshView extends FrameLayout {

    public ParrotRefreshView(Context context) {
        super(context);
        // Being clickable makes the view consume touches, so they don't reach the views beneath it
        // while it is shown.
        setClickable(true);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        // GONE rather than INVISIBLE, so it also takes no layout space.
        setVisibility(GONE);
    }
}
