/*
 * Help popup that inflates view_ocr_fail and shows it centered in the window of a given view. A
 * tap on its content records the newocr_reg_null_help_click statistics event and opens a guide
 * screen showing im_ocr_fail.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.youdao.translator.R;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.Stats;

public class OcrFailPopupWindow extends PopupWindow {

    public OcrFailPopupWindow(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_ocr_fail, null);
        setContentView(view);
        setListener(view);
    }

    /**
     * 显示popupWindow
     *
     * @param view
     */
    public void showFailWindow(View view) {
        this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setTouchable(true);
        // The transparent background, together with the focusable and outside-touchable settings,
        // lets a tap outside or the back key dismiss the popup.
        this.setBackgroundDrawable(new ColorDrawable(0));
        this.setOutsideTouchable(true);
        // The given view supplies only the window; Gravity.CENTER with zero offsets puts the popup
        // in that window's middle.
        this.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void setListener(View view) {
        // The listener sits on the popup's root view, and the popup stays open when the guide
        // screen starts.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Stats.doEventStatistics(Stats.StatsType.action, "newocr_reg_null_help_click ");
                IntentManager.startCommonGuideActivity(view.getContext(), R.drawable.im_ocr_fail);
            }
        });
    }
}
