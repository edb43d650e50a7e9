/*
 * Hosts a WebView that opens the manual-translation web page, tagged with the app's vendor key.
 * When loading finishes, it fills the page's text box with the "user_input" extra. With no network
 * it shows a local message page instead. Phone links are handed to the system, and Back steps
 * through the WebView history before it closes the screen.
 */
package com.youdao.translator.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.env.Env;

public class ManualTransActivity extends BaseActivity {
    private static final String MANUAL_TRANS_URL = "http://f.youdao.com/?";

    private WebView mWebView = null;
    /**
     * Read from the intent in readIntent. It is null when the extra is absent, and then nothing is
     * injected into the page.
     */
    private String mInput = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_manual_trans;
    }

    @Override
    protected void readIntent() {
        mInput = getIntent().getStringExtra("user_input");
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        initView();
    }

    @Override
    protected void setListeners() {

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        setTitle(R.string.manual_trans);
        mWebView = (WebView) findViewById(R.id.manual_trans_webview);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        // JavaScript must be on for the javascript: URL in onPageFinished to run against the
        // loaded page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean consumed;
                if (url.startsWith("tel:")) {
                    consumed = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String phoneNumber = url.replace("//", "");
                    intent.setData(Uri.parse(phoneNumber));
                    startActivity(intent);
                } else {
                    // Other URLs keep the default behaviour, which lets the WebView load them
                    // itself.
                    consumed = super.shouldOverrideUrlLoading(view, url);
                }
                return consumed;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs for every page the WebView finishes, including later navigations, so
                // the text is written again each time a page loads.
                if (!TextUtils.isEmpty(mInput)) {
                    // escape the input so it stays inside the JS string literal
                    String text = mInput.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\r", "\\r").replace("\n", "\\n");
                    // When the page has no element with id text, the ternary turns the script into
                    // a harmless comparison, so no script error occurs. Escaping example: it's
                    // becomes it\'s, which keeps the closing quote of the literal intact.
                    view.loadUrl("javascript:document.getElementById('text') == undefined ? "
                            + "0 == 0 : document.getElementById('text').value = '" + text + "';");
                }
            }
        });

        if (!NetworkUtils.checkNetwork(this)) {
            // Offline, a styled page with the network hint is loaded from a string, so no remote
            // page is requested.
            mWebView.loadDataWithBaseURL("", convertToHtml(getString(R.string.ensure_network_able)),
                    "text/html", "UTF-8", "");
        } else {
            mWebView.loadUrl(MANUAL_TRANS_URL + "vendor=" + Env.agent().keyFrom());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.system_browser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_open_browser) {
            // The browser is given the bare page address without the vendor parameter.
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(MANUAL_TRANS_URL));
            startActivity(in);
        }
        return super.onMenuItemClick(item);
    }

    /**
     * Blank or null input yields the styled page with an empty body. Otherwise the text goes into
     * a single paragraph unchanged, so any markup in it is rendered as HTML.
     */
    private String convertToHtml(String str) {
        String html;
        if (str == null || str.trim().length() == 0) {
            html = "<html><head><style type = 'text/css'>"
                    + " body{background:#F6F5F4; margin-left:15px; margin-top:15px;} "
                    + "</style></head><body></body></html>";
        } else {
            html = "<html><head><style type = 'text/css'>"
                    + " body{background:#F6F5F4; margin-left:15px; margin-top:15px;} "
                    + " p{color:black;} "
                    + "</style></head><body><p>" + str + "</p></body></html>";
        }
        return html;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }
}
