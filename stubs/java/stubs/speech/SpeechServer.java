/*
 * Stand-in for the cloud speech server that the speech toolkit's cloud services talk to (it can't
 * be had here). Listens on 127.0.0.1 only, on a free port, started by the stand-in cloud services
 * (CloudServicesStandIn) on first use. One connection per command; one JSON message per line each
 * way. It reads the command, its parameters and the streamed 16-bit PCM audio, and answers:
 *  - recognition commands (NMDP_ASR_CMD, NDSP_ASR_APP_CMD) with text results computed from the
 *    streamed audio by the speech stand-ins' shared rule (SpeechRule), in the command's
 *    "dictation_language";
 *  - app-server commands (NDSP_ASR_APP_CMD, NDSP_APP_CMD) with the request's app-server data sent
 *    back as the service response (plus the recognized text);
 *  - TTS commands (NMDP_TTS_CMD) with 16 kHz PCM audio: 60 ms of tone per letter, 60 ms of silence
 *    per other character;
 *  - anything else with a query error.
 */
package stubs.speech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

public final class SpeechServer {

    private static final int TTS_RATE = 16000;

    private static ServerSocket _server;

    private SpeechServer() {
    }

    /**
     * Starts the server once; returns its port.
     */
    public static synchronized int start() throws IOException {
        if (_server == null) {
            _server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket s = _server.accept();
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(s);
                                }
                            }, "speech-stand-in-command");
                            t.setDaemon(true);
                            t.start();
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            }, "speech-stand-in-server");
            accept.setDaemon(true);
            accept.start();
        }
        return _server.getLocalPort();
    }

    /** What a command sent. */
    private static final class Command {
        String name;
        JSONObject settings = new JSONObject();
        JSONObject requestInfo;
        JSONObject ttsData;
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        boolean hasAudio;
        boolean audioDone;
        boolean ended;
    }

    private static void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            Command c = new Command();
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject m = new JSONObject(line);
                String type = m.getString("type");
                if ("command".equals(type)) {
                    c.name = m.getString("name");
                    c.settings = m.getJSONObject("settings");
                } else if ("dict".equals(type) && "REQUEST_INFO".equals(m.getString("name"))) {
                    c.requestInfo = m.getJSONObject("value");
                } else if ("tts".equals(type)) {
                    c.ttsData = m.getJSONObject("value");
                } else if ("audio_param".equals(type)) {
                    c.hasAudio = true;
                } else if ("audio".equals(type)) {
                    c.audio.write(Base64.getDecoder().decode(m.getString("data")));
                    c.audioDone = m.getBoolean("final");
                } else if ("end".equals(type)) {
                    c.ended = true;
                }
                if (c.ended && (!c.hasAudio || c.audioDone)) {
                    answer(c, out);
                    break;
                }
            }
        } catch (IOException | JSONException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void answer(Command c, OutputStream out) throws IOException, JSONException {
        JSONObject result = new JSONObject();
        if ("NMDP_ASR_CMD".equals(c.name) || "NDSP_ASR_APP_CMD".equals(c.name)) {
            byte[] pcm = c.audio.toByteArray();
            short[] samples = new short[pcm.length / 2];
            ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            String language = c.settings.optString("dictation_language");
            String text = SpeechRule.transcribe(samples, samples.length, language);
            if ("NMDP_ASR_CMD".equals(c.name)) {
                putTextResults(result, SpeechRule.words(samples, samples.length, language), text);
            } else {
                putServiceResponse(result, c, text);
            }
        } else if ("NDSP_APP_CMD".equals(c.name)) {
            putServiceResponse(result, c, null);
        } else if ("NMDP_TTS_CMD".equals(c.name) && c.ttsData != null) {
            byte[] audio = synthesize(c.ttsData.optString("tts_input"));
            int chunk = TTS_RATE / 5 * 2;
            for (int off = 0; off < audio.length || off == 0; off += chunk) {
                int len = Math.min(chunk, audio.length - off);
                JSONObject m = new JSONObject().put("type", "audio").put("last", off + len >= audio.length)
                        .put("data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(audio, off, off + len)));
                write(out, m);
            }
            result.put("result_format", "tts_results");
        } else {
            write(out, new JSONObject().put("type", "error").put("errorType", 3).put("final", true)
                    .put("text", "Unknown command " + c.name));
            return;
        }
        write(out, new JSONObject().put("type", "result").put("final", true).put("result", result));
    }

    private static void putTextResults(JSONObject result, String[] words, String text) throws JSONException {
        JSONArray wordInfos = new JSONArray();
        for (String w : words) {
            wordInfos.put(new JSONObject().put("word", w).put("confidence", "0.9"));
        }
        result.put("result_format", "rec_text_results");
        result.put("transcriptions", new JSONArray().put(text));
        result.put("words", new JSONArray().put(wordInfos));
        result.put("confidences", new JSONArray().put(words.length == 0 ? 0 : 90));
    }

    private static void putServiceResponse(JSONObject result, Command c, String text) throws JSONException {
        JSONObject response = new JSONObject();
        JSONObject appData = c.requestInfo != null ? c.requestInfo.optJSONObject("appserver_data") : null;
        if (appData != null) {
            Iterator<String> keys = appData.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                response.put(k, appData.get(k));
            }
        }
        response.put("context_tag", c.settings.optString("context_tag"));
        if (text != null) {
            response.put("transcription", text);
        }
        result.put("result_format", "appserver_post_results");
        result.put("appserver_results", response);
    }

    private static byte[] synthesize(String text) {
        int per = TTS_RATE * 60 / 1000;
        ByteBuffer b = ByteBuffer.allocate(text.length() * per * 2).order(ByteOrder.LITTLE_ENDIAN);
        int n = 0;
        for (char ch : text.toCharArray()) {
            boolean letter = Character.isLetter(ch);
            for (int i = 0; i < per; i++, n++) {
                b.putShort(letter ? (short) (8000 * Math.sin(2 * Math.PI * 440 * n / TTS_RATE)) : 0);
            }
        }
        return b.array();
    }

    private static void write(OutputStream out, JSONObject m) throws IOException {
        out.write((m.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
