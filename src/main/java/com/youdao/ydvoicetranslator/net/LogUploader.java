/*
 * Uploads one recorded voice file with its text as a multipart POST, sending text, type=voice, le
 * and keyfrom as string parameters and the file as a WAV part. The request goes on a fresh
 * NetQueue thread and uploadVoiceLog returns at once. The listener deletes the local file on both
 * response and error.
 */
package com.youdao.ydvoicetranslator.net;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LogUploader {

    public static void uploadVoiceLog(File voiceFile, String result, String le, String keyfrom) {

        Map<String, String> strs = new HashMap<>();
        Map<String, File> files = new HashMap<>();
        Map<String, MIMEType> mimes = new HashMap<>();
        strs.put("text", result);
        strs.put("type", "voice");
        strs.put("le", le);
        strs.put("keyfrom", keyfrom);
        // A final copy, so the anonymous listener can capture the file.
        final File file = voiceFile ;
        files.put("file",file);
        mimes.put("file",MIMEType.WAV);
        NetQueue netQueue = new NetQueue();
        netQueue.addRequest(new PostRequest(
                "http://api-one.example/appapi/mediadata/log",
                strs,
                files,
                mimes,
                new PostRequest.OnResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        file.delete();
                    }

                    @Override
                    public void onError() {
                        file.delete();
                    }
                }
        ));
        // Starts the thread; each call builds its own queue, so uploads run independently.
        netQueue.doWork();

    }
}
