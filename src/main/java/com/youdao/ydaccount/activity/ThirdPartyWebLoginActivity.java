/*
 * Runs a web-based third-party login inside a WebView as a chain of three network steps. On
 * creation it fetches a pc/pci pair and loads the third-party login page built from the type and
 * pci. When the page finishes on the success URL, it polls with pc as a header to get a persist
 * cookie. It then exchanges that cookie for an access token, hands the result to YDLoginManager
 * and finishes. Each step writes a field the next one reads, so the steps must run in this order,
 * and every reported error also closes the activity.
 */
package com.youdao.ydaccount.activity;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.ydaccount.constant.LoginConsts;
import com.youdao.ydaccount.internet.CommonInfo;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.internet.LoginLoader;
import com.youdao.ydaccount.internet.LoginVolley;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccountshare.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载weibo, qq 等第三方认证页面的界面
 */
public class ThirdPartyWebLoginActivity extends Activity {

    /**
     * 用于确定第三方登录的种类
     */
    public static final String KEY_THIRD_PARTY_TYPE = "com.youdao.ydaccount.third.party.type.key";

    // pc and pci
    private String pc;
    /**
     * pc and pci arrive in the same response: pci goes into the login page URL, and pc is later
     * sent as a header to the poll endpoint.
     */
    private String pci;

    // third party type
    private String thirdType;

    // persistCookie
    private String persistCookie;

    private WebView webView;

    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_third_party_web_login);
        // The type becomes the tp value of both the login and poll URLs; a missing extra is null,
        // which String.format writes as the text null.
        thirdType = getIntent().getStringExtra(KEY_THIRD_PARTY_TYPE);

        webView = (WebView) findViewById(R.id.third_party_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps redirects inside this WebView,
                // so the success page is seen by onPageFinished below.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only an exact string match starts the poll; the success URL with any query
                // string or fragment appended would not match.
                if (url.equals(LoginConsts.LOGIN_SUCCESS_URL)) {
                    getLoginInfoWithPC();
                }
            }
        });
        // Called after the client is installed, so the page loaded from the callback already goes
        // through the handlers above.
        getPCAndPCI();
    }

    private void getPCAndPCI() {
        LoginLoader.getPCAndPCI(thirdType, "", new YDLoginManager.NetworkListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    pc = response.getString(LoginConsts.PC_KEY);
                    pci = response.getString(LoginConsts.PCI_KEY);

                    // Both values must be non-empty; otherwise control falls through to the
                    // UNKNOWN error below.
                    if(!TextUtils.isEmpty(pc) && !TextUtils.isEmpty(pci)) {
                        // loading url in the webview
                        String loadUrl = String.format(LoginConsts.LOGIN_URL, thirdType, pci) + CommonInfo.getInstance();
                        webView.loadUrl(loadUrl);
                        // The return skips the UNKNOWN error, which is reached only after a JSON
                        // failure or an empty pc or pci.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                deliverError(new LoginException(LoginException.ERROR_CODE.UNKNOWN));
            }

            @Override
            public void onError(LoginException error) {
                deliverError(error);
            }
        });

    }

    private void getLoginInfoWithPC() {
        Map<String, String> headerData = new HashMap<String, String>();
        // The header name is the literal pc; its value was stored by getPCAndPCI.
        headerData.put(LoginConsts.PC_KEY, pc);

        String requestUrl = String.format(LoginConsts.POLL_URL, thirdType) + CommonInfo.getInstance();
        LoginVolley.doStringRequest(requestUrl, headerData, new YDLoginManager.NetworkListener<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    persistCookie = jsonObject.getString(LoginConsts.PERSIST_COOKIE_KEY);

                    // Only a non-empty persist cookie moves on to the token exchange.
                    if(!TextUtils.isEmpty(persistCookie)) {
                        getAccessToken();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(LoginException error) {
                deliverError(error);
            }
        });
    }

    private void getAccessToken() {
        LoginLoader.getAccessToken(mActivity, thirdType, persistCookie, new YDLoginManager.NetworkListener<String>() {
            @Override
            public void onSuccess(String response) {
                // Success is delivered before finish, so the listener gets the result even though
                // this activity then closes.
                YDLoginManager.getInstance(mActivity).deliverSuccess(response);
                finish();
            }

            @Override
            public void onError(LoginException error) {
                deliverError(error);
            }
        });
    }

    /**
     * Every error in the flow reports through the manager and then closes the activity.
     */
    private void deliverError(LoginException error) {
        YDLoginManager.getInstance(mActivity).deliverError(error);
        finish();
    }
}
