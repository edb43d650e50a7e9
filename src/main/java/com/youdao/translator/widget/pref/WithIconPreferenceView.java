/*
 * Shows a preference row with a title, an optional summary and an icon whose visibility reflects a
 * stored update flag. Views are found in onFinishInflate and again in setSetting. checkUpdate
 * reads the flag from the appUpdateInfo preferences file and shows or hides the icon, so the icon
 * changes only when checkUpdate is called.
 */
package com.youdao.translator.widget.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.model.BasicPreferenceSetting;
import com.youdao.translator.model.SimplePreferenceSetting;

public class WithIconPreferenceView extends RelativeLayout {

    private TextView mTitle;
    private TextView mSummary;
    private ImageView mIcon;

    private SimplePreferenceSetting setting;

    public WithIconPreferenceView(Context context) {
        super(context);
    }

    public WithIconPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WithIconPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSetting(BasicPreferenceSetting s) {
        // Throws ClassCastException for other setting types; an empty or null summary hides the
        // summary view, and a later call does not show it again.
        setting = (SimplePreferenceSetting) s;

        initView();
        mTitle.setText(setting.getTitle());
        if (TextUtils.isEmpty(setting.getSummary())) {
            mSummary.setVisibility(GONE);
        } else {
            mSummary.setText(setting.getSummary());
        }
    }

    public void checkUpdate(Context context) {

        SharedPreferences sp = context.getSharedPreferences(
                "appUpdateInfo", Context.MODE_PRIVATE);
        // A missing isNeedUpdate entry counts as false, so the icon stays hidden until true is
        // stored under that key in appUpdateInfo.
        boolean isNeed = sp.getBoolean("isNeedUpdate", false);
        if (isNeed) {
            mIcon.setVisibility(View.VISIBLE);
        } else {
            mIcon.setVisibility(View.GONE);
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.title);
        mSummary = (TextView) findViewById(R.id.summary);
        mIcon = (ImageView) findViewById(R.id.icon);
    }
}
