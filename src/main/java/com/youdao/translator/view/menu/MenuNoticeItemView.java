/*
 * The same menu row as the plain item view, with a third image used as a notice marker that
 * callers show or hide through setNotice. The icon and title come from XML attributes or the
 * setters. The marker starts with whatever visibility the inflated layout gives it.
 */
package com.youdao.translator.view.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;

public class MenuNoticeItemView extends LinearLayout {
	
	@ViewId(R.id.im_index)
	private ImageView indexView;
	@ViewId(R.id.tv_title)
	private TextView titleView;
	@ViewId(R.id.im_notice)
	private ImageView noticeView;
	
	public MenuNoticeItemView(Context context) {
		this(context, null);
	}
	
	public MenuNoticeItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MenuNoticeItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.view_menu_notice_item, this, true);
		// This must follow the inflate call so that the three annotated views already exist,
		// because the setters use them without a null check.
		Injector.inject(this, this);

		if (attrs != null) {
			TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.MenuItem);
			try {
				Drawable itemHeader = typed.getDrawable(17);
				String title = typed.getString(18);
				
				indexView.setImageDrawable(itemHeader);
				titleView.setText(title);
			} finally {
				// Recycling in finally releases the styled array even when a read fails.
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
	 * Hiding uses INVISIBLE rather than GONE, so the marker keeps its space and the title does not
	 * shift when the notice toggles.
	 */
	public void setNotice(boolean notice) {
		if(notice){
			noticeView.setVisibility(View.VISIBLE);
		}
		else{
			noticeView.setVisibility(View.INVISIBLE);
		}
	}
}
