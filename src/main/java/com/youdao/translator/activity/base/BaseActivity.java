/*
 * Common skeleton for the app's screens. onCreate sets the window flags, inflates getLayoutId,
 * injects the @ViewId fields and wires the toolbar when the layout has one. It then calls
 * readIntent, initControls and setListeners in that fixed order, so views and intent data are
 * ready in the later hooks. Toolbar clicks and options-menu clicks both arrive at onMenuItemClick.
 * The class also holds a loading dialog created on first use, and remembers the last
 * TrumpetSoundView so that starting a new one stops the previous one.
 */
package com.youdao.translator.activity.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.listeners.OnLoadingViewListener;
import com.youdao.translator.view.TrumpetSoundView;
import com.youdao.ydmaterial.YDLoadingDialog;

/**
 * Base of the app's screens: lays out getLayoutId(), fills the @ViewId fields, sets up the
 * optional toolbar, then runs readIntent, initControls and setListeners in that order.
 */
public abstract class BaseActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener,
        OnLoadingViewListener {

    /**
     * Null when the layout has no view with id toolbar or that view is not a Toolbar, so
     * subclasses check it before use.
     */
    protected Toolbar toolbar;

    /**
     * Created on the first showLoadingDialog call and reused after that.
     */
    protected YDLoadingDialog loadingDialog;

    private TrumpetSoundView mLastSoundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, which is why
        // this step runs first.
        if (isFullScreen()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        // The translucent status flag exists from KITKAT (API 19) on, so older versions skip it.
        if (isOptimizeStatusBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(getLayoutId());
        // Runs after setContentView, so the annotated view ids can be found in the inflated
        // layout.
        Injector.inject(this, this);
        View bar = findViewById(R.id.toolbar);
        if (bar instanceof Toolbar) {
            toolbar = (Toolbar) bar;
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                // Shows the up arrow, whose clicks arrive as android.R.id.home in
                // onOptionsItemSelected.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        readIntent();
        initControls(savedInstanceState);
        setListeners();
    }

    protected boolean isFullScreen() {
        return false;
    }

    protected boolean isOptimizeStatusBar() {
        return false;
    }

    protected abstract int getLayoutId();

    protected abstract void readIntent();

    protected abstract void initControls(Bundle savedInstanceState);

    protected abstract void setListeners();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back key, so a subclass's onBackPressed, such as stepping
        // back through WebView history, applies to it as well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Options-menu items use the same onMenuItemClick as the toolbar listener; the framework
        // handles the item only when that method returns false.
        return onMenuItemClick(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void showLoadingDialog() {
        showLoadingDialog(null);
    }

    @Override
    public void showLoadingDialog(String msg) {
        // A finishing activity shows no dialog.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new YDLoadingDialog(this);
        }
        // A null message keeps the text from an earlier call, because the dialog is reused.
        if (msg != null) {
            loadingDialog.setLoadingText(msg);
        }
        loadingDialog.show();
    }

    @Override
    public void dismissLoadingDialog() {
        // Does nothing when no dialog was ever created or it is already hidden, so it can be
        // called any number of times.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void setLastSoundView(TrumpetSoundView soundView) {
        // Passing another view stops the previous one, and passing the same view again does not
        // stop it. Passing null stops the previous view without setting a replacement.
        if (mLastSoundView != null && mLastSoundView != soundView) {
            mLastSoundView.stopPlaying();
        }
        mLastSoundView = soundView;
    }

    public void stopLastSoundPlaying() {
        if (mLastSoundView != null) {
            mLastSoundView.stopPlaying();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog window does not outlive the activity.
        dismissLoadingDialog();
        super.onDestroy();
    }
}
