/*
 * Wraps a RecyclerView so that the view and a separate empty view switch visibility with the
 * adapter's item count. An observer on the current adapter, setAdapter and setEmptyView all lead
 * to checkEmpty. checkEmpty reads the count, sets both visibilities and informs the listener.
 */
package com.youdao.ydvoicetranslator.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows an empty view while its adapter holds no item, and tells a listener
 * each time it checks.
 */
public class RecyclerViewEmptySupport extends RecyclerView {

    private View mEmptyView;
    private EmptyListener mEmptyListener;

    /**
     * Only changes that can alter the item count are watched: a full change, inserts and removes.
     * Item moves and in-place changes leave the state as it is.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkEmpty();
        }
    };

    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is unregistered first, so its later changes no longer toggle this view.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        // Setting an adapter fires no observer callback, so the state is checked here at once.
        checkEmpty();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        // A new empty view gets the current state right away.
        checkEmpty();
    }

    public void setEmptyListener(EmptyListener listener) {
        mEmptyListener = listener;
    }

    private void checkEmpty() {
        Adapter adapter = getAdapter();
        // With no adapter nothing is known: both views keep their visibility and the listener is
        // not called.
        if (adapter == null) {
            return;
        }
        boolean isEmpty = adapter.getItemCount() == 0;
        if (mEmptyView != null) {
            mEmptyView.setVisibility(isEmpty ? VISIBLE : GONE);
        }
        // The list and the empty view are always opposite. With 0 items the empty view is VISIBLE
        // and the list is GONE.
        setVisibility(isEmpty ? GONE : VISIBLE);
        if (mEmptyListener != null) {
            mEmptyListener.onEmpty(isEmpty);
        }
    }

    public interface EmptyListener {
        void onEmpty(boolean isEmpty);
    }
}
