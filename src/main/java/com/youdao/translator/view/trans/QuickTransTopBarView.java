/*
 * Shows the source and target languages of a quick-translation top bar, and lets the user swap
 * them or open language selection. After inflation, onFinishInflate wires four tappable children
 * to onClick, which does nothing until setActivity has supplied an Activity. A swap does not
 * rewrite any text: it slides the two language blocks past each other with translationX animations
 * and stores the swapped pair in LanguageSelectData. Whether transFromLayout's translationX is
 * zero is the shared record of which way round the blocks sit. switchLang and showTopBarView both
 * read it, and showTopBarView rebuilds the offsets after layout so the screen matches the stored
 * languages.
 */
package com.youdao.translator.view.trans;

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

import com.nineoldandroids.animation.ObjectAnimator;
import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.data.LanguageSelectData;

public class QuickTransTopBarView extends RelativeLayout implements View.OnClickListener{

    @ViewId(R.id.iv_trans_switch)
    private ImageView transSwitchView;
    @ViewId(R.id.rl_trans_list_from)
    private RelativeLayout transFromLayout;
    /**
     * The tag of each language TextView holds the full language name, while its text may be
     * shortened by normalizeLangName, so code that needs the language reads the tag.
     */
    @ViewId(R.id.tv_trans_list_from)
    private TextView transFromView;
    @ViewId(R.id.rl_trans_list_to)
    private RelativeLayout transToLayout;
    @ViewId(R.id.tv_trans_list_to)
    private TextView transToView;
    @ViewId(R.id.rl_trans_auto)
    private View transAutoLayout;
    @ViewId(R.id.rl_lang_sel)
    private View transSelLayout;
    /**
     * Used only to launch the language selection screen; while it is null, every click is ignored.
     */
    private Activity mActivity;

    /**
     * Notified after a swap has been stored; may be null.
     */
    private OnLanguageChangeListener mListener;

    /**
     * 设置语言切换回调接口
     * @param listener 回调接口实例
     */
    public void setListener(OnLanguageChangeListener listener) {
        this.mListener = listener;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }
    
    /**
     * The shorter constructors delegate down the chain, so the layout is inflated exactly once per
     * instance.
     */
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

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this
     * RelativeLayout itself.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.top_bar_quick_translate, this, true);
    }

    /**
     * Listeners are attached only here, once the inflated children exist and Injector.inject has
     * run on this view.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Injector.inject(this, this);
        transSwitchView.setOnClickListener(this);
        transFromLayout.setOnClickListener(this);
        transToLayout.setOnClickListener(this);
        transAutoLayout.setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Only the swap button logs a statistics event. Tapping the from block or the auto-detect
     * block opens selection with the from view's tag, and the to block uses the to view's tag.
     */
    @Override
    public void onClick(View v) {
        if (mActivity == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_trans_switch:
                Stats.doEventStatistics(Stats.StatsType.click, "lan_switch");
                switchLang();
                break;
            case R.id.rl_trans_list_from:
            case R.id.rl_trans_auto:
                startLanguageActivity(true);
                break;
            case R.id.rl_trans_list_to:
                startLanguageActivity(false);
                break;
        }
    }

    private void startLanguageActivity(boolean isLangFrom) {
        // Passes the tag, not the displayed text. A null tag throws NullPointerException here, so
        // showTopBarView must have run before a tap.
        String lang = (isLangFrom ? transFromView : transToView).getTag().toString();
        IntentManager.startLanguageSelectActivity(mActivity, lang);
    }

    /**
     * 交换语言
     */
    private void switchLang() {
        // 仅在源語言不为自动检测时才可触发
        if (transFromLayout.getVisibility() == View.VISIBLE) {
            // 是否从左侧向右侧滑动
            boolean isLangFrom = transFromLayout.getTranslationX() == 0;
            // 交换
            if (isLangFrom) {
                // Moves the from block so its left edge lands on the to block's left edge, and
                // moves the to block so its right edge lands on the from block's old right edge.
                // Example: from at x 40 width 60, to at x 200 width 100. From shifts by 160 to x
                // 200, and to shifts by -(160 + 100 - 60) = -200 to x 0, ending at 100, the old
                // right edge of from.
                ObjectAnimator.ofFloat(transFromLayout, "translationX", transToLayout.getX() - transFromLayout.getX()).start();
                ObjectAnimator.ofFloat(transToLayout, "translationX", 
                        -(transToLayout.getX() - transFromLayout.getX() + transToLayout.getWidth() - transFromLayout.getWidth())).start();
            } else {
                // Animating both offsets back to zero returns the blocks to their laid-out
                // positions.
                ObjectAnimator.ofFloat(transFromLayout, "translationX", 0).start();
                ObjectAnimator.ofFloat(transToLayout, "translationX", 0).start();
            }
            // 正式改变语言内容
            if (isLangFrom) {
                // isLangFrom was read before the animations started, so it still describes the
                // arrangement before this swap. Each view keeps its tag through the move, which is
                // why the tags are crossed in this branch and taken as they are in the other.
                LanguageSelectData.setTransLangFrom(transToView.getTag().toString());
                LanguageSelectData.setTransLangTo(transFromView.getTag().toString());
            } else {
                LanguageSelectData.setTransLangFrom(transFromView.getTag().toString());
                LanguageSelectData.setTransLangTo(transToView.getTag().toString());
            }
            // 保存最新语言设定
            LanguageUtils.storeSelectedLang();
            // 刷新数据
            if (mListener != null) {
                // Called only after the new pair has been stored and persisted, so the listener
                // sees the updated languages.
                mListener.onLanguageChanged();
            }
        }
    }

    /**
     * 显示语言顶栏, 并完成初始化工作
     */
    public void showTopBarView() {
        String langFrom = LanguageSelectData.getTransLangFrom();
        // Both the current name and the older stored name at index 0 count as auto-detect.
        if (langFrom.equals(LanguageSelectData.LANGUAGE_NAME[0])
                || langFrom.equals(LanguageSelectData.LANGUAGE_OLD_NAME[0])) {  // 探测语言
            transAutoLayout.setVisibility(View.VISIBLE);
            transSelLayout.setVisibility(View.GONE);
            transFromView.setTag(LanguageSelectData.LANGUAGE_NAME[0]);     // 兼容以前版本的配置
            transToView.setTag(LanguageSelectData.LANGUAGE_NAME[0]);       // 兼容以前版本的配置
        } else {
            transAutoLayout.setVisibility(View.GONE);
            transSelLayout.setVisibility(View.VISIBLE);
            // 当前是否从左侧向右侧滑动
            boolean isLangFrom = transFromLayout.getTranslationX() == 0;
            // 重置
            transFromLayout.setTranslationX(0.0f);
            // Both offsets are cleared before new text is set, so the blocks start from their
            // laid-out positions; the reversed case re-applies offsets after layout.
            transToLayout.setTranslationX(0.0f);
            
            // 根据当前翻译方向正式修改界面语言名称
            if (isLangFrom) {
                // With no offset, each view shows its own side; the text is shortened for display
                // while the tag keeps the full name.
                transFromView.setText(normalizeLangName(LanguageSelectData.getTransLangFrom()));
                transFromView.setTag(LanguageSelectData.getTransLangFrom());
                transToView.setText(normalizeLangName(LanguageSelectData.getTransLangTo()));
                transToView.setTag(LanguageSelectData.getTransLangTo());
            } else {
                // With an offset, the from block sits on the right, so its view takes the target
                // language and the to view takes the source.
                transFromView.setText(normalizeLangName(LanguageSelectData.getTransLangTo()));
                transFromView.setTag(LanguageSelectData.getTransLangTo());
                transToView.setText(normalizeLangName(LanguageSelectData.getTransLangFrom()));
                transToView.setTag(LanguageSelectData.getTransLangFrom());

                // 根据两端的 TextView 宽度计算当前需要给予的动画位移
                transToView.requestLayout();
                // The offsets depend on the widths the new texts produce, which are known only
                // after the next layout pass, so they are computed in this listener rather than
                // here.
                transToView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // ViewTreeObserver 可触发多次 onGlobalLayout()
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            transToView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            transToView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // 设置初始位置
                        float transFromX = transFromLayout.getX();
                        // Uses the same formula as the left-to-right swap in switchLang, but
                        // applies it instantly so the reversed arrangement appears without
                        // animation. translationX was reset to zero above, so getX gives each
                        // block's laid-out position.
                        transFromLayout.setTranslationX(transToLayout.getX() - transFromX);
                        transToLayout.setTranslationX(-(transToLayout.getX() - transFromX + transToLayout.getWidth() - transFromLayout.getWidth()));
                    }
                });
            }
        }
    }
    
    /**
     * 将长度达到 6 个字符及以上的语言名称截为前 4 个字符
     * @param name 待显示的语言名称
     * @return 截断后的语言名称
     */
    public String normalizeLangName(String name) {
        // Names of six or more characters are cut to their first four, so a seven-character name
        // keeps four and a five-character name passes unchanged. A null name throws
        // NullPointerException.
        if (name.length() >= 6) {
            return name.substring(0, 4);
        }
        return name;
    }

    /**
     * Implemented by the owner to refresh data after the language pair is swapped.
     */
    public interface OnLanguageChangeListener {
        void onLanguageChanged();
    }
}
