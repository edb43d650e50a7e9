/*
 * Makes a read-only text box from EditText: it is not editable by default, shows no context menu,
 * and handles touches itself. On DOWN it places the cursor at the character under the finger.
 * Because onTouchEvent always returns true without calling super, the usual EditText touch
 * handling never runs. Only the single-argument constructor applies top gravity and a white
 * background.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;

public class EnhanceTextView extends EditText {
    private static final String TAG = "EnhanceTextView";
    /**
     * Character offset of the last DOWN, where the cursor was placed.
     */
    private int off = 0;

    public EnhanceTextView(Context context) {
        super(context);
        initialize();
    }

    public EnhanceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhanceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initialize() {
        setGravity(Gravity.TOP);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
    }

    @Override
    public boolean getDefaultEditable() {
        // Returning false makes the text not editable by default.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        Log.d(TAG, "action type: " + action);
        int line = 0;
        int offset = 0;
        Layout layout = null;

        layout = getLayout();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Adding the scroll offset turns the touch y into content coordinates, so a touch
                // on a scrolled view maps to the right line.
                line = layout.getLineForVertical(getScrollY() + (int) event.getY());
                offset = layout.getOffsetForHorizontal(line, (int) event.getX());
                off = offset;
                Log.d(TAG, "line: " + line + " off: " + off);
                // A collapsed selection at that offset places a caret with nothing selected.
                Selection.setSelection(getText(), off);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Only DOWN moves the cursor; dragging does not extend a selection.
                line = layout.getLineForVertical(getScrollY() + (int) event.getY());
                offset = layout.getOffsetForHorizontal(line, (int) event.getX());
                break;
            default:
                break;
        }
        return true;
    }

}
