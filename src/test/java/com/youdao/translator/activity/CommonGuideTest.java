/*
 * Checks that clicking the OCR failure popup, hosted by the settings screen, opens the guide
 * activity, and that the guide shows the OCR failure image, matched by the drawable's source
 * resource id.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.widget.ImageView;

import com.youdao.translator.R;
import com.youdao.translator.view.OcrFailPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonGuideTest {

    @Test
    public void ocrFailHelpShowsTheGuideImage() {
        SettingActivity host = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The popup is never shown; clicking its content view runs its click handling directly.
        new OcrFailPopupWindow(host).getContentView().performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CommonGuideActivity.class.getName(), intent.getComponent().getClassName());

        CommonGuideActivity guide = Robolectric.buildActivity(CommonGuideActivity.class, intent).setup().get();
        ImageView image = (ImageView) guide.findViewById(R.id.im_guide);
        assertEquals(R.drawable.im_ocr_fail, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
