/*
 * Settings screen that binds each preference row to a setting object looked up by key from the
 * PreferenceSetting singleton, and dispatches row clicks by view id. initControls fills the rows
 * and starts the update check, and setListeners makes this fragment the click listener. onClick
 * then opens other screens, toggles the playback slider, shares an invite, runs the updater or
 * asks before clearing history. mContext is assigned in initControls and read by later clicks and
 * by the dialog callback, so those must not run before initControls. Most click branches also log
 * a statistics event before acting.
 */
package com.youdao.translator.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.activity.AboutActivity;
import com.youdao.translator.activity.HelpActivity;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.activity.NPSActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.AudioPlayer;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.env.PreferenceSetting;
import com.youdao.translator.fragments.base.BaseFragment;
import com.youdao.translator.updator.SoftwareUpdater;
import com.youdao.translator.utils.IntentManager;
import com.youdao.translator.utils.Toaster;
import com.youdao.translator.widget.pref.CheckboxPreferenceView;
import com.youdao.translator.widget.pref.SimplePreferenceView;
import com.youdao.translator.widget.pref.SliderPreferenceView;
import com.youdao.translator.widget.pref.WithIconPreferenceView;
import com.youdao.ydmaterial.YDMaterialDialog;

/**
 * 设置页面
 *
 */
public class SettingFragment extends BaseFragment implements OnClickListener {

	/**
	 * Each field carries the layout id of its view in a ViewId annotation; clipboard_word_query is
	 * the only one cleared in onDestroy and null-checked afterwards.
	 */
	@ViewId(R.id.clear_trans_records) private SimplePreferenceView clear_trans_records;
	@ViewId(R.id.push_recommend_app) private CheckboxPreferenceView push_recommend_app;
    @ViewId(R.id.clipboard_word_query) private CheckboxPreferenceView clipboard_word_query = null;
	@ViewId(R.id.auto_tts_setting) private CheckboxPreferenceView allow_auto_tts = null;
	@ViewId(R.id.quick_copy_setting) private CheckboxPreferenceView quick_copy = null;
	@ViewId(R.id.allow_save_ocrpic) private CheckboxPreferenceView allow_save_ocrpic = null;
	@ViewId(R.id.offline_trans_data_download_setting)private SimplePreferenceView offline_trans_data_download;
	@ViewId(R.id.user_feedback) private SimplePreferenceView dict_feedback;
	@ViewId(R.id.market_grade) private SimplePreferenceView market_grade;
	@ViewId(R.id.about_me) private SimplePreferenceView about_me;
	@ViewId(R.id.recommend_friend) private SimplePreferenceView recommend_friend;
	@ViewId(R.id.app_help) private SimplePreferenceView app_help;
    @ViewId(R.id.check_update) private WithIconPreferenceView check_update;
    @ViewId(R.id.adjust_audio_volume) private SliderPreferenceView adjust_audio_volume;
    @ViewId(R.id.satisfy_investigation) private SimplePreferenceView satisfy_investigation;

	private Context mContext = null;
	private PreferenceSetting ps = null;
	/**
	 * Created together with the fragment, so it posts to the looper of the thread that constructed
	 * it; onClick passes it to SoftwareUpdater.tryToUpdate.
	 */
	private final Handler mHandler = new Handler();
	
	public static SettingFragment newInstance() {
		SettingFragment pageFragment = new SettingFragment();
		return pageFragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_setting;
	}

	@Override
	protected void readIntent() {
		
	}

	@Override
	protected void initControls(Bundle savedInstanceState) {
		mContext = mActivity;
		ps = PreferenceSetting.getInstance();
		clear_trans_records.setActionDrawable(null);
		// These key strings are the only link between a row and its setting, so they must match
		// the names PreferenceSetting knows.
		clear_trans_records.setSetting(ps.getSetting("clear_trans_history"));
		adjust_audio_volume.setSetting(ps.getSetting("adjust_audio_volume"));
		push_recommend_app.setSetting(ps.getSetting("push_recommendation"));
		clipboard_word_query.setSetting(ps.getSetting("clipboard_word_query"));
		allow_auto_tts.setSetting(ps.getSetting("allow_landscape"));
		quick_copy.setSetting(ps.getSetting("quick_copy"));
		allow_save_ocrpic.setSetting(ps.getSetting("allow_save_ocrpic"));
		offline_trans_data_download.setSetting(ps.getSetting("offline_trans_data_download"));
		satisfy_investigation.setSetting(ps.getSetting("satisfy_investigation"));
		dict_feedback.setSetting(ps.getSetting("user_feedback"));
		about_me.setSetting(ps.getSetting("about_me"));
		market_grade.setSetting(ps.getSetting("market_grade"));
		app_help.setSetting(ps.getSetting("app_help"));
		recommend_friend.setActionDrawable(null);
		recommend_friend.setSetting(ps.getSetting("recommend_friend"));
		check_update.setSetting(ps.getSetting("check_update"));
		
		// 是否有新版本
        check_update.checkUpdate(mContext);
	}

	@Override
	protected void setListeners() {
		// Only these ten rows route clicks to onClick; the five checkbox rows get their settings
		// but no listener from this fragment.
		clear_trans_records.setOnClickListener(this);
		adjust_audio_volume.setOnClickListener(this);
		offline_trans_data_download.setOnClickListener(this);
		satisfy_investigation.setOnClickListener(this);
		dict_feedback.setOnClickListener(this);
		about_me.setOnClickListener(this);
		market_grade.setOnClickListener(this);
		app_help.setOnClickListener(this);
		recommend_friend.setOnClickListener(this);
		check_update.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		// While this screen is resumed, the hardware volume keys adjust the music stream, and any
		// audio still playing is cancelled.
		mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// 停止播放声音
		AudioPlayer.getInstance().cancel();
		super.onResume();
	}

	/**
	 * 关闭剪贴板状态
	 */
	public void closeClipboard() {
		// The field is null after onDestroy, so calls that arrive once the fragment is destroyed
		// do nothing.
		if (clipboard_word_query != null) {
			clipboard_word_query.disableCheckState();
		}
	}

	@Override
	public void onDestroy() {
		clipboard_word_query = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Ids that are not listed fall through to default and are ignored.
		int id = v.getId();
		switch (id) {
		// 离线翻译
		case R.id.offline_trans_data_download_setting:
			IntentManager.startOfflineLangActivity(mActivity);
			break;
			
		// 清除所有翻译记录	
		case R.id.clear_trans_records:
			createClearDialog();
			break;
			
		// 语音播放倍速
		case R.id.adjust_audio_volume:
		    // The row handles its own state change; this branch only triggers it and logs the
		    // event.
		    adjust_audio_volume.switchState();
		    Stats.doEventStatistics(Stats.StatsType.click, "setting_speed");
		    break;
		    
		// 满意度调查
		case R.id.satisfy_investigation:
            Stats.doEventStatistics(Stats.StatsType.click, "setting_nps");
		    Intent intent_nps = new Intent(mContext, NPSActivity.class);
		    startActivity(intent_nps);
		    break;
		    
		// 意见反馈	
		case R.id.user_feedback:
		    Stats.doEventStatistics(Stats.StatsType.click, "setting_feedback");
			IntentManager.startFeedbackActivity(mActivity);
			break;
			
		// 应用市场评分	
		case R.id.market_grade:
		    Stats.doEventStatistics(Stats.StatsType.click, "setting_guide_rating");
            IntentManager.startMarketActivity(mActivity);
			break;
			
		// 帮助	
		case R.id.app_help:
		    Stats.doEventStatistics(Stats.StatsType.click, "setting_help");
			Intent intent = new Intent(mContext, HelpActivity.class);
			startActivity(intent);
			break;
			
		// 推荐给朋友
		case R.id.recommend_friend:
		    Stats.doEventStatistics(Stats.StatsType.click, "setting_share");
            Intent inviteIntent = new Intent(android.content.Intent.ACTION_SEND);
            inviteIntent.setType("text/plain");
            inviteIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.invite_friend_text));
            // createChooser lets the user pick a sharing app; if no activity can handle it, the
            // ActivityNotFoundException is caught and a short toast reports the function as
            // unsupported instead of crashing.
            try {
                startActivity(Intent.createChooser(inviteIntent, getString(R.string.choose_invite_method)));
            } catch (ActivityNotFoundException noEmailAcountException) {
            	Toast.makeText(mContext, R.string.function_not_support, Toast.LENGTH_SHORT).show();
            }
            break;
            
        // 检查更新
		case R.id.check_update:
		    Stats.doEventStatistics(Stats.StatsType.click, "setting_checkupdate");
            // The true argument is passed only from this manual check path; initControls uses
            // check_update.checkUpdate instead.
            SoftwareUpdater.getInstance().tryToUpdate(mActivity, mHandler, true);
		    break;
		    
        // 关于
		case R.id.about_me:
		    Stats.doEventStatistics(Stats.StatsType.click, "setting_about");
            Intent intent_about = new Intent(mContext, AboutActivity.class);
            startActivity(intent_about);
		    break;
		
		default:
			break;
		}
	}
	
    private void createClearDialog() {
        YDMaterialDialog.createDefaultDialog(mActivity,
                getString(R.string.is_clear_history),
                getString(R.string.clear_history_msg), null, null,
                new YDMaterialDialog.OnMaterialDialogListener() {

                    @Override
                    public void onPositiveBtnClick() {
                        Stats.doEventStatistics(Stats.StatsType.click, "setting_clear_history_confirm");
                        // History lives in two places, the "history" string in the
                        // AutoCompleteText preferences (mode 0, private) and the history records
                        // in the SQLite store, and both are wiped.
                        SharedPreferences pref =
                                mContext.getSharedPreferences(
                                        "AutoCompleteText", 0);
                        // commit writes synchronously on the UI thread, so the value is cleared
                        // before the database delete and the refresh below.
                        pref.edit().putString("history", "").commit();
                        TranslatorApplication.getInstance().getSQLiteDao().deleteAllHistoryRecord();
                        // The cast below requires the hosting activity to be MainActivity; any
                        // other host throws ClassCastException when the user confirms.
                        Toaster.toast(mContext, R.string.history_cleared);
                        ((MainActivity) mActivity).updateHistorys();
                    }

					@Override
					public void onNegativeBtnClick() {
						// Cancelling only logs the event; nothing is cleared.
						Stats.doEventStatistics(Stats.StatsType.click, "setting_clear_history_cancel");
					}
                });
    }
	
}
