/*
 * Base card for a word lookup: it inflates a shared layout into itself, shows a word, its
 * cleaned-up translation and one phonetic line, and plays pronunciation through a speaker view.
 * Content comes either from a dictionary entity, which also picks a UK, US or TTS speech key, or
 * from a plain word and translation pair. Child views are looked up in onFinishInflate, so the
 * setters need that to have run. Subclasses implement close() and may override jumpMore() and
 * onPlayPronounce().
 */
package com.youdao.ocr.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.translator.R;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.common.pronouncer.Pronouncer;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.view.TrumpetSoundView;

public abstract class BaseWordView extends FrameLayout implements View.OnClickListener {
    protected ImageView mClose;
    protected RelativeLayout mJumpMore;
    protected View mResultContainer;
    protected View quick_query_container;

    private TextView mWordView;
    private TextView mResult;
    private LinearLayout phoneticContainer;
    private TextView phonetic1;
    private TrumpetSoundView ivPlay;
    private Typeface phoneticTypeface;

    protected boolean mFromClipBoard = false;

    private String word;
    private String transString;
    private StringBuilder transBuilder = new StringBuilder();

    private String phon;
    private String ukphone;
    private String usphone;

    protected String speech;
    protected String ukspeech;
    protected String usspeech;
    private String phone;

    public BaseWordView(Context context) {
        super(context);
        init(context);
    }

    public BaseWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The ARROW_ and PADDING_ field initializers run before this constructor body, so the pixel
     * sizes read here are the values that stay.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_base_word, this, true);
        ARROW_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.quick_query_arrow_width);
        ARROW_HEIGHT = context.getResources().getDimensionPixelSize(R.dimen.quick_query_arrow_height);
        PADDING_TOP = context.getResources().getDimensionPixelSize(R.dimen.quick_query_top_padding);
        PADDING_RIGHT = context.getResources().getDimensionPixelSize(R.dimen.quick_query_right_padding);

        // This changes the shared Pronouncer instance, so it affects every user of it, not only
        // this view.
        Pronouncer.getInstance().setShowToast(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        quick_query_container = findViewById(R.id.quick_query_container);
        mResultContainer = findViewById(R.id.result_container);
        mWordView = (TextView) findViewById(R.id.word);
        phoneticContainer = (LinearLayout) findViewById(R.id.phonetic_container);
        phonetic1 = (TextView) findViewById(R.id.phonetic1);
        try {
            // A missing or unreadable font asset is logged, and the phonetic line keeps its
            // default typeface.
            phoneticTypeface = Typeface.createFromAsset(getContext().getAssets(), "font/LinLibertine_R.ttf");
            phonetic1.setTypeface(phoneticTypeface);
        } catch (Exception e) {
            YLog.exception(e, "BaseWordView setTypeface error", 50);
        }
        ivPlay = (TrumpetSoundView) findViewById(R.id.iv_play);
        mResult = (TextView) findViewById(R.id.result);
        mClose = (ImageView) findViewById(R.id.close);
        mJumpMore = (RelativeLayout) findViewById(R.id.jump_more);

        mClose.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        mJumpMore.setOnClickListener(this);

        // Measuring with UNSPECIFIED specs gives the container its natural size, so its measured
        // width and height can be read before the first layout pass.
        quick_query_container.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    public void setPhoneticFont(Typeface typeface) {
        phoneticTypeface = typeface;
        phonetic1.setTypeface(phoneticTypeface);
    }

    @Override
    public void onClick(View v) {
        Log.d("click", v.toString() + " ");
        switch (v.getId()) {
            case R.id.close:
                close();
                break;
            case R.id.iv_play:
                // The speaker gets the current word and the TTS language derived from the OCR
                // source language, so this click follows the OCR language setting rather than a
                // key set by pronounce().
                ivPlay.setVoiceInfo(word, LanguageSelectData.getCurTTSLangType(LanguageSelectData.getOcrLangFrom()));
                ivPlay.performDefaultClickListener();
                break;
            case R.id.jump_more:
                jumpMore();
                break;
        }
    }

    /**
     * Uses the first speech key present, in the order UK, US, TTS, and reports its type to
     * onPlayPronounce; with none set it passes an empty string and the hook is not called.
     */
    protected void pronounce() {
        if (!TextUtils.isEmpty(ukspeech)) {
            ivPlay.setSpeechInfo(ukspeech);
            onPlayPronounce(PronounceType.UK);
        } else if (!TextUtils.isEmpty(usspeech)) {
            ivPlay.setSpeechInfo(usspeech);
            onPlayPronounce(PronounceType.US);
        } else if (!TextUtils.isEmpty(speech)) {
            ivPlay.setSpeechInfo(speech);
            onPlayPronounce(PronounceType.TTS);
        } else {
            ivPlay.setSpeechInfo("");
        }
    }

    protected void onPlayPronounce(PronounceType type) {
        // empty implementation
    }

    enum PronounceType {
        UK("uk"), US("us"), TTS("tts");
        String name;

        PronounceType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public void setContent(YDLocalDictEntity entity) {
        try {
            // 翻译词
            word = entity.word;
            mWordView.setText(word);

            // 音标
            setupPhonetic(entity);

            // The builder is reused, so it is cleared before each fill.
            transBuilder.delete(0, transBuilder.length());
            // Blank translations are skipped, and each kept line ends in a newline that the final
            // trim removes from the last one. Example: [" n. apple ", "", "ＡＢ"] becomes "n.
            // apple\nAB".
            for(String s : entity.translations) {
                String trimedStr = s.trim();
                if(!TextUtils.isEmpty(trimedStr)) {
                    transBuilder.append(trimedStr);
                    transBuilder.append("\n");
                }
            }
            transString = toDBC(transBuilder.toString());

            mResult.setText(transString.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setContent(String keyWord, String translation) {

        // 翻译词
        word = keyWord;
        mWordView.setText(word);

        transBuilder.delete(0, transBuilder.length());
        transBuilder.append(translation);
        transBuilder.append("\n");
        transString = toDBC(transBuilder.toString());
        mResult.setText(transString.trim());

        // For languages with TTS the phonetic row is shown with empty text so the speaker stays
        // reachable; otherwise the whole row is hidden.
        if (LanguageUtils.isTTSServiceContains(LanguageSelectData.getOcrLangFrom())) {
            phoneticContainer.setVisibility(View.VISIBLE);
            phonetic1.setVisibility(View.VISIBLE);
            phonetic1.setText("");
        } else {
            phoneticContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Tries UK, then US, then TTS, and stops at the first with non-empty phonetic text; each
     * matching type also stores a speech key of the form word&type=N. A key is kept even when its
     * phonetic text is empty: with UK type 1 and no UK phonetic, ukspeech is set while the US line
     * may be shown, and pronounce() checks ukspeech first. If none is shown, the row is hidden.
     */
    protected void setupPhonetic(YDLocalDictEntity entity) {
        // get phonetic and play save speech string
        ukphone = entity.phoneticUK;
        usphone = entity.phoneticUS;
        phone = entity.phonetic;
        ukspeech = null;
        usspeech = null;
        speech = null;
        if (YDLocalDictEntity.getUKtype(entity.phoneticType) == 1) {
            ukspeech = entity.word + "&type=" + YDLocalDictEntity.getUKtype(entity.phoneticType);
            if (!TextUtils.isEmpty(ukphone) && !TextUtils.isEmpty(ukspeech)) {
                phoneticContainer.setVisibility(View.VISIBLE);
                phonetic1.setVisibility(View.VISIBLE);
                phonetic1.setText(" 英/" + ukphone + "/");
                return;
            }
        }
        if (YDLocalDictEntity.getUStype(entity.phoneticType) == 2 || YDLocalDictEntity.getUStype(entity.phoneticType) == 3) {
            usspeech = entity.word + "&type=" + YDLocalDictEntity.getUStype(entity.phoneticType);
            if (!TextUtils.isEmpty(usphone) && !TextUtils.isEmpty(usspeech)) {
                phoneticContainer.setVisibility(View.VISIBLE);
                phonetic1.setVisibility(View.VISIBLE);
                phonetic1.setText(" 美/" + usphone + "/");
                return;
            }
        }
        if (YDLocalDictEntity.getTTStype(entity.phoneticType) == 0) {
            speech = entity.word + "&type=" + YDLocalDictEntity.getTTStype(entity.phoneticType);
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(speech)) {
                phoneticContainer.setVisibility(View.VISIBLE);
                phonetic1.setVisibility(View.VISIBLE);
                phonetic1.setText(phone);
                return;
            }
        }
        phoneticContainer.setVisibility(View.GONE);
    }

    public abstract void close();

    /**
     * Maps the ideographic space U+3000 to an ASCII space, and full-width forms U+FF01 to U+FF5E
     * to ASCII 33 to 126 by subtracting 65248; other characters are unchanged. Example: full-width
     * A (65313) becomes 'A' (65).
     */
    public static String toDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375) {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    /**
     * Space becomes U+3000 and every other char below 127 gains 65248, which also shifts control
     * characters, so '\n' (10) becomes 65258.
     */
    protected static String toSBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 32) {
                c[i] = (char) 12288;
                continue;
            }
            if (c[i] < 127) {
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    protected int ARROW_WIDTH = 0;

    protected int ARROW_HEIGHT = 0;

    protected int PADDING_TOP = 0;

    protected int PADDING_RIGHT = 0;

    /**
     * The view's context must be MainActivity or the cast fails; opens the full translation of the
     * current word with the OCR language pair.
     */
    protected void jumpMore() {
        ((MainActivity) getContext()).transWords(word, LanguageSelectData.getOcrLangFrom(), LanguageSelectData.getOcrLangTo());
    }
}
