/*
 * Downloads one APK from KEY_DICT_DOWNLOAD_URL into a timestamped file in the public Downloads
 * directory and reports to an optional ResultReceiver. The receiver first gets the target path
 * (DICT_UPDATE_FILE_PATH), then percentages (UPDATE_PROGRESS) as bytes arrive, then
 * DOWNLOAD_SERVICE_SUCCESS if no IOException was thrown, and finally a progress of 100 on every
 * path. IntentService handles intents one at a time on its worker thread.
 */
package com.youdao.translator.updator;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.youdao.translator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpProtocolParams;

public class YNoteBundleUpdateDownloadService extends IntentService {
	
	/**
	 * Result codes passed to ResultReceiver.send; receivers distinguish the messages by these
	 * values.
	 */
	public static final int DICT_UPDATE_FILE_PATH = 8345;
	public static final int UPDATE_PROGRESS = 8344;
	public static final int DOWNLOAD_SERVICE_SUCCESS = 8346;
	public static final String KEY_DICT_DOWNLOAD_URL = "dict-direct-url";
	public static final String KEY_YNOTE_DOWNLOAD_URL = "download-ynote-url";
	public static final String KEY_PROGRESS_RECEIVER = "receiver";

	public YNoteBundleUpdateDownloadService() {
		super("YNoteBundleUpdateDownloadService");
	}

	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {
		String dictDownloadURL = intent.getStringExtra(KEY_DICT_DOWNLOAD_URL);
		ResultReceiver receiver = intent.getParcelableExtra(KEY_PROGRESS_RECEIVER);

		// android.net.http.AndroidHttpClient is gone from the platform: Apache's client, routed through the
		// system's proxy selector as the platform's client is.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(
				httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		HttpProtocolParams.setUserAgent(httpClient.getParams(), "dict-YNoteBundleUpdateDownloadService");
		httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);

		FileOutputStream dictFOS = null;

        File externalStorageDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        long currentTime = System.currentTimeMillis();
        
        // Opening the stream below creates the file even when the URL is blank and nothing gets
        // downloaded.
        File dictFile = new File(
                externalStorageDirectory.getAbsolutePath() + File.separator + "youdaodict_update_" + currentTime + ".apk");
        
        try {
            dictFOS = new FileOutputStream(dictFile);
            
            // A null or whitespace-only URL skips the download but still reports
            // DOWNLOAD_SERVICE_SUCCESS.
            if(dictDownloadURL != null && dictDownloadURL.trim().length() > 0){
            	if(receiver != null){
            		Bundle resultData = new Bundle();
            		resultData.putCharSequence("filePath", dictFile.getAbsolutePath());
            		// The path is sent before downloading so the caller knows where the APK will
            		// land, for example Downloads/youdaodict_update_12345.apk.
            		receiver.send(DICT_UPDATE_FILE_PATH, resultData);
            	}
            	
            	// A startProgress of 0 makes the percentages run from 0 to 100 for this single
            	// file.
            	downloadOneFile(httpClient, dictDownloadURL, dictFOS, 0, receiver);
            }
            
            httpClient.getConnectionManager().shutdown();
            
            if(receiver != null){
        		Bundle resultData = new Bundle();
        		receiver.send(DOWNLOAD_SERVICE_SUCCESS, resultData);
        	}
        } catch (IOException e) {
            // Reached for any IOException, including the non-2xx status raised by downloadOneFile.
            // In that case the success result is never sent.
            Toast.makeText(YNoteBundleUpdateDownloadService.this, R.string.also_download_ynote_failed, Toast.LENGTH_SHORT)
                    .show();
        } finally {
            if (dictFOS != null) {
                try {
                    dictFOS.close();
                } catch (IOException ignored) {
                }
            }
            
            // Repeated here so the connection manager is also shut down on the exception path. The
            // progress of 100 below is sent whether or not the download succeeded, so it marks the
            // end rather than success.
            httpClient.getConnectionManager().shutdown();

            if (receiver != null) {
                Bundle resultData = new Bundle();
                resultData.putInt("progress", 100);
                receiver.send(UPDATE_PROGRESS, resultData);
            }
        }
	}
	
	/**
	 * Streams one GET response body into outputStream without closing it; the caller owns the
	 * stream.
	 */
	private void downloadOneFile(HttpClient httpClient,
			String downloadURL, OutputStream outputStream, int startProgress, ResultReceiver receiver) throws IOException{
		HttpGet httpget = new HttpGet(downloadURL);

        HttpResponse response = httpClient.execute(httpget);
        int statusCode = response.getStatusLine().getStatusCode();
        // Any status outside 200 to 299 aborts before anything is written and surfaces as an
        // IOException.
        if (statusCode < 200 || statusCode >= 300) {
            throw new IOException("Unexpected HTTP status " + statusCode);
        }
        HttpEntity entity = response.getEntity();
        
        Header header = response.getFirstHeader("Content-Length");
        
        // A missing Content-Length gives a size of 0, which turns off progress reports instead of
        // dividing by zero.
        int fileSize = header != null ? Integer.parseInt(header.getValue()) : 0;
        
        int downloaded = 0;

        if (entity != null) {
            InputStream inputStream = entity.getContent();

            int count = 0;
            byte[] buffer = new byte[1024];
            while ((count = inputStream.read(buffer)) > 0) {
            	outputStream.write(buffer, 0, count);
                downloaded += count;
                if(receiver != null && fileSize > 0){
                	Bundle resultData = new Bundle();
                	// The long multiply avoids int overflow on large files. For example, 3,000,000
                	// of 6,000,000 bytes gives 300,000,000 / 6,000,000 = 50, plus startProgress.
                	resultData.putInt("progress", startProgress + (int) (downloaded * 100L / fileSize));
                    receiver.send(UPDATE_PROGRESS, resultData);
                }
            }
            
            outputStream.flush();

            inputStream.close();
        }
	}

}
