/*
 * Reproduces an app start. launch builds the launcher activity from the package's launch intent,
 * answers its storage permission request and runs the main looper past the splash, then returns
 * the activity it started next; startMain builds that activity. Both are public and static so that
 * other tests can reuse them. The first test follows the granted path to the main pager and checks
 * the push registration sent to the stub server; the second shows that a denial starts nothing.
 */
package com.youdao.translator.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Starts the launcher activity as Android does, answers its storage-permission request and
     * waits out the splash; returns the intent it started next (null if none).
     */
    public static Intent launch(boolean grantStorage) throws Exception {
        // The stub server runs before the activity is built, so requests made during start-up,
        // such as the registration checked below, reach it.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
        LaunchActivity launch = controller.get();
        ShadowActivity shadow = shadowOf(launch);
        // Storage must be the first permission requested. The system permission screen queued as a
        // started activity is taken off the queue, so the last getNextStartedActivity returns what
        // the launcher opened after the answer.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadow.getNextStartedActivity(); // the system's permission screen
        if (grantStorage) {
            // Granting in the shadow application as well as answering the callback keeps later
            // permission checks in line with the answer.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        launch.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grantStorage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Runs every task posted within the next five seconds of looper time, which covers the
        // splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        if (grantStorage) {
            assertTrue(launch.isFinishing());
        }
        // This is null on the denied path, where the launcher opens no other screen.
        return shadow.getNextStartedActivity();
    }

    /** Builds the screen that the launcher opened, as the system would. */
    public static MainActivity startMain(Intent next) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs tasks posted during setup, so the pager and its first fragment are attached before
        // callers inspect them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void launcherReachesMainActivityWithMainFragment() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TranslatorApplication);
        Intent next = launch(true);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = startMain(next);
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        assertTrue(page instanceof MainFragment);
        assertTrue(page.isVisible());
        assertTrue(main.findViewById(R.id.edit_trans_input).isShown());
        assertTrue(main.getTopBarView().isShown());

        // with its storage mounted, the start warns of nothing and registers the device for push
        assertNull(ShadowToast.getTextOfLatestToast());
        // The preference is written asynchronously, so this polls for it before checking its
        // value.
        LoginTest.waitFor(() -> !PreferenceUtils.getString("push_mask", "").isEmpty());
        assertEquals("1", PreferenceUtils.getString("push_mask", ""));
        assertTrue(StubServer.requests().stream().anyMatch(r -> "/register".equals(r.path)
                && Env.agent().imei().equals(r.param("imei")) && "on".equals(r.param("push"))));
    }

    @Test
    public void deniedStoragePermissionClosesWithoutMainScreen() throws Exception {
        assertNull(launch(false));
    }
}
