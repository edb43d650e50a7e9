/*
 * Shows a static preference row with a title, an optional summary and an action image, filled from
 * a SimplePreferenceSetting. The child views are found in onFinishInflate and again in setSetting;
 * setActionDrawable needs them found first, since it dereferences mAction.
 */
package com.youdao.translator.widget.pref;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.model.BasicPreferenceSetting;
import com.youdao.translator.model.SimplePreferenceSetting;

public class SimplePreferenceView extends LinearLayout {
    
	private TextView mTitle;
	private TextView mSummary;
	private ImageView mAction;
	
	private SimplePreferenceSetting setting;

    public SimplePreferenceView(Context context) {
        super(context);
    }

    public SimplePreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SimplePreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null drawable hides the action image rather than clearing it; a later non-null drawable
     * sets the image but does not make it visible again.
     */
    public void setActionDrawable(Drawable drawable) {
        if (drawable != null) {
            mAction.setImageDrawable(drawable);
        } else {
            mAction.setVisibility(GONE);
        }
    }

    public void setSetting(BasicPreferenceSetting s) {
        // Throws ClassCastException for other setting types; an empty or null summary hides the
        // summary view, and a later call with a summary does not show it again.
        setting = (SimplePreferenceSetting)s;

        initView();
        mTitle.setText(setting.getTitle());
        if (TextUtils.isEmpty(setting.getSummary())) {
            mSummary.setVisibility(GONE);
        } else {
            mSummary.setText(setting.getSummary()); 
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }
    
    private void initView() {
    	mTitle = (TextView) findViewById(R.id.title);
        mSummary = (TextView) findViewById(R.id.summary);
        mAction = (ImageView) findViewById(R.id.action_btn);
    }
}
