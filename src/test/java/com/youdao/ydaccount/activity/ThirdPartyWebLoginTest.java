/*
 * Runs the Weibo web login end to end. The Weibo button on LoginActivity starts
 * ThirdPartyWebLoginActivity, and its WebView loads the sign-in URL. Reporting the success URL as
 * finished signs in a user id ending in @tsina and finishes both screens with RESULT_OK.
 */
package com.youdao.ydaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.youdao.translator.R;
import com.youdao.translator.activity.LoginActivity;
import com.youdao.translator.activity.LoginTest;
import com.youdao.ydaccount.constant.LoginConsts;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccount.login.YDUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Weibo web login that WeiBoLogin falls back to without a Weibo client.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyWebLoginTest {

    @Test
    public void finishedWebLoginSignsIn() throws Exception {
        StubServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        YDLoginManager.getInstance(login).logout();
        login.findViewById(R.id.btn_login_wb).performClick();
        // The web login activity is built from the intent LoginActivity sent, read from the
        // application's started-activity queue.
        Intent intent = shadowOf(login.getApplication()).getNextStartedActivity();
        ThirdPartyWebLoginActivity web = Robolectric.buildActivity(ThirdPartyWebLoginActivity.class, intent)
                .setup().get();
        final WebView webView = (WebView) web.findViewById(com.youdao.ydaccountshare.R.id.third_party_webview);
        final ShadowWebView shadow = shadowOf(webView);
        // The URL is loaded asynchronously, so the test polls until one is recorded.
        LoginTest.waitFor(() -> shadow.getLastLoadedUrl() != null);
        assertTrue(shadow.getLastLoadedUrl().contains("/login?app=mobile&product=DICT&tp=tsina"));

        // Calling onPageFinished with LOGIN_SUCCESS_URL is what drives the sign-in; no page
        // actually loads.
        shadow.getWebViewClient().onPageFinished(webView, LoginConsts.LOGIN_SUCCESS_URL);
        LoginTest.waitFor(login::isFinishing);
        assertTrue(web.isFinishing());
        assertTrue(YDUserManager.getInstance(web).getUserId().endsWith("@tsina"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }
}
