/*
 * Shows either a single auto-detect label or a source button and a target button with a swap icon
 * between them, for the text translation screen or the OCR screen as chosen by isMain. The
 * language values live in the tags of the two text views, while the text shows a shortened name.
 * Clicks read those tags to open a language picker. A swap animates the two layouts trading places
 * and rewrites the stored pair in LanguageSelectData. Whether the pair is shown swapped is held
 * only in transFromLayout's translationX, where zero means layout order.
 */
package com.youdao.translator.view.trans;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.data.LanguageSelectData;

public class ClipLangTopBarView extends RelativeLayout implements View.OnClickListener {

    @ViewId(R.id.im_trans_switch)
    private ImageView transSwitchView;
    @ViewId(R.id.tv_auto_trans)
    private TextView autoTransView;
    @ViewId(R.id.tv_trans_list_from)
    private TextView transFromView;
    @ViewId(R.id.lv_trans_list_from)
    private LinearLayout transFromLayout;
    @ViewId(R.id.tv_trans_list_to)
    private TextView transToView;
    @ViewId(R.id.lv_trans_list_to)
    private LinearLayout transToLayout;

    private OnLanguageChangeListener mListener;

    private Activity mActivity;
    /**
     * Selects the translation store and picker (true, the default) or the OCR store and picker; it
     * is changed only through setMain.
     */
    private boolean isMain = true;

    public ClipLangTopBarView(Context context) {
        super(context);
        initView(context);
    }

    public ClipLangTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ClipLangTopBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.clip_lang_bar, this, true);
    }

    public void setListener(OnLanguageChangeListener listener) {
        mListener = listener;
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Injector.inject(this, this);
        // Listeners are attached only after Injector has bound the fields, which are null before
        // that.
        addListeners();
    }

    private void addListeners() {
        autoTransView.setOnClickListener(this);
        transSwitchView.setOnClickListener(this);
        transFromLayout.setOnClickListener(this);
        transToLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // No picker can be started without an activity, so every click is ignored until
        // setActivity is called.
        if (mActivity == null) {
            return;
        }

        switch (v.getId()) {
            // The auto label and the target button both open the picker with the target view's
            // tag; in auto mode that tag is the auto value set by showAutoLangView.
            case R.id.tv_auto_trans:
            case R.id.lv_trans_list_to:
                startLanguageActivity(false);
                break;
            case R.id.lv_trans_list_from:
                startLanguageActivity(true);
                break;
            case R.id.im_trans_switch:
                Stats.doEventStatistics(Stats.StatsType.click, "lan_switch");
                switchLang();
                break;
            default:
                break;
        }
    }


    private void startLanguageActivity(boolean isLangFrom) {
        TextView view;
        if (isLangFrom) {
            view = transFromView;
        } else {
            view = transToView;
        }
        if(isMain) {
            // The tag is passed rather than the text because normalizeLangName may have shortened
            // the text. The tag must already have been set by setSelectedLanguage or
            // showOCRLangTrans.
            String language = view.getTag().toString();
            IntentManager.startLanguageSelectActivity(mActivity, language);
        } else {
            // In the OCR mode the side is judged by where the parent layout sits: a non-zero x
            // counts as "to".
            boolean isLangTo = ((ViewGroup)view.getParent()).getX() != 0;
            IntentManager.startOCRLanguageActivity(mActivity, isLangTo,false);
        }
    }

    private void switchLang() {
        // 左右滑动
        boolean isLangFrom = transFromLayout.getTranslationX() == 0;
        // The state is read from translationX at tap time, so a tap during a running swap sends
        // everything back to 0. For example, with the source layout at x 0 and width 200 and the
        // target at x 400 and width 300, the source moves by 400+300-0-200 = 500 so its right edge
        // meets the target's at 700. The target moves by 0-400 = -400 to the left edge, and the
        // icon moves by 300-200 = 100.
        if (isLangFrom) {
            // 选中第一个
            ObjectAnimator langFromlayout = ObjectAnimator.ofFloat(transFromLayout, "translationX", transToLayout.getX() + transToLayout.getWidth() - transFromLayout.getX() - transFromLayout.getWidth());
            langFromlayout.start();
            ObjectAnimator langToLayout = ObjectAnimator.ofFloat(transToLayout, "translationX", transFromLayout.getX() - transToLayout.getX());
            langToLayout.start();
            ObjectAnimator animator = ObjectAnimator.ofFloat(transSwitchView, "translationX", transToLayout.getWidth() - transFromLayout.getWidth());
            animator.start();
        } else {
            // 选中第二个
            ObjectAnimator langFromlayout = ObjectAnimator.ofFloat(transFromLayout, "translationX", 0);
            langFromlayout.start();
            ObjectAnimator langToLayout = ObjectAnimator.ofFloat(transToLayout, "translationX", 0);
            langToLayout.start();
            ObjectAnimator animator = ObjectAnimator.ofFloat(transSwitchView, "translationX", 0);
            animator.start();
        }
        // 切换数据
        if (isMain) {
            // 音译
            if (isLangFrom) {
                LanguageSelectData.setTransLangFrom(transToView.getTag().toString());
                LanguageSelectData.setTransLangTo(transFromView.getTag().toString());
            } else {
                LanguageSelectData.setTransLangFrom(transFromView.getTag().toString());
                LanguageSelectData.setTransLangTo(transToView.getTag().toString());
            }
        } else {
            // ocr
            if (isLangFrom) {
                LanguageSelectData.setOcrLangFrom(transToView.getTag().toString());
                LanguageSelectData.setOcrLangTo(transFromView.getTag().toString());
            } else {
                LanguageSelectData.setOcrLangFrom(transFromView.getTag().toString());
                LanguageSelectData.setOcrLangTo(transToView.getTag().toString());
            }
        }
        // Called after both setters so it sees the new pair; the listener, if set, is told last.
        LanguageUtils.storeSelectedLang();
        if (mListener != null){
            mListener.onLanguageChanged();
        }
    }

    public void setSelectedLanguage(boolean isMain) {
        // The argument only picks the branch and does not update the isMain field that clicks and
        // swaps use. Main mode shows only the auto label when the source equals SELECT_ARRAY[0].
        if (isMain) {
            String langFrom = LanguageSelectData.getTransLangFrom();
            if (langFrom.equals(LanguageSelectData.SELECT_ARRAY[0])) {
                showAutoLangView();
            } else {
                showCustomLangViews();
            }
        }else{
            // 说明是OCR
            showOCRLangTrans();
        }
    }

    public void showOCRLangTrans(){
        showCustomViews();

        // getX includes the translation, so a source layout at x 0 means normal order; otherwise
        // each view gets the other value. Before the first layout pass getX is 0, so the normal
        // branch is taken.
        if(transFromLayout.getX() == 0){
            transFromView.setText(normalizeLangName(LanguageSelectData.getOcrLangFrom()));
            transFromView.setTag(LanguageSelectData.getOcrLangFrom());

            transToView.setText(normalizeLangName(LanguageSelectData.getOcrLangTo()));
            transToView.setTag(LanguageSelectData.getOcrLangTo());
        }else{
            transFromView.setText(normalizeLangName(LanguageSelectData.getOcrLangTo()));
            transFromView.setTag(LanguageSelectData.getOcrLangTo());

            transToView.setText(normalizeLangName(LanguageSelectData.getOcrLangFrom()));
            transToView.setTag(LanguageSelectData.getOcrLangFrom());
        }

    }

    private void showAutoLangView() {
        autoTransView.setVisibility(RelativeLayout.VISIBLE);
        // Both tags get the auto value so that the picker opened from the auto label receives it.
        transFromView.setTag(LanguageSelectData.SELECT_ARRAY[0]);
        transToView.setTag(LanguageSelectData.SELECT_ARRAY[0]);
        transSwitchView.setVisibility(RelativeLayout.GONE);
        transFromLayout.setVisibility(RelativeLayout.GONE);
        transToLayout.setVisibility(RelativeLayout.GONE);
    }

    private void showCustomViews() {
        autoTransView.setVisibility(RelativeLayout.GONE);
        transSwitchView.setVisibility(RelativeLayout.VISIBLE);
        transFromLayout.setVisibility(RelativeLayout.VISIBLE);
        transToLayout.setVisibility(RelativeLayout.VISIBLE);
    }

    private void showCustomLangViews() {
        showCustomViews();
        // The swapped state must be read here, because the resets to 0 below would erase it.
        boolean isLangFrom = transFromLayout.getTranslationX() == 0;
        transFromLayout.setTranslationX(0);
        transToLayout.setTranslationX(0);
        transSwitchView.setTranslationX(0);
        if (isLangFrom) {
            // 选中第一个
            transFromView.setText(normalizeLangName(LanguageSelectData.getTransLangFrom()));
            transFromView.setTag(LanguageSelectData.getTransLangFrom());

            transToView.setText(normalizeLangName(LanguageSelectData.getTransLangTo()));
            transToView.setTag(LanguageSelectData.getTransLangTo());
        } else {
            // 选中第二个
            transFromView.setText(normalizeLangName(LanguageSelectData.getTransLangTo()));
            transFromView.setTag(LanguageSelectData.getTransLangTo());

            transToView.setText(normalizeLangName(LanguageSelectData.getTransLangFrom()));
            transToView.setTag(LanguageSelectData.getTransLangFrom());
            // New text may change the widths, so the swapped offsets are recomputed after the next
            // layout pass, with the same formula as switchLang but no animation.
            transToView.requestLayout();
            transToView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        // The listener is removed first so the offsets are applied once; the
                        // removal call is picked by API level.
                        transToView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        transToView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Saved before the source layout moves, because setTranslationX changes its
                    // getX and the target needs the original left position.
                    float fromX = transFromLayout.getX();
                    transFromLayout.setTranslationX(transToLayout.getX() + transToLayout.getWidth() - transFromLayout.getX() - transFromLayout.getWidth());
                    transToLayout.setTranslationX(fromX - transToLayout.getX());
                    transSwitchView.setTranslationX(transToLayout.getWidth() - transFromLayout.getWidth());
                }
            });
        }
    }

    public void setMain(boolean isMain){
        this.isMain = isMain;
    }

    public String normalizeLangName(String lang){
        // Names of six or more characters are cut to their first four, so "abcdef" shows as "abcd"
        // while "abcde" is kept whole. A null name throws.
        if(lang.length() >= 6){
            return lang.substring(0,4);
        }else{
            return lang;
        }
    }

    /**
     * Called after a swap has written the new pair; choices made in the picker do not reach it
     * from this class.
     */
    public interface OnLanguageChangeListener{
        void onLanguageChanged();
    }

}
