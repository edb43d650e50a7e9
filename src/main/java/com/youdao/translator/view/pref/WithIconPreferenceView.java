/*
 * A settings row that shows a SimplePreferenceSetting's title and optional summary, with an icon
 * that checkUpdate shows or hides from a stored update flag. Child views are found in
 * onFinishInflate and again in setSetting.
 */
package com.youdao.translator.view.pref;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.data.setting.BasicPreferenceSetting;
import com.youdao.translator.data.setting.SimplePreferenceSetting;

public class WithIconPreferenceView extends RelativeLayout {

	private TextView mTitle;
	private TextView mSummary;
    private ImageView mIcon;
  
    private SimplePreferenceSetting setting;

	public WithIconPreferenceView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public WithIconPreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WithIconPreferenceView(Context context) {
		super(context);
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
	
	public void checkUpdate(Context c){
		// This reads isNeedUpdate from the appUpdateInfo preferences in private mode. If the flag
		// was never written, the default false hides the icon.
		boolean update=c.getSharedPreferences("appUpdateInfo",0).getBoolean("isNeedUpdate", false);
		if(update){
			mIcon.setVisibility(View.VISIBLE);
		}
		else{
			mIcon.setVisibility(View.GONE);
		}
	}
	
	@Override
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
