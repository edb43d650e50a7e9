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

    @Test
    public void actionsGoToTheUploadServiceAndInstallOnlyAfterACheck() {
        Application app = RuntimeEnvironment.getApplication();

        YNoteStats.bundleAction(YNoteStats.Value.install, "guide", null);
        assertNull("an install without a check before it is not reported", shadowOf(app).getNextStartedService());

        YNoteStats.bundleAction(YNoteStats.Value.checked, YNoteStats.Value.push, "p1");
        Intent checked = shadowOf(app).getNextStartedService();
        assertEquals(UploadYNoteStatsServiece.class.getName(), checked.getComponent().getClassName());
        assertEquals(YNoteStats.ACTION_UPLOAD_ACTION, checked.getAction());
        assertEquals("p1", checked.getStringExtra(YNoteStats.Key.pushid));

        YNoteStats.bundleAction(YNoteStats.Value.install, "other", null);
        Intent install = shadowOf(app).getNextStartedService();
        assertEquals(YNoteStats.Value.install, install.getStringExtra(YNoteStats.Key.action));
        assertEquals("the install reports where the check came from", YNoteStats.Value.push,
                install.getStringExtra(YNoteStats.Key.from));
    }
}
