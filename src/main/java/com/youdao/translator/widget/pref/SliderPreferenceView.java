/*
 * Shows a titled seek bar for a numeric preference, with the bar inside a layout that switchState
 * shows or hides. onFinishInflate finds the views and attaches the listener, so setSetting must
 * come after inflation, since it uses mTitle and mSeekBar without looking them up. The stored
 * value positions the bar; each user drag writes the new position back, speaks a fixed sample
 * string through Pronouncer and logs a statistics event for positions 0 to 4.
 */
package com.youdao.translator.widget.pref;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.pronouncer.Pronouncer;
import com.youdao.translator.common.utils.AudioPlayer;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.model.BasicPreferenceSetting;
import com.youdao.translator.model.SliderPreferenceSetting;

public class SliderPreferenceView extends RelativeLayout {
    
    private AudioPlayer player= AudioPlayer.getInstance();
    private final Handler mHandler = new Handler();
    private static final String TAG = SliderPreferenceView.class.getSimpleName();
    private TextView mTitle = null;
    private SliderPreferenceSetting setting = null; 
    private LinearLayout mSliderLayout = null;
    private SeekBar mSeekBar =null;
    private static final int DEFAULT_SLIDER_PROGRESS = 2;
    /**
     * Starts at 3, one past the default; initProgress overwrites it with the value actually
     * applied.
     */
    private int mCurLevel = DEFAULT_SLIDER_PROGRESS + 1;

    private Context mContext = null;
    
    public SliderPreferenceView(Context context) {
        super(context);
        mContext = context;
    }
    
    public SliderPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SliderPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setSetting(BasicPreferenceSetting s) {
        setting = (SliderPreferenceSetting) s;
        mTitle.setText(setting.getTitle());
        initProgress(setting.getValue()); 
    }
    
    private void initProgress(int progress) {
    	// A negative stored value, for example -1, falls back to position 2; values above the
    	// bar's maximum are left to SeekBar, which clamps them.
    	if (progress < 0){
        	progress = DEFAULT_SLIDER_PROGRESS;
        }
    	mCurLevel = progress;
    	mSeekBar.setProgress(mCurLevel);
    }
    
    private void initView() {
        mTitle = (TextView) findViewById(R.id.title);
        mSliderLayout = (LinearLayout) findViewById(R.id.slider_layout);
        mSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }
    
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Writes the final position again when the drag ends; onProgressChanged has already
			// stored each intermediate one.
			int progress = seekBar.getProgress();
			setting.putValue(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Skips changes made from code, such as setProgress in initProgress, so showing the
			// row neither stores, speaks nor logs. Utils.initTranslatorManager runs before each
			// Pronouncer call.
			if (fromUser) {
	     		setting.putValue(progress);   
	     		Utils.initTranslatorManager(mContext);
	     		Pronouncer.callTTS(getContext(),getResources().getString(R.string.welcome_youdao_translator), "chn", null);
	     		
	     		// Positions 0 to 4 map to five distinct events; any other position logs nothing.
	     		switch (progress) {
				case 0:
					Stats.doEventStatistics(Stats.StatsType.click, "setting_speed_one");
					break;
				case 1:
					Stats.doEventStatistics(Stats.StatsType.click, "setting_speed_two");
					break;
				case 2:
					Stats.doEventStatistics(Stats.StatsType.click, "setting_speed_three");
					break;
				case 3:
					Stats.doEventStatistics(Stats.StatsType.click, "setting_speed_four");
					break;
				case 4:
					Stats.doEventStatistics(Stats.StatsType.click, "setting_speed_five");
					break;
				}
	     	}
		}
    };
    
    /**
     * Toggles only between GONE and VISIBLE; a layout that is INVISIBLE is left unchanged.
     */
    public void switchState() {
    	if (mSliderLayout.getVisibility() == View.GONE) {
    		mSliderLayout.setVisibility(View.VISIBLE);
    	} else if (mSliderLayout.getVisibility() == View.VISIBLE) {
    		mSliderLayout.setVisibility(View.GONE);
    	}
    }
}
