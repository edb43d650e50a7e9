/*
 * Drives TopBarView on a bare activity. The bar shows the stored language pair, and tapping the
 * target side starts LanguageActivity for the target language. The swap button exchanges the pair
 * in LanguageSelectData and stores it, so a fresh read restores it.
 */
package com.youdao.translator.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.activity.LanguageActivity;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.data.LanguageSelectData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageBarTest {

    @Test
    public void sideOpensThePickerAndSwapIsStoredForTheNextStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanguageSelectData.setTransLangFrom("中文");
        LanguageSelectData.setTransLangTo("英文");
        LanguageUtils.storeSelectedLang();
        TopBarView bar = new TopBarView(activity);
        bar.onFinishInflate();
        bar.setActivity(activity);
        bar.setSelectedLanguage(true);
        assertEquals("中文", ((TextView) bar.findViewById(R.id.tv_trans_list_from)).getText().toString());

        bar.findViewById(R.id.lv_trans_list_to).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("isLangTo", false));

        bar.findViewById(R.id.im_trans_switch).performClick();
        // The swap may post its work, so the looper is idled before the pair is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("英文", LanguageSelectData.getTransLangFrom());
        assertEquals("中文", LanguageSelectData.getTransLangTo());
        // After swapping to English into Chinese, the current selection must equal the third entry
        // of SELECT_ARRAY.
        assertEquals(LanguageSelectData.SELECT_ARRAY[2], LanguageSelectData.getInstance().getCurSelect());

        // the next start reads the stored pair back
        LanguageSelectData.reset();
        // reset clears the in-memory pair, so the values asserted below can only come from what
        // was stored.
        LanguageSelectData.recoveryLangFromMem(TranslatorApplication.getInstance());
        assertEquals("英文", LanguageSelectData.getTransLangFrom());
        assertEquals("中文", LanguageSelectData.getTransLangTo());
    }
}
