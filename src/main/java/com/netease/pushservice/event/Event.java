/*
 * Plain holder of a callback event: its type, a success flag, an optional Error and the service's
 * JSON message, which comes back as text.
 */
package com.netease.pushservice.event;

import org.json.JSONObject;

/**
 * 回调事件：类型、是否成功、错误及服务返回的消息
 */
public class Event
{
    private EventType type;

    private boolean success;

    private Error error;

    private JSONObject msg;

    public EventType getType()
    {
        return type;
    }

    public void setType(EventType type)
    {
        this.type = type;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public Error getError()
    {
        return error;
    }

    public void setError(Error error)
    {
        this.error = error;
    }

    public String getMsg()
    {
        // Turns the stored JSON into its text form, or returns null when no message was set.
        return msg == null ? null : msg.toString();
    }

    public void setMsg(JSONObject msg)
    {
        this.msg = msg;
    }
}
