/*
 * Covers the sign-in screens: the third-party buttons on LoginActivity and the account form on
 * LoginNetEaseActivity. A third-party client is made present by installing its package entry in
 * the shadow package manager, and its replies are fed back through receiveResult. Exchanges with
 * the account server go to the stub server, whose accounts AccountRoutes adds. Sign-in completes
 * asynchronously, so waitFor polls by sleeping and idling the main looper; setUp logs out and
 * clears the cached user so that each test starts signed out.
 */
package com.youdao.translator.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.youdao.translator.R;
import com.youdao.translator.data.login.LoginUserInfo;
import com.youdao.ydaccount.activity.ThirdPartyWebLoginActivity;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccount.login.YDUserManager;
import com.youdao.ydaccountshare.R.string;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.server.AccountRoutes;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Logging out and clearing the user info singleton stops a sign-in from an earlier test
        // leaking into this one.
        YDLoginManager.getInstance(app).logout();
        LoginUserInfo.getInstance().clear();
    }

    /**
     * Makes a client package visible to the package manager, so a login button treats it as
     * installed, as the WeChat test shows before and after the call.
     */
    public static void install(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Polls at most 200 times, 50 ms apart (about ten seconds), running due main-looper tasks each
     * time. On timeout it returns silently and leaves the caller's next assertion to fail.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void qqSignInIsExchangedAtTheAccountServerAndFillsTheUser() throws Exception {
        install(Tencent.QQ_PACKAGE, "8.0");
        LoginActivity activity = login();
        activity.findViewById(R.id.btn_login_qq).performClick();
        // The QQ button starts the client for a result. The test answers with a token and an open
        // id, and the server exchange turns these into the user id and nickname checked below.
        Intent qq = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Tencent.ACTION_LOGIN, qq.getAction());
        shadowOf(activity).receiveResult(qq, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token1").putExtra("openid", "open1"));
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("open1@qq", YDUserManager.getInstance(app).getUserId());
        assertEquals("open1", LoginUserInfo.getInstance().getNickname());
    }

    @Test
    public void qqFailureIsToldAndCancelIsQuiet() throws Exception {
        install(Tencent.QQ_PACKAGE, "8.0");
        LoginActivity activity = login();
        activity.findViewById(R.id.btn_login_qq).performClick();
        Intent qq = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancel reply shows no toast. A RESULT_OK reply that carries an error code toasts its
        // error_description and keeps the screen open.
        shadowOf(activity).receiveResult(qq, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        activity.findViewById(R.id.btn_login_qq).performClick();
        qq = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(qq, Activity.RESULT_OK,
                new Intent().putExtra("error", -4).putExtra("error_description", "denied by user"));
        assertEquals("denied by user", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void weChatSendsTheAuthRequestOnlyWhenInstalled() throws Exception {
        LoginActivity activity = login();
        activity.findViewById(R.id.btn_login_wx).performClick();
        // Without the package the button only shows a toast; once the package is installed, the
        // auth request goes out carrying the state value checked below.
        assertEquals(activity.getString(string.wx_not_installed), ShadowToast.getTextOfLatestToast());
        install(WXAPIFactory.WX_PACKAGE, "6.0");
        activity.findViewById(R.id.btn_login_wx).performClick();
        // This request is started from the application rather than the activity, so it is read
        // from the application's queue.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(WXAPIFactory.ACTION_REQUEST, request.getAction());
        assertEquals("youdao_wechat_login", request.getStringExtra("_wxapi_sendauth_req_state"));
    }

    @Test
    public void weiboClientFailureIsTold() {
        install(SsoHandler.WEIBO_PACKAGE, "5.2.0");
        LoginActivity activity = login();
        activity.findViewById(R.id.btn_login_wb).performClick();
        Intent weibo = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SsoHandler.ACTION_SSO, weibo.getAction());
        // An error extra from the client is reported with the generic unknown-error message rather
        // than its own text.
        shadowOf(activity).receiveResult(weibo, Activity.RESULT_OK, new Intent().putExtra("error", "expired"));
        assertEquals(new LoginException(LoginException.ERROR_CODE.UNKNOWN).getErrorMessage(),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weiboWithoutClientFallsBackToTheWebLogin() {
        // With no client installed, the button opens the in-app web login with the type value
        // tsina.
        login().findViewById(R.id.btn_login_wb).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(ThirdPartyWebLoginActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("tsina", web.getStringExtra(ThirdPartyWebLoginActivity.KEY_THIRD_PARTY_TYPE));
    }

    @Test
    public void netEaseButtonOpensTheAccountForm() {
        LoginActivity activity = login();
        activity.findViewById(R.id.btn_login_ns).performClick();
        assertEquals(LoginNetEaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private LoginNetEaseActivity netEase(String account, String password) {
        // Fills in the form and taps sign-in. The result may arrive later, so callers wait on the
        // activity or on the toast count.
        LoginNetEaseActivity activity = Robolectric.buildActivity(LoginNetEaseActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_ns_id)).setText(account);
        ((EditText) activity.findViewById(R.id.et_ns_pwd)).setText(password);
        activity.findViewById(R.id.btn_login_ns).performClick();
        return activity;
    }

    @Test
    public void netEaseEmptyPasswordAndWrongPasswordGetThePasswordMessage() throws Exception {
        String message = new LoginException(LoginException.ERROR_CODE.PASSWORD_ERROR).getErrorMessage();
        // An empty password is refused at once with the password message; a wrong one needs the
        // server's reply first.
        netEase("demo@163.com", "");
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // Counting the toasts first lets the wait tell the new toast apart from the one already
        // shown with the same text.
        int toasts = ShadowToast.shownToastCount();
        netEase("demo@163.com", "wrong");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(YDLoginManager.getInstance(app).isLogin());
    }

    @Test
    public void netEaseAccountSignsIn() throws Exception {
        // The account must be added to the server's routes before the form is sent. The expected
        // nickname is the local part of the account name.
        AccountRoutes.addAccount("reader@163.com", "s3cret");
        LoginNetEaseActivity activity = netEase("reader@163.com", "s3cret");
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("reader", YDUserManager.getInstance(app).getNickname());
        assertEquals("reader", LoginUserInfo.getInstance().getNickname());
    }
}
