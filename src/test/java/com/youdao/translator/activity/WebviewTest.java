/*
 * Robolectric tests of the web page screen and the manual translation screen. They open
 * WebviewActivity against a stub server, drive its toolbar share menu and share dialog, and check
 * the intents it starts. Links are fed straight to the web view client to test routing. The share
 * helper depends on the looper being idled before the dialog is looked up, and it consumes each
 * started intent, so calls must follow the order of the dialog clicks.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.GridView;

import com.youdao.translator.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.youdao.translator.data.TranslatorShareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

    /**
     * Starts the stub server on every call, then runs create, start and resume. A null shareInfo
     * is still put as an extra, and that is the case with no share menu.
     */
    private WebviewActivity open(TranslatorShareInfo shareInfo) throws Exception {
        StubServer.start();
        Intent intent = new Intent().putExtra("url", "http://www.translator.example/notice.html")
                .putExtra("title", "Notice").putExtra("shareInfo", shareInfo);
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    /** Clicks the toolbar's share item, then a platform of the share dialog; waits for the started share. */
    private static Intent share(WebviewActivity activity, int platform) throws InterruptedException {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_webview_share, 0);
        // The menu action posts its work to the main looper; without idling, getLatestDialog would
        // not yet see the share dialog.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(com.youdao.ydaccountshare.R.id.grid_content);
        // The platform is the grid position, which is passed as both position and id.
        grid.performItemClick(null, platform, platform);
        // The share intent may be started later, so this polls until one is queued;
        // getNextStartedActivity then removes it, letting the next share call see only its own
        // intent.
        LoginTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sharedPageGoesToWeChatAndTheSystemShareWithItsAddress() throws Exception {
        // WeChat's package is installed for the test with the given version, so its dialog item
        // leads to an intent for that package.
        LoginTest.install(WXAPIFactory.WX_PACKAGE, "6.0");
        // as the main screen's activity entry hands it: the title only
        TranslatorShareInfo shareInfo = new TranslatorShareInfo();
        shareInfo.setTitle("Notice");
        WebviewActivity activity = open(shareInfo);
        assertEquals("Notice", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // Position 2 gives the WeChat intent; the page address, not the title, is what goes into
        // the webpage extra.
        Intent weChat = share(activity, 2);
        assertEquals(WXAPIFactory.WX_PACKAGE, weChat.getPackage());
        assertEquals("http://www.translator.example/notice.html", weChat.getStringExtra("_wxwebpageobject_webpageUrl"));

        // This item starts a chooser, and the actual ACTION_SEND intent rides inside it as
        // EXTRA_INTENT.
        Intent send = share(activity, 7).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.translator.example/notice.html", send.getStringExtra(Intent.EXTRA_TEXT));
        // the picture goes as a content link that the receiving app is let read
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves that the FileProvider link resolves to a PNG
        // that decodes.
        try (InputStream in = activity.getContentResolver().openInputStream(picture)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void noShareDataNoShareMenu() throws Exception {
        WebviewActivity activity = open(null);
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_webview_share));
    }

    @Test
    public void manualTranslationPageLoadsAndGetsTheInput() throws Exception {
        Intent intent = new Intent().putExtra("user_input", "it's a test");
        ManualTransActivity activity = Robolectric.buildActivity(ManualTransActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.manual_trans_webview);
        ShadowWebView shadow = shadowOf(webView);
        // The manual translation page loads from this address before any input is filled.
        assertTrue(shadow.getLastLoadedUrl().startsWith("http://f.youdao.com/?vendor="));
        // The page-finished callback is called by hand, since the shadow loads nothing. The script
        // it loads shows the apostrophe escaped for a JavaScript string.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastLoadedUrl().endsWith(".value = 'it\\'s a test';"));
    }

    @Test
    public void appLinksAreRoutedAndTheBackLinkReturnsToMain() throws Exception {
        WebviewActivity activity = open(null);
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        String link = "ydtranslator://www.youdao.com/trans?q=hello";
        // A link in the app's scheme is consumed (true) and started as an intent whose data is the
        // link itself.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        // a link of the app's scheme that no screen handles starts nothing
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "ydtranslator://www.youdao.com/help"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Checks go off again, so the start of MainActivity is recorded without needing to
        // resolve.
        shadowOf(activity.getApplication()).checkActivities(false);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.translator.example/_back_main_"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
