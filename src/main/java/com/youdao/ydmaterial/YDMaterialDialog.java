/*
 * Wraps a themed Dialog whose layout supplies a title, a message, a content frame and two buttons.
 * The constructor looks these views up once, and the chained setters fill them. Title and message
 * hide themselves when set to empty text, and setView puts a custom view in place of the message.
 * createDefaultDialog builds, fills and shows a two-button dialog in one call.
 */
package com.youdao.ydmaterial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Material-style dialog: a title, a message or a custom view, and a positive and a negative
 * button, each shown only once it is set.
 */
public class YDMaterialDialog {

    public interface OnMaterialDialogListener {
        void onPositiveBtnClick();

        void onNegativeBtnClick();
    }

    /**
     * The wrapped Dialog; every show, dismiss and window setting is passed on to it.
     */
    private final Dialog mDialog;
    private final TextView mTitle;
    private final TextView mMessage;
    private final FrameLayout mContentView;
    private final Button mPositive;
    private final Button mNegative;

    /**
     * The views are looked up once here, so the layout must define all five ids; otherwise a later
     * setter fails on a null view.
     */
    public YDMaterialDialog(Context context) {
        mDialog = new Dialog(context, R.style.DialogTheme);
        mDialog.setContentView(R.layout.lv_material_dialog);
        mTitle = (TextView) mDialog.findViewById(R.id.title);
        mMessage = (TextView) mDialog.findViewById(R.id.message);
        mContentView = (FrameLayout) mDialog.findViewById(R.id.message_content_view);
        mPositive = (Button) mDialog.findViewById(R.id.btn_p);
        mNegative = (Button) mDialog.findViewById(R.id.btn_n);
    }

    /**
     * Shows a dialog with the given texts; a null button text takes the default label, and each
     * button closes the dialog before it tells the listener.
     */
    public static YDMaterialDialog createDefaultDialog(Context context, String title, String message,
            String positiveText, String negativeText, final OnMaterialDialogListener listener) {
        final YDMaterialDialog dialog = new YDMaterialDialog(context);
        // An empty title or message leaves that view hidden.
        dialog.setTitle(title).setMessage(message);
        dialog.setPositiveButton(TextUtils.isEmpty(positiveText) ? context.getString(R.string.sure) : positiveText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the listener runs; with a null listener
                        // the click only closes it.
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onPositiveBtnClick();
                        }
                    }
                });
        dialog.setNegativeButton(TextUtils.isEmpty(negativeText) ? context.getString(R.string.cancel) : negativeText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onNegativeBtnClick();
                        }
                    }
                });
        // The dialog is shown before it is returned, so the caller gets one that is already
        // visible.
        dialog.show();
        return dialog;
    }

    public YDMaterialDialog setTitle(int resId) {
        // The resource-id overloads resolve the string through the dialog's context and reuse the
        // text setters.
        return setTitle(mDialog.getContext().getString(resId));
    }

    public YDMaterialDialog setTitle(CharSequence title) {
        mTitle.setText(title);
        // Null or empty text hides the title, so no blank row is left.
        mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public YDMaterialDialog setMessage(int resId) {
        return setMessage(mDialog.getContext().getString(resId));
    }

    public YDMaterialDialog setMessage(CharSequence message) {
        mMessage.setText(message);
        // Null or empty text hides the message the same way.
        mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    public YDMaterialDialog setView(View view) {
        // The message is hidden and any earlier custom view removed, so at most one custom view
        // shows.
        mMessage.setVisibility(View.GONE);
        mContentView.removeAllViews();
        // A view can have only one parent, and Android throws when a view that still has one is
        // added; detaching it first lets the same view be set again.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mContentView.addView(view);
        return this;
    }

    public YDMaterialDialog setWindowPadding(int left, int top, int right, int bottom) {
        // Pads the custom content frame, not the dialog window.
        mContentView.setPadding(left, top, right, bottom);
        return this;
    }

    public YDMaterialDialog setPositiveButton(int resId, View.OnClickListener listener) {
        return setPositiveButton(mDialog.getContext().getString(resId), listener);
    }

    public YDMaterialDialog setPositiveButton(String text, View.OnClickListener listener) {
        mPositive.setText(text);
        // This replaces any earlier click listener and does not dismiss the dialog by itself, so a
        // listener that should close the dialog must call dismiss.
        mPositive.setOnClickListener(listener);
        mPositive.setVisibility(View.VISIBLE);
        return this;
    }

    public YDMaterialDialog setNegativeButton(int resId, View.OnClickListener listener) {
        return setNegativeButton(mDialog.getContext().getString(resId), listener);
    }

    public YDMaterialDialog setNegativeButton(String text, View.OnClickListener listener) {
        mNegative.setText(text);
        mNegative.setOnClickListener(listener);
        mNegative.setVisibility(View.VISIBLE);
        return this;
    }

    public YDMaterialDialog setCanceledOnTouchOutside(boolean cancel) {
        // With true, a touch outside the window cancels the dialog, and that also dismisses it.
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Runs on every dismissal, including button clicks in createDefaultDialog and cancels by an
     * outside touch.
     */
    public YDMaterialDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
