/*
 * Runs a two-way spoken translation screen: holding one of two language buttons records speech, a
 * recognizer turns it into text, the text is translated over HTTP, and a TTS request fetches audio
 * for the translation. Each result is stored in a local database and appended to a chat-like list.
 * Control flows from BtnStateListener into VoiceManager, then to xfRecognizerListener or
 * nuanceListener, then to translate, one of three query methods, parseTransResult, tts and finally
 * addVoice. mSourceLanguageModel and mTargetLanguageModel are set on each accepted press and read
 * by every later step, so a press must come before any query or stats call. History is paged from
 * the database with a limit of five, with mCurDataMinId as the paging cursor; database work runs
 * in AsyncTask background threads and list changes happen on the main thread.
 */
package com.youdao.ydvoicetranslator.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.ixnotec.speechkit.Recognition;
import com.ixnotec.speechkit.Transaction;
import com.ixnotec.speechkit.TransactionException;
import com.youdao.animation.YDAnimation;
import com.nineoldandroids.animation.Animator;
import com.youdao.ydinternet.BaseRequest;
import com.youdao.ydinternet.VolleyManager;
import com.youdao.ydinternet.YDNetworkResponse;
import com.youdao.ydmaterial.YDMaterialDialog;
import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.TranslatorManager;
import com.youdao.ydvoicetranslator.adapter.VoiceAdapter;
import com.youdao.ydvoicetranslator.constant.Consts;
import com.youdao.ydvoicetranslator.constant.LanguageData;
import com.youdao.ydvoicetranslator.db.DBVoiceManager;
import com.youdao.ydvoicetranslator.fragment.base.VoiceBaseFragment;
import com.youdao.ydvoicetranslator.listener.StateListener;
import com.youdao.ydvoicetranslator.listener.StatsListener;
import com.youdao.ydvoicetranslator.model.LanguageAbbrModel;
import com.youdao.ydvoicetranslator.model.VoiceModel;
import com.youdao.ydvoicetranslator.net.LogUploader;
import com.youdao.ydvoicetranslator.utils.ClipboardUtils;
import com.youdao.ydvoicetranslator.utils.FileUtils;
import com.youdao.ydvoicetranslator.utils.JsonParser;
import com.youdao.ydvoicetranslator.utils.StringUtils;
import com.youdao.ydvoicetranslator.utils.Toaster;
import com.youdao.ydvoicetranslator.utils.Utils;
import com.youdao.ydvoicetranslator.view.RecordingView;
import com.youdao.ydvoicetranslator.view.RecyclerViewEmptySupport;
import com.youdao.ydvoicetranslator.view.StateTextButton;
import com.youdao.ydvoicetranslator.view.anim.YDVoiceFadeInUpAnimator;
import com.youdao.ydvoicetranslator.view.refresh.PullToRefreshLayout;
import com.youdao.ydvoicetranslator.voice.MediaManager;
import com.youdao.ydvoicetranslator.voice.VoiceManager;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Hosts the recording buttons and the result list, and receives the adapter's popup callbacks for
 * copy, edit, delete and clear-all actions.
 */
public class VoiceFragment extends VoiceBaseFragment implements VoiceAdapter.OnPopupSelectionListener {

    private static final String TAG = VoiceFragment.class.getSimpleName();
    private RecyclerViewEmptySupport mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private StateTextButton mFromLangBtn;
    private StateTextButton mToLangBtn;
    private VoiceAdapter mAdapter;
    private List<VoiceModel> mDataSets;
    private Drawable mFromBgDrawable;
    private Drawable mToBgDrawable;
    private YDMaterialDialog mClearDialog;
    private Context mContext;
    private View mEmptyView;
    private PullToRefreshLayout mRefreshLayout;
    private DBVoiceManager mDBVoiceManager;
    private RecordingView.CountDownListener mCountDownListener;
    private RecordingView mRecordingView;
    private Drawable mFromAvatarBgDrawable;
    private Drawable mToAvatarBgDrawable;
    private LanguageAbbrModel mSourceLanguageModel;
    private LanguageAbbrModel mTargetLanguageModel;
    /**
     * True from an accepted press until release, slide-up release or resetButtonState; the release
     * and slide callbacks do nothing while it is false.
     */
    private boolean isRecording = false;
    private long mBeginSpeechTime;
    /**
     * Set when the user releases after sliding up; both recognizer callbacks then drop the result
     * instead of translating it.
     */
    private boolean isCancelRecording;
    /**
     * Time of the last accepted button press; presses arriving within 1500 ms of it are rejected.
     */
    private long pressRecTime = 0;
    /**
     * Cleared after a recorder-start failure so that later recognizer errors stay silent; set
     * again when speech or recording actually starts.
     */
    private boolean hasRecordPermission = true;
    /**
     * Id of the first list item, used as the maxId for the next page query; Integer.MAX_VALUE is
     * the value used when nothing is loaded.
     */
    private int mCurDataMinId = Integer.MAX_VALUE;
    private VoiceListener voiceListener = null;
    /**
     * Only sent along with uploaded voice logs.
     */
    private String mKeyfrom = "";

    public static VoiceFragment newInstance() {
        return new VoiceFragment();
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        if (attrs != null) {
            TypedArray typed = activity.obtainStyledAttributes(attrs, R.styleable.fragment);
            try {
                mFromBgDrawable = typed.getDrawable(R.styleable.fragment_btn_from_background);
                mToBgDrawable = typed.getDrawable(R.styleable.fragment_btn_to_background);
                mFromAvatarBgDrawable = typed.getDrawable(R.styleable.fragment_bg_avatar_from);
                mToAvatarBgDrawable = typed.getDrawable(R.styleable.fragment_bg_avatar_to);
            } finally {
                typed.recycle();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // Relies on mRecyclerView and mEmptyView having been found in initViews. The adapter is
        // built on the same mDataSets list, so every later add, remove or clear on that list must
        // be followed by a notify call for the view to match.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setEmptyView(mEmptyView);
        mDataSets = new ArrayList<>();
        mAdapter = new VoiceAdapter(mDataSets, VoiceFragment.this);
        mAdapter.setAvatarFromBgDrawable(mFromAvatarBgDrawable);
        mAdapter.setAvatarToBgDrawable(mToAvatarBgDrawable);
        mRecyclerView.setAdapter(mAdapter);
        mDBVoiceManager = new DBVoiceManager(mContext);
        LanguageData.getInstance().recoveryVoiceLangs(getActivity());
        // First load uses the cursor's initial Integer.MAX_VALUE and, with isPullRefresh false,
        // shows the loading dialog and then scrolls to the last item.
        loadData(mCurDataMinId, false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_translator;
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected void initViews(Bundle savedInstanceState, View rootView) {
        // Drawables from onInflate replace the button backgrounds only when the attribute was set;
        // otherwise the layout's own background stays.
        mFromLangBtn = (StateTextButton) rootView.findViewById(R.id.btn_voice_from);
        if (mFromBgDrawable != null) {
            mFromLangBtn.setBackgroundDrawable(mFromBgDrawable);
        }
        mToLangBtn = (StateTextButton) rootView.findViewById(R.id.btn_voice_to);
        if (mToBgDrawable != null) {
            mToLangBtn.setBackgroundDrawable(mToBgDrawable);
        }
        // Fills in all three button labels from LanguageData, which must already hold a language
        // pair at this point.
        setASRLangText(false);
        mRecyclerView = (RecyclerViewEmptySupport) rootView.findViewById(R.id.recyclerview);
        mEmptyView = rootView.findViewById(R.id.iv_empty);
        mRecordingView = (RecordingView) rootView.findViewById(R.id.view_recording);
        mRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
    }

    @Override
    protected void setListeners() {
        mRecyclerView.setEmptyListener(new RecyclerViewEmptySupport.EmptyListener() {
            @Override
            public void onEmpty(boolean isEmpty) {
                // Resetting the cursor when the list becomes empty makes the next load start again
                // from the top value.
                if (isEmpty) {
                    mCurDataMinId = Integer.MAX_VALUE;
                }
            }
        });
        // The boolean tells each listener which button it serves, which decides the translation
        // direction on press.
        mFromLangBtn.setStateListener(new BtnStateListener(true));
        mToLangBtn.setStateListener(new BtnStateListener(false));
        mRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh loads the page for the current cursor and keeps the reading
                // position instead of jumping to the end.
                loadData(mCurDataMinId, true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the language pair on every resume so the button labels match LanguageData.
        setASRLangText(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any playing translation audio and its list animation when the fragment pauses.
        stopVoice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDBVoiceManager.close();
    }

    @Override
    public void onCopyClick(int currentLongClickPosition, boolean copyAll) {
        copy(currentLongClickPosition, copyAll);
    }

    @Override
    public void onEditClick(int currentLongClickPosition) {
        // A negative position means no item is selected; the target abbreviation is passed as null
        // when the record has no target model.
        if (voiceListener != null && currentLongClickPosition >= 0) {
            VoiceModel data = mDataSets.get(currentLongClickPosition);
            LanguageAbbrModel targetAbbrModel = data.getTargetAbbrModel();
            String abbr = null;
            if (targetAbbrModel != null) {
                abbr = data.getTargetAbbrModel().getBingAbbr();
            }
            voiceListener.onEditClick(data.getSourceStr(), data.getAbbrModel().getBingAbbr(), abbr);
        }
    }

    @Override
    public void onClearAllClick(int currentLongClickPosition) {
        // The stats event is logged when the dialog opens, before the user confirms or cancels.
        showClearDialog();
        Utils.doStats(voiceListener, "click", "voice_empty");
    }

    @Override
    public void onDeleteClick(final int id) {
        // The argument is used as a list index: the record at that index is deleted from the
        // database in the background, then the same index is removed from mDataSets on the main
        // thread.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                mDBVoiceManager.deleteVoiceModel(mDataSets.get(id));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mDataSets.remove(id);
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    public void setASRLangText(boolean isAnimated) {
        // The optional flip rotates each button a full 360 degrees around the X axis, so it ends
        // in its starting pose while the labels change.
        if (isAnimated) {
            ObjectAnimator.ofFloat(mFromLangBtn, "rotationX", new float[]{0.0F, 360F}).start();
            ObjectAnimator.ofFloat(mToLangBtn, "rotationX", new float[]{0.0F, 360F}).start();
        }
        String langFrom = LanguageData.getInstance().getTransLangFrom();
        String langTo = LanguageData.getInstance().getTransLangTo();
        // Prompt arrays are read by position: index 1 is the idle label, 2 the pressed label and 3
        // the slide-up label, while the recording view later reads indexes 4 and 5, so each array
        // needs at least six entries.
        String[] langFromPrompts = LanguageData.getInstance().getLangPromptsByKey(langFrom);
        String[] langToPrompts = LanguageData.getInstance().getLangPromptsByKey(langTo);

        mFromLangBtn.setNormalStr(langFromPrompts[1]);
        mFromLangBtn.setText(langFromPrompts[1]);
        mFromLangBtn.setPressedStr(langFromPrompts[2]);
        mFromLangBtn.setSlideUpStr(langFromPrompts[3]);

        mToLangBtn.setNormalStr(langToPrompts[1]);
        mToLangBtn.setText(langToPrompts[1]);
        mToLangBtn.setPressedStr(langToPrompts[2]);
        mToLangBtn.setSlideUpStr(langToPrompts[3]);
    }

    public void setAvatarFromBgDrawable(Drawable fromAvatarBg) {
        // Stored for onActivityCreated when the adapter does not exist yet, and pushed straight to
        // the adapter when it does.
        mFromAvatarBgDrawable = fromAvatarBg;
        if (mAdapter != null) {
            mAdapter.setAvatarFromBgDrawable(mFromAvatarBgDrawable);
        }
    }

    public void setAvatarToBgDrawable(Drawable toAvatarBg) {
        mToAvatarBgDrawable = toAvatarBg;
        if (mAdapter != null) {
            mAdapter.setAvatarToBgDrawable(mToAvatarBgDrawable);
        }
    }

    public void stopVoice() {
        // Acts only while MediaManager reports playback; the adapter null check covers calls made
        // before onActivityCreated.
        if (MediaManager.getInstance().isPlaying()) {
            MediaManager.getInstance().stopPlaying();
            if (mAdapter != null) {
                mAdapter.stopAnimation();
            }
        }
    }

    private void loadData(final int maxId, final boolean isPullRefresh) {
        // While the query runs, a pull refresh shows the layout's own spinner and a first load
        // shows the loading dialog; onPostExecute hides whichever was shown.
        new AsyncTask<Void, Void, Integer>(){

            private List<VoiceModel> mModels;

            @Override
            protected void onPreExecute() {
                if (isPullRefresh) {
                    mRefreshLayout.setRefreshing(true);
                } else {
                    showLoadingDialog(R.string.loading);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Runs on a background thread with maxId and a limit of 5; the row count is handed
                // to onPostExecute as the scroll target.
                mModels = mDBVoiceManager.selectVoiceModels(maxId, 5);
                return mModels.size();
            }

            @Override
            protected void onPostExecute(Integer count) {
                // Inserting at index 0 places the fetched page above the rows already shown, and
                // the id of the new first item becomes the cursor for the next pull.
                mDataSets.addAll(0, mModels);
                if (mDataSets.size() > 0) {
                    mCurDataMinId = mDataSets.get(0).getId();
                }
                if (isPullRefresh) {
                    mRefreshLayout.setRefreshing(false);
                    mAdapter.notifyDataSetChanged();
                    // With no new rows a toast is shown; otherwise the view scrolls to index
                    // count, the row that was first before the insert. For example, 5 new rows put
                    // the old first row at index 5, offset by the load-more header height.
                    if (count == 0) {
                        Toaster.show(mContext, R.string.load_more_empty);
                    } else {
                        mLayoutManager.scrollToPositionWithOffset(count, (int)getActivity().getResources().getDimension(R.dimen.load_more_height));
                    }
                } else {
                    dismissLoadingDialog();
                    mAdapter.notifyDataSetChanged();
                    // A first load jumps to the last item so the latest results are in view.
                    mRecyclerView.scrollToPosition(mDataSets.size() - 1);
                }
            }
        }.execute();
    }

    private VoiceModel getVoiceModel(String source, String translation, byte[] fileData) {
        // Runs on a background thread from addVoice. It builds a record from the current language
        // models, writes the TTS audio to a uniquely named MP3 in the voice directory when bytes
        // are present, and inserts the row. If the file save fails, the record has no audio path;
        // if the insert returns -1, the id is left unset.
        VoiceModel model = new VoiceModel();
        model.setAbbrModel(mSourceLanguageModel);
        model.setTargetAbbrModel(mTargetLanguageModel);
        model.setSourceStr(source);
        model.setTranslationStr(translation);
        model.setTimestamp(System.currentTimeMillis());
        if (fileData != null) {
            String fileName = FileUtils.getUniqueMP3FileName();
            if (FileUtils.saveFile(fileData, TranslatorManager.getVoiceDir(), fileName)) {
                model.setTranslationVoicePath(TranslatorManager.getVoiceDir().getAbsolutePath() + File.separator + fileName);
            }
        }
        int rowId = (int)mDBVoiceManager.insertVoice(model);
        if (rowId != -1) {
            model.setId(rowId);
        }
        return model;
    }

    public void setVoiceListener(VoiceListener listener) {
        // The listener must be non-null because setFragment is called on it at once; this link is
        // what lets onLanguageSwitched refresh the labels.
        this.voiceListener = listener;
        this.voiceListener.setFragment(this);
    }

    private void translate(String source) {
        // Release already shows this dialog, so the check avoids opening a second one.
        if (!isLoadingDialogShowing()) {
            showLoadingDialog(R.string.doing_translate);
        }
        // A CURRENT_TRANS_MODEL of 0 selects queryTranslateA. Any other value uses queryYDTrans
        // when LanguageData reports support, and queryBingTrans otherwise.
        if (TranslatorManager.CURRENT_TRANS_MODEL == 0) {
            queryTranslateA(source);
        } else {
            if (LanguageData.getInstance().isYDTransSupport()) {
                queryYDTrans(source);
            } else {
                queryBingTrans(source);
            }
        }
    }

    private void queryYDTrans(final String source) {
        final long startTime = System.currentTimeMillis();
        VolleyManager.getInstance().doStringRequest(new BaseRequest() {
            @Override
            public String getURL() {
                // Only two directions exist here: a source of "en" gives EN2ZH_CN and any other
                // source gives ZH_CN2EN, whatever the target model is.
                String transLang = "ZH_CN2EN";
                if (isSourceEnglish()) {
                    transLang = "EN2ZH_CN";
                }
                String url = String.format(TranslatorManager.getTranslationUrl(), transLang, StringUtils.encode(source));
                // The shared parameter string is appended only when non-empty; the other request
                // builders follow the same rule.
                if (!TextUtils.isEmpty(TranslatorManager.getCommonInfo())) {
                    url += TranslatorManager.getCommonInfo();
                }
                return url;
            }
        }, new VolleyManager.Listener<String>() {

            @Override
            public void onSuccess(String result) {
                // Mode 1 makes parseTransResult extract the text with JsonParser.parseTranslation.
                parseTransResult(source, result, 1);
                doTimingStats("webtranslate_query", System.currentTimeMillis() - startTime, source, "success", "appapi");
            }

            @Override
            public void onError(VolleyError volleyError) {
                showError(R.string.trans_error);
                doTimingStats("webtranslate_query", System.currentTimeMillis() - startTime, source, "error", "appapi");
            }
        });
    }

    private void queryBingTrans(final String source) {
        final long startTime = System.currentTimeMillis();
        VolleyManager.getInstance().doStringRequest(new BaseRequest() {
            @Override
            public String getURL() {
                // The format string receives the source abbreviation, the target from
                // getLocalLangToAbbr and the UTF-8 URL-encoded text in that order; if encoding
                // throws, null is returned as the URL.
                String localLangFromAbbr = mSourceLanguageModel.getBingAbbr();
                String localLangToAbbr = getLocalLangToAbbr();
                String url = null;
                try {
                    url = String.format(TranslatorManager.getBingUrl(), localLangFromAbbr, localLangToAbbr, URLEncoder.encode(source, "utf-8"));
                    if (!TextUtils.isEmpty(TranslatorManager.getCommonInfo())) {
                        url += TranslatorManager.getCommonInfo();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return url;
            }
        }, new VolleyManager.Listener<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONTokener jsonParser = new JSONTokener(result);
                        JSONObject response = (JSONObject) jsonParser.nextValue();
                        // Mode 2 passes the "data" field to parseTransResult unchanged; a body
                        // that is not a JSON object lands in the catch and shows the error toast.
                        parseTransResult(source, response.optString("data"), 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(R.string.trans_error);
                    }
                    doTimingStats("webtranslate_query", System.currentTimeMillis() - startTime, source, "success", "bing");
                } else {
                    showError(R.string.trans_error);
                    doTimingStats("webtranslate_query", System.currentTimeMillis() - startTime, source, "error", "bing");
                }
            }
            @Override
            public void onError(VolleyError volleyError) {
                showError(R.string.trans_error);
                doTimingStats("webtranslate_query", System.currentTimeMillis() - startTime, source, "error", "bing");
            }
        });
    }

    private String checkYueAbbr(String langAbbr) {
        // Maps "zh-HK" to "zh-CHS" and returns every other value, including null, unchanged.
        return "zh-HK".equals(langAbbr) ? "zh-CHS" : langAbbr;
    }

    private void queryTranslateA(final String source) {
        final long startTime = System.currentTimeMillis();
        final String localLangFromAbbr = checkYueAbbr(mSourceLanguageModel.getBingAbbr());
        final String localLangToAbbr = checkYueAbbr(getLocalLangToAbbr());
        // When both normalised sides match, no request is made and the source text itself is sent
        // to tts. For example, a source of zh-HK and a target of zh-CHS both become zh-CHS, so the
        // call is tts(source, source).
        if (localLangFromAbbr.equals(localLangToAbbr)) {
            tts(source, source);
        } else {
            VolleyManager.getInstance().doStringRequest(new BaseRequest() {

                @Override
                public String getURL() {
                    return TranslatorManager.getTranslateAUrl(source, localLangFromAbbr, localLangToAbbr);
                }
            }, new VolleyManager.Listener<String>() {

                @Override
                public void onSuccess(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            parseTransResult(source, result, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showError(R.string.trans_error);
                        }
                        doTimingStats("webtranslate_query", System.currentTimeMillis() - startTime, source, "success", "translate_a");
                    } else {
                        showError(R.string.trans_error);
                        doTimingStats("webtranslate_query", System.currentTimeMillis() - startTime, source, "error", "translate_a");
                    }
                }

                @Override
                public void onError(VolleyError volleyError) {
                    showError(R.string.trans_error);
                    doTimingStats("webtranslate_query", System.currentTimeMillis() - startTime, source, "error", "translate_a");
                }
            });
        }
    }

    /**
     * 目标语言：当前源语言与全局源语言相同时取全局目标语言，否则取全局源语言
     */
    private String getLocalLangToAbbr() {
        String globalLangFromAbbr = LanguageData.getInstance().getFromLangBingAbbr();
        String localLangFromAbbr = mSourceLanguageModel.getBingAbbr();
        String localLangToAbbr;
        // Example with a global pair of en to zh-CHS: the from button makes the source en, which
        // matches, so the target is zh-CHS; the to button makes the source zh-CHS, which differs,
        // so the target is en.
        if (globalLangFromAbbr.equals(localLangFromAbbr)) {
            localLangToAbbr = LanguageData.getInstance().getToLangBingAbbr();
        } else {
            localLangToAbbr = globalLangFromAbbr;
        }
        return localLangToAbbr;
    }

    private void parseTransResult(String source, String result, int transModel) {
        Log.d(TAG, result);
        // Mode 0 uses parseTranslateA and mode 1 uses parseTranslation; any other mode, such as 2,
        // keeps the string as given. An empty outcome shows the error toast instead of calling
        // tts.
        if (transModel == 1) {
            result = JsonParser.parseTranslation(result);
        } else if (transModel == 0) {
            result = JsonParser.parseTranslateA(result);
        }
        if (!TextUtils.isEmpty(result)) {
            tts(source, result);
        } else {
            showError(R.string.trans_error);
        }
    }

    private void tts(final String source, final String translation) {
        // On success, the returned audio bytes are stored with the record. On failure, the record
        // is still stored without audio and a generic error toast follows. The loading dialog is
        // dismissed in both branches.
        final long startTime = System.currentTimeMillis();
        VolleyManager.getInstance().doNetworkResponseRequest(new BaseRequest() {
            @Override
            public String getURL() {
                // The target abbreviation is passed through Utils.getSupportTTSAbbr before being
                // formatted with the encoded translation.
                String url = String.format(TranslatorManager.getTTSUrl(), Utils.getSupportTTSAbbr(getLocalLangToAbbr()), StringUtils.encode(translation));
                if (!TextUtils.isEmpty(TranslatorManager.getCommonInfo())) {
                    url += TranslatorManager.getCommonInfo();
                }
                return url;
            }
        }, new VolleyManager.Listener<YDNetworkResponse>() {
            @Override
            public void onSuccess(YDNetworkResponse ydNetworkResponse) {
                doTimingStats("webvoice_query", System.currentTimeMillis() - startTime, source, "success", null);
                addVoice(source, translation, ydNetworkResponse.data);
                dismissLoadingDialog();
            }

            @Override
            public void onError(VolleyError volleyError) {
                doTimingStats("webvoice_query", System.currentTimeMillis() - startTime, source, "error", null);
                addVoice(source, translation, null);
                showError(R.string.error);
            }
        });
    }

    private void addVoice(VoiceModel model) {
        // Runs on the main thread after the background insert. The newest item is marked for the
        // playback animation only when an audio file was saved; the list then scrolls to the end,
        // and the cursor is taken from the first row.
        doVoiceStats("voice_result");
        mDataSets.add(model);
        if (!TextUtils.isEmpty(model.getTranslationVoicePath())) {
            mAdapter.markCurrentDataPlayAnimation();
        }
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(mDataSets.size() - 1);
        mCurDataMinId = mDataSets.get(0).getId();
    }

    private void addVoice(final String source, final String translation, final byte[] fileData) {
        // The file write and database insert happen off the main thread, and only the resulting
        // model is handed back for the list update.
        new AsyncTask<Void, Void, VoiceModel>(){

            @Override
            protected VoiceModel doInBackground(Void... params) {
                return getVoiceModel(source, translation, fileData);
            }

            @Override
            protected void onPostExecute(VoiceModel model) {
                addVoice(model);
            }
        }.execute();
    }

    private void showError(int error) {
        // The dialog is dismissed before the toast so a failed request never leaves the spinner
        // up.
        dismissLoadingDialog();
        Toaster.show(mContext, error);
    }

    private void copy(int currentLongClickPosition, boolean copyAll) {
        if (currentLongClickPosition >= 0) {
            String text = null;
            if (copyAll) {
                // With copyAll, the source and the translation are joined by a newline; otherwise
                // only the translation is copied.
                text = mDataSets.get(currentLongClickPosition).getSourceStr() + "\n" + mDataSets.get(currentLongClickPosition).getTranslationStr();
            } else {
                text = mDataSets.get(currentLongClickPosition).getTranslationStr();
            }
            ClipboardUtils.copy(getActivity(), text);
            Toaster.show(getActivity(), R.string.copy_success);
            Log.d(TAG, "copy position:" + currentLongClickPosition + " " + text);
        }
    }

    private boolean isSourceEnglish() {
        // True only for an abbreviation of exactly "en"; it reads mSourceLanguageModel, which a
        // button press must have set.
        return mSourceLanguageModel.getBingAbbr().equals("en");
    }

    private void showClearDialog() {
        // The dialog is built once and reused. Confirm clears the database in the background and
        // then empties the list. Cancel only logs a stats event.
        if (mClearDialog == null) {
            mClearDialog = new YDMaterialDialog(getActivity());
            mClearDialog.setTitle(R.string.clear_ask)
                    .setMessage(R.string.clear_ask_content)
                    .setCanceledOnTouchOutside(true)
                    .setPositiveButton(R.string.clear_ask_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClearDialog.dismiss();
                            Utils.doStats(voiceListener, "click", "voice_empty_confirm");
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected void onPreExecute() {
                                    showLoadingDialog(R.string.loading_clear);
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    mDBVoiceManager.clearVoiceModels();
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    dismissLoadingDialog();
                                    mDataSets.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                            }.execute();
                        }
                    }).setNegativeButton(R.string.clear_ask_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClearDialog.dismiss();
                            Utils.doStats(voiceListener, "click", "voice_empty_cancel");
                        }
                    });
        }
        mClearDialog.show();
    }

    /**
     * Collects the partial result strings of one utterance and processes them together when the
     * last one arrives.
     */
    private RecognizerListener xfRecognizerListener = new RecognizerListener() {

        private List<String> voiceResults = new ArrayList<>();

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Scales the reported volume by 20, so a volume of 10 draws the wave at 0.5 and 20
            // draws it at 1.0.
            float percent = volume / 20f;
            mRecordingView.updateWavePercent(percent);
        }

        @Override
        public void onBeginOfSpeech() {
            // Clearing at the start keeps results from an earlier utterance out of this one; the
            // permission flag is restored because recording evidently works.
            voiceResults.clear();
            hasRecordPermission = true;
        }

        @Override
        public void onEndOfSpeech() {
            hideRecording();
        }

        @Override
        public void onResult(RecognizerResult results, boolean islast) {
            voiceResults.add(results.getResultString());
            if (islast) {
                hideRecording();
                if (!isCancelRecording) {
                    StringBuilder strBuilder = new StringBuilder();
                    for (String str : voiceResults) {
                        // Each raw piece is parsed with JsonParser.parseIatResult and appended in
                        // arrival order.
                        strBuilder.append(JsonParser.parseIatResult(str));
                    }
                    if (strBuilder.toString().length() > 0) {
                        // A voice log is uploaded only when a network is available and either
                        // Wi-Fi is connected or the current millisecond count is divisible by 10.
                        // Renaming the temporary iat.wav to xf_ plus a timestamp gives each
                        // uploaded recording its own file.
                        if (Utils.isNetworkAvailable(getActivity())
                                && (Utils.isWifiConnected(getActivity()) || 0 == System.currentTimeMillis() % 10)) {
                            File file = new File(Consts.PATH_TMP + "xf_" + System.currentTimeMillis());
                            new File(Consts.PATH_TMP + "iat.wav")
                                    .renameTo(file);
                            LogUploader.uploadVoiceLog(file,
                                    strBuilder.toString(), mSourceLanguageModel.getLangName(), mKeyfrom);
                        }
                        translate(strBuilder.toString());
                    } else {
                        // Empty recognized text, or a cancelled recording, ends here with only the
                        // loading dialog dismissed.
                        dismissLoadingDialog();
                    }
                } else {
                    dismissLoadingDialog();
                }
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            hideRecording();
            dismissLoadingDialog();
            if (!isCancelRecording) {
                // This one error description is treated as a recorder-start failure: it shows the
                // permission toast and clears hasRecordPermission, so later errors stay silent
                // until speech begins again. No toast appears after a cancel, but every error is
                // logged.
                if (speechError.getErrorDescription().equals("启动录音失败")) {
                    Toaster.show(mContext, R.string.error_no_record_permission);
                    hasRecordPermission = false;
                } else {
                    if (hasRecordPermission) {
                        Toaster.show(mContext, speechError.getErrorDescription());
                    }
                }
            }
            Log.d(TAG, "onError:" + speechError.getErrorCode() + speechError.getErrorDescription());
        }

        @Override
        public void onEvent(int i, int i2, int i3, Bundle bundle) {

        }
    };

    /**
     * Handles the press, release and slide gestures of one language button; isLangFrom decides
     * which language is spoken and which is the target.
     */
    private class BtnStateListener implements StateListener {

        private boolean isLangFrom;

        public BtnStateListener(boolean isFrom) {
            isLangFrom = isFrom;
        }

        @Override
        public void onPressed() {
            // Debounce example: a press at t=0 is accepted, one at t=1000 is rejected with the
            // buttons reset, and one at t=1600 is accepted. pressRecTime changes only on accepted
            // presses.
            if (System.currentTimeMillis() - pressRecTime < 1500) {
                resetButtonState();
                return;
            }
            pressRecTime = System.currentTimeMillis();
            // Stops any playback before recording starts.
            MediaManager.getInstance().stopPlaying();
            mAdapter.stopAnimation();
            isCancelRecording = false;
            mBeginSpeechTime = System.currentTimeMillis();
            // The from button records the from language as source (itemType 0) with the to
            // language as target (itemType 1); the to button swaps both the models and the item
            // types.
            if (isLangFrom) {
                mSourceLanguageModel = LanguageData.getInstance().getFromAbbrModel();
                mSourceLanguageModel.setItemType(0);
                mTargetLanguageModel = LanguageData.getInstance().getToAbbrModel();
                mTargetLanguageModel.setItemType(1);
            } else {
                mSourceLanguageModel = LanguageData.getInstance().getToAbbrModel();
                mSourceLanguageModel.setItemType(1);
                mTargetLanguageModel = LanguageData.getInstance().getFromAbbrModel();
                mTargetLanguageModel.setItemType(0);
            }
            try {
                // Both listeners are passed so whichever engine VoiceManager drives can report
                // back. If starting throws, the recording view is hidden, the permission toast is
                // shown and the buttons are reset, so isRecording stays false.
                VoiceManager.startListening(mSourceLanguageModel.getNuanceAbbr(), xfRecognizerListener, nuanceListener);
                isRecording = true;
                String[] langPrompts = LanguageData.getInstance().getLangPromptsByKey(mSourceLanguageModel.getLangName());
                showRecording(langPrompts[4], false);
                doVoiceStats("voice_press");
            } catch (Exception e) {
                hideRecording();
                Toaster.show(getActivity(), R.string.error_no_record_permission);
                resetButtonState();
            }
        }

        @Override
        public void onPressedRelease() {
            if (isLegalOptionState()) {
                hideRecording();
                long voiceTime = System.currentTimeMillis() - mBeginSpeechTime;
                doVoiceReleaseStats(voiceTime);
                // Holds under 300 ms cancel recognition with a toast. Longer holds stop listening
                // so the recognizer delivers a final result, and show the translating dialog,
                // which the recognizer callbacks dismiss on empty text or error.
                if (voiceTime < 300) { // 0.30s
                    Toaster.show(mContext, R.string.error_record_short);
                    VoiceManager.cancel();
                } else {
                    VoiceManager.stopListening();
                    showLoadingDialog(R.string.doing_translate);
                }
                isRecording = false;
            }
        }

        @Override
        public void onSlideUp() {
            if (isLegalOptionState()) {
                // Sliding up switches the notice to prompt index 5 in cancel style;
                // onSlideUpAndDown restores index 4 in normal style.
                String[] langPrompts = LanguageData.getInstance().getLangPromptsByKey(mSourceLanguageModel.getLangName());
                showRecording(langPrompts[5], true);
            }
        }

        @Override
        public void onSlideUpRelease() {
            if (isLegalOptionState()) {
                hideRecording();
                // Uses stopListening rather than cancel, so a result may still arrive;
                // isCancelRecording makes both recognizer callbacks discard it.
                VoiceManager.stopListening();
                isCancelRecording = true;
                isRecording = false;
            }
        }

        @Override
        public void onSlideUpAndDown() {
            if (isLegalOptionState()) {
                String[] langPrompts = LanguageData.getInstance().getLangPromptsByKey(mSourceLanguageModel.getLangName());
                showRecording(langPrompts[4], false);
            }
        }
    }

    private void showRecording(String notice, boolean isCancel) {
        // The notice text and cancel style update on every call, but the fade-in and countdown
        // hookup happen only when the view is not yet visible.
        mRecordingView.setNoticeText(notice);
        mRecordingView.setCancel(isCancel);
        if (mRecordingView.getVisibility() != View.VISIBLE) {
            fadeInRecording(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The countdown listener is created once and reused. When the countdown ends,
                    // the recording view is hidden and listening stops, as on release but without
                    // stats or the loading dialog.
                    if (mCountDownListener == null) {
                        mCountDownListener = new RecordingView.CountDownListener() {
                            @Override
                            public void onFinish() {
                                hideRecording();
                                VoiceManager.stopListening();
                            }
                        };
                    }
                    mRecordingView.setCountDownListener(mCountDownListener);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    private void fadeInRecording(Animator.AnimatorListener listener) {
        // The view is made visible before the 300 ms fade-in-up animation; that visibility is what
        // showRecording checks to avoid restarting it.
        mRecordingView.setVisibility(View.VISIBLE);
        YDAnimation.builder(YDVoiceFadeInUpAnimator.class)
                .duration(300)
                .addAnimatorListener(listener)
                .playOn(mRecordingView);
    }

    private void hideRecording() {
        // INVISIBLE keeps the view's layout space. Both buttons are reset but isRecording is left
        // alone, unlike in resetButtonState.
        mRecordingView.setVisibility(View.INVISIBLE);
        mFromLangBtn.reset();
        mToLangBtn.reset();
    }

    private void resetButtonState() {
        mFromLangBtn.reset();
        mToLangBtn.reset();
        isRecording = false;
    }

    private boolean isLegalOptionState() {
        // Gesture callbacks after press act only while a recording is in progress.
        return isRecording;
    }

    private Map<String, String> getStatsMap(String action) {
        // Builds the shared stats entries: the action plus a type of source and target joined by
        // "_to_", for example "en_to_zh-CHS". This needs mSourceLanguageModel to be set.
        Map<String, String> logParams = new HashMap<String, String>();
        String localLangFromAbbr = mSourceLanguageModel.getBingAbbr();
        String localLangToAbbr = getLocalLangToAbbr();
        logParams.put("action", action);
        logParams.put("type", localLangFromAbbr + "_to_" + localLangToAbbr);
        return logParams;
    }

    private void doVoiceStats(String action) {
        Map<String, String> statsMap = getStatsMap(action);
        Utils.doStats(voiceListener, statsMap);
    }

    private void doVoiceReleaseStats(long duration) {
        Map<String, String> statsMap = getStatsMap("voice_release");
        // Adds the hold time in milliseconds measured from the press.
        statsMap.put("duration", String.valueOf(duration));
        Utils.doStats(voiceListener, statsMap);
    }

    /**
     * 网络测速打点
     */
    private void doTimingStats(String name, long duration, String query, String type, String des) {
        // The keys are other, duration, q and type; des is left out when null or empty, as with
        // the tts calls.
        Map<String, String> logParams = new HashMap<String, String>();
        logParams.put("other", name);
        logParams.put("duration", String.valueOf(duration));
        logParams.put("q", query);
        logParams.put("type", type);
        if (!TextUtils.isEmpty(des)) {
            logParams.put("des", des);
        }
        Utils.doStats(voiceListener, logParams);
    }

    /**
     * Lets the host receive stats, edit requests and language-selection events. Only
     * setVoiceListener links the fragment, through the private setFragment, and onLanguageSwitched
     * uses that link to refresh labels without animation.
     */
    public abstract static class VoiceListener implements StatsListener {
        private VoiceFragment mFragment;

        private void setFragment(VoiceFragment fragment) {
            this.mFragment = fragment;
        }

        public abstract void onEditClick(String text, String from, String to);
        public abstract void onLanguageSelect(boolean isFrom);
        public void onLanguageSwitched() {
            if (mFragment != null) {
                mFragment.setASRLangText(false);
            }
        }
    }

    /**
     * Bound to the looper of the thread that creates the fragment, where audioPoller runs.
     */
    private Handler handler = new Handler();
    private Runnable audioPoller = new Runnable() {
        @Override
        public void run() {
            float level = VoiceManager.getRecoTransaction().getAudioLevel();
            // Maps the level into wave units: 50 gives (0.5 - 0.3) * 5 = 1.0, 30 gives 0 and 20
            // gives -0.5. The runnable reposts itself every 50 ms until stopAudioLevelPoll removes
            // it.
            float percent = (level / 100f - 0.3f) * 5;
            mRecordingView.updateWavePercent(percent);
            handler.postDelayed(audioPoller, 50);
        }
    };

    private void startAudioLevelPoll() {
        // The first sample is taken at once on the calling thread, and later samples follow
        // through the handler.
        audioPoller.run();
    }

    private void stopAudioLevelPoll() {
        handler.removeCallbacks(audioPoller);
    }

    /**
     * Drives the wave display while recording and sends each non-empty recognition to translate,
     * with the same error handling as xfRecognizerListener.
     */
    private Transaction.Listener nuanceListener = new Transaction.Listener() {

        @Override
        public void onStartedRecording(Transaction transaction) {
            startAudioLevelPoll();
            hasRecordPermission = true;
        }

        @Override
        public void onFinishedRecording(Transaction transaction) {
            stopAudioLevelPoll();
        }

        @Override
        public void onRecognition(Transaction transaction, Recognition recognition) {
            hideRecording();
            // An empty recognition or a cancelled recording is not translated. The loading dialog
            // is dismissed in that case.
            if (!isCancelRecording && !TextUtils.isEmpty(recognition.getText())) {
                translate(recognition.getText());
            } else {
                dismissLoadingDialog();
            }
        }

        @Override
        public void onSuccess(Transaction transaction, String s) {
        }

        @Override
        public void onError(Transaction transaction, String s, TransactionException e) {
            hideRecording();
            dismissLoadingDialog();
            if (!isCancelRecording) {
                // This message is treated as a recorder-start failure, with the same permission
                // toast and silencing of later errors as the other listener.
                if (s.equals("Try restarting the recorder")) {
                    Toaster.show(mContext, R.string.error_no_record_permission);
                    hasRecordPermission = false;
                } else {
                    if (hasRecordPermission) {
                        Toaster.show(mContext, s);
                    }
                }
            }
        }
    };

    public void setKeyfrom(String mKeyfrom) {
        // The value is used only when a voice log is uploaded after recognition.
        this.mKeyfrom = mKeyfrom;
    }
}
