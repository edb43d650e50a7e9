/*
 * Sets the speech speed slider to 4, reinitialises the voice translator and checks that the TTS
 * URL now carries rate=8.
 */
package com.youdao.ydvoicetranslator;

import static org.junit.Assert.assertTrue;

import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.data.setting.SliderPreferenceSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The voice translator is set up again with the new speed when the speech speed setting changes.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslatorManagerInitTest {

    @Test
    public void speedSettingGoesIntoTheSpeechOfTheVoiceTranslator() {
        ((SliderPreferenceSetting) PreferenceSetting.getInstance().getSetting("adjust_audio_volume")).putValue(4);
        Utils.initTranslatorManager(RuntimeEnvironment.getApplication());
        // The URL itself is the failure message, so a mismatch shows the actual query.
        assertTrue(TranslatorManager.getTTSUrl(), TranslatorManager.getTTSUrl().contains("rate=8&le=%s&audio=%s"));
    }
}
