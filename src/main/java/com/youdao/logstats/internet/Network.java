/*
 * Sends one request over HttpURLConnection and wraps the status, message and full body in an
 * Apache HttpResponse. The timeout and headers are set first. A non-empty parameter map then turns
 * the call into a url-encoded POST; otherwise a GET is sent. The connection is always disconnected
 * in finally, so the body is copied into memory before returning.
 */
package com.youdao.logstats.internet;

import com.youdao.ydinternet.BaseRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Sends a request and returns the server's answer: the parameters go as a url-encoded form body
 * (POST), or, without parameters, a GET is sent; the request's headers and timeout apply.
 */
public class Network {

	public HttpResponse performRequest(BaseRequest request) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(request.getURL()).openConnection();
		try {
			// A timeout of 0 or less leaves the connection's own defaults. Otherwise the same
			// value applies to both connect and read.
			if (request.getTimeoutMs() > 0) {
				conn.setConnectTimeout(request.getTimeoutMs());
				conn.setReadTimeout(request.getTimeoutMs());
			}
			if (request.getHeaders() != null) {
				for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			Map<String, String> params = request.getParams();
			if (params != null && !params.isEmpty()) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					// A null value is sent as empty; a=1 and b=null become a=1&b=, in the map's
					// iteration order.
					form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
				}
				byte[] body = form.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, conn.getResponseMessage());
			// Statuses of 400 and above carry their body in the error stream. That stream can be
			// null, in which case the entity is empty.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					bytes.write(buf, 0, n);
				}
				in.close();
			}
			response.setEntity(new ByteArrayEntity(bytes.toByteArray()));
			return response;
		} finally {
			conn.disconnect();
		}
	}
}
