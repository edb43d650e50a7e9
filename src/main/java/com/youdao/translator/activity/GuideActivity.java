/*
 * Full-screen screen with no intent data and no setup. The only behaviour is the start button's
 * click, handled by this activity itself.
 */
package com.youdao.translator.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.IntentManager;

/**
 * First-start guide; its button opens the main screen marked as coming from the guide.
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

    @ViewId(R.id.btn_guide_start)
    private Button startView;

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
    }

    @Override
    protected void setListeners() {
        startView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Finishing right after starting the main screen removes the guide from the back stack.
        // Back from the main screen therefore does not return here.
        IntentManager.startMainActivity(this, true);
        finish();
    }
}
