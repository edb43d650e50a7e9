package com.ixnotec.dragon.toolkit.remoting;

import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

import java.util.HashMap;

// Service connection/disconnection events are forwarded along every connection except the one
// the event came from.
public abstract class Connection {
	private final String _name;
	/**
	 * Keyed by name, so adding a second connection with the same name replaces the first.
	 */
	private final HashMap<String, Connection> _connections;
	private final HashMap<String, Connection> _services;
	
	public Connection(String name) {
		_name = name;
		_connections = new HashMap<String, Connection>();
		_services = new HashMap<String, Connection>();
	}
	
	public String getName() {
		return _name;
	}
	
	public void addConnection(Connection connection) {
		_connections.put(connection.getName(), connection);
	}
	
	public void removeConnection(Connection connection) {
		_connections.remove(connection.getName());
	}
	
	public void onServiceConnected(String serviceName, Connection connection) {
		_services.put(serviceName, connection);
		for (Connection c : _connections.values()) {
			if (c != connection) {
				// Passes this as the source, so the neighbour skips sending the event straight
				// back here.
				c.onServiceConnected(serviceName, this);
			}
		}
	}
	
	public void onServiceDisconnected(String serviceName, Connection connection) {
		_services.remove(serviceName);
		for (Connection c : _connections.values()) {
			if (c != connection) {
				c.onServiceDisconnected(serviceName, this);
			}
		}
	}
	
	/**
	 * Forwards only to the neighbour recorded as the route for the addressed service. Returns
	 * false if no such neighbour accepts, including when there are no neighbours.
	 */
	public boolean sendMessage(String to, String from, String messageId, JSONObject message) {
		Connection route = _services.get(to);
		for (Connection c : _connections.values()) {
			if (c == route && c.sendMessage(to, from, messageId, message)) {
				return true;
			}
		}
		return false;
	}
}
