/*
 * Runs the log-stats uploader against a local stub server under Robolectric. setUp gets the
 * uploader past its start-up upload: it posts an empty message so the main thread's idle handlers
 * run, then drains the looper of the thread named logThread. waitFor and upload then poll the
 * stub's recorded requests for the batch upload. One test records an event, forces an upload and
 * checks its content. The other checks that the log stores remove what they return, and that the
 * failed-log store holds back entries whose retries for today are used up.
 */
package com.youdao.logstats.manager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.youdao.logstats.db.DBFailedLogManager;
import com.youdao.logstats.db.DBLogManager;
import com.youdao.logstats.model.FailedLog;
import com.youdao.logstats.model.Server;
import com.youdao.logstats.util.DateUtil;
import com.youdao.translator.common.utils.Stats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The request list is cleared, so upload() only sees requests from this test.
        StubServer.start();
        StubServer.clearRequests();
        app = RuntimeEnvironment.getApplication();
        // the application's start has called Stats.init; the uploader starts once the main thread is idle.
        // Robolectric runs idle handlers only after dispatching a message, as a device's main thread
        // does after the launch, so one is posted; then the uploader's start-up upload is let finish
        new Handler(Looper.getMainLooper()).post(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // The uploader's work runs on its own looper, found by its thread name, and is drained
        // there.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("logThread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, about 10 seconds, running the main looper each
        // round. On timeout it returns without failing, and the caller's next check fails instead.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static StubServer.Request upload() {
        // Gives the first request to /appapi/log whose method is batchLog, or null if there is
        // none.
        for (StubServer.Request r : StubServer.requests()) {
            if ("/appapi/log".equals(r.path) && "batchLog".equals(r.param("method"))) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void eventsAreStoredAndUploadedToTheCollector() throws Exception {
        Stats.doEventStatistics(Stats.StatsType.action, "upload_test_event");
        // Uploads at once instead of waiting for the uploader's schedule.
        YDLogTracker.forceUpload();
        waitFor(() -> upload() != null);
        StubServer.Request r = upload();
        // The uploaded batch must contain the event name, sent as category android.
        assertTrue(r.param("batchLog").contains("upload_test_event"));
        assertEquals("android", r.param("category"));
    }

    @Test
    public void storesHandOverWhatTheyReturnAndHoldBackRetriesSpentToday() throws Exception {
        DBLogManager logs = new DBLogManager(app);
        logs.addLog("{\"a\":\"1\"}", "s");
        // Logs come back grouped by server key. The first read returns the one log stored under
        // "s".
        assertEquals(1, logs.getAllLogs().get("s").size());
        assertTrue("returned logs are removed", logs.getAllLogs().isEmpty());

        DBFailedLogManager failed = new DBFailedLogManager(app);
        int daily = YDLogTracker.getLogConfig().getDailyRetryTimes();
        // Both entries are dated today. One has used all its daily retries, the other has one
        // left. With 3 retries a day these are 3 and 2.
        for (int tries : new int[]{daily, daily - 1}) {
            FailedLog log = new FailedLog();
            log.setLogServer(new Server("http://fanyi.youdao.com/appapi/log"));
            log.setLogContent("[]");
            log.setLogRetryTimes(tries);
            log.setLogRetryDate(DateUtil.currentDate());
            failed.addFailedLog(log);
        }
        // Only the entry with a retry left comes back. Returning it removes it, so the second call
        // is empty.
        assertEquals(1, failed.getFailedLogs(5).size());
        assertTrue(failed.getFailedLogs(5).isEmpty());
    }
}
