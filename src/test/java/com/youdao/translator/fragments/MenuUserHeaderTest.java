/*
 * Drives one sign-in and sign-out round trip through the side-menu user header of MainActivity.
 * Activity results are passed along by hand: each intent started for result is taken from the
 * shadow, the target activity is built from it, and that activity's result code is fed back with
 * receiveResult, so the header text can be checked after each hand-off.
 */
package com.youdao.translator.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.tencent.tauth.Tencent;
import com.youdao.translator.R;
import com.youdao.translator.activity.LoginActivity;
import com.youdao.translator.activity.LoginTest;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.activity.UserInfoActivity;
import com.youdao.translator.data.login.LoginUserInfo;
import com.youdao.ydaccount.login.YDLoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu's user header (shown for a Chinese system language): sign in from it, then sign out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class MenuUserHeaderTest {

    @Test
    public void headerShowsTheSignedInUserUntilSignOut() throws Exception {
        StubServer.start();
        // Marks the QQ package as installed before any login screen is built; the QQ button below
        // is then expected to start an activity for result.
        LoginTest.install(Tencent.QQ_PACKAGE, "8.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logging out and clearing the cached user info make the first header click lead to login
        // rather than user info, whatever state an earlier test left.
        YDLoginManager.getInstance(main).logout();
        LoginUserInfo.getInstance().clear();
        TextView name = (TextView) main.findViewById(R.id.tv_usr_name);

        main.findViewById(R.id.layout_usr).performClick();
        Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        login.findViewById(R.id.btn_login_qq).performClick();
        Intent qq = shadowOf(login).getNextStartedActivityForResult().intent;
        // The QQ reply carries access_token and openid, and the header is later expected to show
        // the openid value "menu1".
        shadowOf(login).receiveResult(qq, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token").putExtra("openid", "menu1"));
        // Login finishes by itself after background work, so the test polls until the activity is
        // finishing before it reads the result code.
        LoginTest.waitFor(login::isFinishing);
        // Login's own result code is forwarded to main under the original request intent.
        shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("menu1", name.getText().toString());

        main.findViewById(R.id.layout_usr).performClick();
        Intent toUser = shadowOf(main).getNextStartedActivityForResult().intent;
        UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, toUser).setup().get();
        user.findViewById(R.id.btn_logout).performClick();
        // No looper idle follows this call, so the header is expected to show the sign-in label as
        // soon as receiveResult returns.
        shadowOf(main).receiveResult(toUser, shadowOf(user).getResultCode(), null);
        assertEquals(main.getString(R.string.yd_translator_login), name.getText().toString());
    }
}
