/*
 * Builds the voice screen with a Chinese–English pair, clicks each side of the language bar and
 * reads the intent Robolectric recorded for it. It then clicks the switch and checks
 * LanguageData's singleton, the default shared preferences and the from-button's label against the
 * pair read just before that click.
 */
package com.youdao.ydvoicetranslator.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.youdao.translator.activity.VoiceLanguageListActivity;
import com.youdao.translator.activity.language.RealVoiceActivity;
import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.constant.LanguageData;
import com.youdao.ydvoicetranslator.fragment.VoiceConversationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The voice screen's language bar: each side opens the voice language list for that side, and
 * the switch swaps the pair, saves it and relabels the record buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTopBarTest {

    @Test
    public void sidesOpenTheLanguageListAndTheSwitchSwapsThePair() throws Exception {
        VoiceConversationTest.usePair("中文", "英文");
        RealVoiceActivity activity = Robolectric.buildActivity(RealVoiceActivity.class).setup().get();
        // Runs anything posted to the main thread during setup before the bar is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.lv_trans_list_to).performClick();
        // getNextStartedActivity removes the intent it returns, so the call below sees only the
        // intent from the from-side click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceLanguageListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isLangTo", false));
        activity.findViewById(R.id.lv_trans_list_from).performClick();
        // A default of true makes this fail unless the from side puts isLangTo as false itself.
        assertEquals(false, shadowOf(activity).getNextStartedActivity().getBooleanExtra("isLangTo", true));

        // The pair is read back after setup, so the swap is checked against whatever pair is
        // actually active.
        String from = LanguageData.getInstance().getTransLangFrom();
        String to = LanguageData.getInstance().getTransLangTo();
        activity.findViewById(R.id.im_trans_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(to, LanguageData.getInstance().getTransLangFrom());
        assertEquals(from, LanguageData.getInstance().getTransLangTo());
        // The saved value is the language key, not its display name.
        assertEquals(LanguageData.getInstance().getLangKeyByName(to),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("voice_trans_lang_from", null));
        assertEquals(LanguageData.getInstance().getLangPromptsByKey(to)[1],
                ((TextView) activity.findViewById(R.id.btn_voice_from)).getText().toString());
    }
}
