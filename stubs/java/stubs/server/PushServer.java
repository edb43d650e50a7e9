/*
 * Stand-in for the push server that the push client (com.netease.pushservice) keeps a connection to. It plays the
 * server's side of the exchange on 127.0.0.1 (port from -Dpush.port, else 6002, else a free one), in the framing of the MQTT client
 * stand-in (stubs/java/com/ibm/mqtt): it checks the "verify" will of each CONNECT, answers reconnect2, ping,
 * uninstall, register, bind/reg_bind, cancel_bind and reportInfo with their acks, records the acks it receives, and
 * after a register (broadcast) or a bind (specify, to that user) pushes one message computed from the request.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class PushServer {
    /**
     * Each packet's type fills its whole first byte and payloads carry a fixed four-byte length,
     * unlike MQTT, which keeps the type in the high four bits of that byte and encodes the
     * remaining length in one to four bytes.
     */
    private static final int CONNECT = 1;
    private static final int CONNACK = 2;
    private static final int PUBLISH = 3;
    private static final int DISCONNECT = 14;

    private static ServerSocket server;
    private static final List<Socket> clients = new ArrayList<>();
    private static final List<String> received = new ArrayList<>();
    private static final AtomicLong ids = new AtomicLong();

    private PushServer() {
    }

    /** Starts the server once; returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("push.port", 6002)));
            } catch (IOException e) {
                // taken (another run): any free port; the service's port setting must then name it
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            }
            Thread accept = new Thread(PushServer::acceptLoop, "push-server");
            accept.setDaemon(true);
            accept.start();
        }
        return server.getLocalPort();
    }

    /** Drops every client connection, as when the server goes away; the server keeps listening. */
    public static synchronized void dropClients() {
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        clients.clear();
    }

    /** The topics and payloads published to the server so far, as "topic payload". */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private static void acceptLoop() {
        while (true) {
            ServerSocket ss;
            synchronized (PushServer.class) {
                ss = server;
            }
            try {
                Socket s = ss.accept();
                synchronized (PushServer.class) {
                    clients.add(s);
                }
                Thread t = new Thread(() -> serve(s), "push-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            if (in.readByte() != CONNECT) {
                s.close();
                return;
            }
            in.readUTF(); // client id
            String willTopic = in.readUTF();
            String will = new String(readBytes(in), StandardCharsets.UTF_8);
            boolean verified = false;
            if ("verify".equals(willTopic)) {
                try {
                    verified = !new JSONObject(will).optString("key").isEmpty();
                } catch (JSONException e) {
                    verified = false;
                }
            }
            synchronized (out) {
                out.writeByte(CONNACK);
                out.writeByte(verified ? 0 : 5);
                out.flush();
            }
            if (!verified) {
                s.close();
                return;
            }
            while (true) {
                int kind = in.readByte();
                if (kind == DISCONNECT) {
                    break;
                }
                String topic = in.readUTF();
                String payload = new String(readBytes(in), StandardCharsets.UTF_8);
                synchronized (received) {
                    received.add(topic + " " + payload);
                }
                answer(out, topic, payload);
            }
        } catch (IOException e) {
            // client gone
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    private static void answer(DataOutputStream out, String topic, String payload) throws IOException {
        JSONObject req;
        try {
            req = new JSONObject(payload);
        } catch (JSONException e) {
            return;
        }
        try {
            if (!topic.contains("/")) {
                switch (topic) {
                    case "ping":
                        publish(out, "pong", "{}");
                        break;
                    case "uninstall":
                        publish(out, "uninstallack", new JSONObject().put("code", 200).toString());
                        break;
                    case "reconnect2":
                        // the domains this device has data for, taken from its broadcast times "domain:time;..."
                        StringBuilder domains = new StringBuilder();
                        for (String part : req.optString("broadcast").split(";")) {
                            if (part.contains(":")) {
                                domains.append(domains.length() == 0 ? "" : ";").append(part.substring(0, part.indexOf(':')));
                            }
                        }
                        publish(out, "reconnect2_ack", new JSONObject().put("code", 200)
                                .put("domains", domains.toString()).put("users", "").toString());
                        break;
                    default:
                        break;
                }
                return;
            }
            String domain = topic.substring(0, topic.indexOf('/'));
            String type = topic.substring(topic.indexOf('/') + 1);
            JSONObject ack = new JSONObject().put("code", 200).put("msgId", req.optString("msgId"));
            switch (type) {
                case "register":
                    publish(out, domain + "/registerack", ack.toString());
                    pushMessage(out, domain, "broadcast", null, 1, req.optString("productKey"));
                    break;
                case "bind":
                case "reg_bind":
                    boolean signed = !req.optString("signature").isEmpty() && !req.optString("user").isEmpty();
                    ack.put("code", signed ? 200 : 401).put("user", req.optString("user"));
                    publish(out, domain + "/bindack", ack.toString());
                    if (signed) {
                        pushMessage(out, domain, "specify", req.optString("user"), 2, req.optString("productKey"));
                    }
                    break;
                case "cancel_bind":
                    publish(out, domain + "/cancel_bindack", ack.put("user", req.optString("user")).toString());
                    break;
                case "reportInfo":
                    publish(out, domain + "/reportInfoack", ack.toString());
                    break;
                default:
                    break; // ack and ordinary messages are only recorded
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** One message for the domain: an activity page of the product, shown by the app as a notification. */
    private static void pushMessage(DataOutputStream out, String domain, String kind, String user, int type,
                                    String productKey) throws JSONException, IOException {
        long id = ids.incrementAndGet();
        String title = "Activity " + id + " of " + (productKey.isEmpty() ? domain : productKey);
        JSONObject page = new JSONObject().put("type", "activityRecommend")
                .put("url", "http://www.translator.example/activity/center?id=" + id)
                .put("title", URLEncoder.encode(title, "UTF-8"));
        JSONObject content = new JSONObject().put("type", "push_update").put("value", page.toString());
        JSONObject msg = new JSONObject().put("msgId", kind + "-" + id).put("timestamp", System.currentTimeMillis())
                .put("type", type).put("message", new JSONObject().put("content", content.toString()));
        if (user != null) {
            msg.put("user", user);
        }
        publish(out, domain + "/" + kind, new JSONArray().put(msg).toString());
    }

    private static void publish(DataOutputStream out, String topic, String payload) throws IOException {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.writeByte(PUBLISH);
            out.writeUTF(topic);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
