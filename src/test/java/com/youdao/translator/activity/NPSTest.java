/*
 * Tests the NPS screen, where the user picks a score from a list and sends it with a menu action.
 * The outcome is reported by toast, and a successful send finishes the screen. setUp starts the
 * stub server and builds a new activity for each test. choose clicks a list row, and send fires
 * the menu item, then waits for a new toast because the post is answered off the main thread.
 */
package com.youdao.translator.activity;

import android.os.Looper;
import android.widget.ListView;

import com.youdao.translator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppRoutes;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NPSTest {

    private NPSActivity nps;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        nps = Robolectric.buildActivity(NPSActivity.class).setup().get();
    }

    private void send() throws InterruptedException {
        // Counting the toasts first means the loop waits for a new one, not for one that was
        // already shown.
        int toasts = ShadowToast.shownToastCount();
        nps.onOptionsItemSelected(new RoboMenuItem(R.id.action_open_browser));
        // Polls up to 200 times at 50 ms, about ten seconds. It stops once the toast count changes
        // and does not fail by itself on timeout; the caller's assertions do.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void choose(int row) {
        ListView list = (ListView) nps.findViewById(R.id.list);
        // A fresh row view is built for the click, and the position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void chosenScoreIsPostedAndThanked() throws Exception {
        choose(3);
        send();
        assertEquals(nps.getString(R.string.nps_succeed), ShadowToast.getTextOfLatestToast());
        // Choosing row 3 sends the score 7, which becomes the last entry the stub server recorded.
        assertEquals(Integer.valueOf(7), AppRoutes.scores().get(AppRoutes.scores().size() - 1));
        assertTrue(nps.isFinishing());
    }

    @Test
    public void noChoiceAsksForAScore() throws Exception {
        // Recording the count first shows that nothing was posted when no score was chosen.
        int sent = AppRoutes.scores().size();
        send();
        assertEquals(nps.getString(R.string.nps_check_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, AppRoutes.scores().size());
    }

    @Test
    public void unreachableServerReportsFailureAndStays() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Pointing the HTTP proxy port at 1 makes the post fail; the finally block restores the
        // previous value so later tests reach the stub again.
        System.setProperty("http.proxyPort", "1");
        try {
            choose(0);
            send();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(nps.getString(R.string.nps_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(nps.isFinishing());
    }
}
