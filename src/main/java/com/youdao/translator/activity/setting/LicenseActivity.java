/*
 * Shows the licence layout under its title; it reads no extras and sets no listeners.
 */
package com.youdao.translator.activity.setting;

import android.os.Bundle;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;

/**
 * User licence and privacy policy text.
 */
public class LicenseActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_license;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.license_title);
    }

    @Override
    protected void setListeners() {
    }
}
