/*
 * Wraps one cached message's JSON together with its topic, and defines equality by msgId and topic
 * so that repeats of the same message can be found.
 */
package com.netease.pushservice.core;

import org.json.JSONObject;

/**
 * 缓存队列中的一条消息，按主题与msgId判重
 */
public class Message
{
    private String topic;

    private JSONObject msg;

    public Message(String topic, JSONObject msg)
    {
        this.topic = topic;
        this.msg = msg;
    }

    public JSONObject getMsg()
    {
        return msg;
    }

    private String getMsgId()
    {
        // A missing msgId or a null message both give null.
        return msg == null ? null : msg.optString("msgId", null);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Message))
        {
            return false;
        }
        Message other = (Message) o;
        // Equal only when both share the same non-null msgId and equal topics, two null topics
        // counting as equal; a message with no msgId equals nothing, not even itself. hashCode
        // uses msgId alone, which stays consistent with this.
        return getMsgId() != null && getMsgId().equals(other.getMsgId())
            && (topic == null ? other.topic == null : topic.equals(other.topic));
    }

    @Override
    public int hashCode()
    {
        return getMsgId() == null ? 0 : getMsgId().hashCode();
    }
}
