/*
 * Exercises the side-menu entries of a MainActivity built fresh for each test under Robolectric.
 * Every click goes through a helper that performs the click and then drains the main looper, so
 * work the listener posts is finished before the assertions run. The toggle tests compare
 * PreferenceSetting values before and after a click, and check the service start or stop requests
 * recorded on the application shadow. Other tests seed history through the app's SQLite DAO and
 * check the drop-down list's adapter count, or check which activity or dialog each entry opens.
 */
package com.youdao.translator.fragments;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.activity.ManualTransActivity;
import com.youdao.translator.activity.NPSActivity;
import com.youdao.translator.activity.SettingActivity;
import com.youdao.translator.activity.SmsTransActivity;
import com.youdao.translator.activity.setting.OfflineDataDownloadActivity;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.service.ClipboardWatcher;
import com.youdao.translator.service.QuickTranslateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingTest {

    private MainActivity main;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // StubServer is started before the activity is built, so it is already up when
        // MainActivity's setup runs.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains work posted during create, start and resume, so it cannot run in the middle of a
        // later click's assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // Discards the service starts made during launch; the toggle test reads
        // getNextStartedService and would otherwise see one of those first.
        shadowOf(app).clearStartedServices();
    }

    /**
     * performClick runs the listener synchronously, and the idle that follows then runs anything
     * that listener posted to the main looper.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void togglesStoreTheirStateAndDriveTheirServices() {
        PreferenceSetting ps = PreferenceSetting.getInstance();
        // These three toggles are compared against the value read just before the click rather
        // than a fixed value, so the test holds whichever state the preference starts in.
        boolean realTime = ps.isRealTimeTrans();
        click(R.id.view_real_time_trans);
        assertEquals(!realTime, ps.isRealTimeTrans());

        boolean autoTts = ps.isAllowAutoTTS();
        click(R.id.view_auto_pronounce);
        assertEquals(!autoTts, ps.isAllowAutoTTS());

        boolean autoVoice = ps.isAutoVoiceTrans();
        click(R.id.view_auto_voice_trans);
        assertEquals(!autoVoice, ps.isAutoVoiceTrans());

        // The copy and quick toggles are checked from fixed starting states, off and on, so the
        // click turns copy translation on, which must start ClipboardWatcher, and turns quick
        // translation off, which must stop QuickTranslateService.
        assertFalse(ps.isClipboardWatcherNeedStart());
        click(R.id.view_copy_trans);
        assertTrue(ps.isClipboardWatcherNeedStart());
        assertEquals(ClipboardWatcher.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertTrue(ps.isQuickWordQueryStart());
        click(R.id.view_quick_trans);
        assertFalse(ps.isQuickWordQueryStart());
        assertEquals(QuickTranslateService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void speedSliderStoresThePlaybackSpeed() {
        SeekBar bar = (SeekBar) main.findViewById(R.id.volume_seekbar);
        // The listener is called directly with fromUser true instead of dragging the thumb;
        // progress 4 is expected back unchanged from getVolumeRate.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4, true);
        assertEquals(4, PreferenceSetting.getInstance().getVolumeRate());
    }

    @Test
    public void clearHistoryAsksThenEmptiesTheMainList() {
        TranslatorApplication.getInstance().getSQLiteDao().saveHistoryRecord("hello", "你好", "en2zh-CHS");
        // Saving through the DAO alone does not refresh the list; updateHistories reloads it, so
        // the adapter count reflects the single saved record.
        main.updateHistories();
        ListView history = (ListView) main.findViewById(R.id.list_drop_down_history);
        assertEquals(1, history.getAdapter().getCount());

        click(R.id.view_clear_all_history);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pressing btn_p confirms the dialog; the database and the list adapter are then both
        // expected to be empty.
        dialog.findViewById(R.id.btn_p).performClick();

        assertTrue(TranslatorApplication.getInstance().getSQLiteDao().getAllHistoryRecords().isEmpty());
        // The list is looked up again after the dialog closes and its adapter is read afresh.
        history = (ListView) main.findViewById(R.id.list_drop_down_history);
        assertEquals(0, history.getAdapter().getCount());
    }

    @Test
    public void historyIsReloadedWhenSettingsClearedIt() {
        TranslatorApplication.getInstance().getSQLiteDao().saveHistoryRecord("dog", "狗", "en2zh-CHS");
        main.updateHistories();
        click(R.id.view_more_setting);
        // The settings intent is kept so that the result can be delivered for that same request.
        android.content.Intent settings = shadowOf(main).getNextStartedActivity();
        // History is deleted outside the UI, so an empty list afterwards shows that the activity
        // reloaded history when it received RESULT_OK.
        TranslatorApplication.getInstance().getSQLiteDao().deleteAllHistoryRecord();
        shadowOf(main).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(0, ((ListView) main.findViewById(R.id.list_drop_down_history)).getAdapter().getCount());
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        // ids and screens are parallel arrays, and entry i must start screens[i];
        // getNextStartedActivity consumes each start, so each pass of the loop sees only its own.
        int[] ids = {R.id.view_msg_trans, R.id.view_manual_trans, R.id.view_offline_pkg_download,
                R.id.view_more_setting, R.id.view_nps_tip};
        Class<?>[] screens = {SmsTransActivity.class, ManualTransActivity.class, OfflineDataDownloadActivity.class,
                SettingActivity.class, NPSActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            assertEquals(screens[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The dialog seen before the click may be null or an earlier one; assertNotSame shows the
        // feedback click made a new dialog, and the same check is then chained for share.
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.view_feedback);
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertNotSame(before, feedback);
        assertTrue(feedback.isShowing());
        click(R.id.view_share_app);
        Dialog share = ShadowDialog.getLatestDialog();
        assertNotSame(feedback, share);
        assertTrue(share.isShowing());
    }
}
