package com.youdao.logstats.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A log collector: its URL plus the headers and parameters sent with every upload. Stored as JSON
 * (YJson) to key logs in the database.
 */
public class Server {

	private String url;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> params = new HashMap<String, String>();

	public Server(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHeaders() {
		// Never null, even after setHeaders(null); the empty map returned then isn't stored, so
		// changes to it are lost.
		return headers == null ? new HashMap<String, String>() : headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public Map<String, String> getParams() {
		// Same as getHeaders: changes to the fallback map are not kept.
		return params == null ? new HashMap<String, String>() : params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
