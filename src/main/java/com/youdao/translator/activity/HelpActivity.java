/*
 * Static screen: BaseActivity inflates activity_help, and initControls only sets the title. It
 * reads no intent data and sets no listeners.
 */
package com.youdao.translator.activity;

import android.os.Bundle;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;

/**
 * Help page: how to use the translator's functions.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.help_title);
    }

    @Override
    protected void setListeners() {
    }
}
