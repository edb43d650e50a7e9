/*
 * Shows the login screen with QQ, WeChat, Weibo and NetEase sign-in, gated by a privacy-policy
 * checkbox. A click on a provider button stores that provider in loginType. For QQ, WeChat and
 * Weibo it then hands the request to YDLoginManager; for NetEase it opens LoginNetEaseActivity for
 * a result. One LoginListener, built in initControls, receives the third-party outcomes. When a
 * result comes back, onActivityResult uses loginType to choose its receiver, so that field must be
 * set before any login is launched.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.listeners.LoginListener;
import com.youdao.translator.data.login.QQLogin;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.ydaccount.login.Params;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydmaterial.YDLoadingDialog;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    @ViewId(R.id.btn_login_qq)
    private ViewGroup btnLoginQQ;
    @ViewId(R.id.btn_login_wx)
    private ViewGroup btnLoginWX;
    @ViewId(R.id.btn_login_wb)
    private ViewGroup btnLoginWB;
    @ViewId(R.id.btn_login_ns)
    private ViewGroup btnLoginNS;

    @ViewId(R.id.ck_license)
    private CheckBox ckPrivacyPolicy;
    @ViewId(R.id.tv_privacy_policy)
    private View     txtPrivacyPolicy;

    /**
     * Built once in initControls around the loading dialog and passed to every YDLoginManager
     * login and to qqLogin, so all providers report through this same object.
     */
    private LoginListener thirdLoginListener;

    /**
     * Holds the last provider the user tapped and stays null until a provider button is clicked.
     * While it is null, onActivityResult falls through to YDLoginManager. Tapping the checkbox or
     * the policy link leaves it unchanged.
     */
    YDLoginManager.LoginType loginType;
    QQLogin                  qqLogin;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.login);
        // loadingDialog belongs to BaseActivity; it is created before the listener so that the
        // listener is given this dialog instance.
        loadingDialog = new YDLoadingDialog(this);
        loadingDialog.setLoadingText(R.string.doing_login);

        thirdLoginListener = new LoginListener(this, loadingDialog);

        qqLogin = QQLogin.getInstance(this, "all", "YOUR_QQ_APP_ID");
    }

    @Override
    protected void setListeners() {
        btnLoginQQ.setOnClickListener(this);
        btnLoginWX.setOnClickListener(this);
        btnLoginWB.setOnClickListener(this);
        btnLoginNS.setOnClickListener(this);
        txtPrivacyPolicy.setOnClickListener(this);
        ckPrivacyPolicy.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each provider case sets loginType first and fires its statistics event right after
        // starting the login, so the event counts attempts rather than completed logins.
        switch (v.getId()) {
            case R.id.btn_login_wx:
                loginType = YDLoginManager.LoginType.WEIXIN;
                YDLoginManager.getInstance(this).login(LoginActivity.this, new Params() {
                    @Override
                    public YDLoginManager.LoginType getLoginType() {
                        return YDLoginManager.LoginType.WEIXIN;
                    }
                }, thirdLoginListener);
                com.youdao.translator.common.utils.Stats.doEventStatistics(null, "login_done", "wechat");
                break;
            case R.id.btn_login_qq:
                loginType = YDLoginManager.LoginType.QQ;
                // qqLogin only keeps thirdLoginListener; YDLoginManager starts the one QQ login,
                // whose result onActivityResult hands to qqLogin.
                qqLogin.login(thirdLoginListener);
                YDLoginManager.getInstance(this).login(LoginActivity.this, new Params() {
                    @Override
                    public YDLoginManager.LoginType getLoginType() {
                        return YDLoginManager.LoginType.QQ;
                    }
                }, thirdLoginListener);
                com.youdao.translator.common.utils.Stats.doEventStatistics(null, "login_done", "qq");
                break;
            case R.id.btn_login_wb:
                loginType = YDLoginManager.LoginType.WEIBO;
                YDLoginManager.getInstance(this).login(LoginActivity.this, new Params() {
                    @Override
                    public YDLoginManager.LoginType getLoginType() {
                        return YDLoginManager.LoginType.WEIBO;
                    }
                }, thirdLoginListener);
                com.youdao.translator.common.utils.Stats.doEventStatistics(null, "login_done", "weibo");
                break;
            case R.id.btn_login_ns:
                loginType = YDLoginManager.LoginType.NETEASE;
                // NetEase uses its own form screen. Request code 0 is never checked on return; the
                // routing in onActivityResult relies on loginType being NETEASE instead.
                startActivityForResult(new Intent(this, LoginNetEaseActivity.class), 0);
                com.youdao.translator.common.utils.Stats.doEventStatistics(null, "login_done", "netease");
                break;
            // The click listener runs after the CheckBox has toggled, so isChecked already shows
            // the new state. Both each container and its first child are switched, which requires
            // every button layout to have at least one child, since getChildAt(0) would otherwise
            // return null and this would throw.
            case R.id.ck_license:
                if (ckPrivacyPolicy.isChecked()) {
                    btnLoginQQ.setEnabled(true);
                    btnLoginQQ.getChildAt(0).setEnabled(true);
                    btnLoginNS.setEnabled(true);
                    btnLoginNS.getChildAt(0).setEnabled(true);
                    btnLoginWB.setEnabled(true);
                    btnLoginWB.getChildAt(0).setEnabled(true);
                    btnLoginWX.setEnabled(true);
                    btnLoginWX.getChildAt(0).setEnabled(true);
                } else {
                    btnLoginQQ.setEnabled(false);
                    btnLoginQQ.getChildAt(0).setEnabled(false);
                    btnLoginNS.setEnabled(false);
                    btnLoginNS.getChildAt(0).setEnabled(false);
                    btnLoginWB.setEnabled(false);
                    btnLoginWB.getChildAt(0).setEnabled(false);
                    btnLoginWX.setEnabled(false);
                    btnLoginWX.getChildAt(0).setEnabled(false);
                }
                break;
            case R.id.tv_privacy_policy:
                IntentManager.startLicenseActivity(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routing example: after a tap on QQ, loginType is QQ and the result goes only to qqLogin.
        // After WeChat or Weibo it goes to YDLoginManager.
        if (loginType == YDLoginManager.LoginType.QQ) {
            qqLogin.onActivityResult(requestCode, resultCode, data);
        } else if (loginType == YDLoginManager.LoginType.NETEASE) {
            // Only a successful NetEase form also closes this screen, passing RESULT_OK back to
            // the caller. A cancel leaves the user here to pick another provider.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            YDLoginManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
