package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.util.Factory2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;

/**
 * Cloud recognition through the toolkit's own chain, as the speech SDK joins it: microphone,
 * energy meter, encoder with speech detection, end pointer, cloud recognizer.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRecognitionTest {

    private CloudServices _cloud;
    private MicrophoneRecorderSource _recorder;
    private EndPointerPipe _endPointer;
    private float _maxLevel;
    private CloudRecognitionResult _result;
    private CloudRecognitionError _error;

    private final CloudRecognizer.Listener _listener = new CloudRecognizer.Listener() {
        @Override
        public void onResult(CloudRecognitionResult result) {
            _result = result;
        }

        @Override
        public void onError(CloudRecognitionError error) {
            _error = error;
        }

        @Override
        public void onTransactionIdGenerated(String transactionId) {
        }
    };

    /** Two spoken words: 300 ms tones parted by 300 ms of silence, then silence. */
    private static short sample(int n) {
        double t = n / 16000.0;
        boolean loud = t < 0.3 || (t >= 0.6 && t < 0.9);
        return loud ? (short) (8000 * Math.sin(2 * Math.PI * 300 * t)) : 0;
    }

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int _position;

            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
                for (int i = 0; i < length; i++) {
                    buffer[offset + i] = sample(_position++);
                }
                return length;
            }
        });
        _cloud = CloudServices.createCloudServices(Factory2.createNMTContextAndroid(RuntimeEnvironment.getApplication()),
                new CloudConfig.Builder("localhost", 443, "appid", new byte[] {1, 2}, AudioType.SPEEX_WB, AudioType.PCM_16k,
                        false).build());
        _recorder = new MicrophoneRecorderSource(AudioType.PCM_16k);
        AudioEnergyCalculatorPipe energy = new AudioEnergyCalculatorPipe(new AudioEnergyListener() {
            @Override
            public void onEnergyLevelAvailable(float energyLevel, boolean isSpeech) {
                _maxLevel = Math.max(_maxLevel, energyLevel);
            }
        });
        energy.connectAudioSource(_recorder);
        SpeexEncoderPipe encoder = new SpeexEncoderPipe(1, 0, 50, 15, 7, 0, 25, 5, 35);
        encoder.connectAudioSource(energy);
        _endPointer = new EndPointerPipe(new SpeechDetectionListener() {
            @Override
            public void onStartOfSpeech() {
            }

            @Override
            public void onEndOfSpeech() {
                _recorder.stopRecording();
            }
        });
        _endPointer.connectAudioSource(encoder);
    }

    @After
    public void tearDown() {
        _cloud.release();
        ShadowAudioRecord.clearSource();
    }

    private RecogSpec dictationSpec() {
        Data.Dictionary settings = new Data.Dictionary();
        settings.put("dictation_type", "dictation");
        settings.put("dictation_language", "eng-USA");
        RecogSpec spec = new RecogSpec("NMDP_ASR_CMD", settings, "AUDIO_INFO", 60000);
        spec.addParam(new DictionaryParam("REQUEST_INFO", new Data.Dictionary()));
        return spec;
    }

    /** Runs the main looper, letting the recorder and the server threads work, until done or 10 s. */
    private void runUntilAnswered() throws InterruptedException {
        for (int i = 0; i < 1000 && _result == null && _error == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void endOfSpeechStopsRecordingAndAudioComesBackAsText() throws Exception {
        _recorder.startRecording();
        CloudRecognizer recognizer = new CloudRecognizer(_cloud);
        recognizer.startRecognition(dictationSpec(), _endPointer, _listener);
        recognizer.processResult();

        runUntilAnswered();

        assertNull(_error);
        assertTrue(_result.isFinal());
        assertEquals("rec_text_results", _result.getFormat());
        assertEquals("hello world", _result.getDictionary().getSequence("transcriptions").getString(0).value);
        assertEquals("world", _result.getDictionary().getSequence("words").getSequence(0).getDictionary(1).getString("word").value);
        assertTrue(_maxLevel > 60);
        assertTrue(!_recorder.isActive());
    }

    @Test
    public void cancelReportsCancelErrorAndNoResult() throws Exception {
        _recorder.startRecording();
        CloudRecognizer recognizer = new CloudRecognizer(_cloud);
        recognizer.startRecognition(dictationSpec(), _endPointer, _listener);
        recognizer.processResult();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        recognizer.cancel();

        runUntilAnswered();

        assertNull(_result);
        assertEquals(0, _error.getType());
        assertEquals(0, _error.getTransactionError().getType());
    }
}
