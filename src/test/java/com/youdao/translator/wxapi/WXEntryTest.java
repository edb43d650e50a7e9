/*
 * Plays WeChat's answers the way WeChat delivers them, by starting WXEntryActivity with a response
 * written into its extras. An authorised sign-in must finish LoginActivity with RESULT_OK and the
 * WEIXIN login type. A cancel must show the matching login error toast, and a share answer the
 * success toast.
 */
package com.youdao.translator.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.youdao.translator.R;
import com.youdao.translator.activity.LoginActivity;
import com.youdao.translator.activity.LoginTest;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.login.YDLoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WeChat's answers as WeChat delivers them: the app's wxapi.WXEntryActivity started with the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        LoginTest.install(WXAPIFactory.WX_PACKAGE, "6.0");
    }

    /**
     * toBundle writes the response fields into extras, the form WXEntryActivity reads from its
     * starting intent. setup then takes the activity through create, start and resume.
     */
    private static WXEntryActivity answer(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(bundle)).setup().get();
    }

    @Test
    public void authorisedSignInCompletesTheLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Logging out first makes sure the login type read below comes only from this sign-in.
        YDLoginManager.getInstance(login).logout();
        login.findViewById(R.id.btn_login_wx).performClick();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code-1";
        WXEntryActivity entry = answer(resp);
        // The auth code is exchanged with the stub server asynchronously, so the test waits for
        // LoginActivity to finish.
        LoginTest.waitFor(login::isFinishing);
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(YDLoginManager.LoginType.WEIXIN, YDLoginManager.getInstance(login).getLoginType());
    }

    @Test
    public void cancelledSignInReachesTheLoginScreensError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_wx).performClick();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // No wait is needed here: the cancel is handled and the toast shown while the entry
        // activity starts.
        assertTrue(answer(resp).isFinishing());
        assertEquals(new LoginException(LoginException.ERROR_CODE.WX_USER_CANCEL).getErrorMessage(),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAnswerIsToasted() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        WXEntryActivity entry = answer(resp);
        assertEquals(entry.getString(com.youdao.ydaccountshare.R.string.errcode_success),
                ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }
}
