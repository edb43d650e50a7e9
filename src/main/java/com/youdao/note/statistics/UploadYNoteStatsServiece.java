/*
 * Runs on the IntentService worker thread and branches on the intent action. A stats intent calls
 * YNoteStats.uploadStats. An action-report intent has its action, from and pushid extras read, and
 * is posted through YNoteStats.uploadInstallAction only when both action and from are non-empty.
 */
package com.youdao.note.statistics;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

public class UploadYNoteStatsServiece extends IntentService {

    public UploadYNoteStatsServiece() {
        super("InstallStatsServiece");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (YNoteStats.ACTION_UPLOAD_STATS.equals(intent.getAction())) {
                YNoteStats.uploadStats();
            } else if (YNoteStats.ACTION_UPLOAD_ACTION.equals(intent.getAction())) {
                String action = intent.getStringExtra(YNoteStats.Key.action);
                String from = intent.getStringExtra(YNoteStats.Key.from);
                String pushid = intent.getStringExtra(YNoteStats.Key.pushid);
                if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(from)) {
                    sendAction(action, from, pushid);
                }
            }
        }
    }
    
    private void sendAction(String action, String from, String pushid){
        // Tries at most three times and stops at the first upload that returns true (a 2xx
        // response); if all three attempts fail, the report is dropped silently.
        for (int i=0; i< 3; i++){
            boolean result = YNoteStats.uploadInstallAction(action, from, pushid);
            if (result) {
                break;
            }
        }
    }

}
