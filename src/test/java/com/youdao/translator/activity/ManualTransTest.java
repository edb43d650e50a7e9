/*
 * Checks the web view of ManualTransActivity. Online, it loads the manual translation page with
 * Env.agent()'s key appended as the vendor parameter. Offline, it loads local HTML that holds the
 * network message. open builds and sets up a fresh activity, so any connectivity change has to be
 * made before calling it.
 */
package com.youdao.translator.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.youdao.translator.R;
import com.youdao.translator.common.env.Env;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManualTransTest {

    private static WebView open() {
        ManualTransActivity manual = Robolectric.buildActivity(ManualTransActivity.class).setup().get();
        return (WebView) manual.findViewById(R.id.manual_trans_webview);
    }

    @Test
    public void loadsTheManualTranslationPageForThisVendor() {
        // The expected URL is built from the same key the app reads, so it holds for whatever
        // vendor the build uses.
        assertEquals("http://f.youdao.com/?vendor=" + Env.agent().keyFrom(), shadowOf(open()).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsTheNetworkMessageInstead() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the activity during setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebView web = open();
        // The offline page is passed through loadDataWithBaseURL, so its HTML is read from that
        // record rather than from a loaded URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(
                RuntimeEnvironment.getApplication().getString(R.string.ensure_network_able)));
    }
}
