/*
 * Shows one face's emotion result: a Chinese and an English description and eight score lines, the
 * descriptions and scores set through separate setters. Each setter returns this so calls can
 * chain, and each skips null or empty input, leaving the earlier text in place. setMostMood then
 * colours the line with the highest score and resets the other seven to white.
 */
package com.youdao.translator.view.emotion;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import me.grantland.widget.AutofitTextView;

import java.util.Arrays;

public class EmotionResultView extends LinearLayout {
    private View mView;
    private AutofitTextView mTvChiDescription;
    private AutofitTextView mTvEngDescription;
    private TextView mTvAnger;
    private TextView mTvContempt;
    private TextView mTvNeutral;
    private TextView mTvSadness;
    private TextView mTvHappiness;
    private TextView mTvFear;
    private TextView mTvDisgust;
    private TextView mTvSurprise;
    /**
     * Edge gap that the image view applies as a layout margin, in pixels, when it positions this
     * panel.
     */
    public static final int AUTO_MARGIN = 24;
    public static final int INITIAL_MARGIN = 0;


    public EmotionResultView(Context context) {
        this(context,null);
    }

    public EmotionResultView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public EmotionResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadLayout(context);
    }

    private void loadLayout(Context context){
        // Inflating with this as the root attaches the layout's content and returns this view, so
        // lookups through mView search this view's children.
        mView = LayoutInflater.from(context).inflate(R.layout.view_emotion_result,this);
        initView();
    }

    /**
     * The fields are looked up when the layout is loaded and again here, after inflation is
     * finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView(){
        mTvChiDescription = (AutofitTextView) mView.findViewById(R.id.tv_chiDescription);
        mTvEngDescription = (AutofitTextView) mView.findViewById(R.id.tv_engDescription);
        mTvAnger = (TextView)mView.findViewById(R.id.tv_anger);
        mTvContempt = (TextView)mView.findViewById(R.id.tv_contempt);
        mTvNeutral = (TextView)mView.findViewById(R.id.tv_neutral);
        mTvSadness = (TextView)mView.findViewById(R.id.tv_sadness);
        mTvHappiness = (TextView)mView.findViewById(R.id.tv_happiness);
        mTvFear = (TextView)mView.findViewById(R.id.tv_fear);
        mTvDisgust = (TextView)mView.findViewById(R.id.tv_disgust);
        mTvSurprise = (TextView)mView.findViewById(R.id.tv_surprise);

    }

    /**
     * Null or empty input leaves the label unchanged; otherwise the text is passed as the format
     * argument of the chinese_include string resource.
     */
    public EmotionResultView setChiDescription(String chiDescription){
        if(!TextUtils.isEmpty(chiDescription)) {
            String chiText = getResources().getString(R.string.chinese_include);
            mTvChiDescription.setText(String.format(chiText, chiDescription));
        }
        return  this;
    }

    /**
     * Set as given, with no format resource.
     */
    public EmotionResultView setEngDescription(String engDescription){
        if(!TextUtils.isEmpty(engDescription)) {
            mTvEngDescription.setText(engDescription);
        }
        return  this;
    }

    /**
     * Like the other score setters: the already formatted score is passed into its own format
     * resource, and null or empty input is ignored.
     */
    public EmotionResultView setAngerText(String angerText){
        if(!TextUtils.isEmpty(angerText)) {
            String anger = getResources().getString(R.string.anger_value);
            mTvAnger.setText(String.format(anger, angerText));
        }
        return  this;
    }

    public EmotionResultView setContemptText(String contemptText){
        if(!TextUtils.isEmpty(contemptText)) {
            String contempt = getResources().getString(R.string.contempt_value);
            mTvContempt.setText(String.format(contempt, contemptText));
        }
        return  this;
    }

    public EmotionResultView setNeutralText(String neutralText){
        if(!TextUtils.isEmpty(neutralText)) {
            String neutral = getResources().getString(R.string.neutral_value);
            mTvNeutral.setText(String.format(neutral, neutralText));
        }
        return  this;
    }
    public EmotionResultView setSadnessText(String sadnessText){
        if(!TextUtils.isEmpty(sadnessText)) {
            String sadness = getResources().getString(R.string.sadness_value);
            mTvSadness.setText(String.format(sadness, sadnessText));
        }
        return  this;
    }

    public EmotionResultView setHappinessText(String happinessText){
        if(!TextUtils.isEmpty(happinessText)) {
            String happiness = getResources().getString(R.string.happiness_value);
            mTvHappiness.setText(String.format(happiness, happinessText));
        }
        return  this;
    }
    public EmotionResultView setFearText(String fearText){
        if(!TextUtils.isEmpty(fearText)) {
            String fear = getResources().getString(R.string.fear_value);
            mTvFear.setText(String.format(fear, fearText));
        }
        return  this;
    }

    public EmotionResultView setDisgustText(String disgustText){
        if(!TextUtils.isEmpty(disgustText)) {
            String disgust = getResources().getString(R.string.disgust_value);
            mTvDisgust.setText(String.format(disgust, disgustText));
        }
        return  this;
    }

    public EmotionResultView setSurpriseText(String surpriseText){
        if(!TextUtils.isEmpty(surpriseText)) {
            String surprise = getResources().getString(R.string.surprise_value);
            mTvSurprise.setText(String.format(surprise, surpriseText));
        }
        return  this;
    }


    public void setMostMood(EmotionRecogView.EmotionParams emotionParams){
        // Copies the eight scores in a fixed order, so sorting reorders only this local array.
        double[] value = new double[]{
                emotionParams.getScoreParams().getAnger(),
                emotionParams.getScoreParams().getContempt(),
                emotionParams.getScoreParams().getNeutral(),
                emotionParams.getScoreParams().getSadness(),
                emotionParams.getScoreParams().getHappiness(),
                emotionParams.getScoreParams().getFear(),
                emotionParams.getScoreParams().getDisgust(),
                emotionParams.getScoreParams().getSurprise(),
        };
        // After the ascending sort, value[7] is the largest score. The checks run in the order
        // anger, contempt, neutral, sadness, happiness, fear, disgust, surprise, so on a tie the
        // earlier emotion wins; sadness and fear both at 0.4 as the top highlights sadness.
        Arrays.sort(value);
        if(value[7] == emotionParams.getScoreParams().getAnger()){
            setTextViewColor(mTvAnger);
        }else if(value[7] == emotionParams.getScoreParams().getContempt()){
            setTextViewColor(mTvContempt);
        }else if(value[7] == emotionParams.getScoreParams().getNeutral()){
            setTextViewColor(mTvNeutral);
        }else if(value[7] == emotionParams.getScoreParams().getSadness()){
            setTextViewColor(mTvSadness);
        }else if(value[7] == emotionParams.getScoreParams().getHappiness()){
            setTextViewColor(mTvHappiness);
        }else if(value[7] == emotionParams.getScoreParams().getFear()){
            setTextViewColor(mTvFear);
        }else if(value[7] == emotionParams.getScoreParams().getDisgust()){
            setTextViewColor(mTvDisgust);
        }else if(value[7] == emotionParams.getScoreParams().getSurprise()){
            setTextViewColor(mTvSurprise);
        }

    }

    private void setTextViewColor(TextView textView){
        // Resetting all eight first leaves exactly one line highlighted, even when the panel is
        // reused for another face.
        initTextColor();
        if(textView != null){
            textView.setTextColor(getResources().getColor(R.color.most_value_mood));
        }
    }
    /**
     * Resets every score line to white; all eight views must already have been found by initView.
     */
    private void  initTextColor(){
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
