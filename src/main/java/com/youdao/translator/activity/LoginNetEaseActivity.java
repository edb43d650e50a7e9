/*
 * Collects a NetEase account name and password and submits them through YDLoginManager as a
 * NETEASE login, reporting to a LoginListener built in initControls. A TextWatcher on both fields
 * keeps the login button enabled only while both fields are non-empty. It also shows the clear
 * icon only while the name field has text. The forgot-password and register buttons delegate
 * straight to YDLoginManager, and every activity result is forwarded to it.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.listeners.LoginListener;
import com.youdao.ydaccount.login.Params;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydmaterial.YDLoadingDialog;

public class LoginNetEaseActivity extends BaseActivity implements View.OnClickListener, TextWatcher {


    @ViewId(R.id.et_ns_id)
    private EditText nsId;
    @ViewId(R.id.et_ns_pwd)
    private EditText nsPwd;
    @ViewId(R.id.btn_login_ns)
    private Button   btnLoginNS;
    @ViewId(R.id.btn_forg_ns)
    private View     btnForgNS;
    @ViewId(R.id.btn_reg_ns)
    private View     btnRegNS;

    @ViewId(R.id.img_close)
    private View btnInputClear;

    /**
     * Declared with the library's listener interface but filled with the app's LoginListener,
     * which therefore implements YDLoginManager.LoginListener<String>.
     */
    YDLoginManager.LoginListener<String> thirdLoginListener;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_netease;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.login_netease);
        loadingDialog = new YDLoadingDialog(this);
        loadingDialog.setLoadingText(R.string.doing_login);

        thirdLoginListener = new LoginListener(this, loadingDialog);
    }

    @Override
    protected void setListeners() {
        btnLoginNS.setOnClickListener(this);
        btnRegNS.setOnClickListener(this);
        btnForgNS.setOnClickListener(this);

        btnInputClear.setOnClickListener(this);
        nsId.addTextChangedListener(this);
        nsPwd.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_ns:
                // Shown before the request starts so the user sees progress while the login runs.
                showLoadingDialog();
                // The Params getters read the fields when the manager calls them, so they return
                // the text present at that moment rather than a copy taken at click time.
                YDLoginManager.getInstance(this).login(LoginNetEaseActivity.this, new Params() {
                    @Override
                    public YDLoginManager.LoginType getLoginType() {
                        return YDLoginManager.LoginType.NETEASE;
                    }

                    @Override
                    public String getUserName() {
                        return nsId.getText().toString();
                    }

                    @Override
                    public String getPwd() {
                        return nsPwd.getText().toString();
                    }
                }, thirdLoginListener);
                break;
            // Only the account field is cleared; the password stays. setText("") also fires
            // afterTextChanged, which reaches the same hidden icon and disabled button because the
            // name is now empty.
            case R.id.img_close:
                nsId.setText("");
                btnInputClear.setVisibility(View.GONE);
                btnLoginNS.setEnabled(false);
                break;
            case R.id.btn_forg_ns:
                YDLoginManager.getInstance(this).forgetPwd();
                break;
            case R.id.btn_reg_ns:
                Stats.doEventStatistics(Stats.StatsType.action, "register_netease");
                YDLoginManager.getInstance(this).register();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        YDLoginManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Both fields share this watcher, so a change in either one rechecks both. Example: name "abc"
     * with an empty password shows the clear icon but keeps login disabled, and typing one
     * password character enables it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (nsId.getText().length() == 0) {
            btnInputClear.setVisibility(View.GONE);
        } else {
            btnInputClear.setVisibility(View.VISIBLE);
        }

        if (nsId.getText().length() == 0 || nsPwd.getText().length() == 0) {
            btnLoginNS.setEnabled(false);
        } else {
            btnLoginNS.setEnabled(true);
        }
    }
}
