/*
 * Top bar for choosing source and target languages. onClick sends chip and auto-layout clicks to
 * the language picker, using the language stored in the chip's tag. A swap-icon click goes to
 * switchLang, which animates the two chips trading places, writes the swapped pair to
 * LanguageSelectData, stores it and notifies the listener. showTopBarView rebuilds the bar from
 * LanguageSelectData. The swapped state is kept only as a non-zero translationX on
 * transFromLayout, and both switchLang and showTopBarView read it.
 */
package com.youdao.translator.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.animation.nineoldandroids.animation.ObjectAnimator;
import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.utils.IntentManager;

public class QuickTransTopBarView extends RelativeLayout implements View.OnClickListener {

    @ViewId(R.id.iv_trans_switch)
    private ImageView transSwitchView;
    @ViewId(R.id.tv_trans_list_from)
    private TextView transFromView;
    @ViewId(R.id.tv_trans_list_to)
    private TextView transToView;
    @ViewId(R.id.rl_trans_list_from)
    private RelativeLayout transFromLayout;
    @ViewId(R.id.rl_trans_list_to)
    private RelativeLayout transToLayout;
    @ViewId(R.id.rl_trans_auto)
    private View transAutoLayout;
    @ViewId(R.id.rl_lang_sel)
    private View transSelLayout;

    /**
     * While null, every click in onClick is ignored.
     */
    private Activity mActivity;
    private OnLanguageChangeListener mListener;

    public void setListener(OnLanguageChangeListener listener) {
        mListener = listener;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public QuickTransTopBarView(Context context) {
        this(context, null);
    }

    public QuickTransTopBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickTransTopBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.top_bar_quick_translate, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Injector.inject(this, this);

        // Listeners can only be attached after injection has filled these fields.
        transSwitchView.setOnClickListener(this);
        transFromLayout.setOnClickListener(this);
        transToLayout.setOnClickListener(this);
        transAutoLayout.setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onClick(View v) {
        if (mActivity != null)
            switch (v.getId()) {
                case R.id.iv_trans_switch:
                    Stats.doEventStatistics(Stats.StatsType.click, "lan_switch");
                    switchLang();
                    break;

                case R.id.rl_trans_list_from:
                    startLanguageActivity(true);
                    break;

                case R.id.rl_trans_list_to:
                    startLanguageActivity(false);
                    break;

                // The auto-detect layout opens the picker for the source language.
                case R.id.rl_trans_auto:
                    startLanguageActivity(true);
                    break;
            }
    }

    private void startLanguageActivity(boolean isLangFrom) {
        // The tag holds the full language name while the text may be shortened. showTopBarView
        // must have set the tag, otherwise getTag() is null here.
        String langFrom = (isLangFrom ? transFromView : transToView).getTag().toString();
        IntentManager.startLanguageSelectActivity(mActivity, langFrom);
    }

    /**
     * Acts only when transFromLayout's own visibility is VISIBLE.
     */
    private void switchLang() {
        if (transFromLayout.getVisibility() == View.VISIBLE) {
            // Zero offset means the chips are in their laid-out places, the not-yet-swapped state.
            boolean isLangFrom = transFromLayout.getTranslationX() == 0;

            if (isLangFrom) {
                // For example, with from at x=40, width 100 and to at x=300, width 80: from moves
                // +260 to x=300. To moves -(260+80-100) = -240 to x=60, so its right edge (140)
                // lands on from's old right edge.
                ObjectAnimator
                        .ofFloat(transFromLayout, "translationX", transToLayout.getX() - transFromLayout.getX()).start();
                ObjectAnimator.ofFloat(transToLayout, "translationX", -(transToLayout.getX() - transFromLayout.getX()
                        + transToLayout.getWidth() - transFromLayout.getWidth())).start();
            } else {
                ObjectAnimator.ofFloat(transFromLayout, "translationX", 0).start();
                ObjectAnimator.ofFloat(transToLayout, "translationX", 0).start();
            }

            // Tags travel with the chips, so after swapping, the chip now on the left
            // (transToView) becomes the source.
            if (isLangFrom) {
                LanguageSelectData.setTransLangFrom(transToView.getTag().toString());
                LanguageSelectData.setTransLangTo(transFromView.getTag().toString());
            } else {
                LanguageSelectData.setTransLangFrom(transFromView.getTag().toString());
                LanguageSelectData.setTransLangTo(transToView.getTag().toString());
            }

            Utils.storeSelectedLang();

            if (mListener != null) {
                mListener.onLanguageChanged();
            }
        }
    }

    /**
     * Entry 0 of either name table selects the single auto-detect layout. Both tags are reset to
     * the current-table name so the picker gets one spelling.
     */
    public void showTopBarView() {
        String langFrom = LanguageSelectData.getTransLangFrom();
        if (langFrom.equals(LanguageSelectData.LANGUAGE_NAME[0])
                || langFrom.equals(LanguageSelectData.LANGUAGE_OLD_NAME[0])) {
            transAutoLayout.setVisibility(View.VISIBLE);
            transSelLayout.setVisibility(View.GONE);

            transFromView.setTag(LanguageSelectData.LANGUAGE_NAME[0]);
            transToView.setTag(LanguageSelectData.LANGUAGE_NAME[0]);
        } else {
            transAutoLayout.setVisibility(View.GONE);
            transSelLayout.setVisibility(View.VISIBLE);

            // The swap state is read before the offsets are cleared. Fresh offsets are needed
            // because the new text changes chip widths and positions.
            boolean isFrom = transFromLayout.getTranslationX() == 0;
            transFromLayout.setTranslationX(0);
            transToLayout.setTranslationX(0);

            if (isFrom) {
                transFromView.setText(normalizeLangName(LanguageSelectData.getTransLangFrom()));
                transFromView.setTag(LanguageSelectData.getTransLangFrom());
                transToView.setText(normalizeLangName(LanguageSelectData.getTransLangTo()));
                transToView.setTag(LanguageSelectData.getTransLangTo());
            } else {
                // Still swapped: each chip gets the other side's language, so the chip shown on
                // the left keeps holding the source.
                transFromView.setText(normalizeLangName(LanguageSelectData.getTransLangTo()));
                transFromView.setTag(LanguageSelectData.getTransLangTo());
                transToView.setText(normalizeLangName(LanguageSelectData.getTransLangFrom()));
                transToView.setTag(LanguageSelectData.getTransLangFrom());

                // Relayout is forced so the listener below sees the new widths before the offsets
                // are recomputed.
                transToView.requestLayout();
                transToView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // The listener removes itself so the offsets are applied once, after this
                        // layout pass only.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                            transToView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            transToView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // Same offset formula as switchLang, applied without animation.
                        float transFromX = transFromLayout.getX();
                        transFromLayout.setTranslationX(transToLayout.getX() - transFromX);
                        transToLayout.setTranslationX(-(transToLayout.getX() - transFromX
                                        + transToLayout.getWidth() - transFromLayout.getWidth())
                        );
                    }
                });
            }
        }
    }

    /**
     * Called after a swap has been written to LanguageSelectData and stored.
     */
    public static interface OnLanguageChangeListener {
        public void onLanguageChanged();
    }

    /**
     * Names of 6 or more characters are cut to their first 4, e.g. "abcdefg" becomes "abcd". A
     * 5-character name is kept whole. A null name throws.
     */
    public String normalizeLangName(String name){
        if(name.length()>=6){
            return name.substring(0,4);
        }
        return name;
    }
}
