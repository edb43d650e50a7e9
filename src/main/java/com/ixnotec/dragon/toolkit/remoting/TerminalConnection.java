/*
 * The end point of the connection graph that hosts local services. A message addressed to a
 * registered name goes straight to that service's handleMessage, and anything else falls through
 * to the base routing toward neighbours. Adding or removing a service announces it to neighbours,
 * with this terminal as the source.
 */
package com.ixnotec.dragon.toolkit.remoting;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

import java.util.HashMap;

public class TerminalConnection extends Connection {
    private final HashMap<String, Service> _services;
    
    public TerminalConnection(String name) {
        super(name);
        _services = new HashMap<String, Service>();
    }
    
    public void addService(Service service) {
        String name = service.getName();
        // A service is rejected if either the same object or its name is already registered, so
        // names stay unique within one terminal.
        if (_services.containsValue(service) || _services.containsKey(name)) {
            Logger.error(this, "Service '" + name + "' already added");
        } else {
            Logger.debug(this, "Adding service '" + name + "'");
            _services.put(name, service);
            onServiceConnected(name, this);
        }
    }

    public void removeService(Service service) {
        String name = service.getName();
        if (_services.remove(name) == null) {
            Logger.warn(this, "Couldn't find service '" + name + "' to remove");
        }
        // The disconnect is announced to neighbours even when the name was not registered.
        onServiceDisconnected(name, this);
    }
    
    @Override
    public boolean sendMessage(String to, String from, String messageId, JSONObject message) {
        if (_services.containsKey(to)) {
            Service service = _services.get(to);
            service.handleMessage(from, messageId, message);
            return true;
        } else {
            return super.sendMessage(to, from, messageId, message);
        }
    }
}
