package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServicesImpersonator;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.core.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CloudVocalizerTest {

    private boolean _success;
    private TransactionError _error;

    /** The toolkit's own impersonated connection ends every command with an empty final result. */
    @Test
    public void ttsOverImpersonatedConnectionEndsInSuccess() {
        CloudVocalizer vocalizer = new CloudVocalizer(new CloudServicesImpersonator());
        Data.Dictionary text = new Data.Dictionary();
        text.put("tts_input", "hello");
        vocalizer.generateTts(new TtsSpec("NMDP_TTS_CMD", new Data.Dictionary(), "TEXT_TO_READ", text, AudioType.PCM_16k, 60000),
                new CloudVocalizer.Listener() {
                    @Override
                    public void onProcessingStarted() {
                    }

                    @Override
                    public void onSuccess() {
                        _success = true;
                    }

                    @Override
                    public void onError(TransactionError error) {
                        _error = error;
                    }
                });

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNull(_error);
        assertTrue(_success);
    }
}
