/*
 * Sends one multipart/form-data POST synchronously on the calling thread. String parameters are
 * escaped and appended to the URL's query string, while each file with a MIME type becomes a body
 * part streamed from disk. The reply is read as UTF-8 and passed whole to onResponse; any
 * exception along the way is printed and reported through onError instead. The PostRequest
 * overload just unpacks its fields.
 */
package com.youdao.ydvoicetranslator.net;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Poster {
    /**
     * Value announced in the Content-Type header; divider below is the line that actually
     * separates parts in the body, and with -- appended it ends the body.
     */
    private static final String boundary = "-----------------------------32034106127045";

    private static final String enter = "\r\n";

    private static final String divider = "-------------------------------32034106127045";

    public static void doPost(PostRequest request) {
        doPost(request.webUrl, request.strs, request.files, request.mimes, request.onResponseListener);
    }

    public static void doPost(String webUrl, Map<String, String> strs, Map<String, File> files, Map<String, MIMEType> mimes, PostRequest.OnResponseListener onResponseListener) {
        try {
            StringBuilder str = new StringBuilder();
            if (strs != null) {
                for (String key : strs.keySet()) {
                    // Each pair becomes &key=value, with the value passed through NetUtil.escape;
                    // the map's iteration order sets the order of the pairs.
                    str.append("&").append(key).append("=").append(NetUtil.escape(strs.get(key)));
                }
            }

            if (!webUrl.contains("?") && str.length() != 0) {
                str.setCharAt(0, '?');
            }

            final URL url = new URL((webUrl + str.toString()).replace("%", "%25"));

            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpURLConnection.setRequestMethod("POST");

            OutputStream os = httpURLConnection.getOutputStream();
            // Unless both maps are present, no file part is written and the body holds only the
            // closing delimiter.
            if (files != null && mimes != null) {
                for (String key : files.keySet()) {
                    StringBuilder pox = new StringBuilder();
                    // A file with no MIME type entry is skipped entirely.
                    if (mimes.get(key) == null) {
                        continue;
                    }
                    // Part header: the delimiter line, a Content-Disposition naming the field and
                    // file, the Content-Type, then a blank line before the raw bytes; the text is
                    // encoded with the platform default charset.
                    pox.append(divider).append(enter)
                            .append("Content-Disposition: form-data; name=\"").append(key)
                            .append("\"; filename=\"").append(files.get(key).getName()).append("\"")
                            .append(enter)
                            .append("Content-Type: ").append(mimes.get(key).toString()).append(enter).append(enter);
                    os.write(pox.toString().getBytes());
                    // Copies the file in 1024-byte chunks until read returns -1; the CRLF written
                    // after it ends the part.
                    byte[] buff = new byte[1024];
                    int read_len;
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(files.get(key)));
                    while (true) {
                        read_len = bis.read(buff);
                        if (-1 == read_len) {
                            break;
                        }
                        os.write(buff, 0, read_len);
                    }
                    bis.close();
                    os.write(enter.getBytes());
                }
            }
            // The closing delimiter is written even when no parts were sent.
            os.write((divider + "--").getBytes());
            os.flush();
            os.close();

            StringBuffer buffer;
            buffer = new StringBuffer();
            // For an HTTP error status getInputStream throws, so such replies reach onError rather
            // than onResponse.
            InputStream is = httpURLConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr);
            String line;

            // Lines are joined without their line breaks, so a multi-line reply arrives as a
            // single line.
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }

            br.close();
            isr.close();
            is.close();
            httpURLConnection.disconnect();


            if (onResponseListener != null) {
                onResponseListener.onResponse(buffer.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (onResponseListener != null) {
                onResponseListener.onError();
            }
        }
    }
}
