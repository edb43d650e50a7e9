/*
 * Lists the message types. Each constant's name is the topic name itself, so SystemMessageReceiver
 * resolves a topic's last segment with valueOf, an exact and case-sensitive match.
 */
package com.netease.pushservice.core;

/**
 * 消息类型：主题名即枚举名（如 "registerack"、"service_connect"）
 */
public enum MessageType
{
    register, registerack, bind, bindack, reg_bind, cancel_bind, cancel_bindack,
    reportInfo, reportInfoack, ordinary, ordinaryack, reconnect, reconnect2, reconnect2_ack,
    offline, uninstall, uninstallack, ack, verify, specify, attachment, broadcast, ping, pong,
    service_connect, service_disconnect, service_connect_failed, service_send_failed,
    service_heartbeat_failed
}
