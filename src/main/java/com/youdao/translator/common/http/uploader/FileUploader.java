package com.youdao.translator.common.http.uploader;

import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.common.utils.YLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the OCR log (the recognised picture, its size and source language) to the OCR service,
 * on a thread of its own so the caller is not held up.
 */
public class FileUploader {

    public static void uploadOCRLog(final File picture, final String text, final String lang, final int width,
                                    final int height, final String keyfrom, final String type) {
        // One new thread per upload. The caller gets no result, and failures are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole file is read into memory.
                    byte[] content = readAll(picture);
                    // the language is a display name, sent as a query value: encoded for the url
                    boolean sent = HttpRequester.queryOcrService(width, height, true, URLEncoder.encode(lang, "UTF-8"),
                            picture.lastModified(), content);
                    // The text and keyfrom only appear in this log line; they are not sent to the
                    // service.
                    YLog.d("OCR log " + type + " (" + keyfrom + ", " + text + ") sent: " + sent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static byte[] readAll(File file) throws IOException {
        // Sized from the length at open time. If the file shrinks while it is read, the loop stops
        // at its end and the rest of the array stays zero.
        byte[] content = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < content.length) {
                // read may return fewer bytes than asked for, so the loop continues until the
                // array is full.
                int n = in.read(content, read, content.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return content;
    }

    /** Posts a JPEG picture to the url and returns the answer's text, or null when the server refuses it. */
    public static String postImage(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The body is the raw JPEG, not a multipart form.
            connection.setRequestProperty("Content-Type", "image/jpeg");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200, even another 2xx, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // The answer is decoded as UTF-8.
            return answer.toString("UTF-8");
        } finally {
            // Runs also when the write or the read throws.
            connection.disconnect();
        }
    }
}
