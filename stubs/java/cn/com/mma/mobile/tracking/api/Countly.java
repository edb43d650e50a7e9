/*
 * Stand-in for the MMA China ad-monitoring SDK (cn.com.mma.mobile.tracking.api.Countly), a closed jar with a native
 * signing library whose servers are third parties'. Only the members the app calls: each exposure or click is
 * reported by fetching its monitor URL (a GET on a background thread), which the stand-in server answers.
 */
package cn.com.mma.mobile.tracking.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Countly {
    private static final Countly INSTANCE = new Countly();

    public static Countly sharedInstance() {
        return INSTANCE;
    }

    public void onExpose(String url) {
        report(url);
    }

    public void onClick(String url) {
        report(url);
    }

    private void report(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        in.close();
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    // a monitor that can't be reached loses this report, as with the SDK offline
                }
            }
        }, "mma-report").start();
    }
}
