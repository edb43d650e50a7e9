/*
 * Checks the voice translation language list opened to pick the target language. It finds, in the
 * list fragment's adapter, the row showing the current source language and the first row that is
 * neither the source nor the current target. Picking the source is refused with a toast and the
 * screen stays open; picking the other language sets it as the target and finishes the screen.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.ydvoicetranslator.constant.LanguageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VoiceLanguagePickTest {

    @Test
    public void pickSetsTheTargetAndTheSourceLanguageIsRefused() {
        // The singleton must be initialised before getInstance returns the shared data read below.
        LanguageData.initSingleton(TranslatorApplication.getInstance());
        LanguageData data = LanguageData.getInstance();
        String from = data.getTransLangFrom();
        Intent intent = new Intent(TranslatorApplication.getInstance(), VoiceLanguageListActivity.class)
                .putExtra("isLangTo", true);
        VoiceLanguageListActivity activity = Robolectric.buildActivity(VoiceLanguageListActivity.class, intent).setup().get();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_language).getView();
        ListAdapter adapter = list.getAdapter();

        // -1 marks that no matching row has been found yet.
        int fromRow = -1;
        int otherRow = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            String text = adapter.getItem(i).toString();
            // Only rows of view type 0 are compared with language names; fromRow takes the last
            // match, and otherRow keeps the first qualifying row because of the otherRow < 0 test.
            if (adapter.getItemViewType(i) == 0 && text.equals(from)) {
                fromRow = i;
            } else if (adapter.getItemViewType(i) == 0 && !text.equals(data.getTransLangTo()) && otherRow < 0) {
                otherRow = i;
            }
        }
        list.performItemClick(adapter.getView(fromRow, null, list), fromRow, fromRow);
        // The refusal toast fills the source language's name into the lang_choice format.
        assertEquals(String.format(activity.getString(R.string.lang_choice), from), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        String other = adapter.getItem(otherRow).toString();
        list.performItemClick(adapter.getView(otherRow, null, list), otherRow, otherRow);
        assertEquals(other, data.getTransLangTo());
        assertTrue(activity.isFinishing());
    }
}
