/*
 * Stand-in for the Pgyer feedback SDK (com.pgyersdk, not served by a package registry): a plain feedback
 * dialog with a text box; sending closes it. The SDK's upload to its own service is not rebuilt.
 */
package com.pgyersdk.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.pgyersdk.views.PgyerDialog;

public class PgyFeedback {

    private static PgyFeedback instance;

    public static synchronized PgyFeedback getInstance() {
        if (instance == null) {
            instance = new PgyFeedback();
        }
        return instance;
    }

    public AlertDialog showDialog(Context context) {
        TextView title = new TextView(context);
        title.setText("Feedback");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(32, 24, 32, 24);
        title.setBackgroundColor(Color.parseColor(PgyerDialog.getDialogTitleBackgroundColor()));
        EditText input = new EditText(context);
        input.setHint("您的意见");
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCustomTitle(title)
                .setView(input)
                .setPositiveButton("发送", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
        return dialog;
    }
}
