/*
 * Builds the settings screen. Each preference row is bound to a setting object that it looks up by
 * string key in the shared PreferenceSetting instance. The clickable rows all go through one
 * onClick switch, which logs a stats event and then opens another screen, starts an update check
 * or shows the clear-history dialog. Confirming that dialog deletes every history record and sets
 * isHistoryCleared. onBackPressed later turns that flag into RESULT_OK, so the calling screen can
 * tell that history changed.
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.http.updator.SoftwareUpdater;
import com.youdao.translator.common.utils.AudioPlayer;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.view.pref.CheckboxPreferenceView;
import com.youdao.translator.view.pref.SimplePreferenceView;
import com.youdao.translator.view.pref.SliderPreferenceView;
import com.youdao.translator.view.pref.WithIconPreferenceView;
import com.youdao.ydmaterial.YDMaterialDialog;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	@ViewId(R.id.push_recommend_app)
	private CheckboxPreferenceView push_recommend_app;

	@ViewId(R.id.quick_word_query)
	private CheckboxPreferenceView quick_word_query = null;

	@ViewId(R.id.clipboard_word_query)
	private CheckboxPreferenceView clipboard_word_query = null;

	@ViewId(R.id.real_time_query)
	private CheckboxPreferenceView realTimeQuery;

	@ViewId(R.id.auto_tts_setting)
	private CheckboxPreferenceView allow_auto_tts = null;

	@ViewId(R.id.allow_save_ocrpic)
	private CheckboxPreferenceView allow_save_ocrpic = null;

	@ViewId(R.id.clear_trans_records)
	private SimplePreferenceView clear_trans_records;

	@ViewId(R.id.adjust_audio_volume)
	private SliderPreferenceView adjust_audio_volume;

	@ViewId(R.id.offline_trans_data_download_setting)
	private SimplePreferenceView offline_trans_data_download;

	@ViewId(R.id.satisfy_investigation)
	private SimplePreferenceView satisfy_investigation;

	@ViewId(R.id.user_feedback)
	private SimplePreferenceView dict_feedback;

	@ViewId(R.id.about_me)
	private SimplePreferenceView about_me;

	@ViewId(R.id.market_grade)
	private SimplePreferenceView market_grade;

	@ViewId(R.id.app_help)
	private SimplePreferenceView app_help;

	@ViewId(R.id.recommend_friend)
	private SimplePreferenceView recommend_friend;

	@ViewId(R.id.check_update)
	private WithIconPreferenceView check_update;

	/**
	 * Assigned in initControls and null until then.
	 */
	private PreferenceSetting ps = null;

	/**
	 * Set only when the user confirms the clear-history dialog and never reset, so once history is
	 * cleared every later back press returns RESULT_OK.
	 */
	private boolean isHistoryCleared = false;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_setting;
	}

	@Override
	protected void readIntent() {
	}

	@Override
	protected void initControls(Bundle savedInstanceState) {
		setTitle(R.string.setting);
		// Each row below takes its setting from this one instance by string key, so a renamed key
		// here must match the key PreferenceSetting uses.
		ps = PreferenceSetting.getInstance();

		// This row and recommend_friend are plain actions, so their trailing action drawable is
		// removed.
		clear_trans_records.setActionDrawable(null);
		clear_trans_records.setSetting(ps.getSetting("clear_trans_history"));
		adjust_audio_volume.setSetting(ps.getSetting("adjust_audio_volume"));
		push_recommend_app.setSetting(ps.getSetting("push_recommendation"));
		clipboard_word_query.setSetting(ps.getSetting("clipboard_word_query"));
		realTimeQuery.setSetting(ps.getSetting("real_time_query"));
		quick_word_query.setSetting(ps.getSetting("quick_word_query"));
		allow_auto_tts.setSetting(ps.getSetting("allow_landscape"));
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
		// Starts an update check as soon as the screen is built. Tapping the row later starts a
		// separate check through SoftwareUpdater in onClick.
		check_update.checkUpdate(this);

		adjust_audio_volume.switchState();

		// the update check is hidden on the wandoujia channel
		if ("googleplay".equals("wandoujia")) {
			check_update.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setListeners() {
		// Only the action rows get this activity as their click listener; the checkbox rows are
		// not registered here.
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
		// While this screen is in front, the hardware volume keys control the music stream, and
		// any audio AudioPlayer is playing is stopped before the base class resumes.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioPlayer.getInstance().cancel();
		super.onResume();
	}

	/**
	 * Clears the clipboard-query checkbox. The null check makes a call after onDestroy, which
	 * clears the field, do nothing.
	 */
	public void closeClipboard() {
		if (clipboard_word_query != null) {
			clipboard_word_query.disableCheckState();
		}
	}

	@Override
	public void onDestroy() {
		// Dropping these references is what lets closeClipboard detect a destroyed screen through
		// its null check.
		clipboard_word_query = null;
		quick_word_query = null;
		super.onDestroy();
	}

	/**
	 * Handle activity navigation
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including toolbar navigation, goes through onBackPressed, so the
		// history-cleared result is also set on that path.
		onBackPressed();
		return true;
	}

	/**
	 * return data to previous activity
	 */
	@Override
	public void onBackPressed() {
		// RESULT_OK is set only after a confirmed clear. Otherwise the activity keeps its existing
		// result, which by default is RESULT_CANCELED.
		if (isHistoryCleared) {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked row's view id. Ids with no case, including the volume row
		// registered in setListeners, do nothing here.
		switch (v.getId()) {
		case R.id.offline_trans_data_download_setting:
			IntentManager.startOfflineLangActivity(this);
			break;
		case R.id.clear_trans_records:
			createClearDialog();
			break;
		case R.id.satisfy_investigation:
			Stats.doEventStatistics(Stats.StatsType.click, "setting_nps");
			Intent intent2 = new Intent(this, NPSActivity.class);
			startActivity(intent2);
			break;
		case R.id.user_feedback:
			Stats.doEventStatistics(Stats.StatsType.click, "setting_feedback");
			IntentManager.startFeedbackActivity(this);
			break;
		case R.id.market_grade:
			Stats.doEventStatistics(Stats.StatsType.click, "setting_guide_rating");
			IntentManager.startMarketActivity(this);
			break;
		case R.id.app_help:
			Stats.doEventStatistics(Stats.StatsType.click, "setting_help");
			Intent intent3 = new Intent(this, HelpActivity.class);
			startActivity(intent3);
			break;
		case R.id.recommend_friend:
			IntentManager.startShareActivity(this);
			break;
		case R.id.check_update:
			Stats.doEventStatistics(Stats.StatsType.click, "setting_checkupdate");
			// The row's own tap passes true and mHandler to SoftwareUpdater for a check the user
			// started.
			SoftwareUpdater.getInstance().tryToUpdate(this, mHandler, true);
			break;
		case R.id.about_me:
			IntentManager.startAboutActivity(this);
			break;
		default:
			break;
		}
	}

	/**
	 * create clear dialog
	 */
	private void createClearDialog() {
		// Nothing is deleted until the positive button is pressed; cancelling only logs a stats
		// event.
		YDMaterialDialog.createDefaultDialog(this, getString(R.string.is_clear_history), getString(R.string.clear_history_msg), null, null, new YDMaterialDialog.OnMaterialDialogListener() {

			@Override
			public void onPositiveBtnClick() {
				Stats.doEventStatistics(Stats.StatsType.click, "setting_clear_history_confirm");
				// Deletes all history rows inside this callback, then tells the user and records
				// the change for onBackPressed.
				TranslatorApplication.getInstance().getSQLiteDao().deleteAllHistoryRecord();
				Toaster.toast(SettingActivity.this, R.string.history_cleared);
				isHistoryCleared = true;
			}

			@Override
			public void onNegativeBtnClick() {
				Stats.doEventStatistics(Stats.StatsType.click, "setting_clear_history_cancel");
			}
		});
	}

	/**
	 * Created when the activity is constructed, so it is bound to that thread's looper;
	 * SoftwareUpdater receives it from onClick.
	 */
	private final Handler mHandler = new Handler();
}
