/*
 * Checks text translation on the main screen of a launched app, covering the input field, go
 * button, drop-down list, result text and result cards, with replies served by StubServer.
 * Translation finishes off the main thread, so the tests go through waitFor, which alternates
 * advancing the main looper clock and sleeping until a condition holds. submit records the result
 * shown before it acts, so an old result cannot satisfy the wait. Saved history is read straight
 * from the app's SQLite DAO, and some tests change preferences, the language pair, network state
 * or media info before acting.
 */
package com.youdao.translator.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.activity.AppStartTest;
import com.youdao.translator.activity.FullScreenActivity;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.activity.trans.TransDetailActivity;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.common.utils.AudioPlayer;
import com.youdao.translator.data.HistoryPair;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.result.CollinsDictField;
import com.youdao.translator.data.result.ExtTransResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The text translation jobs of the main screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TextTranslationTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        main = AppStartTest.startMain(AppStartTest.launch(true));
    }

    /** Runs the main looper until the condition holds, while worker threads talk to the stand-in. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds run, each advancing the looper clock by 100 ms and sleeping 20 ms, so
        // the wait gives up after about 20 s of looper time; idleFor also runs posts delayed
        // within that 100 ms, which a plain idle would not.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A final idle drains whatever the last worker result posted, and the assert then fails
        // the test if the condition never held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private EditText input() {
        return (EditText) main.findViewById(R.id.edit_trans_input);
    }

    private TextView result() {
        return (TextView) main.findViewById(R.id.trans_result_text);
    }

    /** Translates the text; waits for a result other than the one shown before. */
    private void submit(String text) throws InterruptedException {
        // The previous text is captured before the input changes, because waiting only for
        // non-empty text would pass at once after an earlier submit.
        String before = result().getText().toString();
        input().setText(text);
        // Lets work triggered by the text change run before the go button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.im_trans_go).performClick();
        waitFor(() -> result().getText().length() > 0 && !before.contentEquals(result().getText()));
    }

    private List<HistoryPair> history() {
        return TranslatorApplication.getInstance().getSQLiteDao().getAllHistoryRecords();
    }

    @Test
    public void typingSuggestsFromLocalDictionaryAndPickingTranslates() throws Exception {
        input().setText("hel");
        ListView list = (ListView) main.findViewById(R.id.list_drop_down_history);
        // Suggestions appear asynchronously; getChildCount above 0 also waits for rows to be laid
        // out, so getChildAt(0) below is not null.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        assertEquals("hello", ((HistoryPair) list.getAdapter().getItem(0)).getOrigin());

        // Clicking the first suggestion is expected both to fill the input with "hello" and to
        // translate it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> "你好".contentEquals(result().getText()));
        assertEquals("hello", input().getText().toString());
    }

    @Test
    public void dictionaryAnswerShowsWordDetailsAndCards() throws Exception {
        submit("hello");
        assertEquals("你好", result().getText().toString());
        TextView word = (TextView) main.findViewById(R.id.more_wd);
        // The phonetic is checked with contains, so any surrounding text in the view does not
        // matter.
        assertTrue(word.getText().toString().contains("həˈləʊ"));
        assertTrue(((TextView) main.findViewById(R.id.more_ph)).getText().toString().contains("你好；喂"));
        LinearLayout cards = (LinearLayout) main.findViewById(R.id.lv_trans_result_card);
        // Card rows are added after the main result, so a separate wait for exactly four children
        // is needed.
        waitFor(() -> cards.getChildCount() == 4);
    }

    @Test
    public void otherLanguagesGoThroughSentenceTranslation() throws Exception {
        // With this language pair set before submitting, the request is expected at /appapi/bing,
        // which is checked through StubServer's request log.
        LanguageSelectData.setTransLangFrom("德文");
        LanguageSelectData.setTransLangTo("中文");
        submit("good book");
        assertEquals("好的书", result().getText().toString());
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.path.equals("/appapi/bing")));
    }

    @Test
    public void typingShowsRealTimePreview() throws Exception {
        // The preference is set directly by its key instead of through the menu toggle; the
        // preview is expected in tv_real_trans without any go click.
        PreferenceSetting.getInstance().putBoolean(PreferenceSetting.REAL_TIME_QUERY_KEY, true);
        input().setText("read book");
        TextView preview = (TextView) main.findViewById(R.id.tv_real_trans);
        waitFor(() -> "读书".contentEquals(preview.getText()));
    }

    @Test
    public void resultsAreSavedAndOneIsDeletedFromItsPopup() throws Exception {
        submit("world");
        submit("tea");
        // Records come newest first: index 0 is the later "tea" and index 1 is the earlier
        // "world".
        assertEquals("tea", history().get(0).getOrigin());
        assertEquals("世界", history().get(1).getTrans());

        // Emptying the input makes the drop-down list show saved history, so both saved records
        // are expected as rows.
        input().setText("");
        ListView list = (ListView) main.findViewById(R.id.list_drop_down_history);
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() > 0);
        // The long-click listener is called directly on row 0, which is "tea", so after the delete
        // only "world" remains.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_delete).performClick();
        assertEquals(1, history().size());
        assertEquals("world", history().get(0).getOrigin());
    }

    @Test
    public void cardMoreOpensItsDetails() throws Exception {
        submit("book");
        LinearLayout cards = (LinearLayout) main.findViewById(R.id.lv_trans_result_card);
        waitFor(() -> cards.getChildCount() == 4);
        // Child 1 is expected to be the Collins card; its view-more button starts
        // TransDetailActivity with that card's result parcelled under "result".
        cards.getChildAt(1).findViewById(R.id.tv_view_more).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TransDetailActivity.class.getName(), intent.getComponent().getClassName());
        ExtTransResult collins = intent.getParcelableExtra("result");
        assertTrue(collins instanceof CollinsDictField);
        assertEquals("book", ((CollinsDictField) collins).getOrg());

        // Building the detail activity from the same intent shows that the parcelled result
        // renders as one view.
        TransDetailActivity detail = Robolectric.buildActivity(TransDetailActivity.class, intent).setup().get();
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.trans_result)).getChildCount());
    }

    @Test
    public void speakerPlaysTheResultAtTheSliderSpeed() throws Exception {
        submit("apple");
        // The speed is stored after the result appears, so it must be read when the speaker is
        // clicked; a stored 3 is expected to show up as rate=6 in the played URL.
        PreferenceSetting.getInstance().putInt(PreferenceSetting.ADJUST_AUDIO_VOLUME, 3);
        // Gives every data source a 100 ms duration with no preparation delay, so
        // ShadowMediaPlayer has media info for whatever source AudioPlayer sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        main.findViewById(R.id.trans_result_voice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // AudioPlayer's private player field is read reflectively, and then its shadow's data
        // source, to get the URL that was played.
        MediaPlayer player = ReflectionHelpers.getField(AudioPlayer.getInstance(), "player");
        String played = ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
        assertTrue(played.contains("audio=%E8%8B%B9%E6%9E%9C"));
        assertTrue(played.contains("&rate=6"));
    }

    @Test
    public void copyFullScreenAndShareUseTheResult() throws Exception {
        submit("eat");
        main.findViewById(R.id.trans_result_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("吃", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        main.findViewById(R.id.trans_result_fullscreen).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), full.getComponent().getClassName());
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, full).setup().get();
        assertEquals("吃", ((TextView) screen.findViewById(R.id.tv_full_screen)).getText().toString());

        main.findViewById(R.id.trans_result_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only checks that some dialog exists after share, not that the share click created it.
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutNetworkTheLocalDictionaryAnswers() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same word is expected in the text_red colour, with the
        // offline tips shown and history still saved.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit("hello");
        assertEquals(main.getResources().getColor(R.color.text_red), result().getCurrentTextColor());
        assertTrue(main.findViewById(R.id.offline_tips_layout).isShown());
        assertFalse(history().isEmpty());
    }
}
