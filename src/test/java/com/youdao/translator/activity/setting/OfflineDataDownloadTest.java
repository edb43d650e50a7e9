/*
 * Robolectric tests of the offline package screen. Each test opens the activity against
 * StubServer, waits for the package list to fill, and then drives downloads, either by tapping a
 * row's action button or by calling the adapter that DownloadInfoManager holds. A row is found by
 * its file name, and its state is read from a row view built fresh from the list's adapter.
 * waitFor runs queued main-looper work between sleeps, because progress and install results arrive
 * there after the click returns. The tests cover a full download and install, a failed download
 * kept as paused, and resuming a saved partial file with a Range request.
 */
package com.youdao.translator.activity.setting;

import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.TranslatorApplication;
import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.R;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.offline.DownloadInfo;
import com.youdao.translator.data.offline.DownloadInfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineDataDownloadTest {

    private OfflineDataDownloadActivity activity;
    private ListView list;

    /**
     * Also called a second time inside pausedDownloadResumesFromTheSavedRow, after a partial file
     * and its row are saved, so activity and list are then reassigned to a newly built screen.
     */
    @Before
    public void openScreen() throws Exception {
        StubServer.start();
        activity = Robolectric.buildActivity(OfflineDataDownloadActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.lv_offline_packages);
        // The rows arrive after setup returns, so each test first waits until there is at least
        // one before it looks rows up by name.
        waitFor(() -> list.getAdapter().getCount() > 0);
    }

    private interface Check {
        boolean done();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s in all, running the main looper after
     * each sleep. The final assertTrue turns a timeout into a test failure instead of returning
     * quietly.
     */
    private static void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 200 && !check.done(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(check.done());
    }

    /**
     * Searches the items one by one for a matching file name. If none matches it throws an
     * AssertionError naming the file, so an absent package fails at the lookup and not later.
     */
    private int row(String file) {
        OfflineDataDownloadActivity.OfflinePackageAdapter adapter = DownloadInfoManager.getInstance().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getFile().equals(file)) {
                return i;
            }
        }
        throw new AssertionError(file);
    }

    /**
     * The row view is built new, with no view to reuse, and its button is clicked directly,
     * without the list laying the row out on screen.
     */
    private void tapAction(String file) {
        Button action = (Button) list.getAdapter().getView(row(file), null, list).findViewById(R.id.btn_package_action);
        action.performClick();
    }

    /**
     * The row is rebuilt on every read, so each poll from waitFor sees the adapter's current state
     * rather than an earlier view.
     */
    private String state(String file) {
        return ((TextView) list.getAdapter().getView(row(file), null, list)
                .findViewById(R.id.tv_package_state)).getText().toString();
    }

    @Test
    public void listsThePackagesThenDownloadsAndInstallsOne() throws Exception {
        // The package list StubServer serves gives three rows.
        assertEquals(3, list.getAdapter().getCount());
        tapAction("cj.zip");
        // Finished once the row shows the installed string; a download that never completes ends
        // as a timeout in waitFor.
        waitFor(() -> activity.getString(R.string.offline_installed).equals(state("cj.zip")));

        assertTrue(new File(PathUtils.transDataPath(), "c2j/dict.txt").isFile());
        // Installing sets both existence flags at indices 2 and 3 of TransEngine's array.
        assertTrue(TransEngine.TRANS_PKG_EXIST_ARRAY[2] && TransEngine.TRANS_PKG_EXIST_ARRAY[3]);
        TransEngine engine = TransEngine.instance();
        // init returns 0 here for the data path and entry 3 of SELECT_ARRAY, and the translation
        // that follows must come from the newly installed dictionary.
        assertEquals(0, engine.init(PathUtils.transDataPath(), LanguageSelectData.SELECT_ARRAY[3]));
        assertEquals("こんにちは", engine.trans("你好"));
    }

    @Test
    public void failedDownloadIsToldAndKeptForResuming() throws Exception {
        // The adapter is driven directly, without the button; cx.zip is the package whose download
        // is expected to fail.
        OfflineDataDownloadActivity.OfflinePackageAdapter adapter = DownloadInfoManager.getInstance().getAdapter();
        adapter.download("cx.zip");
        // Waits only until the state leaves downloading; the asserts below then pin down which
        // state it moved to.
        waitFor(() -> adapter.getState("cx.zip") != OfflineDataDownloadActivity.OfflinePackageAdapter.STATE_DOWNLOADING);
        assertEquals(activity.getString(R.string.offline_download_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(OfflineDataDownloadActivity.OfflinePackageAdapter.STATE_PAUSED, adapter.getState("cx.zip"));
        // hasNoInfo being false means the download row for cx.zip is still saved, and a later
        // resume would start from it.
        assertFalse(TranslatorApplication.getInstance().getSQLiteDao().hasNoInfo("cx.zip"));
    }

    @Test
    public void pausedDownloadResumesFromTheSavedRow() throws Exception {
        byte[] zip;
        // The whole archive is fetched first, so the partial file written below is an exact prefix
        // of what the server sends.
        try (InputStream in = new URL("http://fanyiguan.youdao.com/down/offdata/ck.zip").openStream()) {
            zip = StubServer.readAll(in);
        }
        // With a 1001-byte archive, for example, half is 500: bytes 0 to 499 go on disk, and the
        // rest must come from the resume.
        int half = zip.length / 2;
        File dir = new File(Environment.getExternalStorageDirectory(), "Youdao/Translator/download/");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "ck.zip"))) {
            out.write(Arrays.copyOf(zip, half));
        }
        // The saved row records zip.length and half for ck.zip, matching the file on disk, so the
        // reopened screen shows the package as paused.
        TranslatorApplication.getInstance().getSQLiteDao().saveInfo(new DownloadInfo(0, zip.length, half, "ck.zip"));
        openScreen();
        assertEquals(activity.getString(R.string.offline_paused), state("ck.zip"));

        // Clearing the log first leaves only the requests made by the resume.
        StubServer.clearRequests();
        tapAction("ck.zip");
        waitFor(() -> activity.getString(R.string.offline_installed).equals(state("ck.zip")));
        boolean ranged = false;
        for (StubServer.Request r : StubServer.requests()) {
            // The resume must request ck.zip with a Range header that starts at half. For the
            // 1001-byte example the header is bytes=500-1001, with the total length as its end,
            // exactly as this string builds it.
            ranged |= r.path.endsWith("ck.zip") && ("bytes=" + half + "-" + zip.length).equals(r.header("Range"));
        }
        assertTrue(ranged);
        assertTrue(new File(PathUtils.transDataPath(), "k2c/dict.txt").isFile());
        // Once the package is installed, the saved download row for ck.zip is gone.
        assertTrue(TranslatorApplication.getInstance().getSQLiteDao().hasNoInfo("ck.zip"));
    }
}
