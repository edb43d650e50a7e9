/*
 * Launch splash screen that decides where to go next and when. initControls makes the navigation
 * bar translucent, refreshes the login cookie, logs the app start and checks storage permission.
 * Once permission is granted, init shows any first-release badge and schedules GO_HOME or GO_GUIDE
 * on the handler after the splash ad's display time. Skip reschedules navigation for 600 ms. A
 * splash click opens a web page and sets isActivityShowed, which makes the handler drop messages;
 * the next onResume clears the flag and navigates at once.
 */
package com.youdao.translator.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.constant.Config;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.WeakHandler;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.ad.SplashAdItem;
import com.youdao.translator.view.YDSplashAdView;
import com.youdao.ydaccount.login.YDLoginManager;

public class LaunchActivity extends BaseActivity implements YDSplashAdView.OnADClickListener {
    private static final String TAG = LaunchActivity.class.getSimpleName();
    /**
     * Handler message codes; each one selects the page that handleWeakMessage opens.
     */
    private static final int GO_GUIDE = 1001;
    private static final int GO_HOME = 1000;

    @ViewId(R.id.view_ad)
    private YDSplashAdView splashAdView;
    @ViewId(R.id.im_first_release)
    private ImageView firstReleaseView;

    /**
     * Chooses the guide or the home page; checkFirstLaunch sets it to false, and nothing else
     * shown changes it.
     */
    private boolean isFirstIn = false;
    /**
     * True from a splash-ad click until the next onResume; while it is set, delayed navigation
     * messages are ignored.
     */
    private boolean isActivityShowed = false;

    private Handler mHandler = new WeakHandler(this) {
        @Override
        public void handleWeakMessage(Message msg) {
            //避免在页面显示后handler还发消息的情况
            if (!isActivityShowed) {
                switch (msg.what) {
                    case GO_HOME:
                        goHome();
                        break;
                    case GO_GUIDE:
                        goGuide();
                        break;
                }
            }

        }
    };

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launch;
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        checkPermissions();
        refreshCookie();
        Stats.doEventStatistics(Stats.StatsType.show, "app_start");
    }

    private void checkPermissions() {
        // On API 23 and above without storage write permission, init waits for
        // onRequestPermissionsResult (request code 0); on older versions, or when permission is
        // already granted, it runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked; a denial or an
        // empty result (for example a dismissed dialog) finishes the activity without navigating.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            init();
        } else {
            finish();
        }
    }

    @Override
    protected void setListeners() {
        splashAdView.setAdClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the flag is false and nothing happens; after returning from the ad
        // page, pending messages are cancelled and navigation happens immediately.
        if (isActivityShowed) {
            isActivityShowed = false;
            mHandler.removeCallbacksAndMessages(null);
            if (!isFirstIn) {
                goHome();
            } else {
                goGuide();
            }
        }
    }

    private void init() {
        checkFirstLaunch();
        checkFirstRelease();
        nextPage(false);
    }

    private void checkFirstRelease() {
        if (LanguageUtils.isSystemLanguageZH()) {
            // FIRST_RELEASE_VENDORS and FIRST_RELEASE_DRAWABLES are read as parallel arrays: the
            // first "baidu" entry at index i shows drawable i, and this check runs only when the
            // system language is Chinese.
            for (int i = 0; i < Config.FIRST_RELEASE_VENDORS.length; i++) {
                if (Config.FIRST_RELEASE_VENDORS[i].equals("baidu")) {
                    firstReleaseView.setVisibility(View.VISIBLE);
                    firstReleaseView.setImageResource(Config.FIRST_RELEASE_DRAWABLES[i]);
                    return;
                }
            }
        }
    }

    private void checkFirstLaunch() {
        isFirstIn = false;

    }

    private void refreshCookie() {
        YDLoginManager.getInstance(this).refreshCookie(null, new YDLoginManager.CookieListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailureAndLoggedIn() {

            }

            @Override
            public void onFailure() {

            }
        });
    }

    private void nextPage(boolean forceNext) {
        // Cancels any earlier timer so only one navigation fires; for example, a skip tap replaces
        // a GO_HOME pending for the full splash time with one due in 600 ms.
        mHandler.removeCallbacksAndMessages(null);
        if (!isFirstIn) {
            if (forceNext) {
                mHandler.sendEmptyMessageDelayed(GO_HOME, 600);
            } else {
                mHandler.sendEmptyMessageDelayed(GO_HOME, splashAdView.getSplashTime());
            }

        } else {
            // A forced skip goes home even when isFirstIn is true, so skipping also bypasses the
            // guide.
            if (forceNext) {
                mHandler.sendEmptyMessageDelayed(GO_HOME, 600);
            } else {
                mHandler.sendEmptyMessageDelayed(GO_GUIDE, splashAdView.getSplashTime());
            }
        }
    }

    private void goHome() {
        LanguageSelectData.recoveryLangFromMem(TranslatorApplication.getInstance());
        IntentManager.startMainActivity(this);
        finish();
    }

    private void goGuide() {
        LanguageSelectData.recoveryLangFromMem(this);
        Intent i = new Intent(LaunchActivity.this, GuideActivity.class);
        // GuideActivity receives isFirstIn under "first_time_enter".
        i.putExtra("first_time_enter", isFirstIn);
        startActivity(i);
        finish();
    }

    @Override
    public void onSkipClick() {
        //点击跳过，直接进入
        nextPage(true);
    }

    @Override
    public void onShareClick(SplashAdItem currentItem) {
    }

    @Override
    public void onSplashClick() {
        //闪屏点击，打开页面
        if (splashAdView.getCurrentItem() != null) {
            // Set before the web page opens, so a message that arrives while the page is in front
            // is dropped.
            isActivityShowed = true;
            Stats.doADStatistics("StartupClick", "entry");
            IntentManager.startWebviewActivity(this, splashAdView.getCurrentItem().getLink());
            Stats.doEventStatistics(Stats.StatsType.click, "start_advertisement_click");
        }
    }
}
