/*
 * Shows the running app version in a formatted line and opens the version history or the licence
 * screen when the matching text is tapped.
 */
package com.youdao.translator.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.utils.IntentManager;

/**
 * About: the app's version, with links to the version history and the licence.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @ViewId(R.id.tv_about_version)
    private TextView versionView;
    @ViewId(R.id.tv_about_version_list)
    private TextView versionListView;
    @ViewId(R.id.tv_about_license)
    private TextView licenseView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.about_title);
        // about_version is a format string filled with the version from Env.agent().
        versionView.setText(getString(R.string.about_version, Env.agent().version()));
    }

    @Override
    protected void setListeners() {
        versionListView.setOnClickListener(this);
        licenseView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both texts, and the view id tells them apart.
        if (v.getId() == R.id.tv_about_version_list) {
            IntentManager.startVersionListActivity(this);
        } else if (v.getId() == R.id.tv_about_license) {
            IntentManager.startLicenseActivity(this);
        }
    }
}
