/*
 * Receives broadcasts that carry a topic and a message, filters them, and passes each one that
 * matches to the handler as an Event. With a type set, only topics whose last segment equals that
 * type pass. Otherwise the message must parse as JSON with a msgId equal to the configured id. The
 * segment is then looked up as a MessageType and turned into an Event by Utils.transformEvent.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import org.json.JSONObject;

/**
 * 系统型消息接收器：服务事件按类型（主题名）匹配，请求回执按 msgId 匹配，转成 Event 交给处理器
 */
public class SystemMessageReceiver extends BroadcastReceiver
{
    private static final String LOGTAG = LogUtil.makeLogTag(SystemMessageReceiver.class);

    private EventHandler handler;

    private String id;

    private String type;

    public void setHandler(EventHandler handler)
    {
        this.handler = handler;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String topic = intent.getStringExtra("topic");
        String message = intent.getStringExtra("message");
        // Nothing is done without both extras and a handler, so the handler must be set before
        // broadcasts arrive.
        if (topic == null || message == null || handler == null)
        {
            return;
        }
        // Takes the text after the last slash, for example "a/b/registerack" gives "registerack";
        // a topic with no slash is used whole.
        String kind = topic.contains("/") ? topic.substring(topic.lastIndexOf('/') + 1) : topic;
        // The type filter, when set, takes the place of the msgId check.
        if (type != null)
        {
            if (!type.equals(kind))
            {
                return;
            }
        }
        else
        {
            JSONObject json;
            try
            {
                json = new JSONObject(message);
            }
            catch (Exception e)
            {
                LogUtil.e(LOGTAG, "system message is error format", e);
                return;
            }
            // With neither a type nor an id set, every message is dropped here.
            if (id == null || !id.equals(json.optString("msgId")))
            {
                return;
            }
        }
        MessageType messageType;
        try
        {
            // A segment that names no MessageType constant is logged and dropped.
            messageType = MessageType.valueOf(kind);
        }
        catch (IllegalArgumentException e)
        {
            LogUtil.e(LOGTAG, "unknown message type " + kind);
            return;
        }
        // A null result means no event was made, and the handler is not called.
        Event event = Utils.transformEvent(messageType, message);
        if (event != null)
        {
            handler.processEvent(event);
        }
    }
}
