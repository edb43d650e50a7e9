package com.youdao.translator.common.http.uploader;

import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.common.utils.YLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the OCR log (the recognised picture, its size and source language) to the OCR service,
 * on a thread of its own so the caller is not held up.
 */
public class FileUploader {

    public static void uploadOCRLog(final File picture, final String text, final String lang, final int width,
                                    final int height, final String keyfrom, final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] content = readAll(picture);
                    boolean sent = HttpRequester.queryOcrService(width, height, true, lang,
                            picture.lastModified(), content);
                    YLog.d("OCR log " + type + " (" + keyfrom + ", " + text + ") sent: " + sent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] content = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < content.length) {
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
}
