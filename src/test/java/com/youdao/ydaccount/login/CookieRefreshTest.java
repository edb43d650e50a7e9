/*
 * Checks YDLoginManager's session-cookie refresh and the copy of login cookies into the WebView
 * cookie store. After a QQ SSO sign-in against StubServer, refreshCookie must yield a new session,
 * and TranslatorCookieManager must set the DICT_LOGIN and userid cookies. With no cookie, or with
 * one the server refuses, the refresh fails and the user stays signed out.
 */
package com.youdao.ydaccount.login;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.youdao.translator.activity.LoginTest;
import com.youdao.translator.common.ydk.TranslatorCookieManager;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.internet.LoginLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * LaunchActivity's cookie refresh and the cookie sync into web views.
 */
@RunWith(RobolectricTestRunner.class)
public class CookieRefreshTest {
    private Application app;
    /**
     * Both listeners write a label here, and the tests poll until it is non-null, so it must be
     * reset to null before the next call.
     */
    private final AtomicReference<String> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every test starts signed out.
        YDLoginManager.getInstance(app).logout();
    }

    private YDLoginManager.CookieListener listener() {
        return new YDLoginManager.CookieListener() {
            public void onSuccess() {
                result.set("success");
            }

            public void onFailure() {
                result.set("failure");
            }

            public void onFailureAndLoggedIn() {
                result.set("failureLoggedIn");
            }
        };
    }

    @Test
    public void storedCookieGetsANewSessionThatWebViewsReceive() throws Exception {
        LoginLoader.getSSOLoginInfo(app, "qq", "token", "open2", new YDLoginManager.NetworkListener<String>() {
            public void onSuccess(String response) {
                result.set("signedIn");
            }

            public void onError(LoginException e) {
                result.set(e.getLoginErrorCode());
            }
        });
        LoginTest.waitFor(() -> result.get() != null);
        assertEquals("signedIn", result.get());
        YDUserManager user = YDUserManager.getInstance(app);
        String oldSession = user.getSessionCookie();
        result.set(null);
        YDLoginManager.getInstance(app).refreshCookie(null, listener());
        LoginTest.waitFor(() -> result.get() != null);
        assertEquals("success", result.get());
        // The refreshed session must differ from the one saved at sign-in, and the login type must
        // stay QQ.
        assertNotEquals(oldSession, user.getSessionCookie());
        assertEquals(YDLoginManager.LoginType.QQ, YDLoginManager.getInstance(app).getLoginType());

        TranslatorCookieManager.getInstance().resetCookie(new WebView(app));
        String cookies = CookieManager.getInstance().getCookie("http://www.translator.example");
        assertTrue(cookies.contains("DICT_LOGIN=" + user.getLoginCookie()));
        // userid joins the open id and the provider: open2 and qq give open2@qq.
        assertTrue(cookies.contains("userid=open2@qq"));
    }

    @Test
    public void refusedOrMissingCookieEndsSignedOut() throws Exception {
        // With a null cookie the failure arrives before refreshCookie returns, since the assert
        // follows without a wait.
        YDLoginManager.getInstance(app).refreshCookie(null, listener());
        assertEquals("failure", result.get());
        result.set(null);
        // An unknown cookie goes to the stub and fails asynchronously, and the user must still be
        // signed out afterwards.
        YDLoginManager.getInstance(app).refreshCookie("unknown-cookie", listener());
        LoginTest.waitFor(() -> result.get() != null);
        assertEquals("failure", result.get());
        assertFalse(YDLoginManager.getInstance(app).isLogin());
    }
}
