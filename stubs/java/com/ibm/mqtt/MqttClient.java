/*
 * Stand-in for the IBM MQTT client library (com.ibm.mqtt, "wmqtt"), which no registry serves. Only the members
 * the push service calls. It talks to the push server stand-in (stubs.server.PushServer) on 127.0.0.1 over a
 * small framed protocol of its own: CONNECT (client id, will topic and will message), CONNACK, PUBLISH, DISCONNECT.
 */
package com.ibm.mqtt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MqttClient implements IMqttClient {
    static final int CONNECT = 1;
    static final int CONNACK = 2;
    static final int PUBLISH = 3;
    static final int DISCONNECT = 14;

    private final String host;
    private final int port;
    private MqttSimpleCallback callback;
    private Socket socket;
    private DataOutputStream out;
    private volatile boolean connected;

    private MqttClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** @param connection "tcp://host@port" */
    public static IMqttClient createMqttClient(String connection, MqttPersistence persistence) throws MqttException {
        if (connection == null || !connection.startsWith("tcp://") || !connection.contains("@")) {
            throw new MqttException("bad connection string: " + connection);
        }
        String address = connection.substring("tcp://".length());
        try {
            return new MqttClient(address.substring(0, address.lastIndexOf('@')),
                    Integer.parseInt(address.substring(address.lastIndexOf('@') + 1)));
        } catch (NumberFormatException e) {
            throw new MqttException("bad port: " + connection, e);
        }
    }

    @Override
    public void registerSimpleHandler(MqttSimpleCallback callback) {
        this.callback = callback;
    }

    /**
     * This stub's CONNECT carries only the client id, will topic and will message, and it never
     * sends keep-alive pings. It drops cleanStart, keepAlive, willQos and willRetain, whereas an
     * MQTT client sends all of them in CONNECT.
     */
    @Override
    public synchronized void connect(String clientId, boolean cleanStart, short keepAlive, String willTopic,
                                     int willQos, String willMessage, boolean willRetain) throws MqttException {
        closeSocket();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            DataOutputStream o = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            o.writeByte(CONNECT);
            o.writeUTF(clientId == null ? "" : clientId);
            o.writeUTF(willTopic == null ? "" : willTopic);
            writeBytes(o, willMessage == null ? new byte[0] : willMessage.getBytes("UTF-8"));
            o.flush();
            if (in.readByte() != CONNACK) {
                s.close();
                throw new MqttException("no CONNACK");
            }
            int code = in.readByte();
            if (code != 0) {
                s.close();
                throw new MqttException("connection refused: " + code);
            }
            socket = s;
            out = o;
            connected = true;
            Thread reader = new Thread(() -> read(s, in), "MqttReader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            throw new MqttException("connect failed: " + e.getMessage(), e);
        }
    }

    private void read(Socket s, DataInputStream in) {
        try {
            while (true) {
                int kind = in.readByte();
                if (kind != PUBLISH) {
                    break;
                }
                String topic = in.readUTF();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (callback != null) {
                    // Every arrival is reported with QoS 1 and as not retained, whatever the
                    // publisher used, whereas an MQTT client passes on the message's own QoS and
                    // retain flag.
                    callback.publishArrived(topic, payload, 1, false);
                }
            }
        } catch (Exception e) {
            // socket closed or broken
        }
        boolean lost;
        synchronized (this) {
            lost = socket == s && connected;
            if (lost) {
                connected = false;
                closeSocket();
            }
        }
        if (lost && callback != null) {
            try {
                callback.connectionLost();
            } catch (Exception ignored) {
                // the callback's own failure
            }
        }
    }

    @Override
    public synchronized void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        if (topic == null || payload == null) {
            throw new IllegalArgumentException("topic and payload are required");
        }
        if (!connected) {
            throw new MqttNotConnectedException("not connected");
        }
        try {
            out.writeByte(PUBLISH);
            out.writeUTF(topic);
            writeBytes(out, payload);
            out.flush();
        } catch (IOException e) {
            throw new MqttException("publish failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized void disconnect() throws MqttPersistenceException {
        if (connected) {
            connected = false;
            try {
                out.writeByte(DISCONNECT);
                out.flush();
            } catch (IOException ignored) {
                // already broken
            }
        }
        closeSocket();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing to do
            }
            socket = null;
        }
    }

    private static void writeBytes(DataOutputStream o, byte[] bytes) throws IOException {
        o.writeInt(bytes.length);
        o.write(bytes);
    }
}
