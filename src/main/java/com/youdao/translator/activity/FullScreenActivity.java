/*
 * Follows the BaseActivity steps. readIntent stores the extra, initControls puts it into the bound
 * text view, and setListeners makes a tap on that view finish the activity.
 */
package com.youdao.translator.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;

/**
 * Shows the text of the "data" extra in large type over the whole screen; a tap closes it.
 */
public class FullScreenActivity extends BaseActivity {

    @ViewId(R.id.tv_full_screen)
    private TextView mTextView;

    private String mData;

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_full_screen;
    }

    @Override
    protected void readIntent() {
        // A missing extra leaves mData null, and the view then shows no text.
        mData = getIntent().getStringExtra("data");
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        mTextView.setText(mData);
    }

    @Override
    protected void setListeners() {
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
