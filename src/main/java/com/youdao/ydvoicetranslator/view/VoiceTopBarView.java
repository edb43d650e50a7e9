/*
 * A bar that shows the source and target languages for voice translation and lets the user pick
 * either side or swap them. A swap does not exchange the texts; it slides the two language blocks
 * past each other by translation pixels. Whether the bar is in the swapped position is read back
 * from whether transFromLayout.getX() is 0. Choices are written to the LanguageData singleton and
 * saved. A VoiceFragment.VoiceListener set through setListener is told about selections and
 * switches.
 */
package com.youdao.ydvoicetranslator.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.constant.LanguageData;
import com.youdao.ydvoicetranslator.fragment.VoiceFragment;
import com.youdao.ydvoicetranslator.utils.Utils;

/**
 * 自定义View
 * 语音翻译上方栏显示所选语种，并且可以切换。
 */
public class VoiceTopBarView extends RelativeLayout implements View.OnClickListener {

    /** 进行中的切换语种的左layout */
    private LinearLayout transFromLayout;
    /** 进行中的切换语种的左textview */
    private TextView transFromView;
    /** 进行中的切换语种的右layout */
    private LinearLayout transToLayout;
    /** 进行中的切换语种的右textview*/
    private TextView transToView;

    //切换键
    private ImageView transSwitchView;
    //偏移量
    private int translation;

    /**
     * May be null; callbacks are checked before use.
     */
    private VoiceFragment.VoiceListener mListener;

    public VoiceTopBarView(Context context) {
        super(context);
        initView(context);
    }

    public VoiceTopBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public VoiceTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The distance each block slides on a swap: half of the screen width minus 40dp. For
        // example, if 40dp is 120px on a 1080px-wide screen, each block moves (1080 - 120) / 2 =
        // 480px.
        translation = (dm.widthPixels - Utils.dip2px(getContext(), 40)) / 2;
        // The child views are looked up in onFinishInflate, which runs when this view itself is
        // inflated from XML.
        LayoutInflater.from(context).inflate(R.layout.voice_top_bar, this, true);
    }

    public void setListener(VoiceFragment.VoiceListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        transSwitchView = (ImageView) findViewById(R.id.im_trans_switch);

        transFromLayout = (LinearLayout) findViewById(R.id.lv_trans_list_from);
        transFromView = (TextView) findViewById(R.id.tv_trans_list_from);
        transToLayout = (LinearLayout) findViewById(R.id.lv_trans_list_to);
        transToView = (TextView) findViewById(R.id.tv_trans_list_to);
        transSwitchView.setOnClickListener(this);
        transFromLayout.setOnClickListener(this);
        transToLayout.setOnClickListener(this);
        showCustomLangViews();
    }

    /**
     * Tells the listener whether the tapped label equals the stored target language, comparing
     * text rather than position.
     */
    private void checkLang(String lang) {
        String langTo = LanguageData.getInstance().getTransLangTo();
        if (mListener != null) {
            mListener.onLanguageSelect(lang.equals(langTo));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lv_trans_list_from) {
            checkLang(transFromView.getText().toString());
        } else if (id == R.id.lv_trans_list_to) {
            checkLang(transToView.getText().toString());
        } else if (id == R.id.im_trans_switch) {
            Utils.doStats(mListener, "click", "lan_switch");
            // When unswapped, the from block slides right and the to block left so they trade
            // places, and the languages are stored reversed, so the text in transToView becomes
            // the source. Otherwise the blocks slide back and the languages are stored in display
            // order.
            if (transFromLayout.getX() == 0) {
                ObjectAnimator.ofFloat(transFromLayout, "translationX",
                        translation).start();
                ObjectAnimator.ofFloat(transToLayout, "translationX",
                        -translation).start();
                LanguageData.getInstance().setTransLangFrom(
                        transToView.getText().toString());
                LanguageData.getInstance().setTransLangTo(
                        transFromView.getText().toString());
            } else {
                ObjectAnimator
                        .ofFloat(transFromLayout, "translationX", 0)
                        .start();
                ObjectAnimator.ofFloat(transToLayout, "translationX", 0)
                        .start();
                LanguageData.getInstance().setTransLangFrom(
                        transFromView.getText().toString());
                LanguageData.getInstance().setTransLangTo(
                        transToView.getText().toString());
            }
            // Both branches save the pair and then notify the listener.
            LanguageData.getInstance().saveVoiceLangs(getContext());
            if (mListener != null) {
                mListener.onLanguageSwitched();
            }
        }
    }


    /**
     * 显示语种
     */
    public void showCustomLangViews() {
        // When unswapped, the labels show the stored source and target as they are. When swapped,
        // the 10ms animations reapply the offsets, and the target goes into transFromView and the
        // source into transToView, because transFromView then sits on the right.
        if (transFromLayout.getX() == 0) {
            transFromView.setText(LanguageData.getInstance()
                    .getTransLangFrom());
            transToView.setText(LanguageData.getInstance().getTransLangTo());
        } else {
            ObjectAnimator.ofFloat(transFromLayout, "translationX", translation)
                    .setDuration(10).start();
            ObjectAnimator
                    .ofFloat(transToLayout, "translationX", -translation)
                    .setDuration(10).start();

            transFromView.setText(LanguageData.getInstance().getTransLangTo());
            transToView
                    .setText(LanguageData.getInstance().getTransLangFrom());
        }
    }
}
