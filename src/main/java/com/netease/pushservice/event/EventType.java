package com.netease.pushservice.event;

import java.util.Locale;

/**
 * 事件类型
 */
public enum EventType
{
    REGISTER, BIND_ACCOUNT, CANCEL_BIND_ACCOUNT, SEND_MESSAGE, REPORT_INFORMATION, OFFLINE_MESSAGE,
    SERVICE_BIND, SERVICE_UNBOUND, SERVICE_CONNECT, SERVICE_DISCONNECT, SERVICE_CONNECT_FAILED,
    SERVICE_SEND_FAILED, SERVICE_HEARTBEAT_FAILED;

    /** The name of the service's message type of the same event, e.g. service_connect. */
    @Override
    public String toString()
    {
        // Locale.US keeps the lowercasing independent of the device locale. For example,
        // SERVICE_CONNECT becomes "service_connect", the name of the matching MessageType.
        return name().toLowerCase(Locale.US);
    }
}
