/*
 * Inflates the top bar, binds its child views by annotation injection once inflation finishes, and
 * routes their clicks to a language picker or to an animated swap of the source and target
 * language boxes. Swap state is never stored on its own: it is read from the from box's x
 * position, where 0 means the boxes are in original order. The click handlers, switchLang and the
 * show methods all rely on that. isMain and isPhotoOCR choose which LanguageSelectData pair (text,
 * photo or OCR) is read and written. Clicks do nothing until setActivity is called, and the
 * optional listener can veto a swap and is told after each one.
 */
package com.youdao.translator.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.data.LanguageSelectData;

/**
 * Top bar view for language chose and switch.
 */
public class TopBarView extends RelativeLayout implements View.OnClickListener {

    private Activity mActivity;
    private OnLanguageChangeListener mListener;

    /**
     * Horizontal distance in pixels between the two language boxes, measured on the first swap and
     * then cached; 0 means not yet measured.
     */
    private int translation;
    @ViewId(R.id.lv_trans_list_from)
    private LinearLayout transFromLayout;
    @ViewId(R.id.lv_trans_list_to)
    private LinearLayout transToLayout;
    @ViewId(R.id.tv_trans_list_from)
    private TextView transFromView;
    @ViewId(R.id.tv_trans_list_to)
    private TextView transToView;
    @ViewId(R.id.tv_auto_trans)
    private TextView autoTransView;
    @ViewId(R.id.im_trans_switch)
    private ImageView transSwitchView;
    /**
     * isMain selects the text translation pair; otherwise isPhotoOCR picks the photo pair over the
     * OCR pair.
     */
    private boolean isMain = true, isPhotoOCR = false, isRealVoice = false;

    public TopBarView(Context context) {
        super(context);
        initView(context);
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TopBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Attaches top_bar to this view as its root, so the injected ids resolve among this view's
        // children.
        LayoutInflater.from(context).inflate(R.layout.top_bar, this, true);
    }

    public void setListener(OnLanguageChangeListener listener) {
        mListener = listener;
    }

    public void setActivity(Activity activity){
        mActivity = activity;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before the listeners are attached below, because it is what fills these fields.
        Injector.inject(this, this);
        autoTransView.setOnClickListener(this);
        transSwitchView.setOnClickListener(this);
        transFromLayout.setOnClickListener(this);
        transToLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Without an activity no picker can be started, so every click is ignored.
        if (mActivity == null) {
            return;
        }
        if (0.0F == transFromLayout.getX()) {
            // doNothing
        }
        switch (view.getId()) {
            case R.id.lv_trans_list_from:
                startLanguageActivity(true);
                break;
            case R.id.lv_trans_list_to:
            // Tapping the auto label opens the same picker as the target box.
            case R.id.tv_auto_trans:
                startLanguageActivity(false);
                break;
            case R.id.im_trans_switch:
                Stats.doEventStatistics(Stats.StatsType.click, "lan_switch");
                switchLang();
                break;
            default:
                break;
        }
    }

    /**
     * In main mode the picker gets the tapped label's current text. Otherwise the OCR picker gets
     * a flag that is true when the tapped label's parent is not at x 0, plus the photo flag.
     */
    private void startLanguageActivity(boolean isLangFrom) {
        TextView textView = isLangFrom ? transFromView : transToView;
        if (isMain) {
            String lang = textView.getText().toString();
            IntentManager.startLanguageSelectActivity(mActivity, lang);
        } else {
            IntentManager.startOCRLanguageActivity(mActivity,
                    ((ViewGroup) textView.getParent()).getX() != 0.0F,
                    isPhotoOCR);
        }
    }

    private void switchLang() {
        // A listener can block the swap; with no listener the swap always proceeds.
        if (mListener != null && !mListener.isChangeAvailable()) {
            Toaster.toastCenter(getContext(), R.string.change_language_fail);
            return;
        }
        // Example: the from box at x 40 and the to box at x 300 give 260, so from slides +260 and
        // to slides -260, trading places.
        if (translation == 0) {
            translation = (int) (transToLayout.getX() - transFromLayout.getX());
        }
        // With the from box at x 0 this tap swaps the boxes; otherwise both animate back to
        // translationX 0.
        boolean isLangFrom = 0.0F == transFromLayout.getX();
        if (isLangFrom) {
            ObjectAnimator.ofFloat(transFromLayout, "translationX", translation).start();
            ObjectAnimator.ofFloat(transToLayout, "translationX", -translation).start();
        } else {
            ObjectAnimator.ofFloat(transFromLayout, "translationX", 0).start();
            ObjectAnimator.ofFloat(transToLayout, "translationX", 0).start();
        }
        // Only positions move, not label text. So on swapping, the to label's text becomes the
        // stored source and the from label's text becomes the target. On swapping back, the labels
        // are stored as they read.
        if (isMain) {
            if (isLangFrom) {
                LanguageSelectData.setTransLangFrom(transToView.getText().toString());
                LanguageSelectData.setTransLangTo(transFromView.getText().toString());
            } else {
                LanguageSelectData.setTransLangFrom(transFromView.getText().toString());
                LanguageSelectData.setTransLangTo(transToView.getText().toString());
            }
        } else {
            if (isPhotoOCR) {
                if (isLangFrom) {
                    LanguageSelectData.setPhotoLangFrom(transToView.getText().toString());
                    LanguageSelectData.setPhotoLangTo(transFromView.getText().toString());
                } else {
                    LanguageSelectData.setPhotoLangFrom(transFromView.getText().toString());
                    LanguageSelectData.setPhotoLangTo(transToView.getText().toString());
                }
            } else {
                if (isLangFrom) {
                    LanguageSelectData.setOcrLangFrom(transToView.getText().toString());
                    LanguageSelectData.setOcrLangTo(transFromView.getText().toString());
                } else {
                    LanguageSelectData.setOcrLangFrom(transFromView.getText().toString());
                    LanguageSelectData.setOcrLangTo(transToView.getText().toString());
                }
            }
        }
        // The new pair is persisted before the listener is notified.
        LanguageUtils.storeSelectedLang();
        if (mListener != null) {
            mListener.onLanguageChanged();
        }
    }

    /**
     * For text translation, shows only the auto label when the stored source equals
     * SELECT_ARRAY[0]; otherwise it shows both boxes. For other modes, isPhotoOCR picks the photo
     * or OCR view.
     */
    public void setSelectedLanguage(boolean isTextTrans) {
        if (isTextTrans) {
            String lang = LanguageSelectData.getTransLangFrom();
            if (lang.equals(LanguageSelectData.SELECT_ARRAY[0])) {
                showAutoLangView();
            } else {
                showCustomLangViews();
            }
        } else {
            if(isPhotoOCR){
                showPhotoLangViews();
            }else{
                showOCRLangTrans();
            }

        }
    }

    public void showPhotoLangViews() {
        String auto = LanguageSelectData.SELECT_ARRAY[0];
        // Photo mode shows the auto label when its source equals SELECT_ARRAY[0]; otherwise it
        // fills the boxes like OCR mode.
        if (LanguageSelectData.getPhotoLangFrom().equals(auto)) {
            showAutoLangView();
        } else {
            showOCRLangTrans();
        }
    }

    public void showOCRLangTrans() {
        showCustomViews();
        // When the boxes are swapped, the from label sits on the other side. The stored pair is
        // then written in reverse, so each label matches the role of its current position.
        if (transFromLayout.getX() == 0) {
            if(isPhotoOCR){
                transFromView.setText(LanguageSelectData.getPhotoLangFrom());
                transToView.setText(LanguageSelectData.getPhotoLangTo());
            }else{
                transFromView.setText(LanguageSelectData.getOcrLangFrom());
                transToView.setText(LanguageSelectData.getOcrLangTo());
            }
        } else {
            if(isPhotoOCR){
                transFromView.setText(LanguageSelectData.getPhotoLangTo());
                transToView.setText(LanguageSelectData.getPhotoLangFrom());
            }else{
                transFromView.setText(LanguageSelectData.getOcrLangTo());
                transToView.setText(LanguageSelectData.getOcrLangFrom());
            }

        }
    }

    private void showAutoLangView() {
        autoTransView.setVisibility(VISIBLE);
        transSwitchView.setVisibility(GONE);
        transFromLayout.setVisibility(GONE);
        transToLayout.setVisibility(GONE);
    }

    private void showCustomViews() {
        autoTransView.setVisibility(GONE);
        transSwitchView.setVisibility(VISIBLE);
        transFromLayout.setVisibility(VISIBLE);
        transToLayout.setVisibility(VISIBLE);
    }

    private void showCustomLangViews() {
        showCustomViews();
        if (transFromLayout.getX() == 0) {
            transFromView.setText(LanguageSelectData.getTransLangFrom());
            transToView.setText(LanguageSelectData.getTransLangTo());
        } else {
            // Re-applies the swapped offsets with a 10 ms animation, using the cached distance,
            // and writes the stored pair in reverse as in switchLang's swapped layout.
            ObjectAnimator.ofFloat(transFromLayout, "translationX", translation)
                    .setDuration(10)
                    .start();
            ObjectAnimator.ofFloat(transToLayout, "translationX", -translation)
                    .setDuration(10)
                    .start();
            transFromView.setText(LanguageSelectData.getTransLangTo());
            transToView.setText(LanguageSelectData.getTransLangFrom());
        }
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }

    public void setPhotoOCR(boolean isPhotoOCR){
        this.isPhotoOCR = isPhotoOCR;
    }

    public void setRealVoice(boolean isRealVoice) {
        this.isRealVoice = isRealVoice;
    }

    /**
     * isChangeAvailable is checked before each swap, and false shows a toast and cancels it;
     * onLanguageChanged runs after the new pair is stored.
     */
    public interface OnLanguageChangeListener {

        boolean isChangeAvailable();

        void onLanguageChanged();

    }

    public void changeToWhiteTheme() {
        setBackgroundColor(getResources().getColor(R.color.white));
        Drawable dark_down_arrow = getResources().getDrawable(R.drawable.recording_down_arrow);
        // setCompoundDrawables draws using the drawable's own bounds, so they are set explicitly.
        // The one drawable instance is shared by all three labels.
        dark_down_arrow.setBounds(0, 0, dark_down_arrow.getMinimumWidth(), dark_down_arrow.getMinimumHeight());
        transFromView.setCompoundDrawables(null, null, dark_down_arrow, null);
        transFromView.setTextColor(getResources().getColor(R.color.black));
        transToView.setCompoundDrawables(null, null, dark_down_arrow, null);
        transToView.setTextColor(getResources().getColor(R.color.black));
        transSwitchView.setImageResource(R.drawable.recording_change);
        autoTransView.setTextColor(getResources().getColor(R.color.black));
        autoTransView.setCompoundDrawables(null, null, dark_down_arrow, null);
    }

}
