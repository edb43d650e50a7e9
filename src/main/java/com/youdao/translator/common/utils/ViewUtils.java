package com.youdao.translator.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.youdao.translator.R;

public class ViewUtils {

    /** The features after whose use the app asks to be shared. */
    public enum NotifyType {
        text_translate
    }

    /** How many uses of a feature pass before the app asks once to be shared. */
    private static final int SHARE_NOTIFY_COUNT = 20;

    /** Fades the view out over duration milliseconds and then removes it from the layout. */
    public static void fadeOutView(int duration, final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
    }

    /**
     * Counts one use of the feature; at the SHARE_NOTIFY_COUNT-th use the user is asked once
     * whether to share the app.
     */
    public static void showShareDialog(final Activity activity, NotifyType type) {
        String key = "share_notify_count_" + type.name();
        int count = PreferenceUtils.getInt(key, 0) + 1;
        PreferenceUtils.putInt(key, count);
        if (count != SHARE_NOTIFY_COUNT || activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.share_to_friend)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IntentManager.startShareActivity(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
