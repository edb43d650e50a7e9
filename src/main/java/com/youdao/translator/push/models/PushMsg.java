/*
 * Holds one push message record: an id, a JSON payload, a timestamp, a type and a status. It can
 * be built from raw fields or from a JSON object or string through create. Only the status can
 * change after construction, through setStatus.
 */
package com.youdao.translator.push.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsg {

    private String msgId;
    private JSONObject message;
    private long timestamp;
    /**
     * These initial values match the fallbacks that create(JSONObject) uses for absent keys,
     * though both constructors overwrite them.
     */
    private int type = -1;
    private int status = 0;

    public PushMsg(String msgId, String message, long timestamp, int type, int status) {
        JSONObject jsonMessage = null;
        // A message string that is not valid JSON leaves the payload null instead of failing, so
        // getMessage and getMessageString may return null.
        try {
            jsonMessage = new JSONObject(message);
        } catch (JSONException e) {
        }
        this.msgId = msgId;
        this.message = jsonMessage;
        this.timestamp = timestamp;
        this.type = type;
        this.status = status;
    }

    public PushMsg(String msgId, JSONObject message, long timestamp, int type, int status) {
        this.msgId = msgId;
        this.message = message;
        this.timestamp = timestamp;
        this.type = type;
        this.status = status;
    }

    /**
     * Unlike the String constructor, a malformed string here throws JSONException to the caller.
     */
    public static PushMsg create(String ss) throws JSONException {
        JSONObject o = new JSONObject(ss);
        return create(o);
    }

    public static PushMsg create(JSONObject obj) {
        // Absent keys fall back to an empty msgId, a null message (also when the value is not an
        // object), timestamp 0, type -1 and status 0.
        PushMsg pushMsg = new PushMsg(obj.optString("msgId"), obj.optJSONObject("message"), obj.optLong("timestamp"),
                obj.optInt("type", -1), obj.optInt("status", 0));
        return pushMsg;
    }

    public String getMsgId() {
        return msgId;
    }

    public JSONObject getMessage() {
        return message;
    }

    public String getMessageString() {
        return message != null ? message.toString() : null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
