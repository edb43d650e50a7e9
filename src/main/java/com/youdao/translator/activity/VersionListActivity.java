/*
 * Offers two version entries; tapping one passes "2.0" or "1.3" to
 * IntentManager.startFeatureActivity.
 */
package com.youdao.translator.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.utils.IntentManager;

public class VersionListActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_version_list;
	}

	@Override
	protected void readIntent() {
		
	}

	@Override
	protected void initControls(Bundle savedInstanceState) {
		setTitle(R.string.version_update);
		TextView tvVersion2 = (TextView) findViewById(R.id.version_2_0);
		TextView tvVersion1 = (TextView) findViewById(R.id.version_1_3);
		// Click listeners are attached here rather than in setListeners, and onClick tells the two
		// entries apart by view id.
		tvVersion2.setOnClickListener(this);
		tvVersion1.setOnClickListener(this);
	}

	@Override
	protected void setListeners() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.version_2_0:
			IntentManager.startFeatureActivity(this, "2.0");
			break;
		case R.id.version_1_3:
			IntentManager.startFeatureActivity(this, "1.3");
			break;
		default:
			break;
		}
	}
}
