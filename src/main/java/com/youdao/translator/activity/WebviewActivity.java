/*
 * Shows a web page inside the app from the intent's address, an optional fixed title and optional
 * share data. BaseActivity calls readIntent, initControls and setListeners in that order. So the
 * extras are read first, then the WebView is configured and loadUrl is called, and only after that
 * are the WebView and Chrome clients attached. Each link tap goes through overrideUrl, which
 * either leaves the load to the WebView or hands the link to another screen. The JS bridge manager
 * and handler are built together around this activity and its WebView, and the lifecycle callbacks
 * pass result, visibility and destroy events on to them.
 */
package com.youdao.translator.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.ShareSDKManager;
import com.youdao.translator.common.utils.WebViewUtil;
import com.youdao.translator.common.ydk.TranslatorCookieManager;
import com.youdao.translator.common.ydk.TranslatorYDKHandler;
import com.youdao.translator.common.ydk.TranslatorYDKManager;
import com.youdao.translator.config.FilterConsts;
import com.youdao.translator.data.TranslatorShareInfo;

/**
 * Web page screen (extras "url", "title", "shareInfo"). It hosts the JS bridge, offers a
 * share menu when share data is given, opens ydtranslator:// links through their scheme and goes
 * back to the main screen on the back-to-main link.
 */
public class WebviewActivity extends BaseActivity {

    /**
     * Filled by Injector.inject in BaseActivity.onCreate before initControls runs, so every later
     * method can use it without a null check.
     */
    @ViewId(R.id.webview)
    private WebView mWebView;

    private String mUrl;
    /**
     * When non-empty it fixes the toolbar title, and the page's own title is then ignored in
     * onReceivedTitle.
     */
    private String mTitle;
    /**
     * Null means no share entry in the menu; when a share runs, missing fields are filled in place
     * on this object.
     */
    private TranslatorShareInfo mShareInfo;

    /**
     * Both bridge objects are created in initControls, and onResume, onPause, onActivityResult and
     * onDestroy use them afterwards.
     */
    private TranslatorYDKManager mYdkManager;
    private TranslatorYDKHandler mYdkHandler;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected void readIntent() {
        Intent intent = getIntent();
        mUrl = intent.getStringExtra("url");
        mTitle = intent.getStringExtra("title");
        mShareInfo = (TranslatorShareInfo) intent.getSerializableExtra("shareInfo");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initControls(Bundle savedInstanceState) {
        if (!TextUtils.isEmpty(mTitle)) {
            setTitle(mTitle);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // The manager and handler refer to each other: the handler is built with the manager and
        // then registered back as its callback, before the page starts loading.
        mYdkManager = new TranslatorYDKManager(this, this, mWebView);
        mYdkHandler = new TranslatorYDKHandler(this, mYdkManager);
        mYdkManager.setHandlerCallback(mYdkHandler);
        // Done before loadUrl, so it takes effect ahead of the first request.
        TranslatorCookieManager.getInstance().resetCookie(mWebView);
        // An empty or missing url leaves the WebView blank, but the title and the bridge are still
        // set up.
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    protected void setListeners() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the link itself.
                return overrideUrl(url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Used only when no title came with the intent. For example, a "title" extra of
                // "Help" keeps "Help" whatever the page declares.
                if (TextUtils.isEmpty(mTitle)) {
                    setTitle(title);
                }
            }
        });
    }

    /**
     * True when the link was handled here instead of being loaded.
     */
    boolean overrideUrl(String url) {
        // A null url is left to the WebView to load as usual.
        if (url == null) {
            return false;
        }
        // Tested before the scheme check, so a link that both contains the back-to-main filter and
        // starts with the scheme goes to the main screen. finish() removes this page so back does
        // not return to it.
        if (url.contains(FilterConsts.BACK_MAIN_FILTER)) {
            IntentManager.startMainActivity(this);
            finish();
            return true;
        }
        // Links in the app's own scheme go to the proxy scheme screen and are never loaded in the
        // WebView.
        if (url.startsWith(FilterConsts.TRANS_PROTOCOL)) {
            IntentManager.startProxySchemeActivity(this, url);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item exists only when share data was passed; onMenuItemClick tests the same
        // null case again.
        if (mShareInfo != null) {
            menu.add(Menu.NONE, R.id.menu_webview_share, Menu.NONE, R.string.share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_webview_share && mShareInfo != null) {
            // the page opened here is what is shared: its address is the link, and the text where the info has none
            if (TextUtils.isEmpty(mShareInfo.getPageUrl())) {
                mShareInfo.setPageUrl(mUrl);
            }
            if (TextUtils.isEmpty(mShareInfo.getShareContent())) {
                mShareInfo.setShareContent(mShareInfo.getPageUrl());
            }
            // The share info is changed in place, so a second share reuses the values filled in
            // the first time.
            ShareSDKManager.getInstance(this).shareWebPage(mShareInfo);
            return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started from page scripts reach the bridge handler after the
        // normal handling.
        mYdkHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume the WebView resumes before the bridge hears of the visibility change. onPause
        // reverses this order and tells the bridge first.
        WebViewUtil.onResume(mWebView);
        mYdkManager.onPageVisibilityChange(false);
    }

    @Override
    protected void onPause() {
        mYdkManager.onPageVisibilityChange(true);
        WebViewUtil.onPause(mWebView);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first, and the screen closes only when there is no
        // earlier page. The toolbar's up arrow ends here too, through
        // BaseActivity.onOptionsItemSelected.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The bridge handler is released before the WebView is destroyed, and both happen before
        // the base class dismisses the loading dialog.
        mYdkHandler.onDestroy();
        WebViewUtil.destroy(mWebView);
        super.onDestroy();
    }
}
