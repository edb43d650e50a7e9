/*
 * Lists the feature highlights of one app version as title-and-image rows, choosing the set from
 * the version_name extra.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;

public class VersionFeatureActivity extends BaseActivity {

	/**
	 * Rows line up with getTitles: row 0 is for version 2.0 and row 1 for every other version.
	 * Each row needs at least as many drawables as the matching titles row has entries.
	 */
	private int[][] imgIds = { { R.drawable.feature_intro_2_1, R.drawable.feature_intro_2_2 },
			{ R.drawable.feature_intro_1_1, R.drawable.feature_intro_1_3, R.drawable.feature_intro_1_2, R.drawable.feature_intro_1_4 } };

	private String version;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_version_feature;
	}

	@Override
	protected void readIntent() {
		
	}

	@Override
	protected void initControls(Bundle savedInstanceState) {
		setTitle(R.string.version_update);
		LinearLayout featureLayout = (LinearLayout) findViewById(R.id.feature_ll);
		Intent intent = getIntent();
		version = intent.getStringExtra("version_name");
		int selectedId = 0;
		// Only the exact string "2.0" picks row 0; "1.3" or any other value picks row 1, which has
		// four entries.
		if (version.equals("2.0")) {
			selectedId = 0;
		} else {
			selectedId = 1;
		}

		int[][] titles = getTitles();

		// The loop length comes from the titles row, so for row 1 it adds four rows, each pairing
		// title i with drawable i.
		for (int i = 0; i < titles[selectedId].length; i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.version_feature_item, null);
			TextView tvTitle = (TextView) view.findViewById(R.id.title);
			tvTitle.setText(getString(titles[selectedId][i]));
			ImageView img = (ImageView) view.findViewById(R.id.img);
			img.setImageDrawable(ContextCompat.getDrawable(this, imgIds[selectedId][i]));
			featureLayout.addView(view);
		}
	}

	@Override
	protected void setListeners() {
	}

	private int[][] getTitles() {
		int[][] titles = { { R.string.add_45_lang, R.string.add_voice_trans }, { R.string.add_main_camera, R.string.ocr_func, R.string.photo_func, R.string.photo_trans_func } };
		return titles;
	}
}
