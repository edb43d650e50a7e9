/*
 * Builds the settings menu: it binds the layout's views, sends every row's click to one onClick,
 * and on each resume re-reads the stored checkbox and slider settings to repaint the check icons
 * and the volume bar. A toggle writes the flipped value to its preference and then goes through
 * setCheckStatus, which for the clipboard and quick-word rows also starts or stops the matching
 * watcher or service. Other rows pass an index to the hosting MainActivity, open a web page, or
 * show the clear-history dialog. The message-center row is filled from an HTTP response whose id
 * and url are kept in the view's tag for the click handler. Login state drives the user header,
 * which is reloaded when a returning activity reports RESULT_OK.
 */
package com.youdao.translator.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.youdao.TranslatorApplication;
import com.youdao.translator.R;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.activity.UserInfoActivity;
import com.youdao.translator.activity.LoginActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.constant.LoginConsts;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.common.glide.GlideCircleTransform;
import com.youdao.translator.common.glide.GlideClient;
import com.youdao.translator.common.http.retrofit.HttpManager;
import com.youdao.translator.common.pronouncer.Pronouncer;
import com.youdao.translator.common.utils.ApplicationUtils;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.data.login.LoginUserInfo;
import com.youdao.translator.data.setting.CheckboxPreferenceSetting;
import com.youdao.translator.data.setting.SliderPreferenceSetting;
import com.youdao.translator.fragments.base.BaseFragment;
import com.youdao.translator.listeners.SubscriberOnNextListener;
import com.youdao.translator.service.ClipboardWatcher;
import com.youdao.translator.service.QuickTranslateService;
import com.youdao.translator.view.menu.MenuItemView;
import com.youdao.translator.view.menu.MenuNoticeItemView;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydmaterial.YDMaterialDialog;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 设置
 */
public class MenuSettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Each ViewId field names the layout view it holds; the methods below use them without null
     * checks, so every id must exist in fragment_setting.
     */
    @ViewId(R.id.layout_usr) private View layoutUsr;
    @ViewId(R.id.iv_usr_img) private ImageView usrImg;
    @ViewId(R.id.tv_usr_name) private TextView usrName;
    @ViewId(R.id.view_msg_center) private MenuNoticeItemView msgCenterView;
    @ViewId(R.id.view_msg_trans) private MenuItemView msgTransView;
    @ViewId(R.id.view_manual_trans) private MenuItemView manualTransView;
    @ViewId(R.id.view_offline_pkg_download) private MenuItemView offlinePkgDownloadView;
    @ViewId(R.id.view_clear_all_history) private MenuItemView clearAllHistoryView;
    @ViewId(R.id.view_auto_voice_trans) private MenuItemView autoVoiceTransView;
    @ViewId(R.id.view_real_time_trans) private MenuItemView realTimeTransView;
    @ViewId(R.id.view_quick_trans) private MenuItemView quickTransView;
    @ViewId(R.id.view_copy_trans) private MenuItemView copyTransView;
    @ViewId(R.id.view_auto_pronounce) private MenuItemView autoPronounceView;
    @ViewId(R.id.volume_seekbar) private SeekBar volumeSeekbar;
    @ViewId(R.id.view_more_setting) private MenuItemView moreSettingView;
    @ViewId(R.id.view_nps_tip) private MenuItemView npsTipView;
    @ViewId(R.id.view_feedback) private MenuItemView feedbackView;
    @ViewId(R.id.view_share_app) private MenuItemView shareView;
    @ViewId(R.id.view_youdao_yuwen_master) private MenuItemView masterView;
    @ViewId(R.id.view_super_calculator) private MenuItemView calculatorView;
    @ViewId(R.id.tv_bottom_divider) private TextView bottomDividerView;
    @ViewId(R.id.msg_center_pref_divider) private View msgDividerView;

    /**
     * Volume level shown on the seek bar. The initial 3 is replaced in initSeekbar on every
     * resume.
     */
    private int mCurLevel = 3;

    /**
     * Takes no arguments because readIntent reads nothing from a bundle.
     */
    public static MenuSettingFragment newInstance() {
        return new MenuSettingFragment();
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
        if("googleplay".equals("baidu")) {
            bottomDividerView.setVisibility(View.GONE);
            masterView.setVisibility(View.GONE);
            calculatorView.setVisibility(View.GONE);
        }

        // getDisplayLanguage compares only the language part, so every Chinese variant (zh-CN,
        // zh-TW, zh-HK) keeps the manual-translation row, and any other system language hides it.
        String sysLang = Locale.getDefault().getDisplayLanguage();
        if(!(sysLang.equals(Locale.CHINESE.getDisplayLanguage())
                || sysLang.equals(Locale.SIMPLIFIED_CHINESE.getDisplayLanguage())
                || sysLang.equals(Locale.TRADITIONAL_CHINESE.getDisplayLanguage()))) {
            manualTransView.setVisibility(View.GONE);
        }

        // Fills the header once at creation; onActivityResult runs it again after a login.
        loadUserInfo();

    }

    /**
     * layoutUsr is not registered here; loadUserInfo registers it only when the system language is
     * Chinese, so elsewhere the header does not respond to clicks.
     */
    @Override
    protected void setListeners() {
        msgCenterView.setOnClickListener(this);
        msgTransView.setOnClickListener(this);
        manualTransView.setOnClickListener(this);
        offlinePkgDownloadView.setOnClickListener(this);
        clearAllHistoryView.setOnClickListener(this);
        autoVoiceTransView.setOnClickListener(this);
        realTimeTransView.setOnClickListener(this);
        quickTransView.setOnClickListener(this);
        copyTransView.setOnClickListener(this);
        autoPronounceView.setOnClickListener(this);
        moreSettingView.setOnClickListener(this);
        npsTipView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        masterView.setOnClickListener(this);
        calculatorView.setOnClickListener(this);
        volumeSeekbar.setOnSeekBarChangeListener(mSeekBarListener);
    }

    @Override
    public void onResume() {
        // Each init step below goes through setCheckStatus, so resuming re-applies its side
        // effects: the quick-word service is started or stopped, the clipboard watcher is started
        // or stopped, a real-time on/off stats event is logged, and updateMsgCenter sends a new
        // request each time.
        super.onResume();

        //自动语音翻译
        initAutoVoiceTrans();
        //即时翻译
        initRealTimeTrans();
        //快速取词
        initQuickTrans();
        //剪贴板取词
        initCopyTrans();
        //自动发音
        initAutoPronounce();
        //初始化音量SeekBar及当前level
        initSeekbar();
        //update msg
        updateMsgCenter();
    }

    /**
     * These getters cast whatever PreferenceSetting holds under the key; a setting of another type
     * there throws ClassCastException. The keys must match the strings tested in setCheckStatus.
     */
    private CheckboxPreferenceSetting getAutoVoiceSetting() {
        return (CheckboxPreferenceSetting) PreferenceSetting.getInstance().getSetting("auto_voice_trans");
    }

    private CheckboxPreferenceSetting getRealTimeSetting() {
        return (CheckboxPreferenceSetting) PreferenceSetting.getInstance().getSetting("real_time_query");
    }

    private CheckboxPreferenceSetting getQuickTransSetting() {
        return (CheckboxPreferenceSetting) PreferenceSetting.getInstance().getSetting("quick_word_query");
    }

    private CheckboxPreferenceSetting getCopyTransSetting() {
        return (CheckboxPreferenceSetting) PreferenceSetting.getInstance().getSetting("clipboard_word_query");
    }

    /**
     * Reads the key "allow_landscape". setCheckStatus has no branch for it, so it falls to the
     * final else, which paints the auto-pronounce row.
     */
    private CheckboxPreferenceSetting getAutoPronounceSetting() {
        return (CheckboxPreferenceSetting) PreferenceSetting.getInstance().getSetting("allow_landscape");
    }

    /**
     * The slider's int value is used directly as the seek bar's progress.
     */
    private SliderPreferenceSetting getVolumeSetting() {
        return (SliderPreferenceSetting) PreferenceSetting.getInstance().getSetting("adjust_audio_volume");
    }

    /**
     * 初始化自动语音翻译
     */
    private void initAutoVoiceTrans() {
        CheckboxPreferenceSetting setting = getAutoVoiceSetting();
        // For this key setCheckStatus only sets the icon and writes nothing back.
        setCheckStatus(setting.getValue(), setting);
    }

    /**
     * 初始化即时翻译
     */
    private void initRealTimeTrans() {
        CheckboxPreferenceSetting setting = getRealTimeSetting();
        setCheckStatus(setting.getValue(), setting);
    }

    /**
     * 初始化快速取词
     */
    private void initQuickTrans() {
        CheckboxPreferenceSetting setting = getQuickTransSetting();
        // For this key setCheckStatus writes the value back and starts or stops
        // QuickTranslateService, so every resume issues one of those calls.
        setCheckStatus(setting.getValue(), setting);
    }

    /**
     * 初始化剪贴板取词
     */
    private void initCopyTrans() {
        CheckboxPreferenceSetting setting = getCopyTransSetting();

        // While the other clipboard service is running, the row is forced to unchecked. Because
        // setCheckStatus(false) also stores false and stops the watcher, a stored true becomes
        // false here.
        if(ApplicationUtils.isDictClipboardServiceRunning(mActivity)) {
            setCheckStatus(false, setting);
            return;
        }

        setCheckStatus(setting.getValue(), setting);
    }

    /**
     * 初始化自动发音
     */
    private void initAutoPronounce() {
        CheckboxPreferenceSetting setting = getAutoPronounceSetting();
        boolean flag = setting.getValue();
        setCheckStatus(flag, setting);
    }

    private void initSeekbar() {
        // Example: a stored -1 gives level 2; a stored 4 gives 4. There is no upper bound here;
        // SeekBar.setProgress clamps to its own max.
        int progress = getVolumeSetting().getValue();
        if(progress < 0) {
            mCurLevel = 2;
        } else {
            mCurLevel = progress;
        }
        // A programmatic setProgress reaches onProgressChanged with fromUser false, so it neither
        // saves nor plays a sample.
        volumeSeekbar.setProgress(mCurLevel);
    }

    /**
     * 设置check状态
     * @param isChecked 是否勾选
     * @param setting 需要设置的选项
     */
    private void setCheckStatus(boolean isChecked, CheckboxPreferenceSetting setting) {
        // Dispatches on the setting's key. Only the clipboard and quick-word branches store the
        // value; the others just set the icon, and the real-time branch also logs a stats event.
        if("auto_voice_trans".equals(setting.getKey())) {
            if (isChecked) {
                autoVoiceTransView.setHeaderImage(R.drawable.ic_checked);
            } else {
                autoVoiceTransView.setHeaderImage(R.drawable.ic_unchecked);
            }

        } else if("clipboard_word_query".equals(setting.getKey())) {
            if (isChecked) {
                // The watcher is started only when it is not already running, so repeated checks
                // do not start it twice.
                if(!ApplicationUtils.isTranslatorClipboardServiceRunning(mActivity)){
                    ClipboardWatcher.startWatch(mActivity);
                }
                copyTransView.setHeaderImage(R.drawable.ic_checked);
                setting.putValue(true);

            } else {
                copyTransView.setHeaderImage(R.drawable.ic_unchecked);
                setting.putValue(false);
                // stopWatch is called whether or not the watcher is running.
                ClipboardWatcher.stopWatch(mActivity);

            }

        } else if("quick_word_query".equals(setting.getKey())) {
            if (isChecked) {
                quickTransView.setHeaderImage(R.drawable.ic_checked);
                setting.putValue(true);
                QuickTranslateService.startService(mActivity);
            } else {
                quickTransView.setHeaderImage(R.drawable.ic_unchecked);
                setting.putValue(false);
                QuickTranslateService.stopService(mActivity);
            }

        } else if("real_time_query".equals(setting.getKey())) {
            if (isChecked) {
                realTimeTransView.setHeaderImage(R.drawable.ic_checked);
                // Logged on every call, including each onResume, not only when the user toggles
                // the row.
                Stats.doEventStatistics(Stats.StatsType.action, "realtime_translation_on");

            } else {
                realTimeTransView.setHeaderImage(R.drawable.ic_unchecked);
                Stats.doEventStatistics(Stats.StatsType.action, "realtime_translation_off");
            }

        } else {//自动发音状态设置
            // Reached for any key not matched above.
            if (isChecked) {
                autoPronounceView.setHeaderImage(R.drawable.ic_checked);
            } else {
                autoPronounceView.setHeaderImage(R.drawable.ic_unchecked);
            }
        }
    }

    /**
     * For the clipboard key the icon follows whether the watcher service is actually running, not
     * the stored value. Example: stored true but no watcher running gives setCheckStatus(false),
     * which stores false and shows unchecked.
     */
    public void updateView(CheckboxPreferenceSetting setting) {
        if(setting.getKey().equals("clipboard_word_query")) {
            if(ApplicationUtils.isTranslatorClipboardServiceRunning(mActivity)) {
                setCheckStatus(true, setting);
            } else {
                setCheckStatus(false, setting);
            }
        } else {
            setCheckStatus(setting.getValue(), setting);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The cast runs for every click, so this fragment only works when hosted by MainActivity.
        MainActivity activity = (MainActivity) mActivity;

        switch (id) {
            case R.id.layout_usr:
                // Both branches use request code 0. onActivityResult ignores the code and reloads
                // the header on any RESULT_OK.
                if(YDLoginManager.getInstance(mActivity).isLogin()) {
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    Stats.doEventStatistics(Stats.StatsType.action, "login_click");
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 0);
                }
                break;
            case R.id.view_msg_center://消息中心
                msgCenterView.setNotice(false);
                // The tag is set by updateMsgCenter as {text_msgId, url}. It is null until a response
                // arrives, so a click before then only clears the notice.
                String[] kv = (String[]) msgCenterView.getTag();
                if(kv != null && kv instanceof String[] && kv.length >= 2) {
                    // Storing the id marks the message as seen; updateMsgCenter compares against
                    // it, so the notice stays off until the server sends a different text_msgId.
                    PreferenceUtils.putString("activity_text_id", kv[0]);
                    Stats.doEventStatistics(Stats.StatsType.action, "activity_center");
                    IntentManager.startActivityCenterActivity(getActivity(), kv[1]);
                }
                break;
            case R.id.view_msg_trans://消息翻译
                // startNewActivity takes an index. The indices used by these rows (0 message, 1
                // manual, 2 offline, 3 more settings, 4 rating, 5 feedback, 6 share) must match
                // what MainActivity expects.
                activity.startNewActivity(0);
                Stats.doEventStatistics(Stats.StatsType.action, "message_trans");
                break;
            case R.id.view_manual_trans://文件/网页翻译
                activity.startNewActivity(1);
                Stats.doEventStatistics(Stats.StatsType.action, "artificial_trans");
                break;
            case R.id.view_offline_pkg_download://离线包下载管理
                activity.startNewActivity(2);
                break;
            case R.id.view_clear_all_history://清空所有历史记录
                createClearDialog();
                break;
            case R.id.view_auto_voice_trans://自动语音翻译
                CheckboxPreferenceSetting autoVoiceSetting = getAutoVoiceSetting();
                // The stored value is flipped first, then updateView repaints from it.
                autoVoiceSetting.putValue(!autoVoiceSetting.getValue());
                updateView(autoVoiceSetting);
                break;
            case R.id.view_real_time_trans://即时翻译
                CheckboxPreferenceSetting realTimeSetting = getRealTimeSetting();
                realTimeSetting.putValue(!realTimeSetting.getValue());
                updateView(realTimeSetting);
                break;
            case R.id.view_quick_trans://快速取词
                CheckboxPreferenceSetting quickTransSetting = getQuickTransSetting();
                // Flips the stored value; setCheckStatus then starts or stops the quick-translate
                // service to match.
                if(quickTransSetting.getValue()) {
                    quickTransSetting.putValue(false);
                    setCheckStatus(false, quickTransSetting);
                } else {
                    quickTransSetting.putValue(true);
                    setCheckStatus(true, quickTransSetting);
                }
                break;
            case R.id.view_copy_trans://剪贴板取词
                CheckboxPreferenceSetting setting = getCopyTransSetting();
                // While the other clipboard service runs, turning the row on is refused with a
                // toast. A stored on value is flipped off and repainted by updateView, which for
                // this key follows whether the watcher is running.
                if(ApplicationUtils.isDictClipboardServiceRunning(mActivity)) {
                    //词典的剪贴板取词正在运行
                    boolean copyTrans = setting.getValue();
                    if(!copyTrans) {
                        Toaster.toast(mActivity, R.string.close_dict_trans);
                    } else {
                        setting.putValue(!copyTrans);
                        updateView(setting);
                    }
                } else {
                    if(setting.getValue()) {
                        setting.putValue(false);
                        setCheckStatus(false, setting);
                    } else {
                        setting.putValue(true);
                        setCheckStatus(true, setting);
                    }
                }
                break;
            case R.id.view_auto_pronounce://自动发音
                CheckboxPreferenceSetting pronounceSetting = getAutoPronounceSetting();
                // flag holds the value before the toggle, so !flag means the setting is now on and
                // the "on" event is logged.
                boolean flag = pronounceSetting.getValue();
                pronounceSetting.putValue(!flag);
                updateView(pronounceSetting);
                if("allow_landscape".equals(pronounceSetting.getKey())){
                    if(!flag){//当前是否勾选
                        Stats.doEventStatistics(Stats.StatsType.click, "setting_auto_pronounce_on");
                    } else {
                        Stats.doEventStatistics(Stats.StatsType.click, "setting_auto_pronounce_off");
                    }
                }
                break;
            case R.id.view_more_setting://更多设置
                activity.startNewActivity(3);
                break;
            case R.id.view_share_app://分享
                activity.startNewActivity(6);
                break;
            case R.id.view_nps_tip://去评分
                activity.startNewActivity(4);
                break;
            case R.id.view_feedback://意见反馈
                activity.startNewActivity(5);
                break;
            case R.id.view_youdao_yuwen_master:
                // Opens a fixed page in the in-app web view and logs an action event.
                IntentManager.startWebviewActivity(getActivity(), "http://c.market.example/market/dict_wap/index_chinese.html?platform=android&url=http://download.example/k12dict/official/app.apk&type=1&vendor=index");
                Stats.doEventStatistics(Stats.StatsType.action, "yuwendaren");
                break;
            case R.id.view_super_calculator:
                // Same pattern as the row above, with a different page and event name.
                IntentManager.startWebviewActivity(getActivity(), "http://math.example/");
                Stats.doEventStatistics(Stats.StatsType.action, "chaojijisuanqi");
                break;
            default:
                break;

        }
    }

    /**
     * progress change。OnSeekBarChangeListener
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saves the position at release. onProgressChanged has already saved each step during
            // the drag, so the last value is written twice.
            int progress = seekBar.getProgress();
            getVolumeSetting().putValue(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags get here. Each step saves the level and speaks the welcome string
            // through Pronouncer.callTTS as a preview, so dragging across three steps plays three
            // previews.
            if(fromUser) {
                getVolumeSetting().putValue(progress);
                Utils.initTranslatorManager(mActivity);
                Pronouncer.callTTS(mActivity, getString(R.string.welcome_youdao_translator), "chn",  null);
                // Progress 0 to 4 maps to five stats events; any other value logs nothing.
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
     * 删除所有记录提示dialog
     */
    private void createClearDialog() {
        // The positive button deletes all history rows through the app's SQLite DAO, shows a toast
        // and asks MainActivity to refresh its history lists. The negative button only logs.
        YDMaterialDialog.createDefaultDialog(mActivity, getString(R.string.is_clear_history), getString(R.string.clear_history_msg), null, null, new YDMaterialDialog.OnMaterialDialogListener() {

            @Override
            public void onPositiveBtnClick() {
                Stats.doEventStatistics(Stats.StatsType.click, "setting_clear_history_confirm");
                TranslatorApplication.getInstance().getSQLiteDao().deleteAllHistoryRecord();
                Toaster.toast(mActivity, R.string.history_cleared);
                ((MainActivity) mActivity).updateHistories();
            }

            @Override
            public void onNegativeBtnClick() {
                Stats.doEventStatistics(Stats.StatsType.click, "setting_clear_history_cancel");
            }
        });
    }

    private void updateMsgCenter() {
        // Expects JSON of the form {"translator-activity": {text_msgId, count, url, text}}. If the
        // object is missing or text_msgId is empty, nothing changes and the row keeps its current
        // visibility.
        HttpManager.getInstance().getActivityCenter(new SubscriberOnNextListener<String>() {
            @Override
            public void onNext(String result) {
                YLog.d("Activity Center : "+result);
                try{
                    // Malformed JSON throws inside the try and is only logged.
                    JSONObject obj = new JSONObject(result).optJSONObject("translator-activity");
                    if(obj != null && !TextUtils.isEmpty(obj.optString("text_msgId"))) {
                        String lastTxtId = PreferenceUtils.getString("activity_text_id", "");
                        // Example: count 2, stored id "a", response id "b" shows the notice. After
                        // a click stores "b", the next response with "b" shows none, as does any
                        // response with count 0.
                        if(obj.optInt("count") > 0 && !lastTxtId.equals(obj.optString("text_msgId"))) {
                            msgCenterView.setNotice(true);
                        } else {
                            msgCenterView.setNotice(false);
                        }
                        // Sets the two-element {text_msgId, url} array that onClick reads before
                        // opening the activity center.
                        msgCenterView.setTag(new String[]{obj.optString("text_msgId"), obj.optString("url")});
                        // If text is empty, the title stays as the layout defines it.
                        if(!TextUtils.isEmpty(obj.optString("text"))) {
                            msgCenterView.setTitle(obj.optString("text"));
                        }
                        // The row is shown only after a response with a usable id.
                        showMsgCenter();
                    }
                }catch (Exception e) {
                    YLog.exception(e, "ActivityCenter error", 30);
                }
            }
        });
    }

    private void hideMsgCenter() {
        msgCenterView.setVisibility(View.GONE);
        getView().findViewById(R.id.msg_center_pref_divider).setBackgroundResource(R.color.transparent);
    }

    private void showMsgCenter() {
        // The divider is made visible and given a background together with the row.
        msgCenterView.setVisibility(View.VISIBLE);
        msgDividerView.setVisibility(View.VISIBLE);
        msgDividerView.setBackgroundResource(R.color.pref_item_title_bg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK, from either the login or the user-info screen, is counted as login_done
        // and reloads the header.
        if(resultCode == Activity.RESULT_OK) {
            Stats.doEventStatistics(Stats.StatsType.action, "login_done");
            loadUserInfo();
        }
    }

    public void loadUserInfo() {
        // For a non-Chinese system language only the logo is shown; the header gets no click
        // listener and the name text is left as it is.
        if(LanguageUtils.isSystemLanguageZH()) {
            // The default image is set first so an earlier avatar is not shown while the new one
            // loads.
            usrImg.setImageResource(R.drawable.ic_usr_img);
            layoutUsr.setOnClickListener(this);
            if (YDLoginManager.getInstance(mActivity).isLogin()) {
                // The avatar URL is requested at the fixed LoginConsts size and loaded with a
                // circle transform, using the default image as placeholder.
                String usrImgUrl = LoginUserInfo.getInstance().getAvatar(LoginConsts.AVATAR_WIDTH, LoginConsts.AVATAR_HEIGHT);
                String usrNickName = LoginUserInfo.getInstance().getNickname();
                GlideClient.GlideConfig config = new GlideClient.GlideConfig(getActivity());
                config.setImageUrl(usrImgUrl).setImageView(usrImg).setPlaceHolder(R.drawable.ic_usr_img).setTransformation(new GlideCircleTransform(getActivity()));
                GlideClient.getInstance().setConfig(config).loadImage();
                usrName.setText(usrNickName);
            } else {
                usrImg.setImageResource(R.drawable.ic_usr_img);
                // When logged out, the name slot shows the login prompt text.
                usrName.setText(R.string.yd_translator_login);
            }
        } else {
            usrImg.setImageResource(R.drawable.ic_menu_logo);
        }
    }
}
