/*
 * Stand-in for the cloud services that the speech toolkit builds on the vendor's NMSP network
 * library, which is not part of this build. It keeps the toolkit's own simulated connection
 * (CloudServicesImpersonator) and gives each transaction a command context that sends the command,
 * its parameters and the streamed audio to the stand-in speech server (stubs.speech.SpeechServer)
 * on 127.0.0.1, and hands that server's results, audio and errors back to the transaction on the
 * main thread.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.speech.SpeechServer;

class CloudServicesStandIn extends CloudServicesImpersonator {

    private final NMTContext _context;

    CloudServicesStandIn(NMTContext context, CloudConfig config) {
        _context = context;
    }

    @Override
    public NMTContext getContext() {
        return _context;
    }

    @Override
    protected CommandContext createCommandContext(Transaction t) {
        return new SocketCommandContext(t, getMainThreadHandler());
    }

    /**
     * One connection to the speech server per transaction; one JSON message per line each way.
     */
    private static final class SocketCommandContext extends CommandContext {
        private final Transaction _transaction;
        private final NMTHandler _mainThread;
        private Socket _socket;
        private OutputStream _out;
        private NMTAudioSink _ttsSink;
        private volatile boolean _freed;

        SocketCommandContext(Transaction transaction, NMTHandler mainThread) {
            _transaction = transaction;
            _mainThread = mainThread;
        }

        private void send(JSONObject message) throws IOException {
            _out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            _out.flush();
        }

        private static JSONObject message(String type, String name) throws JSONException {
            JSONObject m = new JSONObject();
            m.put("type", type);
            if (name != null) {
                m.put("name", name);
            }
            return m;
        }

        @Override
        public void initializeCommand(String command, Data.Dictionary customKeys, int timeout) throws Exception {
            _socket = new Socket(InetAddress.getByName("127.0.0.1"), SpeechServer.start());
            _socket.setSoTimeout(timeout);
            _out = _socket.getOutputStream();
            JSONObject m = message("command", command);
            m.put("settings", customKeys.toJSON());
            send(m);
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read();
                }
            }, "speech-stand-in-reader");
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    final JSONObject m = new JSONObject(line);
                    _mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            handle(m);
                        }
                    });
                    if (m.optBoolean("final")) {
                        return;
                    }
                }
                throw new IOException("Connection closed");
            } catch (final Exception e) {
                if (!_freed) {
                    _mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            _transaction.handleError(new TransactionError(TransactionError.CONNECTION, e.getMessage(), null, 0));
                        }
                    });
                }
            }
        }

        private void handle(JSONObject m) {
            try {
                String type = m.getString("type");
                if ("audio".equals(type)) {
                    if (_ttsSink != null) {
                        byte[] audio = Base64.getDecoder().decode(m.getString("data"));
                        _ttsSink.addAudioBuf(audio, 0, audio.length, m.getBoolean("last"));
                    }
                } else if ("result".equals(type)) {
                    _transaction.handleResult(Data.Dictionary.createFromJSON(m.getJSONObject("result")), m.getBoolean("final"));
                } else if ("error".equals(type)) {
                    _transaction.handleError(new TransactionError(m.getInt("errorType"), m.optString("text", null),
                            m.optString("prompt", null), m.optInt("code")));
                }
            } catch (JSONException e) {
                _transaction.handleError(new TransactionError(TransactionError.UNKNOWN, e.getMessage(), null, 0));
            }
        }

        @Override
        public void endCommand() throws Exception {
            send(message("end", null));
        }

        @Override
        public void sendTextParam(String name, String text) throws Exception {
            send(message("text", name).put("value", text));
        }

        @Override
        public void sendDictParam(String name, Data.Dictionary dict) throws Exception {
            send(message("dict", name).put("value", dict.toJSON()));
        }

        @Override
        public void sendAudioParam(String name) throws Exception {
            send(message("audio_param", name));
        }

        @Override
        public void sendAudioForParam(String audioParamName, AudioChunk audio, boolean isFinal) throws Exception {
            byte[] bytes = audio.audioBytes;
            if (audio.audioShorts != null) {
                ByteBuffer b = ByteBuffer.allocate(audio.audioShorts.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                b.asShortBuffer().put(audio.audioShorts);
                bytes = b.array();
            }
            JSONObject m = message("audio", audioParamName);
            m.put("encoding", audio.audioType.encoding.name());
            m.put("frequency", audio.audioType.frequency);
            m.put("data", Base64.getEncoder().encodeToString(bytes));
            m.put("final", isFinal);
            send(m);
        }

        @Override
        public void sendChoiceParam(String name, String choicename) throws Exception {
            send(message("choice", name).put("value", choicename));
        }

        @Override
        public void sendDataParam(String name, byte[] data) throws Exception {
            send(message("data", name).put("value", Base64.getEncoder().encodeToString(data)));
        }

        @Override
        public void sendSeqChunkParam(String name, Data.Dictionary dict) throws Exception {
            send(message("seq_chunk", name).put("value", dict.toJSON()));
        }

        @Override
        public void sendSeqEndParam(String name, Data.Dictionary dict) throws Exception {
            send(message("seq_end", name).put("value", dict.toJSON()));
        }

        @Override
        public void sendSeqStartParam(String name, Data.Dictionary dict) throws Exception {
            send(message("seq_start", name).put("value", dict.toJSON()));
        }

        @Override
        public void sendTTSParam(String name, Data.Dictionary dict, NMTAudioSink audioSink) throws Exception {
            _ttsSink = audioSink;
            send(message("tts", name).put("value", dict.toJSON()));
        }

        @Override
        public void freeResource() {
            _freed = true;
            try {
                if (_socket != null) {
                    _socket.close();
                }
            } catch (IOException e) {
                Logger.debug(this, "close: " + e.getMessage());
            }
        }

        @Override
        public void getSession() {
        }

        @Override
        public boolean newCop() {
            return false;
        }
    }
}
