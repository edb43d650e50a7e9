/*
 * A named endpoint that gets messages sent to its name through handleMessage and sends others
 * through one shared Connection, with its own name as the sender.
 */
package com.ixnotec.dragon.toolkit.remoting;

import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

// a Service is consumer of messages
public abstract class Service {

    private final String _name;
    protected final Connection _messageConnection;
    
    public Service(String name, Connection messageConnection) {
        _name = name;
        _messageConnection = messageConnection;
    }
    
    public abstract void handleMessage(String from, String id, JSONObject message);

    public final String getName() {
        return _name;
    }

    /**
     * Returns what the connection reports, which is false when no route accepts the message.
     */
    protected boolean sendMessage(String to, String messageId, JSONObject message) {
        return _messageConnection.sendMessage(to, _name, messageId, message);
    }
}
