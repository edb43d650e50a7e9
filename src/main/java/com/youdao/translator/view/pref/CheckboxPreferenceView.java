/*
 * A settings row with a title, an optional summary and an on/off image whose tag, "on" or "off",
 * doubles as the displayed state. Once setSetting binds a CheckboxPreferenceSetting, clicks flip
 * the stored value and redraw through updateView and setCheckStatus. Some keys also log
 * statistics, delete files or start and stop a service. The clipboard_word_query key is handled
 * apart: its shown state follows whether clipboard services are running, and setCheckStatus writes
 * the value back and starts or stops ClipboardWatcher.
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
import com.youdao.translator.common.constant.Constant;
import com.youdao.translator.common.utils.ApplicationUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.data.setting.BasicPreferenceSetting;
import com.youdao.translator.data.setting.CheckboxPreferenceSetting;
import com.youdao.translator.service.ClipboardWatcher;
import com.youdao.translator.service.QuickTranslateService;

import java.io.File;

public class CheckboxPreferenceView extends RelativeLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "CheckboxPreferenceView";
	/**
	 * Index 0 is the off image and index 1 the on image, and every state change picks from this
	 * pair.
	 */
	private static final int[] mDrawableIds = new int[] { R.drawable.setting_list_btn_off,
			R.drawable.setting_list_btn_on };

	private Context mContext = null;
    private TextView mTitle;
    private TextView mSummary;
    private ImageView mCheckBox;

	private CheckboxPreferenceSetting setting;

	public CheckboxPreferenceView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public CheckboxPreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CheckboxPreferenceView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The cast throws if a different setting subtype is passed. Child views are looked up again
	 * here rather than relying only on onFinishInflate.
	 */
	public void setSetting(BasicPreferenceSetting basicSetting) {
		setting = (CheckboxPreferenceSetting) basicSetting;

		initView();

		mTitle.setText(setting.getTitle());
		// The summary is chosen by the current value. When it is empty, the summary line is
		// removed and the title is centered vertically; otherwise the title is pinned to the top.
		if(TextUtils.isEmpty(setting.getSummary(setting.getValue()))) {
			mSummary.setVisibility(View.GONE);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			mTitle.setLayoutParams(params);
		} else {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mTitle.setLayoutParams(params);
			mSummary.setText(setting.getSummary(setting.getValue()));
		}
		initCheckState();
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While isDictClipboardServiceRunning reports true, a click can only switch this
				// row off. An attempt to switch it on just shows a toast and stores nothing.
				if("clipboard_word_query".equals(setting.getKey())
						&&ApplicationUtils.isDictClipboardServiceRunning(getContext())) {
					boolean value = setting.getValue();
					if(value) {
						setting.putValue(!value);
						updateView();
					} else { 
						Toaster.toast(mContext, R.string.close_dict_trans);
					}
				} else if ("clipboard_word_query".equals(setting
						.getKey())) {
					// This toggle reads the image tag rather than the stored value, and
					// setCheckStatus then saves the value and starts or stops the watcher.
					if (getCheckState()){
						setting.putValue(false);
						setCheckStatus(false);
					}else {
						setting.putValue(true);
						setCheckStatus(true);
					}
				} else {
					// The value is read before the flip, so !value is the new state. For example,
					// a stored false becomes true and the _on event is logged.
					boolean value = setting.getValue();
					setting.putValue(!value);
					updateView();
					
					if("allow_landscape".equals(setting.getKey())){
						if(!value) {
							Stats.doEventStatistics(Stats.StatsType.click, "setting_auto_pronounce_on");
						} else {
							Stats.doEventStatistics(Stats.StatsType.click, "setting_auto_pronounce_off");
						}
					} 
					else if("allow_save_ocrpic".equals(setting.getKey())){
						if(!value) {
							Stats.doEventStatistics(Stats.StatsType.click, "setting_save_ocrpic_on");
						} else {
							Stats.doEventStatistics(Stats.StatsType.click, "setting_save_ocrpic_off");
							// Switching saving off also deletes the two saved picture files. The
							// delete results are ignored, so a missing file is not an error.
							File offline=new File(Constant.OFFLINE_PIC_NAME);
							offline.delete(); 
							offline=new File(Constant.OFFLINE_OLDPIC_NAME);
							offline.delete();  
						}
					}
					else if("quick_word_query".equals(setting.getKey())){
						// Switching on starts QuickTranslateService and switching off stops it,
						// following the new value.
						if(!value){
							QuickTranslateService.startService(getContext());
						}
						else{							
						QuickTranslateService.stopService(getContext());
						}
					}
						
				}
			}
		});
	}

	/**
	 * if is clipboard service, use clipboard service state if not , use setting
	 * state
	 * 
	 */
	private void initCheckState() {
		// For the clipboard key, the row shows on only when the translator clipboard service runs
		// and the stored value is true. Because setCheckStatus writes the value and starts or
		// stops the watcher, setting up the row can change both.
		String clipboard="clipboard_word_query";
		if (setting.getKey().equals(clipboard)) {
			if (ApplicationUtils.isTranslatorClipboardServiceRunning(getContext())) {
				if (setting.getValue()) {
					mSummary.setText(setting.getSummary(true));
					setCheckStatus(true);
				} else {
					mSummary.setText(setting.getSummary(false));
					setCheckStatus(false);
				}
			} else {
				mSummary.setText(setting.getSummary(false));
				setCheckStatus(false);
			}
		} else {
			boolean flag = setting.getValue();
			setCheckStatus(flag);
		}
	}

	/**
	 * Only the image and tag change here; the stored value and the watcher are left alone. Other
	 * keys, or a row whose checkbox was not found, are ignored.
	 */
	public void disableCheckState() {
		String clipboard="clipboard_word_query";
		if (setting.getKey().equals(clipboard)&&mCheckBox!=null) {
			mCheckBox.setImageResource(mDrawableIds[0]);
			mCheckBox.setTag("off");
		}
	}

	
	
	public void updateView() {
		String clipboard="clipboard_word_query";
		// For the clipboard key, the row follows whether the translator clipboard service is
		// running, not the value just stored.
		if (setting.getKey().equals(clipboard)) {
			if (ApplicationUtils.isTranslatorClipboardServiceRunning(getContext())) {
				mSummary.setText(setting.getSummary(true));
				setCheckStatus(true);
			} else {
				mSummary.setText(setting.getSummary(false));
				setCheckStatus(false);
			}
		} else {
			setCheckStatus(setting.getValue());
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
		mCheckBox = (ImageView) findViewById(R.id.checkbox);
	}

	private boolean getCheckState() {
		if (mCheckBox == null)
			return false;
		return "on".equals(mCheckBox.getTag());
	}

	private void setCheckStatus(boolean isChecked) {

		// For the clipboard key, asking for on while the dictionary clipboard service runs ends up
		// off, with false stored.
		if ("clipboard_word_query".equals(setting.getKey())) {
			if (isChecked) {
			
				if(ApplicationUtils.isDictClipboardServiceRunning(getContext())) {
					mCheckBox.setImageResource(mDrawableIds[0]);
					mCheckBox.setTag("off");	
					setting.putValue(false);
				} else {
					mCheckBox.setImageResource(mDrawableIds[1]);
					mCheckBox.setTag("on");
					setting.putValue(true);
					ClipboardWatcher.startWatch(mContext);
				}
			} else {
				mCheckBox.setImageResource(mDrawableIds[0]);
				mCheckBox.setTag("off");
				setting.putValue(false);
				ClipboardWatcher.stopWatch(mContext);
			}
		} else {
			if (isChecked) {
				mCheckBox.setImageResource(mDrawableIds[1]);
				mCheckBox.setTag("on");
			} else {
				mCheckBox.setImageResource(mDrawableIds[0]);
				mCheckBox.setTag("off");
			}
			// For other keys, statsLog fires on every call, including from initCheckState, so
			// events are logged when the row is first shown too.
			statsLog(isChecked);
		}
	}

	private void statsLog(boolean isChecked) {
		// Only real_time_query and auto_voice_trans produce events; any other key passes through
		// the switch with no effect.
		switch (setting.getKey()) {
		case "real_time_query":
			if (isChecked) {
				Stats.doEventStatistics(Stats.StatsType.action, "realtime_translation_on");
			} else {
				Stats.doEventStatistics(Stats.StatsType.action, "realtime_translation_off");
			}
			break;
		case "auto_voice_trans":
			if (isChecked) {
				Stats.doEventStatistics(Stats.StatsType.action, "setting_auto_pronounce_on");
			} else {
				Stats.doEventStatistics(Stats.StatsType.action, " setting_auto_pronounce_off ");
			}
			break;
		}
	}
}
