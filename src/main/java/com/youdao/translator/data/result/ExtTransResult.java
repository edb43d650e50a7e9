/*
 * Base for parcelable extra translation results that build their own view, with full display as
 * the default mode.
 */
package com.youdao.translator.data.result;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;

public abstract class ExtTransResult implements Parcelable {

    public abstract View newDisplayView(Context context, boolean showBriefly);

    public View newDisplayView(Context context) {
        return newDisplayView(context, false);
    }
}
