/*
 * Banner view that shows a notice line and hides itself or opens a linked page when tapped.
 * showNotice stores the url and sets the view to 48dp tall; hideNotice sets it to 0 and plays a
 * fade-out. A tap on the banner or its close icon hides it and stores questionnaire_closed as
 * true. Only a tap outside the close icon also opens the url, and only when one is set.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.utils.IntentManager;
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.common.utils.Utils;

public class NoticeView extends RelativeLayout implements View.OnClickListener {
    @ViewId(R.id.tv_notice)
    private TextView noticeView;
    @ViewId(R.id.im_notice_close)
    private ImageView noticeCloseView;

    private String mUrl;

    /**
     * A view built in code gets no onFinishInflate call, so this constructor injects and wires
     * listeners itself; the XML constructors leave that to onFinishInflate.
     */
    public NoticeView(Context context) {
        super(context);
        initView(context);
        Injector.inject(this, this);
        setOnClickListener(this);
        noticeCloseView.setOnClickListener(this);
    }

    public NoticeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 初始化视图
     *
     * @param context
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_notice, this);
    }

    /**
     * 显示公告的内容
     *
     * @param noticeText
     */
    public void showNotice(String noticeText, String url) {
        mUrl = url;
        // setViewHeight edits the existing layout params, so the view must already have them, for
        // example from its parent, before showNotice or hideNotice is called.
        setViewHeight(48);
        noticeView.setText(noticeText);
    }

    /**
     * 隐藏公告的内容
     */
    public void hideNotice() {
        setViewHeight(0);
        startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    }

    /**
     * 设置视图的高度
     *
     * @param height
     */
    private void setViewHeight(int height) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = Utils.dip2px(getContext(), height);// 将高度dip转成拟素
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Injector.inject(this, this);

        setOnClickListener(this);
        noticeCloseView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both branches hide the banner and store the flag; only a tap on the body opens the url.
        if (v.getId() == R.id.im_notice_close) {
            hideNotice();
            PreferenceUtils.putBoolean("questionnaire_closed", true);
        } else {
            hideNotice();
            if (!TextUtils.isEmpty(mUrl)) {
                IntentManager.startWebviewActivity(getContext(), mUrl);
            }
            PreferenceUtils.putBoolean("questionnaire_closed", true);
        }
    }
}
