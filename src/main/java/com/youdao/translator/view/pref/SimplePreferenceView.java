/*
 * A settings row that shows a SimplePreferenceSetting's title and optional summary, plus an action
 * image that the caller sets or hides. Child views are found in onFinishInflate and again in
 * setSetting.
 */
package com.youdao.translator.view.pref;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.data.setting.BasicPreferenceSetting;
import com.youdao.translator.data.setting.SimplePreferenceSetting;

public class SimplePreferenceView extends LinearLayout {

	private TextView mTitle;
	private TextView mSummary;
    private ImageView mAction;
    
    private SimplePreferenceSetting setting;

	public SimplePreferenceView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SimplePreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimplePreferenceView(Context context) {
		super(context);
	}
	
	public void setActionDrawable(Drawable drawable) {
	    // A null drawable hides the action image, and a later non-null call sets the image but
	    // does not make it visible again. mAction must already have been found, by onFinishInflate
	    // or by setSetting.
	    if(drawable!=null)
	        mAction.setImageDrawable(drawable);
	    else
	        mAction.setVisibility(View.GONE);
	}

	public void setSetting(BasicPreferenceSetting basicSetting) {
		this.setting = (SimplePreferenceSetting) basicSetting;
		
		initView();
		
		mTitle.setText(setting.getTitle());
		// An empty or null summary removes the summary line, and neither branch makes it visible
		// again.
		if(TextUtils.isEmpty(setting.getSummary())) {
		    mSummary.setVisibility(View.GONE);
		} else
		    mSummary.setText(setting.getSummary());
	}
	
	@Override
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
