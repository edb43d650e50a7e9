/*
 * Tests SettingActivity's entries: the update check against the stub server, the push and
 * photo-saving toggles backed by PreferenceSetting, clearing translation history, and the help,
 * rating and about entries along with the about screen's own links. setUp starts the server and
 * builds a new activity for each test. tearDown resets the stub's latest version, which the update
 * test raises. await polls the main looper because update answers arrive from another thread.
 */
package com.youdao.translator.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.activity.setting.AboutActivity;
import com.youdao.translator.activity.setting.LicenseActivity;
import com.youdao.translator.common.env.PreferenceSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppRoutes;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private SettingActivity setting;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Resetting after every test keeps a raised version from leaking into later tests that
        // expect 3.3.0.
        AppRoutes.setLatestVersion("3.3.0");
    }

    /** Runs the main looper until the condition holds (the update check answers from a thread). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds, idling the main looper each time so posted
        // results are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so the test fails if it never held within the wait.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void checkUpdateSaysLatestOrOffersTheNewVersion() throws Exception {
        setting.findViewById(R.id.check_update).performClick();
        // The first click runs with the stub's latest version equal to the installed 3.3.0, so it
        // expects the up-to-date toast text.
        await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // Raising the stub to 9.0.0 makes the second click show an update dialog naming that
        // version.
        AppRoutes.setLatestVersion("9.0.0");
        setting.findViewById(R.id.check_update).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertTrue(message.getText().toString().contains("9.0.0"));
    }

    @Test
    public void pushAndQualityTogglesStoreTheirState() {
        PreferenceSetting ps = PreferenceSetting.getInstance();
        // The starting values are read instead of assumed, so each toggle only has to flip
        // whatever state the preferences hold.
        boolean push = ps.getBoolean(PreferenceSetting.PUSH_RECOMMENDATION_KEY);
        setting.findViewById(R.id.push_recommend_app).performClick();
        assertEquals(!push, ps.getBoolean(PreferenceSetting.PUSH_RECOMMENDATION_KEY));

        boolean keepPictures = ps.isAllowSaveOcrpic();
        setting.findViewById(R.id.allow_save_ocrpic).performClick();
        assertEquals(!keepPictures, ps.isAllowSaveOcrpic());
        // The checkbox tag mirrors the new state: if saving was allowed, the click turns it off
        // and the tag becomes "off".
        assertEquals(keepPictures ? "off" : "on", setting.findViewById(R.id.allow_save_ocrpic).findViewById(R.id.checkbox).getTag());
    }

    @Test
    public void clearingHistoryReturnsOk() {
        // A record is saved first so the clearing has something to remove.
        TranslatorApplication.getInstance().getSQLiteDao().saveHistoryRecord("cat", "猫", "en2zh-CHS");
        setting.findViewById(R.id.clear_trans_records).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_p).performClick();
        // The result code is checked after the back press that ends the screen.
        setting.onBackPressed();
        assertTrue(TranslatorApplication.getInstance().getSQLiteDao().getAllHistoryRecords().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
    }

    @Test
    public void informationEntriesOpenTheirScreens() {
        setting.findViewById(R.id.app_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        setting.findViewById(R.id.market_grade).performClick();
        // No app in the test environment handles the rating request, so the toast reports that no
        // market was found.
        assertEquals(setting.getString(R.string.no_market_found), ShadowToast.getTextOfLatestToast());

        setting.findViewById(R.id.about_me).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity only records the intent, so AboutActivity is built separately to
        // test its own content and links.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.about_version, "3.3.0"), ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
        about.findViewById(R.id.tv_about_version_list).performClick();
        assertEquals(VersionListActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.tv_about_license).performClick();
        assertEquals(LicenseActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
