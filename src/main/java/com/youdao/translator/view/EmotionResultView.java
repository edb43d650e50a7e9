/*
 * Shows one face's results: two descriptions and eight labelled scores, with the highest score
 * picked out in a highlight colour. It inflates its own layout in the constructor and looks up its
 * text views. A caller then fills it through chained setters and ends with setMostMood. Each text
 * setter ignores null or empty input and leaves the previous text in place, so a value missing for
 * a new face does not clear the old one.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;

import java.util.Arrays;

public class EmotionResultView extends LinearLayout {
    /**
     * Margins in pixels that EmotionRecogImageView.setLocation assigns directly to
     * FrameLayout.LayoutParams: AUTO_MARGIN on the side the panel is pushed to, and INITIAL_MARGIN
     * to clear the other side.
     */
    public static final int AUTO_MARGIN = 24;
    public static final int INITIAL_MARGIN = 0;

    private TextView mTvAnger;
    private TextView mTvContempt;
    private TextView mTvNeutral;
    private TextView mTvSadness;
    private TextView mTvHappiness;
    private TextView mTvFear;
    private TextView mTvDisgust;
    private TextView mTvSurprise;

    private AutofitTextView mTvEngDescription;
    private AutofitTextView mTvChiDescription;

    /**
     * Root returned by inflate. Because this view is passed as the root, it is this view itself,
     * with the layout's children attached to it.
     */
    private View mView;

    public EmotionResultView(Context context) {
        this(context, null);
    }

    public EmotionResultView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public EmotionResultView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        loadLayout(context);
    }

    private void loadLayout(Context context) {
        this.mView = LayoutInflater.from(context).inflate(R.layout.view_emotion_result, this);
        // The lookups need the inflated children, so they run right after inflation.
        initView();
    }

    /**
     * Lookups already run in loadLayout; repeating them after XML inflation finds the same views.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /**
     * Each id must exist in view_emotion_result, and both description views must be
     * AutofitTextView, or the casts throw.
     */
    private void initView() {
        mTvChiDescription = (AutofitTextView) mView.findViewById(R.id.tv_chiDescription);
        mTvEngDescription = (AutofitTextView) mView.findViewById(R.id.tv_engDescription);
        mTvAnger = (TextView) mView.findViewById(R.id.tv_anger);
        mTvContempt = (TextView) mView.findViewById(R.id.tv_contempt);
        mTvNeutral = (TextView) mView.findViewById(R.id.tv_neutral);
        mTvSadness = (TextView) mView.findViewById(R.id.tv_sadness);
        mTvHappiness = (TextView) mView.findViewById(R.id.tv_happiness);
        mTvFear = (TextView) mView.findViewById(R.id.tv_fear);
        mTvDisgust = (TextView) mView.findViewById(R.id.tv_disgust);
        mTvSurprise = (TextView) mView.findViewById(R.id.tv_surprise);
    }

    public EmotionResultView setChiDescription(String chiDescription) {
        // Null or empty input leaves the previous text unchanged.
        if (!TextUtils.isEmpty(chiDescription)) {
            // The resource is a format string, and the description fills its placeholder.
            String chiText = getResources().getString(R.string.chinese_include);
            mTvChiDescription.setText(String.format(chiText, chiDescription));
        }
        return this;
    }

    public EmotionResultView setEngDescription(String engDescription) {
        if (!TextUtils.isEmpty(engDescription)) {
            mTvEngDescription.setText(engDescription);
        }
        return this;
    }

    public EmotionResultView setAngerText(String angerText) {
        if (!TextUtils.isEmpty(angerText)) {
            String anger = getResources().getString(R.string.anger_value);
            // The four-decimal score from EmotionRecogImageView, such as "0.1235", is placed into
            // the anger_value template.
            mTvAnger.setText(String.format(anger, angerText));
        }
        return this;
    }

    public EmotionResultView setContemptText(String contemptText) {
        if (!TextUtils.isEmpty(contemptText)) {
            String contempt = getResources().getString(R.string.contempt_value);
            mTvContempt.setText(String.format(contempt, contemptText));
        }
        return this;
    }

    public EmotionResultView setNeutralText(String neutralText) {
        if (!TextUtils.isEmpty(neutralText)) {
            String neutral = getResources().getString(R.string.neutral_value);
            mTvNeutral.setText(String.format(neutral, neutralText));
        }
        return this;
    }

    public EmotionResultView setSadnessText(String sadnessText) {
        if (!TextUtils.isEmpty(sadnessText)) {
            String sadness = getResources().getString(R.string.sadness_value);
            mTvSadness.setText(String.format(sadness, sadnessText));
        }
        return this;
    }

    public EmotionResultView setHappinessText(String happinessText) {
        if (!TextUtils.isEmpty(happinessText)) {
            String happiness = getResources().getString(R.string.happiness_value);
            mTvHappiness.setText(String.format(happiness, happinessText));
        }
        return this;
    }

    public EmotionResultView setFearText(String fearText) {
        if (!TextUtils.isEmpty(fearText)) {
            String fear = getResources().getString(R.string.fear_value);
            mTvFear.setText(String.format(fear, fearText));
        }
        return this;
    }

    public EmotionResultView setDisgustText(String disgustText) {
        if (!TextUtils.isEmpty(disgustText)) {
            String disgust = getResources().getString(R.string.disgust_value);
            mTvDisgust.setText(String.format(disgust, disgustText));
        }
        return this;
    }

    public EmotionResultView setSurpriseText(String surpriseText) {
        if (!TextUtils.isEmpty(surpriseText)) {
            String surprise = getResources().getString(R.string.surprise_value);
            mTvSurprise.setText(String.format(surprise, surpriseText));
        }
        return this;
    }

    public void setMostMood(EmotionRecogView.EmotionParams emotionParams) {
        // get maximum mood
        double[] values = {emotionParams.getScoreParams().getAnger(),
                emotionParams.getScoreParams().getContempt(),
                emotionParams.getScoreParams().getNeutral(),
                emotionParams.getScoreParams().getSadness(),
                emotionParams.getScoreParams().getHappiness(),
                emotionParams.getScoreParams().getFear(),
                emotionParams.getScoreParams().getDisgust(),
                emotionParams.getScoreParams().getSurprise(),};
        // Sorting the local copy ascending leaves the largest score in values[7]. With ties, the
        // first match in the order anger, contempt, neutral, sadness, happiness, fear, disgust,
        // surprise is highlighted, so anger 0.4 and happiness 0.4 highlight anger.
        Arrays.sort(values);
        // values[7] is a copy of one of the scores, so an exact comparison is enough to find which
        // emotion it came from.
        if (values[7] == emotionParams.getScoreParams().getAnger()) {
            setTextViewColor(mTvAnger);
        } else if (values[7] == emotionParams.getScoreParams().getContempt()) {
            setTextViewColor(mTvContempt);
        } else if (values[7] == emotionParams.getScoreParams().getNeutral()) {
            setTextViewColor(mTvNeutral);
        } else if (values[7] == emotionParams.getScoreParams().getSadness()) {
            setTextViewColor(mTvSadness);
        } else if (values[7] == emotionParams.getScoreParams().getHappiness()) {
            setTextViewColor(mTvHappiness);
        } else if (values[7] == emotionParams.getScoreParams().getFear()) {
            setTextViewColor(mTvFear);
        } else if (values[7] == emotionParams.getScoreParams().getDisgust()) {
            setTextViewColor(mTvDisgust);
        } else if (values[7] == emotionParams.getScoreParams().getSurprise()) {
            setTextViewColor(mTvSurprise);
        }
    }

    private void setTextViewColor(TextView tv) {
        // All labels return to white first, so after each call only one label carries the
        // highlight colour.
        initTextColor();
        if (tv != null) {
            tv.setTextColor(getResources().getColor(R.color.most_value_mood));
        }
    }

    private void initTextColor() {
        mTvAnger.setTextColor(getResources().getColor(R.color.white));
        mTvContempt.setTextColor(getResources().getColor(R.color.white));
        mTvNeutral.setTextColor(getResources().getColor(R.color.white));
        mTvSadness.setTextColor(getResources().getColor(R.color.white));
        mTvHappiness.setTextColor(getResources().getColor(R.color.white));
        mTvFear.setTextColor(getResources().getColor(R.color.white));
        mTvDisgust.setTextColor(getResources().getColor(R.color.white));
        mTvSurprise.setTextColor(getResources().getColor(R.color.white));
    }
}
