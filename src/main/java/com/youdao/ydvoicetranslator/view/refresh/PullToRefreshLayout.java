/*
 * Lets callers hand their own one-method refresh listener to SwipeRefreshLayout. The setter adapts
 * that listener to the support library's type.
 */
package com.youdao.ydvoicetranslator.view.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull down to load older rows, over the support library's SwipeRefreshLayout.
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is wrapped without a check. A null one is accepted here and fails only when a
     * pull starts a refresh.
     */
    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
