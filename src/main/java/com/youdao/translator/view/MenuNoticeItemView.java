/*
 * Menu row like a plain image-and-title item, plus a notice indicator that can be shown or hidden.
 * It inflates its layout into itself, then injects the annotated fields from the inflated
 * children, so inflation must come first. Optional XML attributes set the initial image and title,
 * and the setters change them afterwards.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;

/**
 * A menu item consisting of an item image, a title text and a notice indicator.
 */
public class MenuNoticeItemView extends LinearLayout {
    /**
     * Filled by Injector after inflation, and null before initView runs.
     */
    @ViewId(R.id.im_index)
    private ImageView indexView;
    /**
     * Visibility is switched only by setNotice.
     */
    @ViewId(R.id.im_notice)
    private ImageView noticeView;
    @ViewId(R.id.tv_title)
    private TextView titleView;

    public MenuNoticeItemView(Context context) {
        this(context, null);
    }

    public MenuNoticeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors end here, so inflation and injection happen once per instance.
     */
    public MenuNoticeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_menu_notice_item, this, true);
        Injector.inject(this, this);
        // attrs is null for views created in code, in which case the image and title keep their
        // layout defaults.
        if (attrs != null) {
            TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.MenuItem);
            try {
                // header image and title attributes of the MenuItem styleable
                Drawable itemHeader = typed.getDrawable(17);
                String title = typed.getString(18);
                indexView.setImageDrawable(itemHeader);
                titleView.setText(title);
            } finally {
                // Recycled in finally, so the TypedArray is returned even if a setter throws.
                typed.recycle();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    public void setHeaderImage(int resId) {
        indexView.setImageResource(resId);
    }

    public void setHeaderImage(Drawable drawable) {
        indexView.setImageDrawable(drawable);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * INVISIBLE rather than GONE keeps the indicator's space, so the title does not shift when the
     * notice toggles.
     */
    public void setNotice(boolean notice) {
        if (notice) {
            noticeView.setVisibility(VISIBLE);
        } else {
            noticeView.setVisibility(INVISIBLE);
        }
    }
}
