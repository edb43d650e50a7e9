/*
 * Builds the main screen against the stub server and stub recognizer, holds its voice input
 * button, and waits for the translation view to fill before checking the input field and the
 * result.
 */
package com.youdao.ydvoicetranslator.view;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.activity.MainActivity;
import com.youdao.ydvoicetranslator.fragment.VoiceConversationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * Press-to-talk on the main screen: the recognised text fills the input and is translated.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {

    @Test
    public void recognisedSpeechIsTranslatedOnTheMainScreen() throws Exception {
        StubServer.start();
        VoiceConversationTest.speakTwoWords();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VoiceConversationTest.waitFor(() -> true);

        VoiceConversationTest.hold(main.findViewById(R.id.btn_voice_input), 900, 10);
        TextView result = (TextView) main.findViewById(R.id.trans_result_text);
        VoiceConversationTest.waitFor(() -> result.getText().length() > 0);

        // The match is exact and has no spaces, because the recognizer joins Chinese words without
        // separators and adds a space only between words of other languages.
        assertEquals("你好世界", ((EditText) main.findViewById(R.id.edit_trans_input)).getText().toString());
        assertEquals("hello world", result.getText().toString());
    }
}
