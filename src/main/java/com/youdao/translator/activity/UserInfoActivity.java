/*
 * Shows the signed-in user's profile from LoginUserInfo and signs out on request. initControls
 * sets the nickname and loads the avatar at the size given by LoginConsts. The logout click signs
 * out of the account manager, clears the cached user info, returns RESULT_OK and finishes.
 */
package com.youdao.translator.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.constant.LoginConsts;
import com.youdao.translator.data.login.LoginUserInfo;
import com.youdao.ydaccount.login.YDLoginManager;

/**
 * The signed-in user's avatar and nickname, with sign-out. Signing out answers RESULT_OK so the
 * menu shows its signed-out header again.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    @ViewId(R.id.iv_user_avatar)
    private ImageView ivAvatar;
    @ViewId(R.id.tv_user_nickname)
    private TextView tvNickname;
    @ViewId(R.id.btn_logout)
    private View btnLogout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_info;
    }

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.user_info);
        LoginUserInfo userInfo = LoginUserInfo.getInstance();
        tvNickname.setText(userInfo.getNickname());
        String avatar = userInfo.getAvatar(LoginConsts.AVATAR_WIDTH, LoginConsts.AVATAR_HEIGHT);
        // With no avatar URL, the image view keeps its layout default. Otherwise the placeholder
        // shows while Glide loads the avatar.
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(this).load(avatar).placeholder(R.drawable.sns_others_icon).into(ivAvatar);
        }
    }

    @Override
    protected void setListeners() {
        btnLogout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_logout) {
            // Signs out of the account first, then clears the local copy of the user info.
            YDLoginManager.getInstance(this).logout();
            LoginUserInfo.getInstance().clear();
            // The result is set before finish so the caller receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
    }
}
