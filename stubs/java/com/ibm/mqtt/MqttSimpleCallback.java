/*
 * Stand-in for the IBM MQTT client library (com.ibm.mqtt, "wmqtt"), which no registry serves. Only the members
 * the push service calls. It talks to the push server stand-in (stubs.server.PushServer) on 127.0.0.1 over a
 * small framed protocol of its own: CONNECT (client id, will topic and will message), CONNACK, PUBLISH, DISCONNECT.
 */
package com.ibm.mqtt;

public interface MqttSimpleCallback {
    void connectionLost() throws Exception;

    void publishArrived(String topic, byte[] payload, int qos, boolean retained) throws Exception;
}
