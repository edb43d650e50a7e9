package com.youdao.translator.common.utils;

import android.app.Activity;
import android.view.View;

public class ViewUtils {

    /** The features after whose use the app asks to be shared. */
    public enum NotifyType {
        text_translate
    }

    /** The use of a feature at which the app's share dialog is shown, once. */
    private static final int SHARE_NOTIFY_COUNT = 20;

    /** Fades the view out over duration milliseconds and then removes it from the layout. */
    public static void fadeOutView(int duration, final View view) {
        // A view that is already invisible or gone is left as it is, and no animation starts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Alpha goes back to 1 so that making the view visible again shows it at once.
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
    }

    /**
     * Counts one use of the feature; at the SHARE_NOTIFY_COUNT-th use the app's share dialog is
     * shown once.
     */
    public static void showShareDialog(Activity activity, NotifyType type) {
        String key = "share_notify_count_" + type.name();
        // Counted per feature in preferences, so the count survives restarts.
        int count = PreferenceUtils.getInt(key, 0) + 1;
        PreferenceUtils.putInt(key, count);
        // Equality, not at-least: only the 20th use can show the dialog. If the activity is
        // missing or finishing at that use, later uses do not show it either.
        if (count == SHARE_NOTIFY_COUNT && activity != null && !activity.isFinishing()) {
            IntentManager.startShareActivity(activity);
        }
    }
}
