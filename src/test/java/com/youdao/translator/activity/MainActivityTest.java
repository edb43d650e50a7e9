/*
 * Robolectric tests that start MainActivity from different intents and check the state it ends in:
 * a ydtranslator view link that sets both languages and the input text, a startup update check
 * answered by the stub server, a title bubble that opens a web page, and input extras, including
 * ones delivered after the screen is recreated. Each test starts StubServer first and reads the
 * English and Chinese language names from resources. Expected values therefore follow the resource
 * configuration in use. The start helper idles the main looper after setup, so work posted during
 * the lifecycle has run before any assertion.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.TranslatorShareInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AppRoutes;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private String english;
    private String chinese;

    @Before
    public void setUp() throws Exception {
        // Network calls the activity makes while starting need a running stub server to answer
        // them.
        StubServer.start();
        // The names come from resources rather than literals, so they match whatever locale
        // qualifier a test runs under.
        english = RuntimeEnvironment.getApplication().getString(R.string.english);
        chinese = RuntimeEnvironment.getApplication().getString(R.string.chinese);
    }

    private static MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Draining the main looper runs messages posted from onCreate and onResume; without it
        // their effects would not be visible yet to the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void translateLinkSetsLanguagesAndTranslatesText() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ydtranslator://www.youdao.com/trans?from="
                + english + "&to=" + chinese + "&text=good morning"));
        // Resolving the link through the package manager proves that the manifest's intent filter
        // routes it to MainActivity, and not only that MainActivity handles it once started.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        MainActivity main = start(link);
        // The languages are checked in LanguageSelectData's static state, not on screen.
        assertEquals(english, LanguageSelectData.getTransLangFrom());
        assertEquals(chinese, LanguageSelectData.getTransLangTo());
        assertEquals("good morning", ((EditText) main.findViewById(R.id.edit_trans_input)).getText().toString());
    }

    @Test
    public void startupCheckOffersANewerVersion() throws Exception {
        // A latest version above the installed one makes the check offer an update; the finally
        // block puts it back to 3.3.0 even if the wait fails, because AppRoutes is shared by other
        // tests.
        AppRoutes.setLatestVersion("9.1.0");
        try {
            start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            // The update answer arrives off the main thread, so the dialog is polled for rather
            // than expected right after start.
            LoginTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            AppRoutes.setLatestVersion("3.3.0");
        }
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertTrue(message.getText().toString().contains("9.1.0"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void activityEntryShowsItsTitleAndOpensItsPage() throws Exception {
        // With the zh qualifier, the bubble's title is the Chinese text asserted below.
        MainActivity main = AppStartTest.startMain(AppStartTest.launch(true));
        TextView bubble = (TextView) main.findViewById(R.id.home_title_bubble);
        LoginTest.waitFor(bubble::isShown);
        assertEquals("每日一句", bubble.getText().toString());

        // The click only records the started intent; the assertions read its target class and its
        // url and shareInfo extras.
        bubble.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://www.translator.example/activity/act330.html", page.getStringExtra("url"));
        assertEquals("每日一句", ((TranslatorShareInfo) page.getSerializableExtra("shareInfo")).getTitle());
    }

    @Test
    public void inputWithoutFuncOnlyFillsTheInputBox() {
        // The current source language is saved first: "from" and "to" extras without a "func"
        // extra must leave it unchanged.
        String from = LanguageSelectData.getTransLangFrom();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("input", "see you").putExtra("from", english).putExtra("to", chinese);
        MainActivity main = start(intent);
        assertEquals("see you", ((EditText) main.findViewById(R.id.edit_trans_input)).getText().toString());
        assertEquals(from, LanguageSelectData.getTransLangFrom());
    }

    @Test
    public void inputAfterTheScreenIsRecreatedFillsTheInputBox() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // The activity is recreated before newIntent, so the input reaches the new instance, which
        // controller.get() then returns.
        controller.recreate();
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("input", "see you"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("see you", ((EditText) controller.get().findViewById(R.id.edit_trans_input)).getText().toString());
    }
}
