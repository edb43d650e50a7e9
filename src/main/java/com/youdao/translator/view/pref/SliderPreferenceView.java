/*
 * A settings row with a title and a seek bar for a numeric level, backed by a
 * SliderPreferenceSetting. Views are found and the listener attached in onFinishInflate, so
 * setSetting works only after inflation, when it copies the stored value onto the bar. Dragging
 * saves each user change, plays a spoken sample and logs one statistics event per level.
 * switchState shows or hides the bar's container.
 */
package com.youdao.translator.view.pref;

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
import com.youdao.translator.data.setting.BasicPreferenceSetting;
import com.youdao.translator.data.setting.SliderPreferenceSetting;

public class SliderPreferenceView extends RelativeLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "SliderPreferenceView";
	private AudioPlayer player = AudioPlayer.getInstance();

	@SuppressWarnings("unused")
	private final Handler mHandler = new Handler();
	private TextView mTitle = null;

	private SliderPreferenceSetting setting = null;
	private LinearLayout mSliderLayout = null;
	private SeekBar mSeekBar = null;
	/**
	 * This is the level shown on the bar, 3 until initProgress replaces it.
	 */
	private int mCurLevel = 3;
    private Context mContext = null;
	private static final int DEFAULT_SLIDER_PROGRESS = 2;

	private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

		// The final position is saved again when the drag ends.
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			setting.putValue(progress);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Only user drags are handled, so setProgress from initProgress neither saves nor speaks.
		// Each step saves the level, prepares the translator manager and speaks the welcome string
		// so the new speed can be heard. Levels 0 to 4 map to the five statistics events, and any
		// other level logs nothing.
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				setting.putValue(progress);
				Utils.initTranslatorManager(mContext);
				Pronouncer.callTTS(getContext(), getResources().getString(R.string.welcome_youdao_translator), "chn", null);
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
				default:
					break;
				}
			}
		}
	};

	public SliderPreferenceView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        mContext = context;
	}

	public SliderPreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
	}

	public SliderPreferenceView(Context context) {
		super(context);
        mContext = context;
	}

	public void setSetting(BasicPreferenceSetting basicSetting) {
		setting = (SliderPreferenceSetting) basicSetting;
		mTitle.setText(setting.getTitle());
		initProgress(setting.getValue());
	}

	private void initProgress(int progress) {
		// A negative stored value falls back to 2, so -1 shows as level 2, while values from 0
		// upward are used as given.
		if (progress < 0)
			mCurLevel = DEFAULT_SLIDER_PROGRESS;
		else
			mCurLevel = progress;
		mSeekBar.setProgress(mCurLevel);

	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.title);
		mSliderLayout = (LinearLayout) findViewById(R.id.slider_layout);
		mSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	public void switchState() {
		// This toggles only between GONE and VISIBLE, so an INVISIBLE container is left unchanged.
		if (mSliderLayout.getVisibility() == View.GONE) {
			mSliderLayout.setVisibility(View.VISIBLE);
		} else if (mSliderLayout.getVisibility() == View.VISIBLE) {
			mSliderLayout.setVisibility(View.GONE);
		}

	}

}
