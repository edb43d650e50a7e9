/*
 * Sets up the stub server, a spoken utterance, a wifi network and a language pair before building
 * the voice screen. It then holds the screen's from-side record button and polls the server's
 * captured requests through upload() until the log request appears. Finally it checks that request
 * and the temp folder.
 */
package com.youdao.ydvoicetranslator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.youdao.translator.activity.language.RealVoiceActivity;
import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.constant.Consts;
import com.youdao.ydvoicetranslator.fragment.VoiceConversationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import stubs.server.StubServer;

/**
 * On wifi, a recording that the iFlytek engine recognised is uploaded with its text, then deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Test
    public void recognisedRecordingIsUploadedOnWifi() throws Exception {
        StubServer.start();
        // Requests captured earlier are dropped, so upload() can only match one made during this
        // session.
        StubServer.clearRequests();
        VoiceConversationTest.speakTwoWords();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        VoiceConversationTest.usePair("中文", "英文");
        // setup() drives create, start, resume and visible, so the button below is attached and
        // laid out before it is held.
        RealVoiceActivity activity = Robolectric.buildActivity(RealVoiceActivity.class).setup().get();

        VoiceConversationTest.hold(activity.findViewById(R.id.btn_voice_from), 900, 10);
        VoiceConversationTest.waitFor(() -> upload() != null);

        StubServer.Request upload = upload();
        assertEquals("POST", upload.method);
        assertEquals("%u4F60%u597D%u4E16%u754C", upload.query.get("text"));
        // ISO-8859-1 maps each byte to one char, so the ASCII tag that begins a WAV header
        // survives whatever binary samples follow it.
        assertTrue(new String(upload.body, "ISO-8859-1").contains("RIFF"));
        // Deletion gets its own wait because it may come after the request is seen, and the whole
        // temp directory must end up empty.
        VoiceConversationTest.waitFor(() -> new File(Consts.PATH_TMP).list().length == 0);
        assertFalse(new File(Consts.PATH_TMP + "iat.wav").exists());
    }

    /**
     * Gives the first captured request to the log endpoint, or null while none has arrived, which
     * is what the waitFor condition above tests.
     */
    private static StubServer.Request upload() {
        for (StubServer.Request r : StubServer.requests()) {
            if ("/appapi/mediadata/log".equals(r.path)) {
                return r;
            }
        }
        return null;
    }
}
