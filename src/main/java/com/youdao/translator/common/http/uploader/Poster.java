/*
 * Sends HTTP POST requests built from a PostRequest and hands the outcome back on the Android main
 * thread. Every body variant starts from getDefaultURLConnection, which puts the string map and
 * Env common info into the URL as query parameters and opens a POST connection with a multipart
 * content type; the raw-file and string variants then replace that content type. Each variant
 * writes its body, blocks for the response, reads it only on HTTP 200, and posts onResponse, or
 * onError on any exception, to the main looper. The string map never goes into the body.
 */
package com.youdao.translator.common.http.uploader;

import android.os.Handler;
import android.os.Looper;

import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.ydvoicetranslator.net.MIMEType;
import com.youdao.ydvoicetranslator.net.PostRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Poster {
	private static final String enter = "\r\n";
	/**
	 * Written before each file part and, followed by "--", after the last one; the Content-Type
	 * header carries boundary instead.
	 */
	private static final String divider = "-------------------------------32034106127045";
	private static final String boundary = "-----------------------------32034106127045";

	public static void doPost(final PostRequest req) {
		// Subclasses are tested first because the last branch matches any PostRequest; a null
		// request matches none and nothing is sent.
		if (req instanceof RawFilePostRequest) {
			doPost(req.webUrl, req.strs, ((RawFilePostRequest) req).file,
					req.onResponseListener);
		} else if (req instanceof BitmapPostRequest) {
			doPost(req.webUrl, req.strs, ((BitmapPostRequest) req).picture,
					req.onResponseListener);
		} else if (req instanceof PostRequest) {
			doPost(req.webUrl, req.strs, req.files, req.mimes,
					req.onResponseListener);
		}
	}

	public static void doPost(final String webUrl,
			Map<String, String> strs, Map<String, File> files,
			Map<String, MIMEType> mimes,
			final PostRequest.OnResponseListener onResponseListener) {
		try {
			HttpURLConnection httpURLConnection = getDefaultURLConnection(
					webUrl, strs);

			OutputStream write = httpURLConnection.getOutputStream();
			// Files are paired with MIME types by key; a file with no MIME entry is skipped, and
			// with either map null the body holds only the closing delimiter.
			if (files != null && mimes != null) {
				for (String strFileName : files.keySet()) {
					if (mimes.get(strFileName) == null) {
						continue;
					}
					write.write(((divider + enter)
							+ "Content-Disposition: form-data; name=\""
							+ strFileName + "\"; filename=\""
							+ files.get(strFileName).getName() + "\"" + enter
							+ "Content-Type: " + mimes.get(strFileName)
									.toString()
							+ enter + enter).getBytes());
					// Each file is copied in 1024-byte chunks, so it is never read into memory
					// whole.
					byte mybyte[] = new byte[1024];
					BufferedInputStream is = new BufferedInputStream(
							new FileInputStream(files.get(strFileName)));
					int length = -1;
					while ((length = is.read(mybyte)) != -1) {
						write.write(mybyte, 0, length);
					}
					is.close();
					write.write(enter.getBytes());
				}
			}
			write.write((divider + "--").getBytes());
			write.flush();
			write.close();

			StringBuffer result = new StringBuffer();
			int responseCode = httpURLConnection.getResponseCode();
			// Any other status leaves result empty, so the listener still gets onResponse with an
			// empty string rather than onError.
			if (responseCode == 200) {
				// 读取返回内容
				InputStream is = httpURLConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				String tempLine;
				// readLine drops line breaks, so a multi-line body arrives joined into one line.
				while ((tempLine = br.readLine()) != null) {
					result.append(tempLine);
				}
				br.close();
				isr.close();
				is.close();

				YLog.d("result : " + result.toString());
			}

			httpURLConnection.disconnect();

			if (onResponseListener != null) {
				final String response = result.toString();
				// The network work blocks the calling thread; only the callback is moved, so it
				// runs on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onResponseListener.onResponse(response);
					}
				});
			}
		} catch (Exception e) {
			// Any failure lands here, including a null connection from getDefaultURLConnection or
			// an unreadable file.
			if (onResponseListener != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onResponseListener.onError();
					}
				});
			}
		}
	}

	public static void doPost(final String webUrl,
			Map<String, String> strs, File file,
			final PostRequest.OnResponseListener onResponseListener) {
		try {
			HttpURLConnection httpURLConnection = getDefaultURLConnection(
					webUrl, strs);

			// Replaces the multipart content type set by getDefaultURLConnection, since the body
			// is the bare file bytes.
			httpURLConnection.setRequestProperty("Content-Type",
					"application/octet-stream");
			// With a null file this header says 0, but new FileInputStream(null) then throws and
			// the listener receives onError.
			httpURLConnection.setRequestProperty("Content-Length", file == null ? "0"
					: "" + file.length());

			OutputStream out = httpURLConnection.getOutputStream();
			byte[] bb = new byte[4096];
			int n;
			FileInputStream in = new FileInputStream(file);
			while ((n = in.read(bb)) != -1) {
				out.write(bb, 0, n);
			}
			in.close();
			out.flush();

			String result = "";
			int responseCode = httpURLConnection.getResponseCode();
			if (responseCode == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								httpURLConnection.getInputStream()));
				String tempLine;
				while ((tempLine = reader.readLine()) != null) {
					result += tempLine;
				}
				reader.close();
				YLog.d("url = " + webUrl);
				YLog.d("result : " + result.toString());
			}

			httpURLConnection.disconnect();

			if (onResponseListener != null) {
				final String response = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onResponseListener.onResponse(response);
					}
				});
			}
		} catch (Exception e) {
			if (onResponseListener != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onResponseListener.onError();
					}
				});
			}
		}
	}

	public static void doPost(final String webUrl,
			Map<String, String> strs, String picture,
			final PostRequest.OnResponseListener onResponseListener) {
		try {
			HttpURLConnection httpURLConnection = getDefaultURLConnection(
					webUrl, strs);

			httpURLConnection.setRequestProperty("Content-Type",
					"text/plain");
			// A null strs throws here and ends in onError; these two values also travel in the
			// query string.
			String langFrom = strs.get("langFrom");
			String langTo = strs.get("langTo");
			httpURLConnection.addRequestProperty("from", langFrom);
			httpURLConnection.addRequestProperty("to", langTo);

			OutputStream out = httpURLConnection.getOutputStream();
			byte[] bb = new byte[4096];
			int n;
			// The string is sent as its bytes in the platform default charset, with no multipart
			// framing.
			ByteArrayInputStream in = new ByteArrayInputStream(picture.getBytes());
			while ((n = in.read(bb)) != -1) {
				out.write(bb, 0, n);
			}
			out.flush();

			String result = "";
			int responseCode = httpURLConnection.getResponseCode();
			if (responseCode == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								httpURLConnection.getInputStream()));
				String tempLine;
				while ((tempLine = reader.readLine()) != null) {
					result += tempLine;
				}
				reader.close();
				YLog.d("url = " + webUrl);
				YLog.d("result : " + result.toString());
			}

			httpURLConnection.disconnect();

			if (onResponseListener != null) {
				final String response = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onResponseListener.onResponse(response);
					}
				});
			}
		} catch (Exception e) {
			if (onResponseListener != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onResponseListener.onError();
					}
				});
			}
		}
	}

	public static String getStrMapUrl(final String webUrl,
			Map<String, String> strs) {
		StringBuilder url = new StringBuilder();
		if (strs != null) {
			for (String key : strs.keySet()) {
				url.append("&");
				url.append(key).append("=")
						.append(NetworkUtils.escape(strs.get(key)));
			}
		}

		if (!webUrl.contains("?") && url.length() != 0) {
			url.setCharAt(0, '?');
		}

		// Every % in the escaped parameters becomes %25, so each value is percent-encoded a second
		// time; webUrl and the common info are left as they are.
		YLog.d("url = " + webUrl + url.toString().replace("%", "%25")
				+ Env.agent().getCommonInfo());

		return webUrl + url.toString().replace("%", "%25")
				+ Env.agent().getCommonInfo();
	}

	public static HttpURLConnection getDefaultURLConnection(
			final String webUrl, Map<String, String> strs) {
		HttpURLConnection httpURLConnection = null;
		// Any exception is swallowed: null comes back when the URL or connection cannot be made,
		// and callers see the failure at their first use of it.
		try {
			URL url = new URL(getStrMapUrl(webUrl, strs));
			httpURLConnection = (HttpURLConnection) url.openConnection();

			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);

			httpURLConnection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			httpURLConnection.setRequestMethod("POST");
		} catch (Exception e) {
		}
		return httpURLConnection;
	}
}
