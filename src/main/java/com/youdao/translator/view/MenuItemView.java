/*
 * Compound menu row that inflates its own layout into itself and then fills its image and title
 * fields by annotation-driven lookup. Inflation must come first, because the injected fields are
 * found among the inflated children. Image and title can come from XML attributes at construction
 * and be replaced later through the setters.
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
 * A {@link android.widget.LinearLayout} consisting of an item image and a title text.
 */
public class MenuItemView extends LinearLayout {
    /**
     * Filled by Injector from the inflated layout, and null until initView has run.
     */
    @ViewId(R.id.im_index)
    private ImageView indexView;
    @ViewId(R.id.tv_title)
    private TextView titleView;

    public MenuItemView(Context context) {
        this(context, null);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors all delegate here, so every instance inflates and injects exactly
     * once.
     */
    public MenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_menu_item, this, true);
        Injector.inject(this, this);
        // attrs is null when the view is built in code through the one-argument constructor, so no
        // attributes are read and the image and title keep their layout defaults.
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

    /**
     * Takes a resource id; the overload below takes an already loaded Drawable.
     */
    public void setHeaderImage(int resId) {
        indexView.setImageResource(resId);
    }

    public void setHeaderImage(Drawable drawable) {
        indexView.setImageDrawable(drawable);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
