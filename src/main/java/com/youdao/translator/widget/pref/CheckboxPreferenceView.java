/*
 * Renders one on/off preference row: a title, an optional summary and an image showing one of two
 * drawables, with the current state also kept as the string tag "on" or "off" on that image. After
 * inflation fills the child views, setSetting lays out the title, draws the stored state and
 * installs the click handler. Clicks flip the stored boolean through the setting object and redraw
 * through updateView or setCheckStatus. The key "clipboard_word_query" takes its own path
 * throughout: its shown state depends on clipboard service checks in Utils, and changing it also
 * starts or stops ClipboardWatcher.
 */
package com.youdao.translator.widget.pref;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.backend.QuickTranslateService;
import com.youdao.translator.clip.ClipboardWatcher;
import com.youdao.translator.common.constant.Constant;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.model.BasicPreferenceSetting;
import com.youdao.translator.model.CheckboxPreferenceSetting;
import com.youdao.translator.utils.Toaster;

import java.io.File;

public class CheckboxPreferenceView extends RelativeLayout {

	private static final String TAG = CheckboxPreferenceView.class.getSimpleName();
	
	/**
	 * Indexed by state: 0 is the off drawable and 1 the on drawable; setCheckStatus and
	 * disableCheckState pick from it.
	 */
	private static final int[] mDrawableIds = new int[] {
            R.drawable.setting_list_btn_off, R.drawable.setting_list_btn_on
        };

    private Context mContext = null;
    private TextView mTitle;
    private TextView mSummary;
    /**
     * Its tag, "on" or "off", mirrors the drawn state and is what getCheckState reads.
     */
    private ImageView mCheckBox;
    
    private CheckboxPreferenceSetting setting;

    public CheckboxPreferenceView(Context context) {
        super(context);
        mContext = context;
    }

    public CheckboxPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CheckboxPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Throws ClassCastException if s is not a CheckboxPreferenceSetting. The child views are
     * looked up again first, so they are set even if onFinishInflate has not run, as long as the
     * children are already attached.
     */
    public void setSetting(BasicPreferenceSetting s) {
        setting = (CheckboxPreferenceSetting) s;
       
        initView();
        mTitle.setText(setting.getTitle());
        // With no summary for the current value, the summary is hidden and the title is centred
        // vertically; otherwise the title is pinned to the top so the summary sits below it. Both
        // branches replace the title's layout params, dropping any rules from the layout XML.
        if (TextUtils.isEmpty(setting.getSummary(setting.getValue()))) {
            mSummary.setVisibility(GONE);
            
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        	params.addRule(RelativeLayout.CENTER_VERTICAL);
        	mTitle.setLayoutParams(params);
        } else {
        	LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        	params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	mTitle.setLayoutParams(params);
            mSummary.setText(setting.getSummary(setting.getValue()));
        }
        // Runs after the summary text is set, so for the clipboard key the summary is overwritten
        // with the text for the state actually shown.
        initCheckState();
        
        setOnClickListener(new OnClickListener() {    
            @Override
            public void onClick(View v) {
            	// Clipboard key while the dict clipboard service runs: turning it on is refused
            	// with a toast; turning it off stores false, and updateView then redraws from
            	// whether the translator clipboard service runs.
            	if ("clipboard_word_query".equals(setting.getKey()) && Utils.isDictClipboardServiceRunning(getContext())) {
            		boolean value = setting.getValue();
            		if (!value) {
            		    Toaster.toast(mContext, R.string.close_dict_trans);
            		} else {
            			setting.putValue(!value);
                        updateView();
            		}
            	} else if ("clipboard_word_query".equals(setting.getKey())) {
            		// Clipboard key otherwise: the next state is the inverse of the image tag, not
            		// of the stored value, and setCheckStatus both stores it and starts or stops
            		// ClipboardWatcher.
            		boolean flag = getCheckState();
            		if (flag) {
            			setting.putValue(false);
            			setCheckStatus(false);
            		} else {
            			setting.putValue(true);
            			setCheckStatus(true);
            		}
            	} else {
            		// value is the state before the click, so !value below means the option has
            		// just been turned on.
            		boolean value = setting.getValue();
            		setting.putValue(!value);
                    updateView();
                    if (("allow_landscape").equals(setting.getKey())) {
                        if (!value) {
                            Stats.doEventStatistics(Stats.StatsType.click, "setting_auto_pronounce_on");
                        } else {
                            Stats.doEventStatistics(Stats.StatsType.click, "setting_auto_pronounce_off");
                        }
                    } else if (("allow_save_ocrpic").equals(setting.getKey())) {
                        if (!value) {
                            Stats.doEventStatistics(Stats.StatsType.click, "setting_save_ocrpic_on");
                        } else {
                            Stats.doEventStatistics(Stats.StatsType.click, "setting_save_ocrpic_off");
                            // Turning picture saving off deletes both files named in Constant;
                            // File.delete returns false instead of throwing when a file is
                            // missing, and the result is ignored.
                            File file = new File(Constant.OFFLINE_PIC_NAME);
                            file.delete();
                            File oldFile = new File(Constant.OFFLINE_OLDPIC_NAME);
                            oldFile.delete();
                        }
                    } else if ("quick_word_query".equals(setting.getKey())) {
                        if (!value) {
                            // Turning quick_word_query on starts QuickTranslateService; turning it
                            // off stops it.
                            QuickTranslateService.startService(getContext());
                        } else {
                            QuickTranslateService.stopService(getContext());
                        }
                    }
            	}
            }
           
        });
    }
    
    /**
     * For the clipboard key the shown state is on only when the translator clipboard service runs
     * and the stored value is true; for example, stored true with the service stopped shows off,
     * and since setCheckStatus writes the value too, that case also stores false and stops the
     * watcher.
     */
    private void initCheckState() {
    	if (setting.getKey().equals("clipboard_word_query")) {
    		if (Utils.isTranslatorClipboardServiceRunning(getContext())) {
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
    		final boolean flag = setting.getValue();
        	setCheckStatus(flag);
    	}
    	
    }
    
    /**
     * Only affects the clipboard key, and only changes the image and tag; the stored value is left
     * as it is, so getCheckState then reads off while the setting may still say on.
     */
    public void disableCheckState() {
    	if (setting.getKey().equals("clipboard_word_query")) {
    		if (mCheckBox != null) {
    			mCheckBox.setImageResource(mDrawableIds[0]);
    			mCheckBox.setTag("off");
    		}
    	}
    }
    
    /**
     * For the clipboard key the shown state follows whether the translator clipboard service runs,
     * not the stored value; other keys redraw from the stored value.
     */
    public void updateView() {
    	if (setting.getKey().equals("clipboard_word_query")) {
    		if (Utils.isTranslatorClipboardServiceRunning(getContext())) {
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
    
    /**
     * Runs once the XML children are attached, so the view fields are ready before setSetting is
     * called from code.
     */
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
        // Reads the tag rather than the setting, and returns false before the child views have
        // been found.
        return (mCheckBox == null) ? false : "on".equals(mCheckBox.getTag());
    }

    /**
     * For the clipboard key this is not purely visual: it writes the value back and starts or
     * stops ClipboardWatcher, and a request for on becomes off while the dict clipboard service
     * runs. Other keys only redraw and log.
     */
    private void setCheckStatus(boolean isChecked) {
    	if ("clipboard_word_query".equals(setting.getKey())) {
    		if (isChecked) {
        		if (Utils.isDictClipboardServiceRunning(getContext())) {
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
            statsLog(isChecked);
    	}
    }
    
    /**
     * Only real_time_query sends an event; every other key reaches default and logs nothing.
     * Because setCheckStatus calls this on each redraw, including from setSetting, the event is
     * sent when the row is shown as well as on clicks.
     */
    private void statsLog(boolean isChecked) {
        switch(setting.getKey()){
        case "real_time_query":
            if (isChecked) {
                Stats.doEventStatistics(Stats.StatsType.action, "realtime_translation_on");
            }else {
                Stats.doEventStatistics(Stats.StatsType.action, "realtime_translation_off");
            }
        default:
           break ;
        }
    }
}
