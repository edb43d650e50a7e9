/*
 * Shows the loading layout in a dialog and lets callers change the text of its loading label.
 * Every constructor inflates that layout before it returns.
 */
package com.youdao.ydmaterial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class YDLoadingDialog extends Dialog {

    private TextView mLoadingTV;

    public YDLoadingDialog(Context context) {
        // Uses the DialogTheme style when the caller gives no theme.
        this(context,R.style.DialogTheme);
    }

    public YDLoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    protected YDLoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    private void init(){
        // The content must be set first, because the label lookup below searches this layout and
        // both setLoadingText overloads use that label.
        setContentView(R.layout.lv_material_loading_dialog);
        mLoadingTV = (TextView)findViewById(R.id.tv_loading);
    }

    public void setLoadingText(String msg){
        mLoadingTV.setText(msg);
    }

    public void setLoadingText(int strResource){
        mLoadingTV.setText(strResource);
    }

}
