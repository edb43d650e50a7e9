/*
 * Runs the home translation screen: text typed into the input box drives a prefix-filtered history
 * dropdown or local-dictionary suggestions, plus a delayed real-time preview request, while
 * submitting the text hands it to the result view and resizes the input area around it. The text
 * watcher is the hub. Each keystroke reloads history from the database, re-lays out the input row,
 * may start one real-time request and refills the shared list that backs the dropdown adapter.
 * Programmatic text changes first set the isHideRealTrans flag so that the resulting watcher pass
 * skips the real-time preview. Lifecycle callbacks stop audio and, when the language pair has
 * changed since it was last saved, re-run the translation; startup also fires remote questionnaire
 * and promotional-logo requests.
 */
package com.youdao.translator.fragments;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.youdao.TranslatorApplication;
import com.youdao.animation.YDAnimation;
import com.nineoldandroids.animation.Animator;
import com.youdao.dict.model.LocalDictSuggest;
import com.youdao.dict.queryserver.QueryServerManager;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.adapter.HistoryAdapter;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.common.glide.GlideClient;
import com.youdao.translator.common.http.retrofit.HttpManager;
import com.youdao.translator.common.http.retrofit.subscribers.BaseTranslateSubscriber;
import com.youdao.translator.common.http.updator.SoftwareUpdater;
import com.youdao.translator.common.utils.AudioPlayer;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.common.utils.ViewUtils;
import com.youdao.translator.common.utils.YDFileUtils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.data.ActivityInfo;
import com.youdao.translator.data.HistoryPair;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.QuestionnaireInfo;
import com.youdao.translator.data.TranslateAResult;
import com.youdao.translator.data.TranslatorShareInfo;
import com.youdao.translator.fragments.base.BaseFragment;
import com.youdao.translator.listeners.SubscriberOnNextListener;
import com.youdao.translator.service.ClipboardWatcher;
import com.youdao.translator.service.QuickTranslateService;
import com.youdao.translator.view.MainObservableScrollView;
import com.youdao.translator.view.NoticeView;
import com.youdao.translator.view.TrumpetSoundView;
import com.daimajia.androidanimations.library.fading_entrances.FadeInUpAnimator;
import com.youdao.translator.view.anim.ScaleAnimator;
import com.youdao.translator.view.trans.TransResultView;
import com.youdao.ydvoicetranslator.constant.LanguageData;
import com.youdao.ydvoicetranslator.model.LanguageAbbrModel;
import com.youdao.ydvoicetranslator.view.FloatStateTextButton;
import com.youdao.ydvoicetranslator.view.RecordingView;
import com.youdao.ydvoicetranslator.view.anim.YDVoiceZoomInAnimator;
import com.youdao.ydvoicetranslator.view.anim.YDVoiceZoomOutAnimator;
import com.youdao.yjson.YJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements
        View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        TextView.OnEditorActionListener, FloatStateTextButton.OnRecResultListener {

    private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Values stored in showListType to record whether the dropdown shows history or suggestions;
     * long-press deletion and the click stats depend on it.
     */
    private static int SHOW_HISTORY = 0;
    private static int SHOW_SUGGEST = 1;

    @ViewId(R.id.list_drop_down_history)
    private ListView mHistoryList = null;//输入框下方的历史记录
    @ViewId(R.id.trans_input_clear)
    private ImageView mClearButton = null;//清空输入按钮
    @ViewId(R.id.edit_trans_input)
    private EditText mAutoText;
    private HistoryAdapter mHistoryAdapter = null;
    /**
     * Backing list shared by reference with the HistoryAdapter built in initHistoryList, so every
     * refill must mutate it in place (clear/addAll) rather than replace it, or the adapter would
     * keep showing the old list.
     */
    private List<HistoryPair> mHistories = new ArrayList<HistoryPair>();
    @ViewId(R.id.im_trans_input_voice)
    private TrumpetSoundView transInputVoiceView;
    @ViewId(R.id.view_trans_bg)
    private View transBgView;
    @ViewId(R.id.tview_result)
    private TransResultView resultView;
    @ViewId(R.id.sc_edit_trans)
    private ScrollView editTransSView;
    @ViewId(R.id.im_trans_go)
    private ImageView transView;
    @ViewId(R.id.view_divider)
    private View dividerView;
    @ViewId(R.id.lv_real_time_trans)
    private LinearLayout realTimeTransLayout;
    @ViewId(R.id.tv_real_trans)
    private TextView realTransView;
    @ViewId(R.id.im_real_time_voice)
    private TrumpetSoundView realTimeVoiceView;
    @ViewId(R.id.home_logo)
    private ImageView logoImageView;
    @ViewId(R.id.home_title_bubble)
    private TextView logoTitle;
    @ViewId(R.id.view_notice)
    private NoticeView noticeView;
    @ViewId(R.id.trans_result_scroll_view)
    private MainObservableScrollView scrollView;
    @ViewId(R.id.trans_entrance_layout)
    private RelativeLayout transEntranceLayout;
    @ViewId(R.id.im_real_voice)
    private ImageView realVoiceView;
    @ViewId(R.id.btn_voice_input)
    private FloatStateTextButton voiceInputButton;
    @ViewId(R.id.view_recording_input)
    private RecordingView voiceRecordingView;
    @ViewId(R.id.sv_real_trans)
    private ScrollView realTransScrollView;

    /**
     * Assigned nowhere in this class.
     */
    private boolean hasUsedNewFeature = false;
    private int showListType = SHOW_HISTORY;
    /**
     * True while a real-time request is scheduled or in flight; further keystrokes in that window
     * start no new request.
     */
    private boolean isRealTranslating = false;
    /**
     * Set just before code writes text into the input box so that the watcher pass it triggers
     * skips the real-time preview; clearRealTrans resets it, so it suppresses exactly one change.
     */
    private boolean isHideRealTrans = false;
    private final Handler mHandler = new Handler();
    //判断语种，如果互相变了就刷新一下结果显示。
    private String lastLangFrom;
    private String lastLangTo;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * 重置输入框的状态
     */
    private void resetInputView() {
        // Restores the input row to its fixed 160dp height and scrolls the page to the top,
        // undoing any enlargement made by adjustInputView.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) transEntranceLayout.getLayoutParams();
        layoutParams.height = Utils.dip2px(getContext(), 160);
        transEntranceLayout.setLayoutParams(layoutParams);
        transEntranceLayout.postInvalidate();
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {

        // The translation background is sized before the history list is built, so both are ready
        // before any input arrives.
        setTransBgHeight();
        initHistoryList();

        checkSDCard();//检查SD卡
        startClipboardQuery();//启动剪切板查询
        startQuickTranslate();
        checkUpdate();
        //小问卷调查
        showQuestionnaire();
        //设置logo图片切换
        showActivity();
        // Records the starting language pair so the first onResume does not see a change and
        // re-translate.
        saveLanguageDirection();
        // Press-to-talk input: the recognised text comes back to onRecSuccess.
        voiceInputButton.initParams(LanguageSelectData.getTransLangFrom(),
                LanguageSelectData.getInstance().getLangAbbr(LanguageSelectData.getTransLangTo()),
                voiceRecordingView, this);
    }

    /**
     * 保存语种，方便恢复切换语种后界面的正确性
     */
    public void saveLanguageDirection() {
        lastLangFrom = LanguageSelectData.getTransLangFrom();
        lastLangTo = LanguageSelectData.getTransLangTo();
    }

    @Override
    protected void setListeners() {
        transInputVoiceView.setOnClickListener(mNormalClickListener);
        realTimeVoiceView.setOnClickListener(mNormalClickListener);
        mClearButton.setOnClickListener(mNormalClickListener);
        transView.setOnClickListener(mNormalClickListener);
        realVoiceView.setOnClickListener(mNormalClickListener);

        mAutoText.setOnClickListener(mNormalClickListener);
        mAutoText.setOnFocusChangeListener(mInputFocusChangeListener);
        mAutoText.addTextChangedListener(mInputTextWatcher);
        mAutoText.setOnEditorActionListener(this);
        mHistoryList.setOnTouchListener(this);//软键盘收起
        mHistoryList.setOnItemClickListener(this);
        mHistoryList.setOnItemLongClickListener(this);
    }

    private View.OnClickListener mNormalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit_trans_input:
                    // Tapping the input reopens the dropdown only when the adapter already has
                    // rows, then refreshes it.
                    if (mHistoryAdapter.getCount() > 0) {
                        fadeInHistoryView();
                    }
                    mHistoryAdapter.update();
                    break;
                case R.id.im_trans_input_voice:
                    Stats.doEventStatistics(Stats.StatsType.click, "edit_voice");
                    transInputVoiceView.setVoiceInfo(mAutoText.getText().toString(), true);
                    transInputVoiceView.performDefaultClickListener();
                    break;
                case R.id.trans_input_clear:
                    Stats.doEventStatistics(Stats.StatsType.click, "edit_clear_button");
                    // Posted layout work runs after the clear below, sees empty text and so resets
                    // the input height.
                    autoFitResult();
                    // First tap on a non-empty box clears it and keeps the keyboard open; a tap on
                    // an already empty box hides the clear button, divider, dropdown and keyboard
                    // instead.
                    if (!TextUtils.isEmpty(mAutoText.getText().toString())) {
                        mAutoText.getText().clear();
                        mAutoText.setHint(R.string.trans_input_hint);
                        Utils.inputMethodToggle(mActivity, mAutoText, true);
                        AudioPlayer.getInstance().cancel();
                    } else {
                        mClearButton.setVisibility(View.INVISIBLE);
                        dividerView.setVisibility(View.GONE);
                        hideHistories();
                        //强制隐藏输入法
                        Utils.inputMethodToggle(mActivity, mAutoText, false);
                    }
                    break;
                case R.id.im_real_time_voice:
                    Stats.doEventStatistics(Stats.StatsType.click, "real_time_voice");
                    realTimeVoiceView.setVoiceInfo(realTransView.getText().toString(), false);
                    realTimeVoiceView.performDefaultClickListener();
                    break;
                case R.id.im_trans_go:
                    Stats.doEventStatistics("trans", "trans_button", "button");
                    transResult();
                    break;
                case R.id.im_real_voice:
                    Stats.doTextEventStatistics("newvoice_start_click_home");
                    startRealVoiceActivity();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onLoading() {
        showLoadingDialog();
    }

    @Override
    public void onDismiss() {
        dismissLoadingDialog();
    }

    @Override
    public void doStats(Map<String, String> map) {
        Stats.doEventStatistics(map);
    }

    /**
     * Recognised speech is treated like submitted text: isHideRealTrans is set before setText so
     * the watcher skips the real-time preview, then the text is translated at once.
     */
    @Override
    public void onRecSuccess(String reg) {
        isHideRealTrans = true;
        mAutoText.setText(reg);
        scrollView.scrollTo(0, 0);
        transResult();
    }

    private void setTransBgHeight() {
        // Background height is the screen height minus 264dp and the status bar; e.g. a 1920px
        // screen at density 3 with a 72px status bar gives 1920 - 792 - 72 = 1056px.
        int height = Env.agent().screenHeight() -
                Utils.dip2px(mActivity, 264) -
                Utils.getStatusBarHeight(mActivity);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) transBgView.getLayoutParams();
        params.height = height;
        transBgView.setLayoutParams(params);
    }

    public void startRealVoiceActivity() {
        IntentManager.startRealVoiceActivity(mActivity, realVoiceView);
    }

    /**
     * 翻译结果
     */
    public void transResult() {
        // Any playing audio stops before the input is checked, so even a blank submit silences
        // playback.
        stopPlaying();
        String query = mAutoText.getText().toString();
        if (query == null || query.trim().length() == 0) {
            return;
        }
        // Whitespace-only input is ignored and surrounding spaces are dropped before the query
        // reaches the result view.
        transResult(query.trim());
    }

    private void autoFitResult() {
        // Line spacing is widened before measuring; the check is posted so it reads the input
        // height after the next layout pass.
        mAutoText.setLineSpacing(0, 1.5f);
        mAutoText.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) transEntranceLayout.getLayoutParams();
                int oriHeight = transEntranceLayout.getPaddingTop();
                // Input taller than 144dp (432px at density 3) with text present enlarges the row;
                // otherwise the row returns to its default size.
                if (mAutoText.getHeight() > Utils.dip2px(getContext(), 144) && !TextUtils.isEmpty(mAutoText.getText())) {
                    adjustInputView(params, oriHeight);
                } else {
                    resetInputView();
                }
            }
        });

    }

    /**
     * 当文本超过一行时需要调整页面高度
     *
     * @param params    布局参数
     * @param oriHeight 原来的高度
     */
    private void adjustInputView(final RelativeLayout.LayoutParams params, int oriHeight) {
        int space = Utils.dip2px(getContext(), 12);
        // New row height is the input height plus the row's top padding, the input's own top
        // padding and a 12dp gap; e.g. 500 + 30 + 20 + 36 = 586px at density 3.
        params.height = mAutoText.getHeight() + oriHeight + mAutoText.getPaddingTop() + space;
        transEntranceLayout.setLayoutParams(params);
        transEntranceLayout.postInvalidate();
        final int screenHeight = Env.agent().screenHeight();
        final int[] location = new int[2];
        transEntranceLayout.getLocationOnScreen(location);
        //View超出屏幕一半的高度
        if (location[1] + params.height > screenHeight / 2) {
            transEntranceLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                    scrollView.smoothScrollBy(0, location[1] + params.height - screenHeight / 2);
                }
            }, 300);
        }
    }

    private void transResult(String query) {
        //显示分享功能
        ViewUtils.showShareDialog(mActivity, ViewUtils.NotifyType.text_translate);

        //强制隐藏输入法
        Utils.checkSoftInput(mActivity);
        //失去焦点
        mAutoText.clearFocus();
        if (mHistoryList != null) {
            ViewUtils.fadeOutView(300, mHistoryList);
        }
        // The translate button becomes INVISIBLE here, which the real-time response handler reads
        // as "already submitted" and so drops a late preview.
        setTransBgHeight();
        setRealTransVisibility(View.GONE);//隐藏实时翻译
        transView.setVisibility(View.INVISIBLE);
        dividerView.setVisibility(View.GONE);
        transBgView.setVisibility(View.VISIBLE);
        resultView.setVisibility(View.VISIBLE);
        resultView.setUserInput(query, this);
        // Runs last so the row is measured with the result shown and the text set.
        autoFitResult();
    }

    private void fadeInHistoryView() {
        // The visibility guard keeps repeated calls from replaying the fade-in on a list that is
        // already showing.
        if (mHistoryList.getVisibility() != View.VISIBLE) {
            mHistoryList.setVisibility(View.VISIBLE);
            YDAnimation.builder(FadeInUpAnimator.class).duration(300).playOn(mHistoryList);
        }
    }

    /**
     * Fills the box with the given text and translates it. setText runs the watcher, which refills
     * the list, so the list is emptied only afterwards to leave the dropdown blank.
     */
    public void transSelectedWords(String query) {
        isHideRealTrans = true;
        mAutoText.setText(query);
        mAutoText.setSelection(query.length());
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
        mHistories.clear();
        mHistoryAdapter.updateAll();
        transResult(query);
    }

    /**
     * Like transSelectedWords but without translating: focuses the box and opens the keyboard
     * after 500ms instead.
     */
    public void setEditText(final String query) {
        isHideRealTrans = true;
        mAutoText.setText(query);
        mAutoText.setSelection(query.length());
        mAutoText.setFocusable(true);
        mAutoText.requestFocus();
        mAutoText.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.inputMethodToggle(mActivity, mAutoText, true);
            }
        }, 500);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
        mHistories.clear();
        mHistoryAdapter.updateAll();
    }

    /**
     * Returns true only when the dropdown was visible and got hidden, letting a caller know the
     * event was handled.
     */
    public boolean hideHistories() {
        if (mHistoryList != null && mHistoryList.getVisibility() == View.VISIBLE) {
            mAutoText.clearFocus();
            ViewUtils.fadeOutView(300, mHistoryList);
            return true;
        }
        return false;
    }

    /**
     * 显示临时问卷调查的界面 显示逻辑
     */
    private void showQuestionnaire() {

        HttpManager.getInstance().getQuestionnaire(new SubscriberOnNextListener<QuestionnaireInfo>() {
            @Override
            public void onNext(QuestionnaireInfo questionnaireInfo) {
                // The questionnaire is shown when the server marks it shown and either the user
                // never closed it or the URL differs from the stored one. Showing it resets the
                // closed flag and stores the URL so the next check compares against it.
                if (questionnaireInfo != null && questionnaireInfo.isShow()) {
                    boolean isClosed = PreferenceUtils.getBoolean("questionnaire_closed", false);
                    String oldUrl = PreferenceUtils.getString("questionnaire_url", "");
                    if (!isClosed || (isClosed && !oldUrl.equals(questionnaireInfo.getUrl()))) {
                        noticeView.showNotice(questionnaireInfo.getTitle(), questionnaireInfo.getUrl());
                        PreferenceUtils.putBoolean("questionnaire_closed", false);
                        PreferenceUtils.putString("questionnaire_url", questionnaireInfo.getUrl());
                    }
                }
            }
        });
    }

    /**
     * 根据点击的活动info跳转 咨询webview
     */
    private void startWebviewActivty(ActivityInfo info) {
        Stats.doEventStatistics(Stats.StatsType.click, "parrot");
        // Stores the clicked id so the title bubble stays hidden on later updates and in onResume.
        PreferenceUtils.putString("activity_clicked_id", info.getId());
        Stats.doEventStatistics("trans", "push_recommendation_parrot", "action", info.getUrl());
        TranslatorShareInfo shareInfo = new TranslatorShareInfo();
        shareInfo.setTitle(info.getTitle());
        IntentManager.startWebviewActivity(mActivity, info.getUrl(), 1, info.getTitle(), shareInfo);
    }

    /**
     * 显示活动的webview
     */
    private void showActivity() {
        // Promotions are fetched only when the system language is Chinese.
        if (!LanguageUtils.isSystemLanguageZH()) {
            return;
        }
        HttpManager.getInstance().showActivity(new SubscriberOnNextListener<String>() {
            @Override
            public void onNext(String result) {
                List<ActivityInfo> activityInfos = parseActivities(result);
                if (activityInfos == null || activityInfos.size() == 0) {
                    return;
                }
                // Only the first card is considered, and only when it reports itself active.
                if (activityInfos.get(0).isActive()) {
                    updateActivityView(activityInfos.get(0));
                }
            }
        });
    }

    /**
     * 解析活动
     */
    private List parseActivities(String retSrc) {
        YLog.d("Activity Result: " + retSrc);
        try {
            if (TextUtils.isEmpty(retSrc)) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(retSrc);
            // A response without a "cards" array ends in the catch block and returns null, just
            // like empty or unparsable input.
            JSONArray result = jsonObject.optJSONArray("cards");
            if (result.length() != 0) {
                return YJson.getList(result.toString(), ActivityInfo[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 更新活动界面
     */
    private void updateActivityView(final ActivityInfo info) {
        // The first image URL replaces the logo, with the app icon as placeholder while it loads.
        if (info.getImgUrl() != null && !TextUtils.isEmpty(info.getImgUrl()[0])) {
            GlideClient.GlideConfig config = new GlideClient.GlideConfig(mActivity);
            config.setImageUrl(info.getImgUrl()[0])
                    .setImageView(logoImageView)
                    .setPlaceHolder(R.drawable.ic_logo_app);
            GlideClient.getInstance().setConfig(config).loadImage();
        }
        if (!TextUtils.isEmpty(info.getUrl())) {
            // The id is kept as the logo's tag so onResume can compare it with the stored clicked
            // id.
            logoImageView.setTag(info.getId());
            logoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Stats.doEventStatistics(Stats.StatsType.action, "push_recommendation_parrot");
                    startWebviewActivty(info);
                }
            });
            // A promotion already opened once keeps its title bubble hidden; otherwise the bubble
            // shows the title and is animated.
            if (info.getId().equals(PreferenceUtils.getString("activity_clicked_id", ""))) {
                logoTitle.setVisibility(View.GONE);
            } else {
                logoTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stats.doEventStatistics(Stats.StatsType.action, "push_recommendation_title");
                        startWebviewActivty(info);
                    }
                });
                logoTitle.setText(info.getTitle());
                logoTitle.setVisibility(View.VISIBLE);
                //设置缩放动画的中心点
                ScaleAnimator.PIVOT_X = Utils.dip2px(mActivity, 160);
                ScaleAnimator.PIVOT_Y = Utils.dip2px(mActivity, 40);
                YDAnimation.builder(ScaleAnimator.class)
                        .duration(400)
                        .interpolate(new Interpolator() {
                            @Override
                            public float getInterpolation(float input) {
                                return 0;
                            }
                        }).playOn(logoTitle);
            }
        }
    }

    /**
     * 检查SDCard
     */
    private void checkSDCard() {
        if (!YDFileUtils.isSDCardExist()) {
            Toaster.toast(mActivity, R.string.sdcard_exits);
        }
    }

    /**
     * 新版更新检测
     */
    private void checkUpdate() {
        if (!"googleplay".equals("baidu") &&
                NetworkUtils.isNetworkAvailable()) {
            Stats.doEventStatistics(Stats.StatsType.action, "auto_update");
            SoftwareUpdater updator = new SoftwareUpdater(mActivity);
            updator.tryToUpdate(mActivity, mHandler, false);
        }
    }

    /**
     * 按设置决定是否启动剪切板查询
     */
    private void startClipboardQuery() {
        if (PreferenceSetting.getInstance().isClipboardWatcherNeedStart()) {
            ClipboardWatcher.startWatch(mActivity);
        }
    }

    private void startQuickTranslate() {
        if (PreferenceSetting.getInstance().isQuickWordQueryStart()) {
            QuickTranslateService.startService(mActivity);
        }
    }

    /**
     * 是否支持即时搜索（只支持中英互译、自动-自动 互译）
     */
    private boolean supportSuggest() {
        String from = LanguageSelectData.getTransLangFrom();
        String to = LanguageSelectData.getTransLangTo();
        String auto = getString(R.string.auto_check);
        String chinese = getString(R.string.chinese);
        String english = getString(R.string.english);

        return (from.equals(auto) && to.equals(auto))
                || (from.equals(chinese) && to.equals(english))
                || (from.equals(english) && to.equals(chinese));
    }

    /**
     * 显示历史记录列表
     */
    private void showHistory(CharSequence seq) {
        showListType = SHOW_HISTORY;
        // The history is narrowed to entries starting with the typed text. An empty result hides
        // the dropdown.
        List<HistoryPair> filtered = new ArrayList<HistoryPair>(filter(mHistories, seq.toString()));
        mHistories.clear();
        mHistories.addAll(filtered);
        mHistoryAdapter.updateAll();
        if (mHistoryAdapter.getCount() == 0) {
            ViewUtils.fadeOutView(300, mHistoryList);
        } else {
            fadeInHistoryView();
        }
    }

    private void showSuggest(CharSequence seq) {
        showListType = SHOW_SUGGEST;
        //查询本地词典的联想词
        LocalDictSuggest[] suggests = QueryServerManager.queryLocalSuggest(seq.toString());
        // The earlier row count decides the fade: hide only when rows went from some to none, show
        // only when they went from none to some, so typing within a non-empty list causes no
        // flicker.
        int oriLen = mHistories.size();
        mHistories.clear();
        if (suggests != null) {
            for (LocalDictSuggest suggest : suggests) {
                //过滤释义为空的数据
                if (!TextUtils.isEmpty(suggest.definition)) {
                    mHistories.add(new HistoryPair(suggest.word, suggest.definition));
                }
            }
        }
        mHistoryAdapter.updateAll();

        if (mHistoryAdapter.getCount() == 0 && oriLen != 0) {
            ViewUtils.fadeOutView(300, mHistoryList);
        } else if (mHistoryAdapter.getCount() != 0 && oriLen == 0) {
            fadeInHistoryView();
        }
    }

    /**
     * 设置实时翻译及分割线的可见性
     */
    private void setRealTransVisibility(int visibility) {
        dividerView.setVisibility(visibility);
        realTimeTransLayout.setVisibility(visibility);
    }

    private void clearRealTrans() {
        setRealTransVisibility(View.GONE);
        realTransView.setText("");
        isHideRealTrans = false;
    }

    private void showRealTimeResult(String result) {
        YLog.d("real trans result : " + result);
        // A response arriving after the box was emptied is dropped; the scroll is posted so it
        // runs once the new text is laid out, keeping the latest line in view.
        if (TextUtils.isEmpty(result) || TextUtils.isEmpty(mAutoText.getText().toString())) {
            return;
        }
        dividerView.setVisibility(View.VISIBLE);
        setRealTransVisibility(View.VISIBLE);
        realTransView.setText(result);
        realTransScrollView.post(new Runnable() {
            @Override
            public void run() {
                realTransScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void checkRealTransDividerShow() {
        // The divider appears only when real-time translation is enabled in settings and the
        // current language pair is supported.
        if (PreferenceSetting.getInstance().isRealTimeTrans() && LanguageUtils.isYDServiceSupport()) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            hideRealTrans();
        }
    }

    private void checkRealTrans() {
        if (!PreferenceSetting.getInstance().isRealTimeTrans() || !LanguageUtils.isYDServiceSupport()) {
            hideRealTrans();
        }
    }

    private void hideRealTrans() {
        dividerView.setVisibility(View.GONE);
        setRealTransVisibility(View.GONE);
    }

    /**
     * 实时翻译的前置检查，是否可显示，是否要关闭
     *
     * @return true 表示不进行实时翻译
     */
    private boolean preCheckRealTrans(CharSequence keyWords) {
        // Returns true when no request should be sent. Offline, a non-empty input shows an
        // "unavailable" message in place of a result when the pair is supported. Online, a setting
        // turned off, empty text, an unsupported pair or the one-shot isHideRealTrans flag clears
        // the preview.
        if (!NetworkUtils.isNetworkAvailable(mActivity)) {
            if (TextUtils.isEmpty(keyWords)) {
                clearRealTrans();
            } else {
                if (LanguageUtils.isYDServiceSupport()) {
                    setRealTransVisibility(View.VISIBLE);
                    realTransView.setText(R.string.network_real_trans_unavailable);
                }
            }
            return true;
        } else if (!PreferenceSetting.getInstance().isRealTimeTrans()
                || TextUtils.isEmpty(keyWords)
                || !LanguageUtils.isYDServiceSupport() || isHideRealTrans) {
            clearRealTrans();
            return true;
        }

        return false;
    }

    private void showRealTrans(CharSequence keyWords) {
        final String text = keyWords.toString();
        YLog.d("keyWords : " + text);
        // The text is captured now and sent after 400ms. Keystrokes made while a request is
        // pending are not queued, so the preview can lag behind the latest text.
        if (!preCheckRealTrans(text) && !isRealTranslating) {
            isRealTranslating = true;
            realTransView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    YLog.d("showRealTrans : " + text);
                    HttpManager.getInstance().requestTranslateA(new BaseTranslateSubscriber(new SubscriberOnNextListener<TranslateAResult>() {
                        @Override
                        public void onNext(TranslateAResult t) {
                            // The flag is released on both success and error so the next keystroke
                            // can request again.
                            isRealTranslating = false;
                            // The result is shown only while the translate button is visible, i.e.
                            // the text has not been submitted yet.
                            if (transView.getVisibility() == View.VISIBLE) {
                                showRealTimeResult(t.getTranslateResult());
                            }
                        }
                    }, text) {
                        @Override
                        public void onError(Throwable e) {
                            isRealTranslating = false;
                            setRealTransVisibility(View.GONE);
                        }
                    }, text, "realtime");
                }
            }, 400);
        }
    }

    /**
     * 根据输入内容调整输入框的布局和按钮显示
     */
    public void autoFitInput(BaseActivity activity) {
        // Stores the given activity because this method is public and its later steps read
        // mActivity.
        mActivity = activity;
        int len = mAutoText.getText().length();
        //设置左margin
        int mL = Utils.dip2px(mActivity, 13);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editTransSView.getLayoutParams();
        // With text present, the clear and translate buttons show, and the speaker button shows
        // only for a source language with speech support. Without it, the left margin is 13dp so
        // the text does not sit against the edge.
        if (len > 0) {
            mClearButton.setVisibility(View.VISIBLE);//显示清除按钮
            checkRealTransDividerShow();
            //假如这个语种支持语音输入的话，就显示按钮；
            if (LanguageUtils.isTTSServiceContains(LanguageSelectData.getTransLangFrom())) {
                params.setMargins(0, 0, 0, 0);
                transInputVoiceView.setVisibility(View.VISIBLE);
            } else {
                params.setMargins(mL, 0, 0, 0);
                transInputVoiceView.setVisibility(View.GONE);
            }
            transView.setVisibility(View.VISIBLE);
        } else if (len == 0) {
            params.setMargins(mL, 0, 0, 0);
            transInputVoiceView.setVisibility(View.GONE);
            transBgView.setVisibility(View.GONE);
            resultView.setVisibility(View.GONE);
            transView.setVisibility(View.GONE);
        }

        editTransSView.setLayoutParams(params);
        checkRealVoice();
    }

    private View.OnFocusChangeListener mInputFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focusing the box undoes the 1.5 spacing and enlarged height set by autoFitResult so
            // editing starts from the compact layout.
            if (hasFocus) {
                mAutoText.setLineSpacing(0, 1f);
                resetInputView();
            }
        }
    };

    private TextWatcher mInputTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change in this order: layout, posted height reset, full history
            // reload, real-time check, then either history (empty input or unsupported pair) or
            // dictionary suggestions.
            autoFitInput(mActivity);
            mAutoText.post(new Runnable() {
                @Override
                public void run() {
                    resetInputView();
                }
            });
            loadHistoryFromDb();
            showRealTrans(s);
            if (TextUtils.isEmpty(s) || !supportSuggest()) {
                showHistory(s);
            } else {
                //展示suggest词条;
                showSuggest(s);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    //初始化历史记录列表
    public void initHistoryList() {
        loadHistoryFromDb();
        // The adapter wraps mHistories itself, which is why the rest of the class mutates that
        // list in place.
        mHistoryAdapter = new HistoryAdapter(mActivity.getLayoutInflater(), mHistories);
        mHistoryList.setAdapter(mHistoryAdapter);
        // The list starts hidden and appears only on input or a tap.
        ViewUtils.fadeOutView(300, mHistoryList);
    }

    /**
     * 从数据库获取历史翻译记录
     */
    private void loadHistoryFromDb() {
        // Replaces the list contents with every stored record; the shared instance is kept so the
        // adapter stays attached.
        List<HistoryPair> temp = TranslatorApplication.getInstance().getSQLiteDao().getAllHistoryRecords();
        if (mHistories == null) {
            mHistories = new ArrayList<HistoryPair>();
        } else {
            mHistories.clear();
        }
        if (temp != null && temp.size() > 0) {
            mHistories.addAll(temp);
        }
    }

    /**
     * True after the fragment has been reported visible, so a hide stops audio only once after a
     * visible period.
     */
    private boolean hasInited = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            hasInited = true;
            stopPlaying();
        } else {
            if (hasInited) {
                hasInited = false;
                stopPlaying();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void stopPlaying() {
        // Each target is null-checked because visibility hints can arrive before or after the
        // views exist.
        if (mActivity != null) {
            mActivity.stopLastSoundPlaying();
        }
        if (transInputVoiceView != null) {
            transInputVoiceView.stopPlaying();
        }
        if (realTimeVoiceView != null) {
            realTimeVoiceView.stopPlaying();
        }
        if (resultView != null) {
            resultView.stopPlaying();
        }
    }

    //删除一条记录
    private void delete(int pos) {
        // Position indexes the current list. deleteHistory reloads the full history from the
        // database, so after a deletion the dropdown shows all records, no longer the filtered
        // ones.
        if (mHistories.size() > pos) {
            deleteHistory(mHistories.get(pos).getOrigin(), mHistories.get(pos).getTrans());
            mHistoryAdapter.notifyDataSetChanged();
        }
        if (mHistories.size() == 0) {
            ViewUtils.fadeOutView(300, mHistoryList);
        }
    }

    //删除所选择的记录
    private void deleteItems(List<HistoryPair> selectList) {
        //两个都相等
        if (mHistories.size() == selectList.size()) {
            for (int i = 0; i < mHistories.size(); i++) {
                deleteHistory(mHistories.get(i).getOrigin(), mHistories.get(i).getTrans());
            }
            mHistories.clear();
        } else {
            for (HistoryPair pair : selectList) {
                deleteHistory(pair.getOrigin(), pair.getTrans());
                for (int i = 0; i < mHistories.size(); i++) {
                    if (mHistories.get(i).getOrigin().equals(pair.getOrigin()) &&
                            mHistories.get(i).getTrans().equals(pair.getTrans())) {
                        mHistories.remove(i);
                        break;
                    }
                }
            }
        }
        mHistoryAdapter.notifyDataSetChanged();
        if (mHistories.size() == 0) {
            ViewUtils.fadeOutView(300, mHistoryList);
        }
    }

    /**
     * Case-sensitive prefix match on the original text; a null or empty query returns the input
     * list itself, not a copy.
     */
    private List<HistoryPair> filter(List<HistoryPair> hp, String query) {
        List<HistoryPair> s = new ArrayList<HistoryPair>();
        if (query == null || query.length() == 0) {
            return hp;
        }
        for (HistoryPair pair : hp) {
            if (pair.getOrigin().startsWith(query)) {
                s.add(pair);
            }
        }
        return s;
    }

    //删除历史记录
    private void deleteHistory(String origin, String trans) {
        // Records with an empty origin are not deleted.
        if (!TextUtils.isEmpty(origin)) {
            TranslatorApplication.getInstance().getSQLiteDao().delHistoryRecord(origin, trans);
            loadHistoryFromDb(); //刷新列表
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //检查语种变化
        if (!LanguageSelectData.getTransLangFrom().equals(lastLangFrom) || !LanguageSelectData.getTransLangTo().equals(lastLangTo)) {
            transResult();
        }
        saveLanguageDirection();
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioPlayer.getInstance().cancel();
        //每次onresume判断一下，语音输入按钮的展示还是不展示
        checkRealVoice();
        voiceInputButton.updateLanguage(LanguageSelectData.getTransLangFrom(),
                LanguageSelectData.getInstance().getLangAbbr(LanguageSelectData.getTransLangTo()));

        // Hides the title bubble once its promotion has been opened, e.g. after returning from the
        // web page it launched.
        if (logoImageView.getTag() != null && logoImageView.getTag().equals(PreferenceUtils.getString("activity_clicked_id", ""))) {
            logoTitle.setVisibility(View.GONE);
        } else {
            YDAnimation.builder(ScaleAnimator.class);
        }
        //设置实时翻译是否显示
        checkRealTrans();
    }

    /**
     * 根据语种选择判断是否进行语音输入
     */
    public void checkRealVoice() {
        // A source language with no abbreviation model still gets the voice button when it is the
        // first selectable entry; any other unmodelled language hides it.
        LanguageAbbrModel currentModel = LanguageData.getInstance().getAbbrModel(LanguageSelectData
                .getTransLangFrom());
        if (currentModel == null) {//判断是否是auto
            if (LanguageSelectData.getTransLangFrom().equals(LanguageSelectData.SELECT_ARRAY[0])) {
                showVoiceView();
            } else {
                hideVoiceView();
            }
        } else {
            showVoiceView();
        }
    }

    private void showVoiceView() {
        // Shown after 500ms with a zoom-in, and only from GONE, so an already visible button is
        // not animated again.
        if (realVoiceView.getVisibility() == View.GONE) {
            realVoiceView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    realVoiceView.setVisibility(View.VISIBLE);
                    YDAnimation.builder(YDVoiceZoomInAnimator.class)
                            .duration(400)
                            .playOn(realVoiceView);
                }
            }, 500);
        }
    }

    private void hideVoiceView() {
        if (realVoiceView.getVisibility() == View.VISIBLE) {
            YDAnimation.builder(YDVoiceZoomOutAnimator.class)
                    .addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Visibility changes to GONE only when the zoom-out finishes, so the
                            // animation stays visible.
                            realVoiceView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .duration(200).playOn(realVoiceView);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == mHistoryList) {
            //强制隐藏输入法
            Utils.checkSoftInput(mActivity);
        }
        // Returns false so the list still scrolls and handles clicks after the keyboard is hidden.
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // Long-press deletion is offered only for history rows; returning true in every case
        // consumes the press so no item click follows.
        if (showListType != SHOW_SUGGEST) {
            View layout = LayoutInflater.from(view.getContext()).inflate(R.layout.view_popup_delete, null);
            final PopupWindow mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, (int) view.getContext().getResources().getDimension(R.dimen.popup_height), true);
            layout.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    delete(position);
                }
            });
            mPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(view.getContext(), android.R.color.transparent));
            mPopupWindow.setOutsideTouchable(true);
            // The popup is placed horizontally at half the screen width minus 100px and raised
            // above the row by its height plus 65px; e.g. a 1080px screen gives an x offset of
            // 440.
            mPopupWindow.showAsDropDown(view, Env.agent().screenWidth() / 2 - 100, -(view.getHeight() + 65));
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Stats.doEventStatistics(Stats.StatsType.action, showListType == SHOW_HISTORY ? "history_click" : "suggest_click");
        // Set before setText so the watcher pass it triggers skips the real-time preview, then the
        // tapped entry's original text is translated.
        isHideRealTrans = true;
        String query = mHistories.get(position).getOrigin();
        mAutoText.setText(query);
        mAutoText.setSelection(query.length());
        transResult(query);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent mEvent) {
        //键盘的完成键触发翻译
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Stats.doEventStatistics(Stats.StatsType.action, "trans_keyboard");
            transResult();
        }
        // Returns true for every editor action, so the keyboard's own handling never runs; only
        // the Done action translates.
        return true;
    }

    @Override
    public void onPause() {
        stopPlaying();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (resultView != null) {
            resultView.destroyNativeAd();
        }
        super.onDestroyView();
    }
}
