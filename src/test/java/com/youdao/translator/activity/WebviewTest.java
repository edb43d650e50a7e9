package com.youdao.translator.activity;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import com.youdao.translator.R;
import com.youdao.translator.data.TranslatorShareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

    private WebviewActivity open(TranslatorShareInfo shareInfo) throws Exception {
        StubServer.start();
        Intent intent = new Intent().putExtra("url", "http://www.translator.example/notice.html")
                .putExtra("title", "Notice").putExtra("shareInfo", shareInfo);
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).create().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals("http://www.translator.example/notice.html", shadowOf(webView).getLastLoadedUrl());
        return activity;
    }

    @Test
    public void loadsThePageAndSharesItFromTheMenu() throws Exception {
        TranslatorShareInfo shareInfo = new TranslatorShareInfo();
        shareInfo.setTitle("Notice");
        shareInfo.setPageUrl("http://www.translator.example/notice.html");
        WebviewActivity activity = open(shareInfo);
        assertEquals("Notice", activity.getTitle().toString());

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_webview_share));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(com.youdao.ydaccountshare.R.id.grid_content));
    }

    @Test
    public void noShareDataNoShareMenu() throws Exception {
        WebviewActivity activity = open(null);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_webview_share));
    }

    @Test
    public void manualTranslationPageLoadsAndGetsTheInput() throws Exception {
        Intent intent = new Intent().putExtra("user_input", "it's a test");
        ManualTransActivity activity = Robolectric.buildActivity(ManualTransActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.manual_trans_webview);
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(shadow.getLastLoadedUrl().startsWith("http://f.youdao.com/?vendor="));
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastLoadedUrl().endsWith(".value = 'it\\'s a test';"));
    }

    @Test
    public void appLinksAreRoutedAndTheBackLinkReturnsToMain() throws Exception {
        WebviewActivity activity = open(null);
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        String link = "ydtranslator://www.youdao.com/trans?q=hello";
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.translator.example/_back_main_"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
