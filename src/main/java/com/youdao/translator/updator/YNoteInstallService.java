/*
 * Handles each queued intent off the main thread: logs a "checked" push statistic with the
 * intent's push id, then has the bundle helper singleton install bundled apps from a fixed path
 * and the intent's url.
 */
package com.youdao.translator.updator;

import android.app.IntentService;
import android.content.Intent;

import com.youdao.note.statistics.YNoteStats;

public class YNoteInstallService extends IntentService {

    private static final String YNOTE_PATH = "bundle/ynote_322_lite.png";

    public YNoteInstallService() {
        super("YNoteInstallService");
    }

    public YNoteInstallService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays null when no intent arrives, so the statistic is still recorded, just without a
        // push id.
        String pushId = null;
        if (intent != null) {
            pushId = intent.getStringExtra("pushid");
        }
        YNoteStats.bundleAction("checked", "push", pushId);
        YNoteBundleHelper.getInstance(this).installBundledApps(YNOTE_PATH, intent.getStringExtra("url"));
    }
}
