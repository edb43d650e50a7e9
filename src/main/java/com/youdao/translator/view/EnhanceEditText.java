/*
 * Makes an EditText that adds no context menu, reports every text context menu action such as cut,
 * copy or paste as handled without doing it, and swallows trackball events; each override only
 * logs.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.widget.EditText;

public class EnhanceEditText extends EditText {
    private static final String TAG = "EnhanceEditText";

    public EnhanceEditText(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EnhanceEditText(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhanceEditText(final Context pContext) {
        super(pContext);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        Log.d(TAG, "enter func onCreateContextMenu!");
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        Log.d(TAG, "enter onTextContextMenuItem!");
        // Returning true without calling super claims every menu action while performing none of
        // them.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        Log.d(TAG, "enter onTrackballEvent");
        return true;
    }
}
