/*
 * Robolectric tests of the web screen's JavaScript bridge, reached by reflection on the interface
 * object that the WebView registers. setUp opens the screen and sends a config call listing the
 * allowed APIs. Tests then send JSON message arrays and poll the outgoing queue, running the main
 * looper between polls, until they find an answer with the matching callback id or an event with a
 * given handler name. Every fetched message is kept in one shared array, so nothing read while
 * waiting for one message is lost for a later search. Answer codes read here are 1000 on success,
 * 1004 for an unconfigured call, 1002 for refused input and 43004 for a missing page.
 */
package com.youdao.translator.common.ydk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.youdao.translator.R;
import com.youdao.translator.activity.LoginActivity;
import com.youdao.translator.activity.PicViewActivity;
import com.youdao.translator.activity.WebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.StubServer;
import stubs.server.WebRoutes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the JS bridge of the web screen as a page does: messages into _flushMessageQueue, answers
 * out of _fetchQueue.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private WebviewActivity activity;
    /**
     * Held as Object, so its methods can only be reached by reflection.
     */
    private Object bridge;
    /**
     * Numbers the callback ids cb_1, cb_2 and so on; the config call in setUp takes cb_1.
     */
    private int sequence;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Intent intent = new Intent().putExtra("url", "http://www.translator.example/page.html");
        activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        bridge = shadowOf(webView).getJavascriptInterface("_WebViewJavascriptBridge_");
        // config is itself a bridge call that waits for its answer. An API left out of this list,
        // such as openCamera, is refused in later calls.
        call("config", "{\"jsApiList\":[\"getClientInfo\",\"getNetworkType\",\"getOrientationStatus\",\"checkJsApi\","
                + "\"share\",\"startRecord\",\"stopRecord\",\"playVoice\",\"pauseVoice\",\"stopVoice\",\"chooseImage\","
                + "\"previewImage\",\"uploadImage\",\"downloadImage\",\"ajax\",\"isLogin\",\"login\",\"getUserInfo\","
                + "\"rlog\",\"toast\"]}");
    }

    /** Sends one call and returns its answer's data, waiting for asynchronous answers. */
    private JsonObject call(String handler, String data) throws Exception {
        // The id grows with every call, so an answer to an earlier call can never match a later
        // one.
        String id = "cb_" + (++sequence);
        // data is pasted in raw, so the caller must pass valid JSON; the array holds a single
        // message.
        send("[{\"handlerName\":\"" + handler + "\",\"callbackId\":\"" + id + "\",\"data\":" + data + "}]");
        return answer(id);
    }

    private void send(String messages) throws Exception {
        // Looked up by name on the runtime class, because the bridge is only known as Object.
        Method flush = bridge.getClass().getMethod("_flushMessageQueue", String.class);
        flush.setAccessible(true);
        flush.invoke(bridge, messages);
    }

    /**
     * Every message fetched so far, shared by answer and event and never cleared. A message read
     * while waiting for a different one can still be found later, and a match stays in the array.
     */
    private final JsonArray fetched = new JsonArray();

    private JsonObject answer(String id) throws Exception {
        Method fetch = bridge.getClass().getMethod("_fetchQueue");
        fetch.setAccessible(true);
        // Up to 200 rounds of 50 ms, about 10 s, so that answers given after background work still
        // arrive.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // _fetchQueue returns a JSON array as a string; its elements are appended before the
            // search runs.
            fetched.addAll(JsonParser.parseString((String) fetch.invoke(bridge)).getAsJsonArray());
            for (JsonElement e : fetched) {
                JsonObject m = e.getAsJsonObject();
                // Answers are matched by responseId against the callback id sent; events are
                // matched in event by handlerName instead.
                if (m.has("responseId") && id.equals(m.get("responseId").getAsString())) {
                    return m.getAsJsonObject("data");
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to " + id);
    }

    /**
     * Polls like answer, with half the rounds, about 5 s, for messages that the native side sends
     * without a call. Because fetched is never cleared, an event seen earlier in the same test
     * would match again.
     */
    private JsonObject event(String handlerName) throws Exception {
        Method fetch = bridge.getClass().getMethod("_fetchQueue");
        fetch.setAccessible(true);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            fetched.addAll(JsonParser.parseString((String) fetch.invoke(bridge)).getAsJsonArray());
            for (JsonElement e : fetched) {
                JsonObject m = e.getAsJsonObject();
                if (m.has("handlerName") && handlerName.equals(m.get("handlerName").getAsString())) {
                    return m.getAsJsonObject("data");
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no event " + handlerName);
    }

    private static int code(JsonObject answer) {
        return answer.get("code").getAsInt();
    }

    @Test
    public void checkJsApiReportsConfiguredApisOnly() throws Exception {
        // openCamera is missing from the config list, so it is reported false next to toast's
        // true.
        JsonObject answer = call("checkJsApi", "{\"jsApiList\":[\"toast\",\"openCamera\"]}");
        assertTrue(answer.get("toast").getAsBoolean());
        assertFalse(answer.get("openCamera").getAsBoolean());
    }

    @Test
    public void unconfiguredOrUnknownCallGetsTheErrorCode() throws Exception {
        // openCamera is not configured, so it is answered with code 1004 instead of being carried
        // out.
        assertEquals(1004, code(call("openCamera", "{}")));
    }

    @Test
    public void clientNetworkAndOrientationInfo() throws Exception {
        JsonObject client = call("getClientInfo", "{}");
        assertEquals("Trans", client.get("productName").getAsString());
        JsonObject network = call("getNetworkType", "{}");
        assertTrue(network.has("networkType"));
        assertTrue(network.has("onLine"));
        assertEquals("portrait", call("getOrientationStatus", "{}").get("orientation").getAsString());
    }

    @Test
    public void toastShowsTheMessage() throws Exception {
        assertEquals(1000, code(call("toast", "{\"msg\":\"hello page\"}")));
        assertEquals("hello page", ShadowToast.getTextOfLatestToast());
        // a call without a callback id is carried out and not answered
        send("[{\"handlerName\":\"toast\",\"data\":{\"msg\":\"quiet page\"}}]");
        // With no callback id there is no answer to wait for, so one looper run is enough for the
        // toast to show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("quiet page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userInfoOfSignedOutUser() throws Exception {
        assertFalse(call("isLogin", "{}").get("login").getAsBoolean());
        assertFalse(call("getUserInfo", "{}").get("login").getAsBoolean());
    }

    @Test
    public void loginOpensTheLoginScreenAndAnswersOnReturn() throws Exception {
        // A fixed id outside the cb_ sequence works because send is called directly, not through
        // call.
        String id = "cb_login";
        send("[{\"handlerName\":\"login\",\"callbackId\":\"" + id + "\",\"data\":{}}]");
        // login starts the login screen for a result instead of answering at once.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // A cancelled login must still be answered, with login false.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertFalse(answer(id).get("login").getAsBoolean());
    }

    @Test
    public void shareWithAPlatformOpensThatPlatform() throws Exception {
        // Sent without waiting for an answer, because the toast is the only outcome checked.
        send("[{\"handlerName\":\"share\",\"callbackId\":\"cb_s\",\"data\":{\"title\":\"T\",\"desc\":\"D\","
                + "\"link\":\"http://www.translator.example/a\",\"type\":\"qq_zone\"}}]");
        shadowOf(Looper.getMainLooper()).idle();
        // No QQ client here: QZone reports the failure.
        assertEquals(activity.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewImageOpensTheViewerAtTheCurrentImage() throws Exception {
        // current is the second of the two urls, so the viewer must open at position 1.
        JsonObject answer = call("previewImage", "{\"current\":\"http://www.translator.example/b.jpg\","
                + "\"urls\":[\"http://www.translator.example/a.jpg\",\"http://www.translator.example/b.jpg\"]}");
        assertEquals(1000, code(answer));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicViewActivity.class.getName(), started.getComponent().getClassName());
        // -1 is only the default for a missing extra; the expected value is current's index in
        // urls.
        assertEquals(1, started.getIntExtra("image_position", -1));
    }

    @Test
    public void chooseImageAnswersWithThePickedImage() throws Exception {
        // An empty temp file is enough, since only its URI comes back in the answer.
        File picked = File.createTempFile("picked", ".jpg");
        String id = "cb_choose";
        send("[{\"handlerName\":\"chooseImage\",\"callbackId\":\"" + id + "\",\"data\":{}}]");
        // chooseImage first shows a choice dialog; clicking item 0 must lead to a gallery pick,
        // which is checked by its ACTION_PICK action.
        android.support.v7.app.AlertDialog latest = (android.support.v7.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        latest.getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked data is the temp file's URI, which must come back unchanged as the first
        // entry of localIds.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JsonArray ids = answer(id).getAsJsonArray("localIds");
        assertEquals("file://" + picked.getAbsolutePath(), ids.get(0).getAsString());
    }

    @Test
    public void uploadThenDownloadGivesBackTheImage() throws Exception {
        File image = File.createTempFile("upload", ".jpg");
        byte[] bytes = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(bytes);
        }
        // uploadImage takes a file URI and answers with a serverId, which downloadImage then takes
        // back.
        JsonObject uploaded = call("uploadImage", "{\"localId\":\"file://" + image.getAbsolutePath() + "\"}");
        String serverId = uploaded.get("serverId").getAsString();
        JsonObject downloaded = call("downloadImage", "{\"serverId\":\"" + serverId + "\"}");
        assertEquals(1000, code(downloaded));
        String localId = downloaded.get("localId").getAsString();
        assertArrayEquals(bytes, Files.readAllBytes(new File(localId.substring("file://".length())).toPath()));
    }

    @Test
    public void uploadOfAMissingFileAndDownloadOfAnUnknownIdFail() throws Exception {
        // Both give 1002: a local file that does not exist, and a serverId that was never issued.
        assertEquals(1002, code(call("uploadImage", "{\"localId\":\"file:///no/such.jpg\"}")));
        assertEquals(1002, code(call("downloadImage", "{\"serverId\":\"unknown\"}")));
    }

    @Test
    public void ajaxGetAndPostReachTheServer() throws Exception {
        // ECHO_PATH answers with a JSON description of the request. It comes back as a string in
        // the answer's data field, so it is parsed a second time.
        JsonObject get = call("ajax", "{\"url\":\"http://" + WebRoutes.HOST + WebRoutes.ECHO_PATH + "\",\"type\":\"GET\","
                + "\"data\":{\"q\":\"word\"}}");
        JsonObject echo = JsonParser.parseString(get.get("data").getAsString()).getAsJsonObject();
        assertEquals("GET", echo.get("method").getAsString());
        assertEquals("word", echo.getAsJsonObject("params").get("q").getAsString());
        // The same data sent as POST must be echoed with method POST.
        JsonObject post = call("ajax", "{\"url\":\"http://" + WebRoutes.HOST + WebRoutes.ECHO_PATH + "\",\"type\":\"POST\","
                + "\"data\":{\"q\":\"word\"}}");
        assertEquals("POST", JsonParser.parseString(post.get("data").getAsString()).getAsJsonObject()
                .get("method").getAsString());
    }

    @Test
    public void ajaxToAMissingPageOrWithAnUnnamedImageGetsAnErrorCode() throws Exception {
        // A path with no route gives 43004.
        assertEquals(43004, code(call("ajax", "{\"url\":\"http://" + WebRoutes.HOST + "/ydk/none\",\"type\":\"GET\","
                + "\"data\":{}}")));
        // a form with an image entry that has no name is refused
        assertEquals(1002, code(call("ajax", "{\"url\":\"http://" + WebRoutes.HOST + WebRoutes.ECHO_PATH + "\","
                + "\"type\":\"POST_WITH_IMG\",\"data\":{\"images\":[{\"localId\":\"file:///no/such.jpg\"}]}}")));
    }

    /**
     * stopRecord answers with a code only; the finished file is announced separately by an
     * onVoiceRecordEnd event.
     */
    @Test
    public void recordingEndsWithTheRecordedFile() throws Exception {
        assertEquals(1000, code(call("startRecord", "{}")));
        Thread.sleep(300);
        assertEquals(1000, code(call("stopRecord", "{}")));
        String localId = event("onVoiceRecordEnd").get("localId").getAsString();
        File wav = new File(localId.substring("file://".length()));
        // A recorded file must begin with the four bytes RIFF, the start of a WAV header.
        byte[] header = new byte[4];
        System.arraycopy(Files.readAllBytes(wav.toPath()), 0, header, 0, 4);
        assertEquals("RIFF", new String(header, StandardCharsets.US_ASCII));
    }
}
