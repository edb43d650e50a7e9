/*
 * Follows the splash ad over two launches against StubServer. The first start finds no cache,
 * fetches the ad list into preferences and downloads the image. The second start shows the ad,
 * posts the cached feedback, pings the monitor, opens the ad page on tap and goes to MainActivity
 * on skip. Preference keys link the two launches, and requests are checked by host and path prefix
 * in the stub's log.
 */
package com.youdao.translator.view;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.youdao.translator.R;
import com.youdao.translator.activity.LaunchActivity;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.activity.WebviewActivity;
import com.youdao.translator.common.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Waits without moving the main thread's clock, so the splash timer does not run out. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // idle runs only tasks already due and does not advance the clock, so background work can
        // finish without the splash countdown elapsing. After about ten seconds the loop gives up
        // silently and leaves the failure to the asserts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * True if any recorded request went to the host with a path starting with the prefix, so /i/
     * matches any monitor path under it.
     */
    private static boolean requested(String host, String path) {
        for (StubServer.Request r : StubServer.requests()) {
            if (host.equals(r.host) && r.path.startsWith(path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fetchedAdIsShownOnTheNextStartReportedAndOpened() throws Exception {
        // first start: nothing cached, so no ad; the list is fetched, cached and its image downloaded
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(View.GONE, first.findViewById(R.id.tv_skip).getVisibility());
        // Half a second of main-looper time lets the first launch start its fetch; the wait below
        // then polls until the image path is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> PreferenceUtils.getString("last_cached_splash_ad_path", null) != null);
        assertTrue(PreferenceUtils.getString("ad_launch_cache", "").contains("\"ads\""));
        assertTrue(new File(PreferenceUtils.getString("last_cached_splash_ad_path", "")).length() > 0);

        // next start: the ad shows with its skip button, the show is posted and the monitor pinged
        LaunchActivity second = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View skip = second.findViewById(R.id.tv_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Both the cleared feedback key and the monitor request are awaited in one condition, as
        // either may arrive after the other.
        waitFor(() -> PreferenceUtils.getString("ad_launch_fb", null) == null && requested("v.admaster.com.cn", "/i/"));
        assertTrue(requested("impservice.dictapp.youdao.com", "/imp/log"));
        assertNull("posted feedback is cleared", PreferenceUtils.getString("ad_launch_fb", null));

        // a tap opens the ad's page and pings its click monitor
        second.findViewById(R.id.im_ad_launch).performClick();
        Intent page = shadowOf(second).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        waitFor(() -> requested("impservice.dictapp.youdao.com", "/imp/clk"));
        assertTrue(requested("impservice.dictapp.youdao.com", "/imp/clk"));

        // skip goes to the main screen
        skip.performClick();
        // Moving the clock 700 ms lets any posted navigation run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
