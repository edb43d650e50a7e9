/*
 * Drives RealVoiceActivity with a synthetic microphone, StubServer and a fake media player.
 * Holding a language button records speech, which is translated, stored in DBVoiceManager, listed
 * in the RecyclerView and played back. Static helpers fake the audio source, press buttons with
 * real touch events and wait on the main looper. The tests cover a Chinese and a French pair,
 * short, slid-up and system-cancelled presses, and paging plus the row popup.
 */
package com.youdao.ydvoicetranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

import com.youdao.translator.activity.language.RealVoiceActivity;
import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.constant.LanguageData;
import com.youdao.ydvoicetranslator.db.DBVoiceManager;
import com.youdao.ydvoicetranslator.model.LanguageAbbrModel;
import com.youdao.ydvoicetranslator.model.VoiceModel;
import com.youdao.ydvoicetranslator.view.RecyclerViewEmptySupport;
import com.youdao.ydvoicetranslator.view.refresh.PullToRefreshLayout;
import com.youdao.ydvoicetranslator.voice.MediaManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * The voice conversation screen as the main screen opens it: hold a language button, speak,
 * and the translated pair is stored, listed and spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceConversationTest {

    private RealVoiceActivity activity;

    /** Two spoken words (200 ms tones parted by 250 ms of quiet), then quiet. */
    public static void speakTwoWords() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample index across all reads and never reset, so each installed source plays the
            // words once; every later read returns only zeros.
            private int position;

            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
                for (int i = 0; i < length; i++, position++) {
                    double t = position / 16000.0;
                    // At 16000 samples per second, t < 0.2 and 0.45 ≤ t < 0.65 are the two 200 ms
                    // words with 250 ms of quiet between them. For example, sample 8000 is t = 0.5
                    // s, which falls in the second, loud word.
                    boolean loud = t < 0.2 || (t >= 0.45 && t < 0.65);
                    buffer[offset + i] = loud ? (short) (8000 * Math.sin(2 * Math.PI * 300 * t)) : 0;
                }
                // Always fills the whole request, so reads never come up short.
                return length;
            }
        });
    }

    /**
     * Each round advances the main clock 50 ms and sleeps 20 ms, for up to 400 rounds (20 s of
     * looper time). Unlike the splash test's helper, it asserts the condition at the end.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Holds the button for the given time, then lifts the finger (at the given height). */
    public static void hold(View button, long millis, float upY) throws InterruptedException {
        // Every event reuses the down time as both down and event time. Each 20 ms step moves the
        // main looper and real time together, so 900 ms gives 45 steps.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A negative height first moves the finger above the button, so the lift ends a slide-up
        // rather than a plain release.
        if (upY < 0) {
            button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 10, upY, 0));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 10, upY, 0));
    }

    private int rows() {
        return ((RecyclerViewEmptySupport) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    private List<VoiceModel> stored() {
        // Used for every row check; in the paging test, with seven rows stored, its first entry
        // must be s3.
        return new DBVoiceManager(RuntimeEnvironment.getApplication()).selectVoiceModels(Integer.MAX_VALUE, 5);
    }

    /** The voice screen's language pair, as a pick on the language list saves it. */
    public static void usePair(String from, String to) {
        LanguageData.getInstance().setTransLangFrom(from);
        LanguageData.getInstance().setTransLangTo(to);
        // Saving writes the pair where the activity reads it on open, so this call must come
        // before open().
        LanguageData.getInstance().saveVoiceLangs(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        usePair("中文", "英文");
        speakTwoWords();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(RealVoiceActivity.class).setup().get();
        waitFor(() -> !activity.isFinishing());
    }

    @Test
    public void spokenChineseIsTranslatedStoredListedAndPlayed() throws Exception {
        open();
        // 900 ms covers both words, which end at 0.65 s. Lifting at y = 10 stays on the button, so
        // the recording is sent.
        hold(activity.findViewById(R.id.btn_voice_from), 900, 10);
        waitFor(() -> rows() == 1);

        VoiceModel row = stored().get(0);
        assertEquals("你好世界", row.getSourceStr());
        assertEquals("hello world", row.getTranslationStr());
        assertTrue(new File(row.getTranslationVoicePath()).length() > 44);
        assertTrue(MediaManager.getInstance().isPlaying());
    }

    @Test
    public void otherLanguagesGoThroughTheSpeechSdk() throws Exception {
        usePair("中文", "法文");
        open();
        // Holding the target button records in the pair's second language, so the row's language
        // is French and source and translation are the reverse of the first test.
        hold(activity.findViewById(R.id.btn_voice_to), 900, 10);
        waitFor(() -> rows() == 1);

        VoiceModel row = stored().get(0);
        assertEquals("fr", row.getAbbrModel().getBingAbbr());
        assertEquals("hello world", row.getSourceStr());
        assertEquals("你好世界", row.getTranslationStr());
    }

    @Test
    public void tooShortPressIsRefusedAndSlideUpOrASystemCancelCancels() throws Exception {
        open();
        // A 100 ms press must be refused with the short-record toast and send nothing.
        hold(activity.findViewById(R.id.btn_voice_from), 100, 10);
        assertEquals(activity.getString(R.string.error_record_short), ShadowToast.getTextOfLatestToast());
        Thread.sleep(1500);
        // Lifting at y = -1000 slides up off the button and must cancel. The loop after it gives
        // 2.5 s of looper time for any late result to appear.
        hold(activity.findViewById(R.id.btn_voice_from), 900, -1000);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(0, rows());
        assertTrue(stored().isEmpty());

        // a press that the system cancels ends the recording without a translation
        Thread.sleep(1500);
        View from = activity.findViewById(R.id.btn_voice_from);
        long down = SystemClock.uptimeMillis();
        from.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The recording view shows once the down registers; ACTION_CANCEL must then hide it and
        // leave no row.
        waitFor(() -> activity.findViewById(R.id.view_recording).getVisibility() == View.VISIBLE);
        from.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        waitFor(() -> activity.findViewById(R.id.view_recording).getVisibility() != View.VISIBLE);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(0, rows());
    }

    /**
     * Scrolls the row into view and idles so it has a view holder. It then long-clicks the row,
     * clicks the given action in the latest popup window and idles so the action's posted work
     * runs.
     */
    private void popup(int position, int action) {
        RecyclerViewEmptySupport list = (RecyclerViewEmptySupport) activity.findViewById(R.id.recyclerview);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullDownLoadsOlderRowsAndThePopupActsOnARow() throws Exception {
        DBVoiceManager db = new DBVoiceManager(RuntimeEnvironment.getApplication());
        // Seven rows, s1 to s7 with t1 to t7, are inserted; the first page shows five of them,
        // starting at s3.
        for (int i = 1; i <= 7; i++) {
            VoiceModel model = new VoiceModel();
            model.setAbbrModel(new LanguageAbbrModel("中文", "zh-CHS", "cmn-CHN"));
            model.setTargetAbbrModel(new LanguageAbbrModel("英文", "en", "eng-USA"));
            model.setSourceStr("s" + i);
            model.setTranslationStr("t" + i);
            db.insertVoice(model);
        }
        open();
        waitFor(() -> rows() == 5);
        assertEquals("s3", stored().get(0).getSourceStr());

        PullToRefreshLayout refresh = (PullToRefreshLayout) activity.findViewById(R.id.pull_to_refresh);
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling onRefresh
        // through it replaces a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // the rows are read in the background; the list scrolls to them once the refresh ends
        waitFor(() -> rows() == 7 && !refresh.isRefreshing());

        // After the older rows load, position 0 is s1; copy all joins its source and translation
        // with a newline.
        popup(0, R.id.tv_copy_all);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("s1\nt1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        popup(0, R.id.tv_edit_translation);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("s1", edit.getStringExtra("input"));
        assertEquals("en", edit.getStringExtra("to"));
        popup(0, R.id.tv_delete);
        waitFor(() -> rows() == 6);
        assertEquals(6, db.selectVoiceModels(Integer.MAX_VALUE, 10).size());
        popup(0, R.id.tv_clear_all);
        // Clear all asks for confirmation first; btn_p of the dialog confirms, after which both
        // the list and the database are empty.
        ShadowDialog.getLatestDialog().findViewById(com.youdao.ydmaterial.R.id.btn_p).performClick();
        waitFor(() -> rows() == 0);
        assertTrue(stored().isEmpty());
    }
}
