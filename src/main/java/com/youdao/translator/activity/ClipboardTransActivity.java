/*
 * Shows a translation popup for the text in the intent's "text" extra, and translates it again
 * whenever the activity resumes or the language bar changes. setSrcText clears the previous result
 * and starts a background thread that picks a source: the local dictionary for a single a–z word,
 * then an online service when the network is up, then the offline TransEngine for supported pairs.
 * Each successful path ends in a setTransResult overload, which posts the view update through
 * mHandler. Dictionary hits also fill the phonetic line and the speech strings that the pronounce
 * button reads in onClick.
 */
package com.youdao.translator.activity;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.dict.queryserver.QueryServerManager;
import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.data.FanyiField;
import com.youdao.translator.data.HttpResponseData;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.TranslateAResult;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.view.trans.ClipLangTopBarView;
import com.youdao.translator.view.TrumpetSoundView;

/**
 * Translation popup for the text passed in the "text" extra.
 */
public class ClipboardTransActivity extends BaseActivity  implements View.OnClickListener{

    private WindowManager.LayoutParams mLayoutParams;
    /**
     * Placeholder languages, used until onResume reads the current selection.
     */
    private String mSrcLang = LanguageSelectData.SELECT_ARRAY[0];
    private String mDstLang = LanguageSelectData.SELECT_ARRAY[0];
    private String mSrcText = "";
    private String mDstText = "";

    @ViewId(R.id.view_background)
    private View mBgView;
    @ViewId(R.id.clips_trans_detail)
    private View mDetail;
    @ViewId(R.id.clips_trans_text_src)
    private TextView mSrcTextView;
    @ViewId(R.id.clips_trans_text_dst)
    private TextView mDstTextView;
    @ViewId(R.id.tv_pronounce)
    private TrumpetSoundView mPronounce;
    @ViewId(R.id.view_lang_bar)
    private ClipLangTopBarView mLangBar;
    @ViewId(R.id.phonetic)
    private TextView mToneText;

    private Handler mHandler;
    /**
     * Speech strings for the pronounce button. setupPhonetic fills them from a dictionary hit, and
     * setSrcText resets them to empty so a new text never plays the previous word.
     */
    private String ukspeech = null;
    private String usspeech = null;
    private String speech = null;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_clip_trans;
    }

    @Override
    protected void readIntent() {
    }


    @Override
    protected void onResume() {
        super.onResume();
        mLangBar.setSelectedLanguage(true);
        // Both languages are read again on every resume, so a selection changed elsewhere takes
        // effect, and the extra is then translated again.
        mSrcLang = LanguageSelectData.getTransLangFrom();
        mDstLang = LanguageSelectData.getTransLangTo();
        this.setSrcText(this.getIntent().getStringExtra("text"));

    }

    @Override
    protected void initControls(Bundle savedInstanceState) {

        initView();
        // Created here, so result runnables posted from worker threads run on the thread that runs
        // initControls.
        mHandler = new Handler();

        // On Lollipop and later the window draws its own status bar background instead of using a
        // translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    @Override
    protected void setListeners() {
        mLangBar.setListener(new ClipLangTopBarView.OnLanguageChangeListener() {
            @Override
            public void onLanguageChanged() {
                // The same refresh as onResume: read both languages again and translate the
                // original intent extra again.
                mSrcLang = LanguageSelectData.getTransLangFrom();
                mDstLang = LanguageSelectData.getTransLangTo();
                ClipboardTransActivity.this.setSrcText(getIntent().getStringExtra("text"));
            }
        });
        mBgView.setOnClickListener(this);
        mDetail.setOnClickListener(this);
        mPronounce.setOnClickListener(this);
    }

    private void initView() {
        mLangBar.setActivity(this);
        mLangBar.setMain(true);

        // This font is used only for the phonetic line, which stays hidden until setupPhonetic has
        // a phonetic to show.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/LinLibertine_R.ttf");
        mToneText.setTypeface(typeface);
        mToneText.setVisibility(View.GONE);
        mToneText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_pronounce:
                // For this one language pair the dictionary speech strings are used, preferring
                // UK, then US, then the generic one, with an empty string when none was set. Any
                // other pair speaks the source text through TTS for the source language.
                if (mSrcLang.equals(LanguageSelectData.SUPPORT_ARRAY[1]) && mDstLang.equals(LanguageSelectData.SUPPORT_ARRAY[0])) {
                    if (!TextUtils.isEmpty(ukspeech)) {
                        mPronounce.setSpeechInfo(ukspeech);
                    } else if (!TextUtils.isEmpty(usspeech)) {
                        mPronounce.setSpeechInfo(usspeech);
                    } else if (!TextUtils.isEmpty(speech)) {
                        mPronounce.setSpeechInfo(speech);
                    } else {
                        mPronounce.setSpeechInfo("");
                    }
                } else {
                    mPronounce.setVoiceInfo(mSrcText, LanguageSelectData.getCurTTSLangType(mSrcLang), null);
                }
                mPronounce.performDefaultClickListener();
                Stats.doEventStatistics(Stats.StatsType.action, "copy_trans_pronounce_ori");

                break;
            case R.id.clips_trans_detail:
                // Opens the full translator through a scheme link carrying the current languages
                // and the source text, then closes the popup.
                IntentManager.startProxySchemeActivity(this, "ydtranslator://www.youdao.com/trans?from=" + LanguageSelectData.getTransLangFrom() +
                        "&to=" + LanguageSelectData.getTransLangTo() + "&text=" + mSrcText);
                Stats.doEventStatistics(Stats.StatsType.action, "copy_trans_more");
                finish();
                break;
            // A tap on the background outside the card closes the popup.
            case R.id.view_background:
                finish();
                break;
        }
    }



    /**
     * Runs on the thread that owns the views, since it sets them directly before handing the
     * lookup to a worker thread.
     */
    public void setSrcText(String text) {
        mSrcText = text;
        mDstText = "";
        usspeech = "";
        ukspeech = "";
        speech = "";

        mSrcTextView.setText(text);
        mDstTextView.setText(mDstText);
        mToneText.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The local dictionary comes first, but only single a–z words are looked up there.
                // A non-empty hit ends here with no network request.
                if (isEnglishWord(text)) {
                    YDLocalDictEntity local = QueryServerManager.getLocalQueryServer().queryWord(text);
                    if (local != null && !local.isEmpty()) {
                        setTransResult(local);
                        Stats.doEventStatistics(Stats.StatsType.action, "copy_trans_show");
                        return;
                    }
                }

                // When online, pairs the dictionary API supports go to queryServer and all other
                // pairs go to queryTranslateA; each of these starts yet another thread.
                if (NetworkUtils.isNetworkAvailable(ClipboardTransActivity.this)) {
                    if (LanguageUtils.isYDServiceSupport(mSrcLang, mDstLang)) {
                        queryServer(text);
                    } else {
                        queryTranslateA(text);
                    }
                } else {
                    if (LanguageUtils.isYDServiceSupport(mSrcLang, mDstLang)) {
                        String offLineSelection = LanguageUtils.getCurSelectByLangs(mSrcLang, mDstLang);
                        // When offline, the engine is set up with the data path and this pair's
                        // selection. Only a return of 0 leads to translation; any other value
                        // shows the no-network message.
                        int ret = TransEngine.instance().init(PathUtils.transDataPath(), offLineSelection);
                        if (ret == 0) {
                            new AsyncTask<Void, Void, String>() {

                                @Override
                                protected String doInBackground(Void... params) {
                                    // trans runs on the AsyncTask's background thread, and its
                                    // result reaches the views through setTransResult.
                                    String content = TransEngine.instance().trans(text);
                                    return content;
                                }

                                @Override
                                protected void onPostExecute(String s) {
                                    super.onPostExecute(s);
                                    setTransResult(text, s);
                                    Stats.doEventStatistics(Stats.StatsType.action, "copy_trans_show");
                                }
                            }.execute();
                        } else {
                            Stats.doEventStatistics(Stats.StatsType.action, "copy_trans_fail");
                            setTransResult(text, getString(R.string.error_no_network));
                        }
                    } else {
                        Stats.doEventStatistics(Stats.StatsType.action, "copy_trans_fail");
                        setTransResult(text, getString(R.string.error_no_network));
                    }
                }
            }
        }).start();

    }

    private void queryServer(final String input) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null response or a missing fanyi field leaves the destination empty and
                    // records no event; only a thrown exception counts as a failure.
                    HttpResponseData httpResponseData = HttpRequester.requestDictApi(input, "json", true);
                    if (httpResponseData != null) {
                        FanyiField fanyi = httpResponseData.getFanyi();
                        if (fanyi != null) {
                            setTransResult(fanyi.getOrg(), fanyi.getTrans());
                            Stats.doEventStatistics(Stats.StatsType.action, "copy_trans_show");
                        }
                    }
                } catch (Exception e) {
                    Stats.doEventStatistics(Stats.StatsType.action, "copy_trans_fail");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void queryTranslateA(final String text) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TranslateAResult result = HttpRequester.requestTranslateA(text);
                    if (result != null) {
                        setTransResult(result.getQuery(), result.getData());
                        Stats.doEventStatistics(Stats.StatsType.action, "copy_trans_show");
                    }
                } catch (Exception e) {
                    Stats.doEventStatistics(Stats.StatsType.action, "copy_trans_fail");
                    e.printStackTrace();
                }
            }
        }).start();

    }


    /**
     * Posts the text, so the views are changed on mHandler's thread rather than on the worker
     * thread that called this.
     */
    private void setTransResult(String src, final String dst) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDstText = dst;
                mDstTextView.setText(dst);
            }
        });
    }

    private void setTransResult(final YDLocalDictEntity entity) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    // Phonetic setup runs first and shares this try block, so an exception in it
                    // also skips the translation text.
                    setupPhonetic(entity);


                    // Each translation line is trimmed and blank ones are dropped. For example, ["
                    // n. fruit ", "", "adj. red"] becomes "n. fruit\nadj. red", with the final
                    // trim removing the trailing newline.
                    StringBuilder translationBuilder = new StringBuilder();
                    for (String s : entity.translations) {
                        s = s.trim();
                        if (!TextUtils.isEmpty(s)) {
                            translationBuilder.append(s);
                            translationBuilder.append("\n");
                        }
                    }

                    mDstText = translationBuilder.toString().trim();
                    mDstTextView.setText(mDstText);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Picks one phonetic to show, checking UK, then US, then generic. Each matching branch records
     * a speech string made of the word, "&type=" and the type code, such as "apple&type=1" for a
     * UK type of 1. The first branch whose phonetic text is non-empty shows it and returns, so the
     * later speech strings stay empty.
     */
    protected void setupPhonetic(YDLocalDictEntity entity) {
        String ukphone = entity.phoneticUK;
        String usphone = entity.phoneticUS;
        String phone = entity.phonetic;

        if (YDLocalDictEntity.getUKtype(entity.phoneticType) == 1) {
            ukspeech = entity.word + "&type=" + YDLocalDictEntity.getUKtype(entity.phoneticType);
            if (!TextUtils.isEmpty(ukphone) && !TextUtils.isEmpty(ukspeech)) {
                mToneText.setVisibility(View.VISIBLE);
                mToneText.setText(" /" + ukphone + "/");
                return;
            }
        }

        if (YDLocalDictEntity.getUStype(entity.phoneticType) == 2 || YDLocalDictEntity.getUStype(entity.phoneticType) == 3) {
            usspeech = entity.word + "&type=" + YDLocalDictEntity.getUStype(entity.phoneticType);
            if (!TextUtils.isEmpty(usphone) && !TextUtils.isEmpty(usspeech)) {
                mToneText.setVisibility(View.VISIBLE);
                mToneText.setText(" /" + usphone + "/");
                return;
            }
        }
        // The generic phonetic is used only when its type code is 0.
        if (YDLocalDictEntity.getTTStype(entity.phoneticType) == 0) {
            speech = entity.word + "&type=" + YDLocalDictEntity.getTTStype(entity.phoneticType);
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(speech)) {
                mToneText.setVisibility(View.VISIBLE);
                mToneText.setText(" /" + phone + "/");
            }
        }

    }


    // True when the trimmed text consists only of the letters a-z (case-insensitive).
    public boolean isEnglishWord(String text) {
        // Trims and lowercases before the check, so " Hello " passes while "don't" and "two words"
        // fail. Empty text passes because the loop never runs.
        text = text.trim().toLowerCase();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < 'a' || text.charAt(i) > 'z') {
                return false;
            }
        }
        return true;
    }

}
