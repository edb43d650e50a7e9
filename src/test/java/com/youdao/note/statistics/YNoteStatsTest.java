/*
 * Checks that statistics actions passed to YNoteStats.bundleAction arrive at the upload service as
 * start requests, and that an install action is sent only once a checked action has come before
 * it. The nextUpload helper reads the application's queue of started services, so each call uses
 * up the requests it passes over. The test depends on that order: it calls bundleAction, then
 * reads the next upload request before making the next call.
 */
package com.youdao.note.statistics;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YNoteStatsTest {

    /** The next start request of the upload service. */
    public static Intent nextUpload(Application app) {
        // Each call to getNextStartedService removes one queued request. Requests for other
        // services are dropped, and null ends the loop once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && UploadYNoteStatsServiece.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void actionsGoToTheUploadServiceAndInstallOnlyAfterACheck() {
        Application app = RuntimeEnvironment.getApplication();

        YNoteStats.bundleAction(YNoteStats.Value.install, "guide", null);
        assertNull("an install without a check before it is not reported", nextUpload(app));

        YNoteStats.bundleAction(YNoteStats.Value.checked, YNoteStats.Value.push, "p1");
        Intent checked = nextUpload(app);
        assertEquals(YNoteStats.ACTION_UPLOAD_ACTION, checked.getAction());
        assertEquals("p1", checked.getStringExtra(YNoteStats.Key.pushid));

        YNoteStats.bundleAction(YNoteStats.Value.install, "other", null);
        Intent install = nextUpload(app);
        assertEquals(YNoteStats.Value.install, install.getStringExtra(YNoteStats.Key.action));
        assertEquals("the install reports where the check came from", YNoteStats.Value.push,
                install.getStringExtra(YNoteStats.Key.from));
    }
}
