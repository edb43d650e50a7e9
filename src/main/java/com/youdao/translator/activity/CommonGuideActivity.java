/*
 * Shows one guide image and titles the screen with the app name. readIntent stores the drawable
 * resource id from the "guide" extra, and initControls sets it on the image view bound by @ViewId.
 */
package com.youdao.translator.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;

public class CommonGuideActivity extends BaseActivity {
    private int guideDrawable;

    @ViewId(R.id.im_guide)
    private ImageView guideView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_guide;
    }

    @Override
    protected void readIntent() {
        guideDrawable = getIntent().getIntExtra("guide", -1);
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.app_name);
        // -1 is the default when the extra is absent; in that case the image view keeps whatever
        // its layout gives it.
        if (guideDrawable != -1) {
            guideView.setImageResource(guideDrawable);
        }
    }

    @Override
    protected void setListeners() { }


}
