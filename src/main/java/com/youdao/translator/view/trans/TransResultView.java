/*
 * Shows the result of a text translation and lets the user act on it. setUserInput stores the raw
 * input and the loading-dialog listener, then query decides the route. It uses either the
 * dictionary API, the TranslateA request or the local TransEngine and dictionary. Network requests
 * run on new threads and post their UI work back through mHandler. The rendering methods then
 * toggle a fixed set of injected views: main text, phonetics, more-info block, clickable meaning
 * list, offline tips and a card column filled in staggered steps. The shown text in
 * mTransResultText and the userInput field are the state that copy, share, fullscreen, TTS and the
 * re-query popup read later.
 */
package com.youdao.translator.view.trans;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.TranslatorApplication;
import com.youdao.animation.YDAnimation;
import com.nineoldandroids.animation.Animator;
import com.youdao.dict.model.DictRequest;
import com.youdao.dict.model.DictResponse;
import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.dict.queryserver.QueryEventHandler;
import com.youdao.dict.queryserver.QueryServerManager;
import com.youdao.dict.queryserver.QueryService;
import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.R;
import com.youdao.translator.activity.FullScreenActivity;
import com.youdao.translator.activity.setting.OfflineDataDownloadActivity;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.common.pronouncer.Pronouncer;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.common.utils.ShareSDKManager;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.common.utils.HtmlStyleUtils;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.data.FanyiField;
import com.youdao.translator.data.HistoryPair;
import com.youdao.translator.data.HttpResponseData;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.TranslateAResult;
import com.youdao.translator.data.result.Cen21DictField;
import com.youdao.translator.data.result.CollinsDictField;
import com.youdao.translator.data.result.DictField;
import com.youdao.translator.data.result.NetTransField;
import com.youdao.translator.data.result.RefSentenceField;
import com.youdao.translator.listeners.OnLoadingViewListener;
import com.youdao.translator.view.TrumpetSoundView;
import com.daimajia.androidanimations.library.fading_entrances.FadeInUpAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 翻译结果的View
 */
public class TransResultView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = TransResultView.class.getSimpleName();
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the view. Every worker thread in this class hands its UI changes to it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Stays null until setUserInput runs. The query paths call showLoadingDialog and
     * dismissLoadingDialog on it without a null check, so it must be supplied before any query
     * starts, including the re-query from the online link.
     */
    private OnLoadingViewListener mLoadingViewListener = null;

    /**
     * Kept as entered, without filterSpecChar. It feeds language detection for offline tips, the
     * offline translation path and the share text.
     */
    private String userInput;


    @ViewId(R.id.trans_result_text) private TextView mTransResultText;
    @ViewId(R.id.more_info_title) private TextView mMoreInfoTitle;
    @ViewId(R.id.more_wd) private TextView mMoreWd;
    @ViewId(R.id.more_ph) private TextView mMorePh;
    @ViewId(R.id.more_wf) private TextView mMoreWf;
    @ViewId(R.id.item_ad) private TextView mAd;
    @ViewId(R.id.trans_result_phonetic_en) private TextView mPhoneticEn;
    @ViewId(R.id.trans_result_phonetic_us) private TextView mPhoneticUs;
    @ViewId(R.id.trans_result_phonetic_next_line) private TextView mPhoneticNextLine;

    /**
     * This tip group holds a message, a download link and a query-online link. nativePkgTip,
     * showNoNetworkTip, showLocalTrans and queryFromLocalTranEngine each set its three children to
     * one of a few fixed combinations.
     */
    @ViewId(R.id.offline_tips_layout) private LinearLayout mTipsLayout;
    @ViewId(R.id.tips_content) private TextView mTipsContentView;
    @ViewId(R.id.tv_wifi_download_now) private TextView mDownloadPkgView;
    @ViewId(R.id.tv_network_query) private TextView mQueryWithNetworkView;
    @ViewId(R.id.trans_result_voice) private TrumpetSoundView voiceButton;

    /**
     * showTransTextBlock null-checks these two, unlike the other injected views.
     */
    @ViewId(R.id.translation_text_layout) private LinearLayout mTranslationTextLayout;
    @ViewId(R.id.translation_control_layout) private RelativeLayout mTranslationControlLayout;

    @ViewId(R.id.trans_result_all) private LinearLayout mTransResultAll;
    /**
     * Holds the dictionary cards that setContentFromNet adds. It is emptied with removeAllViews
     * before each new set.
     */
    @ViewId(R.id.lv_trans_result_card) private LinearLayout mCardLayout;
    /**
     * Filled by initTransMoreView with one clickable TextView per meaning.
     */
    @ViewId(R.id.lv_trans_more) private LinearLayout transMoreView;
    @ViewId(R.id.view_trans_apart) private View transApartView;

    /**
     * Each constructor inflates the layout at once. Field binding waits for onFinishInflate.
     */
    public TransResultView(Context context) {
        super(context);
        initView(context);
    }

    public TransResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TransResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the root attaches the inflated layout directly as children of this
        // RelativeLayout.
        LayoutInflater.from(context).inflate(R.layout.view_trans_result, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Binding must come before initView(), because initView touches voiceButton and mAd. The
        // view then registers itself as its own click listener, and onClick dispatches on the
        // clicked view's id.
        Injector.inject(this, this);
        setOnClickListener(this);
        initView();
    }

    /**
     * A null or empty input only stores the fields and starts nothing. A whitespace-only input
     * such as "  " has length above zero, so it reaches query and gets the input_trans_text toast.
     */
    public void setUserInput(String userInput, OnLoadingViewListener onLoadingViewListener) {
        this.userInput = userInput;
        this.mLoadingViewListener = onLoadingViewListener;
        if (this.userInput != null && this.userInput.length() > 0) {
            query(this.userInput);
        }
    }

    /**
     * Trims the text. If it then starts with '[', the first match of "[", optional whitespace and
     * any run of ']' is removed, and the rest is trimmed. For example "[ ] hello" becomes " hello"
     * and then "hello". "[abc]" only loses its first '[' and becomes "abc]". An empty string comes
     * back empty.
     */
    private String filterSpecChar(String text) {
        String result = text;
        if (!TextUtils.isEmpty(result)) {
            result = result.trim();
            if (result.charAt(0) == '[') {
                result = result.replaceFirst("\\[[\\s]*\\]*", "");
            }
        }
        return result.trim();
    }

    private void query(String str) {
        // Blank input is refused here, so both routes below always receive text with at least one
        // non-space character.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str.trim())) {
            Toaster.toast(getContext(), R.string.input_trans_text);
            return;
        }
        str = filterSpecChar(str);
        // Utils.isYDServiceSupport alone picks the route: the dictionary-API flow, or the
        // TranslateA flow.
        if (Utils.isYDServiceSupport()) {
            queryYDTrans(str);
        } else {
            queryTranslateA(str);
        }
    }

    /**
     * The online branch sends the filtered text to the server. The offline branch hands the stored
     * raw userInput to the local engine, and queryFromLocalTranEngine filters it itself where
     * needed.
     */
    private void queryYDTrans(String str) {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            queryServer(str);
            // Runs on the UI thread right after the request thread starts, so the offline-package
            // tip shows while the request is still pending.
            nativePkgTip();

            Stats.doTransEventStatistics("text_trans",
                    LanguageSelectData.getInstance().getCurTransTypeForNet(), "online");
        } else {
            setContentFromNative(userInput);

            Stats.doTransEventStatistics("text_trans",
                    LanguageSelectData.getInstance().getCurTransTypeForNet(), "local");
        }
    }

    private void queryTranslateA(final String str) {
        String from = LanguageSelectData.getInstance().getFromLangAbbr();
        String to = LanguageSelectData.getInstance().getToLangAbbr();

        // This "online" event is counted before the network check. It is therefore recorded even
        // when the device is offline and the no-network tip follows.
        Stats.doTransEventStatistics("text_trans", from + "_to_" + to, "online");
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            mLoadingViewListener.showLoadingDialog();
            // The label joins the two abbreviations, so abbreviations a and b give "a_to_b". It is
            // the same string counted on the line above.
            final String type = from + "_to_" + to;
            Stats.doQueryStatistics(Stats.StatsType.action, "bing_online", str, type);
            nativePkgTip();

            // The blocking HTTP call stays off the UI thread. Only the Runnable posted through
            // mHandler touches views.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final TranslateAResult result = HttpRequester.requestTranslateA(str);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 取消loading框
                                mLoadingViewListener.dismissLoadingDialog();
                                // The fade-in plays before the null check, so the failure path
                                // animates too.
                                showResultAnim();

                                // A null result counts as a network failure. The more-info views
                                // are hidden, the user gets a toast, and the previous main text
                                // stays in place.
                                if (result == null) {
                                    hideAllTransResult();
                                    Toaster.toast(getContext(), R.string.network_no_result);
                                    Stats.doEventStatistics(Stats.StatsType.action, "watch_result_fail_net");
                                    return;
                                }
                                // 翻译结果
                                setContentFromTranslateA(result);

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A thrown request skips the posted block above. postQueryFailed still
                        // closes the loading dialog on the main thread.
                        postQueryFailed();
                    }
                }
            }).start();
        } else {
            // Offline, no loading dialog is shown. The result area is replaced by the no-network
            // tip with the download link.
            showNoNetworkTip();

            Stats.doEventStatistics(Stats.StatsType.action, "watch_result_fail_net");
        }
    }


    private void showResultAnim() {
        // Runs a 300 ms FadeInUpAnimator on this whole view. The listener callbacks are empty, so
        // nothing is chained after the animation.
        YDAnimation.builder(FadeInUpAnimator.class)
                .duration(300)
                .addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(this);
    }

    /**
     * Answers whether the offline package for the current language choice is installed. An
     * explicit selection is mapped through TransEngine.getLocalPkgDir. Under auto detection,
     * Chinese or English input returns true without checking the list, and Korean, Japanese and
     * any other input map to "k2c", "j2c" and "f2c". If the mapped name is null, the scan below
     * can never match and the result is false.
     */
    private boolean isNativePkgExist() {
        String curSelectPkg = null;
        if (!getResString(R.string.auto_check).equals(LanguageSelectData.getInstance().getCurSelect())) {
            curSelectPkg = TransEngine.getLocalPkgDir(LanguageSelectData.getInstance().getCurSelect());
        } else {
            if (LanguageUtils.isCnSent(userInput) || LanguageUtils.isEnSent(userInput)) {
                return true;
            } else if (LanguageUtils.isKrSent(userInput)) {
                curSelectPkg = "k2c";
            } else if (LanguageUtils.isJaSent(userInput)) {
                curSelectPkg = "j2c";
            } else {
                curSelectPkg = "f2c";
            }
        }
        TransEngine transEngine = TransEngine.instance();

        // Linear scan over the installed package names. For example, auto detection with Korean
        // input and an installed list of ["k2c"] returns true.
        List<String> offlinePkgList = transEngine.getInstalledOfflinePackages();
        boolean isNativePkgExist = false;
        for (String str : offlinePkgList) {
            if (curSelectPkg != null) {
                if (str.equals(curSelectPkg)) {
                    isNativePkgExist = true;
                    break;
                }
            }
        }
        return isNativePkgExist;
    }

    /**
     * Three outcomes. With the package present and LanguageSelectData.isAllDown() true, the tips
     * are hidden. With the package present but not everything downloaded, the download prompt
     * shows native_download_tip. With the package absent, the download link shows, and the message
     * depends on an explicit selection or on the detected input language.
     */
    private void nativePkgTip() {
        // 判断是否存在当前的native包，据此显示离线包提示
        if (isNativePkgExist()) {
            if (LanguageSelectData.isAllDown()) {
                mTipsLayout.setVisibility(View.GONE);
            } else {
                mTipsLayout.setVisibility(View.VISIBLE);
                mQueryWithNetworkView.setVisibility(View.GONE);
                mDownloadPkgView.setVisibility(View.VISIBLE);
                mTipsContentView.setText(R.string.native_download_tip);
                // Clicks on the download link arrive in onClick under tv_wifi_download_now, which
                // opens OfflineDataDownloadActivity.
                mDownloadPkgView.setOnClickListener(TransResultView.this);
            }
        } else {
            // The layout is made visible first. The explicit-selection branch may hide it again
            // when hasOfflinePkg() is false.
            mTipsLayout.setVisibility(View.VISIBLE);
            mQueryWithNetworkView.setVisibility(View.GONE);
            mDownloadPkgView.setVisibility(View.VISIBLE);
            if (!getResString(R.string.auto_check).equals(LanguageSelectData.getInstance().getCurSelect())) {
                if (LanguageSelectData.getInstance().hasOfflinePkg()) {
                    mTipsLayout.setVisibility(View.VISIBLE);
                    // The current selection string is inserted into the native_offline_tip format
                    // resource.
                    mTipsContentView.setText(String.format(getResString(R.string.native_offline_tip),
                            LanguageSelectData.getInstance().getCurSelect()));
                } else {
                    mTipsLayout.setVisibility(View.GONE);
                }
            } else {
                if (LanguageUtils.isCnSent(userInput) || LanguageUtils.isEnSent(userInput)) {
                    mTipsContentView.setText(R.string.ch_en_offline_tip);
                } else if (LanguageUtils.isKrSent(userInput)) {
                    mTipsContentView.setText(R.string.ch_kr_offline_tip);
                } else if (LanguageUtils.isJaSent(userInput)) {
                    mTipsContentView.setText(R.string.ch_ja_offline_tip);
                } else {
                    mTipsContentView.setText(R.string.ch_fr_offline_tip);
                }
            }
            mDownloadPkgView.setOnClickListener(TransResultView.this);
        }
    }

    /**
     * Shared entry for dictionary-API lookups. It is called from queryYDTrans, from
     * queryFromLocalTranEngine when the engine init returns 1 with network, and from the
     * query-online link. The loading dialog opens here and closes in the posted block or in
     * postQueryFailed.
     */
    private void queryServer(final String input) {
        // 显示loading框，此处创建并显示子线程获取翻译结果
        mLoadingViewListener.showLoadingDialog();
        Stats.doQueryStatistics(Stats.StatsType.action, "basic_online",
                input, LanguageSelectData.getInstance().getCurTransTypeForNet());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Called with "json" and true. queryWord calls the same method with false.
                    final HttpResponseData response = HttpRequester.requestDictApi(input, "json", true);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 取消loading框
                            mLoadingViewListener.dismissLoadingDialog();
                            showResultAnim();

                            // A null response hides the more-info views and toasts. Any other
                            // response goes entirely to setContentFromNet.
                            if (response == null) {
                                hideAllTransResult();
                                Toaster.toast(getContext(), R.string.network_no_result);
                                Stats.doEventStatistics(Stats.StatsType.action, "watch_result_fail_net");
                            } else {
                                // 翻译结果
                                setContentFromNet(response);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    postQueryFailed();
                }
            }
        }).start();
    }

    /** A query that threw: counted as a network failure, the loading dialog closes and the user is told. */
    private void postQueryFailed() {
        // The failure event is counted on the worker thread. Only the dialog and the toast are
        // posted to the main thread.
        Stats.doEventStatistics(Stats.StatsType.action, "watch_result_fail_net");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoadingViewListener.dismissLoadingDialog();
                Toaster.toast(getContext(), R.string.network_no_result);
            }
        });
    }

    /**
     * 隐藏所有的翻译结果块
     */
    private void hideAllTransResult() {
        // Hides the word, phrase, word-form, ad, title and divider views. It leaves
        // mTransResultAll, the card column and transMoreView as they are, so callers hide those
        // separately.
        mMoreWd.setVisibility(View.GONE);
        mMorePh.setVisibility(View.GONE);
        mMoreWf.setVisibility(View.GONE);
        mAd.setVisibility(View.GONE);
        mMoreInfoTitle.setVisibility(View.GONE);
        transApartView.setVisibility(View.GONE);
    }

    /**
     * 显示翻译更多结果块，TextView布局形式
     */
    private void showMoreInfoBlock() {
        // Unlike the hide methods, this also makes the outer mTransResultAll container visible, so
        // the block is shown even after showNoNetworkTip hid it.
        mTransResultAll.setVisibility(View.VISIBLE);
        mMoreWd.setVisibility(View.VISIBLE);
        mMorePh.setVisibility(View.VISIBLE);
        mMoreWf.setVisibility(View.VISIBLE);
        mAd.setVisibility(View.VISIBLE);
        mMoreInfoTitle.setVisibility(View.VISIBLE);
        transApartView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏结果块
     */
    private void hideMoreInfoBlock() {
        mMoreWd.setVisibility(View.GONE);
        mMorePh.setVisibility(View.GONE);
        mMoreWf.setVisibility(View.GONE);
        mAd.setVisibility(View.GONE);
        mMoreInfoTitle.setVisibility(View.GONE);
        transApartView.setVisibility(View.GONE);
    }

    /**
     * 显示翻译TTS模块
     */
    private void showTransTextBlock() {
        mTransResultAll.setVisibility(View.VISIBLE);
        // The speaker button appears only when the target language has a TTS service. This matches
        // the condition autoTTS checks before speaking.
        if (LanguageUtils.isTTSServiceContains(LanguageSelectData.getTransLangTo())) {
            voiceButton.setVisibility(View.VISIBLE);
        } else {
            voiceButton.setVisibility(View.GONE);
        }
        if (mTranslationTextLayout != null) {
            mTranslationTextLayout.setVisibility(View.VISIBLE);
        }
        if (mTranslationControlLayout != null) {
            mTranslationControlLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示卡片结果块
     */
    private void showCardBlock() {
        mCardLayout.setVisibility(View.VISIBLE);
    }


    /**
     * 隐藏卡片结果块
     */
    private void hideCardBlock() {
        mCardLayout.setVisibility(View.GONE);
    }

    private void initView() {
        // These three tool buttons and the voice button all route to onClick. The ad line stays
        // hidden until showAd fills it.
        findViewById(R.id.trans_result_fullscreen).setOnClickListener(this);
        findViewById(R.id.trans_result_copy).setOnClickListener(this);
        findViewById(R.id.trans_result_share).setOnClickListener(this);
        voiceButton.setOnClickListener(this);

        // 此处初始化部分View布局
        mAd.setVisibility(View.GONE);
    }

    /**
     * 保存历史纪录<br>
     */
    private void saveHistory(String input, String output) {
        // Blank input is not saved. A pair is stored only if the exact input and output pair is
        // not already recorded, so the same input with a different translation makes a new record
        // tagged with the current language selection.
        if (input == null || input.trim().length() == 0) {
            return;
        }

        if (!TranslatorApplication.getInstance().getSQLiteDao().hasHistoryRecord(input, output)) {
            Log.d(TAG, "hasHistoryRecord false");
            TranslatorApplication.getInstance().getSQLiteDao().saveHistoryRecord(input, output, LanguageSelectData.getInstance().getCurSelect());
        } else {
            Log.d(TAG, "hasHistoryRecord true");
        }
    }

    /**
     * 获取与指定字符串相关的提示信息
     *
     * @param pairList 数据源
     * @param filtrate 过滤条件
     */
    private List<HistoryPair> filter(List<HistoryPair> pairList, String filtrate) {
        // With a null or empty filter, the given list object itself is returned. Otherwise a new
        // list keeps only pairs whose origin starts with the filter, case-sensitively. For
        // example, the filter "ap" over the origins "apple" and "map" keeps only "apple".
        List<HistoryPair> filterList = new ArrayList<HistoryPair>();
        if (filtrate == null || filtrate.length() == 0) {
            filterList = pairList;
        } else {
            for (HistoryPair pair : pairList) {
                if (pair.getOrigin().startsWith(filtrate)) {
                    filterList.add(pair);
                }
            }
        }
        return filterList;
    }

    private void setTransResult(String trans, boolean isLocal) {
        // Empty text leaves the shown result untouched, so an empty translation keeps whatever was
        // displayed before.
        if (mTransResultText == null || TextUtils.isEmpty(trans)) {
            return;
        }
        // When the new text equals what the TextView already holds, the view is not rebuilt. Only
        // auto TTS runs again for the repeated result.
        if (trans.equals(mTransResultText.getText())) {
            autoTTS();
            return;
        } else {
            mPhoneticEn.setVisibility(View.GONE);
            mPhoneticUs.setVisibility(View.GONE);
            mPhoneticNextLine.setVisibility(View.GONE);
            mTransResultAll.setVisibility(View.VISIBLE);

            // The isLocal flag only switches the text color: the red resource for offline-engine
            // results, the dark resource for online ones.
            if (isLocal) {
                mTransResultText.setTextColor(getResources().getColor(R.color.text_red));
            } else {
                mTransResultText.setTextColor(getResources().getColor(R.color.text_trans_black));
            }

            mTransResultText.setText(trans);
            // The reveal and autoTTS are posted to the TextView's queue, so they run after the new
            // text has been set.
            mTransResultText.post(new Runnable() {
                @Override
                public void run() {
                    mTransResultText.setVisibility(View.VISIBLE);
                    autoTTS();
                }
            });

            // Looks up the translated text itself, not the user input, in the local dictionary
            // through QueryServerManager on the UI thread. Its US phonetic becomes the phonetic
            // shown beside the result.
            DictRequest request = new DictRequest(1, trans, "dictId");
            DictResponse response = QueryServerManager.getResult(request);
            if (response != null && response.result != null) {
                // The cast assumes QueryServerManager returns a YDLocalDictEntity for this request
                // type.
                YDLocalDictEntity entry = (YDLocalDictEntity) response.result;
                if (entry.phoneticUS != null && entry
                        .phoneticUS.length() > 0) {
                    final String phonetic = "/" + entry.phoneticUS + "/";
                    mPhoneticUs.setText(phonetic);
                    // INVISIBLE still lays out the text, so after the 300 ms delay getLineCount
                    // reflects the real wrap. A phonetic that fits on one line stays inline, and a
                    // longer one is moved to mPhoneticNextLine.
                    mPhoneticUs.setVisibility(View.INVISIBLE);
                    mPhoneticUs.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mPhoneticUs.getLineCount() == 1) {
                                mPhoneticUs.setVisibility(View.VISIBLE);
                                mPhoneticNextLine.setVisibility(View.GONE);
                            } else {
                                mPhoneticUs.setVisibility(View.GONE);
                                mPhoneticNextLine.setText(phonetic);
                                mPhoneticNextLine.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 300);

                } else {
                    mPhoneticEn.setVisibility(View.GONE);
                    mPhoneticUs.setVisibility(View.GONE);
                }
            } else {
                mPhoneticEn.setVisibility(View.GONE);
                mPhoneticUs.setVisibility(View.GONE);
            }
        }
    }

    /**
     * bing译出结果
     */
    private void setContentFromTranslateA(TranslateAResult data) {
        // Clears every online-dictionary area first, so a TranslateA result never shows old cards
        // or meanings next to it.
        hideAllTransResult();
        transMoreView.setVisibility(GONE);
        hideCardBlock();
        showTransTextBlock();
        // Code 0 is the only case that shows and saves the translation. Any other code shows the
        // result's error message as a toast and leaves the previous main text.
        if (data.getCode() == 0) {
            setTransResult(data.getData(), false);
            saveHistory(data.getQuery(), data.getData());
        } else {
            Toaster.toast(getContext(), data.getErrorMsg());
        }
    }

    /**
     * 显示机器译文
     */
    private void showFanyiResult(FanyiField fanyi) {
        // A null fanyi skips the text and history, but the more-info views and the meaning list
        // are still hidden.
        if (fanyi != null) {
            showTransTextBlock();
            setTransResult(fanyi.getTrans(), false);
            saveHistory(fanyi.getOrg(), fanyi.getTrans());
        }
        mMoreInfoTitle.setVisibility(View.GONE);
        mMoreWd.setVisibility(View.GONE);
        mMorePh.setVisibility(View.GONE);
        mMoreWf.setVisibility(View.GONE);
        mAd.setVisibility(View.GONE);
        transApartView.setVisibility(View.GONE);
        transMoreView.setVisibility(View.GONE);
    }

    /**
     * The branch depends on the dict part. With none, only the machine translation is shown.
     * English origin text gets a headline with phonetic, phrases and word forms. Chinese origin
     * text gets a clickable list of meanings. Any other origin gets the plain translation. Cards
     * are rebuilt afterwards in every case.
     */
    private void setContentFromNet(HttpResponseData response) {
        showCardBlock();
        final DictField dict = response.getDict();
        FanyiField fanyi = response.getFanyi();
        if (dict == null) {
            showFanyiResult(fanyi);


        } else if (LanguageUtils.isEnSent(dict.getOrg())) {
            //译出英文
            if (fanyi != null) {
                showTransTextBlock();
                setTransResult(fanyi.getTrans(), false);
                saveHistory(fanyi.getOrg(), fanyi.getTrans());
            }

            //单词翻译
            transMoreView.setVisibility(View.GONE);
            hideMoreInfoBlock();

            if (!TextUtils.isEmpty(dict.getOrg())) {
                mMoreWd.setVisibility(View.VISIBLE);
                // Builds the bold headline, with the phonetic added only when present. For
                // example, "apple" with phonetic "ˈæpl" becomes "<b>apple</b> /ˈæpl/", styled
                // through HtmlStyleUtils with the color "#212121".
                mMoreWd.setText(HtmlStyleUtils.highlightTagB("<b>" + dict.getOrg() + "</b>"
                        + (TextUtils.isEmpty(dict.getPhonetic()) ? "" : " /" + dict.getPhonetic() + "/"), "#212121", true));

                mMoreInfoTitle.setVisibility(View.VISIBLE);
                transApartView.setVisibility(View.VISIBLE);
            }

            // 短语列表
            StringBuilder sb = new StringBuilder();
            // Non-empty entries are joined with newlines and the trailing newline is dropped. For
            // example, ["a", "", "b"] becomes "a\nb\n" and then "a\nb". If every entry is empty,
            // the view stays hidden.
            for (String p : dict.getPhrases()) {
                if (!TextUtils.isEmpty(p)) {
                    sb.append(p);
                    sb.append('\n');
                }
            }
            if (sb.length() != 0) {
                sb.deleteCharAt(sb.length() - 1);
                mMorePh.setVisibility(View.VISIBLE);
                mMorePh.setText(sb.toString());
            }

            //时态
            sb = new StringBuilder();
            for (String p : dict.getWfs()) {
                if (!TextUtils.isEmpty(p)) {
                    sb.append(p);
                    sb.append('\n');
                }
            }
            if (sb.length() != 0) {
                sb.deleteCharAt(sb.length() - 1);
                mMoreWf.setVisibility(View.VISIBLE);
                mMoreWf.setText(sb.toString());
            }

            // showAd fills the ad line at most once per response, guarded by the response's
            // isAdShown flag.
            showAd(response);

            Stats.doEventStatistics(Stats.StatsType.show, "trans_result_detail");
        } else if (LanguageUtils.isCnSent(dict.getOrg())) {
            //译出中文
            if (fanyi != null) {
                showTransTextBlock();
                setTransResult(fanyi.getTrans(), false);
                saveHistory(fanyi.getOrg(), fanyi.getTrans());
            }

            // 显示更多译文
            mMoreInfoTitle.setVisibility(View.GONE);
            mMoreWd.setVisibility(View.GONE);
            mMorePh.setVisibility(View.GONE);
            mMoreWf.setVisibility(View.GONE);
            mAd.setVisibility(View.GONE);
            transApartView.setVisibility(View.GONE);

            if (dict.getPhrases() != null && dict.getPhrases().size() > 0) {
                List<String> phList = dict.getPhrases();
                List<String> moreMeanList = new ArrayList<String>();
                for (String line : phList) {
                    // Entries are split on the full-width semicolon. For example, "苹果；苹果树" yields
                    // two clickable meanings. Java's split drops trailing empty pieces, so "a；"
                    // yields only "a".
                    if (line.contains("；")) {
                        moreMeanList.addAll(Arrays.asList(line.split("；")));
                    } else {
                        moreMeanList.add(line);
                    }
                }
                mTransResultAll.setVisibility(View.VISIBLE);
                mMoreInfoTitle.setVisibility(View.VISIBLE);
                transApartView.setVisibility(View.VISIBLE);
                initTransMoreView(moreMeanList);
                transMoreView.setVisibility(View.VISIBLE);
            }
            showAd(response);

            Stats.doEventStatistics(Stats.StatsType.show, "trans_result_detail");
        } else {
            showFanyiResult(fanyi);
            // In this branch showAd is not called. When a reference-sentence card exists and the
            // ad has not been shown, the ad is handed to that card's field instead.
            if (response.getRefSentence() != null && !response.isAdShown()) {
                response.getRefSentence().setAdSentence(response.getAd());
            }
        }

        //卡片拓展
        mTransResultAll.setVisibility(View.VISIBLE);
        // Old cards are removed before new ones are queued. The isExtResultNull flag of the
        // response alone decides whether the column is visible.
        mCardLayout.removeAllViews();
        if (response.isExtResultNull()) {
            hideCardBlock();
        } else {
            showCardBlock();
        }
        // Cards are queued in a fixed order: reference sentences, Collins, Century 21 and web
        // translations. Only present fields are queued.
        List<Runnable> cards = new ArrayList<>();
        final RefSentenceField refSentenceField = response.getRefSentence();
        if (refSentenceField != null) {
            // Only the reference-sentence footer checks for a network before opening the detail
            // page. The other footers open it directly.
            cards.add(new Runnable() {
                @Override
                public void run() {
                    TransResultContainer refView = new TransResultContainer(getContext());
                    refView.setContent(refSentenceField);
                    refView.setFooterListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isNetworkAvailable(getContext())) {
                                IntentManager.startTransDetailActivity(getContext(), refSentenceField);
                            } else {
                                Toaster.toast(getContext(), R.string.network_connect_unavailable);
                            }
                        }
                    });
                    mCardLayout.addView(refView);
                }
            });
        }

        final CollinsDictField collinsDictField = response.getCollinsDict();
        if (collinsDictField != null) {
            cards.add(new Runnable() {
                @Override
                public void run() {
                    TransResultContainer collinsDictView = new TransResultContainer(getContext());
                    collinsDictView.setContent(collinsDictField);
                    collinsDictView.setFooterListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentManager.startTransDetailActivity(getContext(), collinsDictField);
                            Stats.doEventStatistics(Stats.StatsType.click, "trans_result_collins_more");
                        }
                    });
                    mCardLayout.addView(collinsDictView);
                    // The show event is counted when the card is actually added, which can be up
                    // to several posting delays after the response arrived.
                    Stats.doEventStatistics(Stats.StatsType.show, "trans_result_collins");
                }
            });
        }

        final Cen21DictField cen21DictField = response.getCen21Dict();
        if (cen21DictField != null) {
            cards.add(new Runnable() {
                @Override
                public void run() {
                    // A phrase tap in the Century 21 card starts queryWord with the tapped view's
                    // screen position, which anchors the popup.
                    cen21DictField.setOnPhraseClickListener(new Cen21DictField.OnPhraseClickListener() {
                        @Override
                        public void onPhraseClick(View view, String phrase) {
                            Stats.doEventStatistics(Stats.StatsType.click, "more_result_query");
                            if (phrase != null) {
                                int[] location = new int[2];
                                view.getLocationOnScreen(location);
                                queryWord(phrase, location);
                            }
                        }
                    });
                    TransResultContainer cen21DictView = new TransResultContainer(getContext());
                    cen21DictView.setContent(cen21DictField);
                    cen21DictView.setFooterListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentManager.startTransDetailActivity(getContext(), cen21DictField);
                            Stats.doEventStatistics(Stats.StatsType.click, "trans_result_century_more");
                        }
                    });
                    mCardLayout.addView(cen21DictView);
                    Stats.doEventStatistics(Stats.StatsType.show, "trans_result_century");
                }
            });
        }

        final NetTransField netTransField = response.getNetTrans();
        if (netTransField != null) {
            cards.add(new Runnable() {
                @Override
                public void run() {
                    TransResultContainer netTransView = new TransResultContainer(getContext());
                    netTransView.setContent(netTransField);
                    netTransView.setFooterListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentManager.startTransDetailActivity(getContext(), netTransField);
                            Stats.doEventStatistics(Stats.StatsType.click, "trans_result_webdict_more");
                        }
                    });
                    mCardLayout.addView(netTransView);
                    Stats.doEventStatistics(Stats.StatsType.show, "trans_result_webdict");
                }
            });
        }

        for (int i = 0; i < cards.size(); i++) {
            // Each card is posted i × 500 ms after the first. For example, three present cards
            // appear at 0, 500 and 1000 ms, with no gap left for a missing field.
            mCardLayout.postDelayed(cards.get(i), i * 500);
        }
    }

    private void showAd(HttpResponseData response) {
        // The ad's org text is rendered as HTML. Its trans value goes into the view tag, and
        // onClick later passes it to startWebviewActivity.
        if (response.getAd() != null && !response.isAdShown()) {
            mAd.setVisibility(View.VISIBLE);
            mAd.setText(Html.fromHtml(response.getAd().getOrg()));
            mAd.setTag(response.getAd().getTrans());
            mAd.setOnClickListener(TransResultView.this);

            response.setAdShown(true);
        }
    }

    private void autoTTS() {
        // Speaks only when the user preference allows it and the target language has TTS. The text
        // spoken is whatever mTransResultText currently holds, not a parameter.
        if (PreferenceSetting.getInstance().isAllowAutoTTS()
                && LanguageUtils.isTTSServiceContains(LanguageSelectData.getTransLangTo())) {
            String voiceText = mTransResultText.getText().toString();
            if (voiceText != null && voiceText.trim().length() > 0) {
                Pronouncer.callTTS(getContext(), false, voiceText, mLoadingViewListener);
            }
        }
    }

    // 本地翻译
    private void setContentFromNative(String input) {
        // Blank input only toasts. Otherwise the online-only areas are hidden before the local
        // engine runs.
        if (input == null || input.trim().length() == 0) {
            Toaster.toast(getContext(), R.string.input_trans_text);
            return;
        }

        hideCardBlock();
        hideMoreInfoBlock();

        queryFromLocalTranEngine(input);
    }

    private void queryWordFromLocalDict(final String input, final boolean isEng) {
        // Runs asynchronously through QueryService. A missing entry, or one with no translations,
        // ends in the no-network tip. Otherwise the first translation becomes the red main result
        // through showLocalTrans.
        QueryService.getInstance().exec(new DictRequest(1, input), new QueryEventHandler() {
            @Override
            public void beforeLoading(DictRequest request) {
            }

            @Override
            public void gotRenderEvent(DictRequest request, DictResponse obj) {
                // The response result is cast to the local dictionary entity and null-checked
                // before use.
                YDLocalDictEntity localDict = (YDLocalDictEntity) obj.result;
                if (localDict != null) {
                    // isEng alone picks the layout: a headline with phonetic and meaning lines, or
                    // a clickable list of meanings.
                    if (isEng) {
                        queryEnWordFromLocalDict(localDict);
                    } else {
                        queryCnWordFromLocalDict(localDict);
                    }

                    if (localDict.translations != null && localDict.translations.size() > 0) {
                        showLocalTrans(input, localDict.translations.get(0));
                    } else {
                        showNoNetworkTip();
                    }
                } else {
                    showNoNetworkTip();
                }
            }
        });

    }

    private void queryEnWordFromLocalDict(YDLocalDictEntity localDict) {
        String str = "";
        // Builds the text as word, two spaces, an optional "/phonetic/" line and the translations
        // joined by newlines. For example, "run" with phonetic "rʌn" and meanings ["v. 跑", "n.
        // 跑步"] gives "run  /rʌn/\nv. 跑\nn. 跑步".
        str = localDict.word + "  ";
        if (localDict.phoneticUS != null && localDict
                .phoneticUS.length() > 0) {
            str += "/" + localDict.phoneticUS + "/\n";
        }
        if (localDict.translations != null && localDict.translations.size() > 0) {
            str += TextUtils.join("\n", localDict.translations);
        }

        // str is never null here. It is blank only when the word is blank and there is neither
        // phonetic nor translation.
        if (str == null || str.trim().length() == 0) {
            hideMoreInfoBlock();
            return;
        }
        showMoreInfoBlock();
        mMorePh.setText(str);
    }


    private void queryCnWordFromLocalDict(YDLocalDictEntity localDict) {
        //清空之前的数据
        mTransResultAll.setVisibility(View.VISIBLE);
        // Clears the more-info pieces first, so an entry with no translations leaves only the main
        // result visible.
        mMorePh.setVisibility(View.GONE);
        transMoreView.setVisibility(View.GONE);
        mMoreInfoTitle.setVisibility(View.GONE);
        transApartView.setVisibility(View.GONE);

        //更多翻译
        if (localDict.translations != null && localDict.translations.size() > 0) {
            List<String> moreMeanList = new ArrayList<String>();
            for (String line : localDict.translations) {
                // Same full-width semicolon split as the online Chinese branch, so local and
                // online meaning lists look alike.
                if (line.contains("；")) {
                    moreMeanList.addAll(Arrays.asList(line.split("；")));
                } else {
                    moreMeanList.add(line);
                }
            }
            initTransMoreView(moreMeanList);
            mMoreInfoTitle.setVisibility(View.VISIBLE);
            transApartView.setVisibility(View.VISIBLE);
            transMoreView.setVisibility(View.VISIBLE);
        }

    }

    private void initTransMoreView(List<String> moreMeanList) {
        // Rebuilt from scratch each time. Old meaning views are dropped before the new list is
        // added.
        transMoreView.removeAllViews();

        //添加翻译
        for (final String result : moreMeanList) {
            final TextView tvResult = new TextView(getContext());
            // The size is in sp and the 5-pixel vertical padding is raw pixels. A span over the
            // full text colors each meaning with one fixed RGB value.
            tvResult.setTextSize(16f);
            tvResult.setPadding(0, 5, 0, 5);
            SpannableString ss = new SpannableString(result);
            ss.setSpan(new ForegroundColorSpan(Color.rgb(0, 188, 213)), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvResult.setText(ss);
            transMoreView.addView(tvResult);
            // Tapping a meaning starts queryWord for it. The view's screen position is passed
            // along to place the popup.
            tvResult.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Stats.doEventStatistics(Stats.StatsType.click, "more_result_query");
                    if (result != null) {
                        int[] location = new int[2];
                        tvResult.getLocationOnScreen(location);
                        queryWord(result, location);
                    }
                }
            });

        }
    }

    private void queryFromLocalTranEngine(String input) {
        mPhoneticEn.setVisibility(View.GONE);
        mPhoneticUs.setVisibility(View.GONE);

        // ret starts at -1. If the auto-selection branch finds neither language, it stays -1 and
        // reaches the init-failure toast.
        int ret = -1;
        String curSelectLang = LanguageSelectData.getInstance().getCurSelect();
        String type = null;
        // The first selection with Chinese or English input picks one of two fixed entries of
        // SELECT_ARRAY for init and sets a direction label. Any other case initialises the current
        // selection, and type stays null in the statistics.
        if (LanguageSelectData.SELECT_ARRAY[0].equals(curSelectLang) && (LanguageUtils.isCnSent(input) ||
                LanguageUtils.isEnSent(input))) {
            // Chinese is tested first, so input that passes both language tests is treated as
            // Chinese.
            if (LanguageUtils.isCnSent(input)) {
                ret = TransEngine.instance().init(PathUtils.transDataPath(),
                        LanguageSelectData.SELECT_ARRAY[1]);
                type = "ZH_CN2EN";
            } else if (LanguageUtils.isEnSent(input)) {
                ret = TransEngine.instance().init(PathUtils.transDataPath(),
                        LanguageSelectData.SELECT_ARRAY[2]);
                type = "EN2ZH_CN";
            }
        } else {
            ret = TransEngine.instance().init(PathUtils.transDataPath(),
                    LanguageSelectData.getInstance().getCurSelect());
        }

        // When init returns 1, the network decides the path: with a connection the server is
        // queried and the download tip is shown, without one only the local dictionary can answer.
        if (ret == 1) {
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                // Filtering happens here because queryYDTrans passes the raw userInput into this
                // path.
                String queryReplaceBlank = filterSpecChar(input);
                queryServer(queryReplaceBlank);

                mTransResultAll.setVisibility(View.VISIBLE);
                mTipsLayout.setVisibility(View.VISIBLE);
                mQueryWithNetworkView.setVisibility(View.GONE);
                mDownloadPkgView.setVisibility(View.VISIBLE);
                // Same message rules as nativePkgTip's missing-package branch. Here the filtered
                // text drives language detection, and hasOfflinePkg is not consulted.
                if (!getResString(R.string.auto_check).equals(LanguageSelectData.getInstance().getCurSelect())) {
                    mTipsContentView.setText(String.format(getResString(R
                            .string.native_offline_tip), LanguageSelectData.getInstance().getCurSelect()));
                } else {
                    if (LanguageUtils.isCnSent(queryReplaceBlank) || LanguageUtils.isEnSent(queryReplaceBlank)) {
                        mTipsContentView.setText(R.string.ch_en_offline_tip);
                    } else if (LanguageUtils.isKrSent(queryReplaceBlank)) {
                        mTipsContentView.setText(R.string.ch_kr_offline_tip);
                    } else if (LanguageUtils.isJaSent(queryReplaceBlank)) {
                        mTipsContentView.setText(R.string.ch_ja_offline_tip);
                    } else {
                        mTipsContentView.setText(R.string.ch_fr_offline_tip);
                    }
                }

                mDownloadPkgView.setOnClickListener(TransResultView.this);

                Stats.doTransEventStatistics("text_trans",
                        LanguageSelectData.getInstance().getCurTransTypeForNet(), "online");
            } else {
                // 无网情况下，中英之间互译才给出结果
                if (LanguageUtils.isCnSent(input) && (LanguageSelectData.SELECT_ARRAY[0].equals(curSelectLang) ||
                        LanguageSelectData.SELECT_ARRAY[1].equals(curSelectLang))) {
                    Stats.doQueryStatistics(Stats.StatsType.action, "basic_local", input, type);
                    queryWordFromLocalDict(input, true);

                } else if (LanguageUtils.isEnSent(input) && (LanguageSelectData.SELECT_ARRAY[0].equals(curSelectLang)
                        || LanguageSelectData.SELECT_ARRAY[2].equals(curSelectLang))) {
                    Stats.doQueryStatistics(Stats.StatsType.action, "basic_local", input, type);
                    queryWordFromLocalDict(input, false);
                } else {
                    // 其他语言无网时只显示无网络提示
                    showNoNetworkTip();
                }
            }
        } else if (ret == 0) {
            Stats.doQueryStatistics(Stats.StatsType.action, "basic_local", input, type);
            String trans = TransEngine.instance().trans(input);
            showLocalTrans(input, trans);
        } else if (ret == -1) {
            Toaster.toast(getContext(), R.string.offline_init_fail);
        }
    }

    /**
     * Hides the whole result container and shows only the offline message with the download link,
     * so a previous result disappears.
     */
    private void showNoNetworkTip() {
        showResultAnim();

        mTransResultAll.setVisibility(View.GONE);
        mTipsLayout.setVisibility(View.VISIBLE);
        mQueryWithNetworkView.setVisibility(View.GONE);
        mDownloadPkgView.setVisibility(View.VISIBLE);
        mTipsContentView.setText(R.string.offline_no_network);
        mDownloadPkgView.setOnClickListener(TransResultView.this);
    }

    /**
     * Shows an offline result in the local color and saves it to history. The tips then offer the
     * query-online link, which onClick handles under tv_network_query.
     */
    private void showLocalTrans(String input, String trans) {
        showResultAnim();
        showTransTextBlock();
        setTransResult(trans, true);
        saveHistory(input, trans);
        mTransResultAll.setVisibility(View.VISIBLE);
        mMoreInfoTitle.setVisibility(View.GONE);
        transMoreView.setVisibility(View.GONE);
        transApartView.setVisibility(View.GONE);

        mTipsLayout.setVisibility(View.VISIBLE);
        mQueryWithNetworkView.setVisibility(View.VISIBLE);
        mDownloadPkgView.setVisibility(View.GONE);

        mTipsContentView.setText(R.string.offline_trans_tip);
        mQueryWithNetworkView.setOnClickListener(TransResultView.this);
    }

    /**
     * 生成弹出的查询结果
     *
     * @param word
     * @param location
     */
    private void popupResult(String word, int[] location, String phonetic, List<String> infosList) {
        // The context is cast to Activity both here and in the popup's fullscreen action, so this
        // view must be hosted by an Activity.
        ReQueryPopupWindow requeryWindow = new ReQueryPopupWindow(getContext(),
                ((Activity) getContext()).getLayoutInflater(), word, phonetic, infosList);

        LinearLayout llContainer = (LinearLayout) findViewById(R.id.whole_screen);

        // The x shift is dip2px of 16 plus 5 per character of the word. The y shift is dip2px of
        // 44.8 plus 5 per info line after the first. For example, a 4-character word with 3 lines
        // gives inputs of 16 + 20 and 44.8 + 10.
        int xOffset = Utils.dip2px(getContext(), 16f) + Utils.dip2px(getContext(), 5f * word.length());

        int yOffset = Utils.dip2px(getContext(), 44.8f) + Utils.dip2px(getContext(),
                (infosList.size() == 0 ? 0 : ((infosList.size() - 1) * 5f)));

        // Placed relative to the tapped view's screen position: shifted right and above it, with
        // the whole_screen view as the window anchor.
        requeryWindow.showAtLocation(llContainer, Gravity.LEFT | Gravity.TOP,
                location[0] + xOffset, location[1] - yOffset);
    }

    /**
     * 重新查询词信息的Popwindow
     */
    private class ReQueryPopupWindow extends PopupWindow {
        /**
         * mInfos keeps the joined text without the display padding, so shared text carries no
         * trailing spaces.
         */
        private String mWord = null;
        private String mPhonetic = null;
        private String mInfos = null;
        private View wholeView = null;

        private OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.popup_voice:
                        Stats.doEventStatistics(Stats.StatsType.click, "more_result_voice");
                        Pronouncer.callTTS(getContext(), false, mWord, mLoadingViewListener);
                        break;

                    case R.id.popup_fullscreen:
                        Stats.doEventStatistics(Stats.StatsType.click, "more_result_fullscreen");
                        // A blank word toasts and breaks out, so the fullscreen activity never
                        // starts with empty data.
                        if (mWord == null || mWord.trim().length() == 0) {
                            Toaster.toast(getContext(), R.string.content_null);
                            break;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("data", mWord);
                        intent.setClass(getContext(), FullScreenActivity.class);
                        getContext().startActivity(intent);
                        ((Activity) getContext()).overridePendingTransition(R.anim.fullscreen_rotate,
                                android.R.anim.fade_out);
                        break;

                    case R.id.popup_copy:
                        setPrimaryClip(mWord);
                        break;

                    case R.id.popup_share:

                        // Shares through the system chooser. The text is built from the
                        // original-text, translation-text and source resources. If no app can take
                        // it, the ActivityNotFoundException is caught and a toast is shown.
                        if (mWord != null) {
                            Stats.doEventStatistics(Stats.StatsType.click, "more_result_share");

                            Intent inviteIntent = new Intent(Intent.ACTION_SEND);
                            inviteIntent.setType("text/plain");
                            inviteIntent.putExtra(Intent.EXTRA_TEXT, getResString(R.string.original_text_tip)
                                    + mWord + getResString(R.string.translation_text_tip) + mInfos +
                                    getResString(R.string.from_translator));
                            try {
                                getContext().startActivity(Intent.createChooser(inviteIntent, getResString(R.string.choose_invite_method)));
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getContext(), R.string.function_not_support, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
            }
        };

        /**
         * Stores the word and phonetic and fills the popup's three text views. It wires all four
         * buttons to the shared listener, and the window sizes to its content.
         */
        public ReQueryPopupWindow(Context context, LayoutInflater inflater, String word, String phonetic, List<String> infosList) {
            super(context);
            mWord = word;
            mPhonetic = phonetic;

            wholeView = inflater.inflate(R.layout.requery_popup, null);

            TextView tvWord = (TextView) wholeView.findViewById(R.id.popup_word);
            TextView tvPhonetic = (TextView) wholeView.findViewById(R.id.popup_phonetic);
            TextView tvInfos = (TextView) wholeView.findViewById(R.id.popup_meaning);

            tvWord.setText(word);
            // A null or blank phonetic shows nothing. Any other value is wrapped in slashes.
            if (phonetic == null || phonetic.trim().length() == 0) {
                tvPhonetic.setText("");
            } else {
                tvPhonetic.setText("/" + phonetic + "/");
            }

            String infos = "";
            // The lines are joined with '\n', and then only the last newline, the trailing one
            // added by the loop, is cut. An empty list leaves infos as "".
            for (String str : infosList) {
                infos += str;
                infos += '\n';
            }

            if (infos.lastIndexOf('\n') != -1) {
                infos = infos.substring(0, infos.lastIndexOf('\n'));
            }

            mInfos = infos;

            // Text shorter than 18 characters is padded with spaces to 18 for display. For
            // example, "apple" gets 13 spaces, and an empty list shows 18 spaces.
            if (infos.length() < 18) {
                int addLength = 18 - infos.length();

                for (int i = 0; i < addLength; i++) {
                    infos += " ";
                }

                tvInfos.setText(infos);
            } else {
                tvInfos.setText(infos);
            }

            ImageButton imbtnVoice = (ImageButton) wholeView.findViewById(R.id.popup_voice);
            imbtnVoice.setOnClickListener(listener);
            ImageButton imbtnCopy = (ImageButton) wholeView.findViewById(R.id.popup_copy);
            imbtnCopy.setOnClickListener(listener);
            ImageButton imbtnFullscreen = (ImageButton) wholeView.findViewById(R.id.popup_fullscreen);
            imbtnFullscreen.setOnClickListener(listener);
            ImageButton imbtnShare = (ImageButton) wholeView.findViewById(R.id.popup_share);
            imbtnShare.setOnClickListener(listener);

            setContentView(wholeView);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);


            setBackgroundDrawable(new ColorDrawable(0x00000000)); // 设置背景让popwindow点击外部时消失
            // Focusable together with outside-touchable and the transparent background set above
            // lets a touch outside close the popup.
            setFocusable(true);
            setOutsideTouchable(true);   // 设置popwindow外部可触摸
        }

        public int getWindowHeight() {
            // getHeight is 0 until the popup content has been laid out, so this is only meaningful
            // after the popup is shown.
            LinearLayout contentView = (LinearLayout) wholeView.findViewById(R.id.popup_detail_window);
            return contentView.getHeight();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_ad:
                // The tag is the value showAd stored from the ad's trans field.
                IntentManager.startWebviewActivity(getContext(), (String) v.getTag());
                Stats.doEventStatistics(Stats.StatsType.action,
                        "trans_result_advertisement_click");
                break;

            case R.id.trans_result_fullscreen:
                Stats.doEventStatistics(Stats.StatsType.click, "fullscreen_button");
                // Fullscreen takes the currently shown translation, not the user input. Blank text
                // only toasts.
                String data = mTransResultText.getText().toString();
                if (data == null || data.trim().length() == 0) {
                    Toaster.toast(getContext(), R.string.content_null);
                    break;
                }
                Intent intent = new Intent(getContext(), FullScreenActivity.class);
                intent.putExtra("data", data);
                getContext().startActivity(intent);
                ((Activity) getContext()).overridePendingTransition(R.anim.fullscreen_rotate, android.R.anim.fade_out);
                break;
            case R.id.trans_result_copy:
                Stats.doEventStatistics(Stats.StatsType.click, "trans_result_copy");
                String transResult = mTransResultText.getText().toString();
                setPrimaryClip(transResult);
                break;

            case R.id.trans_result_share:
                Stats.doEventStatistics(Stats.StatsType.click, "share_button");
                // The share text joins the stored raw userInput with the shown translation between
                // resource strings. The context is cast to BaseActivity for ShareSDKManager.
                if (userInput == null || mTransResultText.getText() == null) {
                    Toaster.toast(getContext(), R.string.share_content_null);
                    break;
                }
                String shareText = getResString(R.string.original_text_tip) + userInput
                        + getResString(R.string.translation_text_tip) + mTransResultText.getText() +
                        getResString(R.string.from_translator);

                ShareSDKManager.getInstance((BaseActivity) getContext()).shareText(getResString(R.string.app_name), shareText);
                break;

            case R.id.trans_result_voice:
                Stats.doEventStatistics(Stats.StatsType.click, "result_voice");
                // The voice button is given the current text first, then its own default click
                // plays it.
                voiceButton.setVoiceInfo(mTransResultText.getText().toString(), false, mLoadingViewListener);
                voiceButton.performDefaultClickListener();
                break;

            case R.id.tv_wifi_download_now:
                Stats.doEventStatistics(Stats.StatsType.click, "jump2download_button");
                Intent mIntent = new Intent();
                mIntent.setClass(getContext(), OfflineDataDownloadActivity.class);
                getContext().startActivity(mIntent);
                break;

            case R.id.tv_network_query:
                Stats.doEventStatistics(Stats.StatsType.click, "query_online_button");
                // Re-queries the server with the filtered stored input and hides the tips. Without
                // a network, the user only gets a toast.
                if (NetworkUtils.checkNetwork(getContext())) {
                    String queryReplaceBlank = filterSpecChar(userInput);
                    queryServer(queryReplaceBlank);
                    mTipsLayout.setVisibility(View.GONE);
                } else {
                    Toaster.toast(getContext(), R.string.connect_network);
                }
                break;
        }
    }

    private void setPrimaryClip(String str) {
        try {
            ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is an empty string. If anything throws, the exception is printed and
            // the copied toast is skipped.
            ClipData clip = ClipData.newPlainText("", str);
            cmb.setPrimaryClip(clip);
            Toaster.toast(getContext(), R.string.copied);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getResString(int resId) {
        return getContext().getString(resId);
    }

    public void stopPlaying() {
        // Stops voice playback, then looks for the card tagged "RefSentenceView". If found, it is
        // cast to RecyclerView and its adapter is told the data changed.
        if (voiceButton != null) {
            voiceButton.stopPlaying();
        }

        View animView = mCardLayout.findViewWithTag("RefSentenceView");
        if (animView != null) {
            RecyclerView recyclerView = (RecyclerView) animView;
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Releases the native ad of the result; this view shows the answer's own ad text only, which
     * holds nothing to release.
     */
    public void destroyNativeAd() {
    }

    public void hideToolButtons() {
        // Only the three tool buttons are toggled. The voice button keeps the visibility set by
        // showTransTextBlock.
        findViewById(R.id.trans_result_fullscreen).setVisibility(View.GONE);
        findViewById(R.id.trans_result_copy).setVisibility(View.GONE);
        findViewById(R.id.trans_result_share).setVisibility(View.GONE);
    }

    public void showToolButtons() {
        findViewById(R.id.trans_result_fullscreen).setVisibility(View.VISIBLE);
        findViewById(R.id.trans_result_copy).setVisibility(View.VISIBLE);
        findViewById(R.id.trans_result_share).setVisibility(View.VISIBLE);
    }

    /**
     * Looks up a tapped word or phrase and shows it in a ReQueryPopupWindow instead of replacing
     * the main result. A blank word returns before any dialog opens.
     */
    private void queryWord(final String word, final int[] location) {
        // 处理要查询的源字串，为空不发送请求
        if (word == null || word.trim().length() == 0) {
            return;
        }

        // 显示loading框，此处创建并显示子线程获取翻译结果
        mLoadingViewListener.showLoadingDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpResponseData response = HttpRequester.requestDictApi(word, "json", false);

                    // Unlike queryServer, the online statistic is counted only after the request
                    // returns without throwing.
                    Stats.doQueryStatistics(Stats.StatsType.action, "basic_online",
                            word, LanguageSelectData.getInstance().getCurTransTypeForNet());

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response == null) {
                                // 取消loading框
                                mLoadingViewListener.dismissLoadingDialog();

                                // On a null response, English words fall back to the local
                                // dictionary. Other words fall back to the offline engine for the
                                // current selection.
                                if (LanguageUtils.isEnSent(word)) {
                                    DictRequest request = new DictRequest(1, word, "dictId");
                                    DictResponse response2 = QueryServerManager.getResult(request);
                                    if (response2 != null && response2.result != null) {
                                        YDLocalDictEntity localDict = (YDLocalDictEntity) response2.result;
                                        if (localDict != null) {
                                            // popupResult and the popup iterate the list and read
                                            // its size, so a null translation list is replaced
                                            // with an empty one.
                                            if (localDict.translations == null) {
                                                localDict.translations = new ArrayList<String>();
                                            }
                                            popupResult(word, location, localDict.phoneticUS,
                                                    localDict.translations);
                                        }
                                    }

                                } else {
                                    // The init result is not checked before trans is called. The
                                    // engine's output becomes the single entry of the popup, shown
                                    // without a phonetic.
                                    TransEngine.instance().init(PathUtils.transDataPath(),
                                            LanguageSelectData.getInstance().getCurSelect());
                                    String trans = TransEngine.instance().trans(word);

                                    Stats.doQueryStatistics(Stats.StatsType.action, "basic_local",
                                            word, LanguageSelectData.getInstance().getCurTransTypeForNet());

                                    List<String> list = new ArrayList<String>();
                                    list.add(trans);
                                    popupResult(word, location, "", list);
                                }
                            } else {
                                // 取消loading框
                                mLoadingViewListener.dismissLoadingDialog();

                                List<String> list = new ArrayList<String>();
                                // With dictionary data, the popup lists its phrases with the
                                // dictionary phonetic. Otherwise it shows the one machine
                                // translation.
                                if (response.getDict() != null) {
                                    list.addAll(response.getDict().getPhrases());
                                    popupResult(word, location, response.getDict().getPhonetic(), list);
                                } else {
                                    list.add(response.getFanyi().getTrans());
                                    popupResult(word, location, "", list);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // 取消loading框
                    mLoadingViewListener.dismissLoadingDialog();
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
