/*
 * Shows the device's SMS messages in a list and sends the body of a tapped message to the main
 * translation screen, using the currently selected source and target languages. On Android 6.0 and
 * later the list loads only once READ_SMS is granted. checkPermissions either requests the
 * permission, and onRequestPermissionsResult then loads the list on a grant, or loads the list
 * directly. Messages are read once into mSmsList, the adapter copies that list, and onItemClick
 * indexes mSmsList by position, so both must keep the same order.
 */
package com.youdao.translator.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.SmsData;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.SmsUtils;
import com.youdao.translator.utils.StringUtils;
import com.youdao.translator.common.utils.Toaster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists SMS messages so one can be picked for translation
 * 
 */
public class SmsTransActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Used both as the SharedPreferences file name and as the boolean key inside that file.
	 */
	public static final String ALLOW_GET_SMS = "allowGetSms";

	@ViewId(R.id.list_content)
	private ListView contentView;

	private SmsListAdapter mDataAdapter = null;
	
	/**
	 * Null until initSmsList runs. Clicks only become possible after the adapter is built from
	 * this list.
	 */
	List<SmsData> mSmsList = null;
	
	private Context mContext = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_sms_trans;
	}

	@Override
	protected void readIntent() {
	
	}

	@Override
	protected void initControls(Bundle savedInstanceState) {
		
		mContext = this;
		initView();
		
	}

	@Override
	protected void setListeners() {

	}

	@Override
	protected void onResume() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		super.onResume();
	}

	private void initView() {
		setTitle(R.string.choose_sms);
		this.checkPermissions();
	}

	private void checkPermissions() {
		// Below API 23 the permission is granted at install, so the list loads straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
			// Uses request code 0, which onRequestPermissionsResult does not check; the list loads
			// whenever the first result is a grant. A denial leaves the list empty and shows no
			// message.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 0);
		} else {
			initSmsList();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			this.initSmsList();
		}
	}

	/**
	 * Stores the flag with commit, which writes synchronously and blocks until the write is done.
	 */
	private void setHintPref(boolean noHint)
	{
		SharedPreferences pref = getSharedPreferences(ALLOW_GET_SMS, 0);
		pref.edit().putBoolean(ALLOW_GET_SMS, noHint).commit();
	}

	private void initSmsList() {
		// The loading dialog is dismissed in finally, so a failure while reading the SMS provider
		// does not leave it on screen.
		showLoadingDialog();
		try{
		mSmsList = SmsUtils.getSmsDatas(this, "content://sms/");
		} finally{
			dismissLoadingDialog();
		}
		// An empty result shows a toast and leaves the list with no adapter or click listener.
		if(mSmsList.size() == 0) {
			Toaster.toast(mContext, R.string.no_sms_show);
		}else {
			mDataAdapter = new  SmsListAdapter(mContext, mSmsList);
			contentView.setAdapter(mDataAdapter);
			contentView.setOnItemClickListener(this);
		}
	}

	/**
	 * 添加到根view上面
	 * @param view
	 */
	public void addViewInWindowTop(View view) {
		// Adds the view above the window's content; if the decor view is not a ViewGroup, nothing
		// happens.
		View decorView = getWindow().getDecorView();
		if (decorView instanceof ViewGroup) {
			((ViewGroup) decorView).addView(view);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Stats.doEventStatistics(Stats.StatsType.action, "msg_trans");
		// The position bound guards against an index past the list, and an empty body opens
		// nothing. The stats event is logged in either case.
		if(position < mSmsList.size() && !StringUtils.isEmpty(mSmsList.get(position).getBody())) {
			IntentManager.startMainActivity(mContext, mSmsList.get(position).getBody(), 
					LanguageSelectData.getTransLangFrom(), LanguageSelectData.getTransLangTo(), "/trans");
		}
	}
	
	private static class SmsListAdapter extends BaseAdapter {
		
		/**
		 * Static, so every adapter instance shares one list. Each constructor call and each
		 * setData call clears it and copies the given data in.
		 */
		private static List<SmsData> smsList = new ArrayList<SmsData>();
		
		private SimpleDateFormat sdf;
		
		private LayoutInflater inflater;
		
		public SmsListAdapter(Context c, List<SmsData> datas) {
			// The date pattern comes from a string resource.
			sdf = new SimpleDateFormat(c.getString(R.string.simple_date));
			inflater = LayoutInflater.from(c);
			smsList.clear();
			smsList.addAll(datas);
		}
		
		@Override
		public int getCount() {
			return smsList.size();
		}

		@Override
		public Object getItem(int position) {
			return smsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row for every position and does not reuse convertView.
			View view = inflater.inflate(R.layout.sms_trans_item, null);
			TextView contentView = (TextView) view.findViewById(R.id.sms_content);
			TextView dateView = (TextView) view.findViewById(R.id.sms_date);
			TextView telNumView = (TextView) view.findViewById(R.id.sms_tel_num);
			SmsData data = smsList.get(position);
			telNumView.setText(data.getAddress());
			Date date = new Date(data.getDate());
			dateView.setText(sdf.format(date));
			String content = data.getBody();
			// Long bodies are cut for display. A 20-character body shows its first 15 characters
			// followed by ..., while a body of 16 characters or fewer shows in full.
			if(content.length() > 16){
				content = content.substring(0, 15) + "...";
			}
			contentView.setText(content);
			return view;
		}
		
		public void setData(List<SmsData> datas) {
			smsList.clear();
			smsList.addAll(datas);
		}
	}
}
