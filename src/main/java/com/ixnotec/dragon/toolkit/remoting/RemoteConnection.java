/*
 * Bridges the connection graph to a text transport. Outgoing messages are wrapped in a JSON
 * envelope holding the target, sender, id and body, and that string goes to the subclass's raw
 * sendMessage. Incoming strings reach onMessageAvailable, are posted to the handler's thread,
 * parsed and unwrapped, then routed onward by the base class. Subclasses supply start, stop and
 * the raw send, and call onMessageAvailable when text arrives.
 */
package com.ixnotec.dragon.toolkit.remoting;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

import org.json.JSONException;

public abstract class RemoteConnection extends Connection {

    private static final String JSON_KEY_TO = "to";
    private static final String JSON_KEY_FROM = "from";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_MSG = "msg";
    
    /**
     * The no-argument Handler binds to the Looper of the thread that runs the constructor, so that
     * thread needs a Looper and received messages are handled there.
     */
    private final Handler _mainThreadHandler;

    public RemoteConnection(String name) {
        super(name);
        _mainThreadHandler = new Handler();
    }
    
    public abstract void start();
    public abstract void stop();
    protected abstract void sendMessage(String rawMessage);

    @Override
    public boolean sendMessage(String to, String from, String messageId, JSONObject message) {
        JSONObject messageWrapper = new JSONObject();
        messageWrapper.tryPut(JSON_KEY_TO, to);
        messageWrapper.tryPut(JSON_KEY_FROM, from);
        messageWrapper.tryPut(JSON_KEY_ID, messageId);
        messageWrapper.tryPut(JSON_KEY_MSG, message);
        sendMessage(messageWrapper.toString());
        return true;
    }
    
    private void onMessageReceived(JSONObject messageWrapper) {
        String to = messageWrapper.optString(JSON_KEY_TO);
        String from = messageWrapper.optString(JSON_KEY_FROM);
        String id = messageWrapper.optString(JSON_KEY_ID);
        JSONObject message = new JSONObject(messageWrapper.optJSONObject(JSON_KEY_MSG));
        // Calls the base routing rather than this class's override, so an incoming message is not
        // sent back out over this same transport.
        super.sendMessage(to, from, id, message);
    }
    
    /**
     * Final, so every received string goes through the thread hop before it is parsed and routed.
     */
    protected final void onMessageAvailable(final String message) {
        // handle the message on the main thread
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(new JSONObject(message));
                } catch (JSONException e) {
                    // Text that does not parse is logged and dropped, and nothing is routed.
                    Logger.error(RemoteConnection.this, "Error parsing JSON", e);
                }
            }
        });
    }
}
