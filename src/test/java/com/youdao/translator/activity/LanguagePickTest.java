/*
 * Tests the language list screens by tapping rows through pick, which finds a row by its shown
 * text and clicks it as the list would. The text picker test checks the section headers and that
 * picking the source language as the target is refused. The OCR picker test checks that the chosen
 * camera source language survives a reset followed by a reload from saved state.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.activity.language.OCRLanguageActivity;
import com.youdao.translator.data.LanguageSelectData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanguagePickTest {

    /** Taps the row showing lang; returns whether the screen closed. */
    private static boolean pick(android.app.Activity activity, String lang) {
        ListView list = (ListView) activity.findViewById(R.id.list_language);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // An item is either a String array, whose second element is the shown name, or an
            // object shown through toString, such as a section header.
            String text = adapter.getItem(i) instanceof String[]
                    ? ((String[]) adapter.getItem(i))[1] : adapter.getItem(i).toString();
            // View type 0 marks a selectable row and type 1 a section header, as the test checks
            // on item 0, so a header with the same text is passed over.
            if (lang.equals(text) && adapter.getItemViewType(i) == 0) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return activity.isFinishing();
            }
        }
        throw new AssertionError(lang + " not listed");
    }

    @Test
    public void textPickerSetsTheTargetInSectionsAndRefusesTheSourceLanguage() {
        LanguageSelectData.setTransLangFrom("中文");
        LanguageSelectData.setTransLangTo("英文");
        Intent intent = new Intent(TranslatorApplication.getInstance(), LanguageActivity.class).putExtra("isLangTo", true);
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list_language)).getAdapter();
        assertEquals(LanguageSelectData.LANGUAGE_SECTIONS[0], adapter.getItem(0).toString());
        assertEquals(1, adapter.getItemViewType(0));

        // Picking the current source language as the target keeps the screen open and shows the
        // lang_choice text formatted with that language.
        assertFalse(pick(activity, "中文"));
        assertEquals(String.format(activity.getString(R.string.lang_choice), "中文"), ShadowToast.getTextOfLatestToast());
        assertTrue(pick(activity, "日文"));
        assertEquals("日文", LanguageSelectData.getTransLangTo());
        assertEquals(LanguageSelectData.SELECT_ARRAY[3], LanguageSelectData.getInstance().getCurSelect());
    }

    @Test
    public void ocrPickerSetsTheCameraSourceLanguage() {
        Intent intent = new Intent(TranslatorApplication.getInstance(), OCRLanguageActivity.class)
                .putExtra("isLangTo", false).putExtra("isPhotoOCR", false);
        OCRLanguageActivity activity = Robolectric.buildActivity(OCRLanguageActivity.class, intent).setup().get();
        assertTrue(pick(activity, "日文"));
        assertEquals("日文", LanguageSelectData.getOcrLangFrom());

        // reset clears the in-memory choice, so the next assertion passes only if the pick was
        // saved and then reloaded.
        LanguageSelectData.reset();
        LanguageSelectData.recoveryLangFromMem(TranslatorApplication.getInstance());
        assertEquals("日文", LanguageSelectData.getOcrLangFrom());
    }
}
