/*
 * Exercises two services that fetch the note app's package. YNoteInstallService's push-triggered
 * run posts a stats report, enqueues a system download and reacts to the completion broadcast
 * according to its status. YNoteBundleUpdateDownloadService reports progress through a
 * ResultReceiver. StubServer is started before each test, so every network call lands on the stub
 * and is recorded in its request list.
 */
package com.youdao.translator.updator;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.youdao.note.statistics.UploadYNoteStatsServiece;
import com.youdao.note.statistics.YNoteStatsTest;
import com.youdao.translator.activity.LoginTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.function.Predicate;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YNoteInstallTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void missingBundledPackageIsReportedDownloadedThenInstalled() throws Exception {
        String url = "http://download.example/ynote.apk";
        YNoteInstallService service = Robolectric.buildService(YNoteInstallService.class).create().get();
        // Calling onHandleIntent directly runs the service's work on the test thread; the pushid
        // extra is what later appears as the pushid parameter of the report.
        service.onHandleIntent(new Intent(app, YNoteInstallService.class).putExtra("url", url).putExtra("pushid", "p1"));

        // the push's check goes to the note server's report
        Intent report = YNoteStatsTest.nextUpload(app);
        // The queued upload intent is fed to the stats upload service by hand. Its request reaches
        // the stub asynchronously, hence the wait before the assert.
        Robolectric.buildService(UploadYNoteStatsServiece.class, report).create().startCommand(0, 1);
        Predicate<StubServer.Request> checked = r -> "/yws/mapi/ilogrpt".equals(r.path)
                && "p1".equals(r.param("pushid")) && "checked".equals(r.param("action"));
        LoginTest.waitFor(() -> StubServer.requests().stream().anyMatch(checked));
        assertTrue(StubServer.requests().stream().anyMatch(checked));

        // no bundled package in the assets: the download manager fetches it
        DownloadManager dm = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // Exactly one request must be enqueued, and the id the helper stored must point to the URL
        // that was passed in.
        assertEquals(1, shadowDm.getRequestCount());
        long id = YNoteBundleHelper.getInstance(app).getLatestYNoteDownloadId();
        assertEquals(url, shadowOf(shadowDm.getRequest(id)).getUri().toString());

        // a failed download opens nothing; when it completes, the installer opens on the downloaded file
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // The same completion broadcast is sent twice, first with the request marked failed, then
        // successful; only the second may start an activity.
        shadowOf(shadowDm.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(shadowDm.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(complete);
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith(".apk"));
    }

    @Test
    public void updateDownloadServiceSavesTheGivenPackageAndNotAnErrorPage() {
        // Single-element arrays let the anonymous receiver hand its results back to the test body.
        final Bundle[] done = new Bundle[1];
        final String[] path = new String[1];
        // With a null handler, send delivers onReceiveResult directly on the calling thread, so
        // the results are in place as soon as onHandleIntent returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                if (code == YNoteBundleUpdateDownloadService.DICT_UPDATE_FILE_PATH) {
                    path[0] = data.getCharSequence("filePath").toString();
                } else if (code == YNoteBundleUpdateDownloadService.DOWNLOAD_SERVICE_SUCCESS) {
                    done[0] = data;
                }
            }
        };
        YNoteBundleUpdateDownloadService service =
                Robolectric.buildService(YNoteBundleUpdateDownloadService.class).create().get();
        service.onHandleIntent(new Intent().putExtra(YNoteBundleUpdateDownloadService.KEY_DICT_DOWNLOAD_URL,
                "http://impservice.dictapp.youdao.com/imp/img?id=pkg&w=4&h=4")
                .putExtra(YNoteBundleUpdateDownloadService.KEY_PROGRESS_RECEIVER, receiver));
        assertNotNull(done[0]);
        assertTrue(new File(path[0]).length() > 0);

        // an error page is no package
        done[0] = null;
        service.onHandleIntent(new Intent().putExtra(YNoteBundleUpdateDownloadService.KEY_DICT_DOWNLOAD_URL,
                "http://impservice.dictapp.youdao.com/no/such/package")
                .putExtra(YNoteBundleUpdateDownloadService.KEY_PROGRESS_RECEIVER, receiver));
        // For this URL no DOWNLOAD_SERVICE_SUCCESS result may arrive, so done must still be null
        // after the reset above.
        assertNull(done[0]);
    }
}
