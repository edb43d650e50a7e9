package com.youdao.translator.camera.func;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.youdao.translator.common.utils.Stats;

import java.util.ArrayList;
import java.util.List;

/**
 * A FunctionManager.
 * You can add MenuItem, RemoveMenuItem by some convenient methods.
 */
public class FunctionManager implements View.OnClickListener {

    /**
     * Item view ids are this base plus the item's index at the time it was added. onClick maps a
     * clicked view back to its current index through the view list.
     */
    private int VIEW_BASE_ID = 0;

    private ViewGroup mContainer;

    private HorizontalScrollView mScrollContainer;

    private View footer;

    private View header;

    /**
     * A callback provided for notifying outside when the Menu Item is selected, used for updating
     * view states asynchronously.
     */
    private OnFunctionItemSelectedListener mOnFunctionItemSelectedListener;

    /**
     * A list of ItemView provided for updating states of sub-view, i.e. background state).
     */
    private List<View> mViews;

    /**
     * A list of FunctionBinder, used for controlling Attach/Detach states.
     */
    private List<FunctionBinder> mBinders;

    /**
     * The index of current selected position
     */
    private int mSelectedIdx = -1;

    /**
     * Constructor
     */
    private FunctionManager(ViewGroup container, int viewBaseId) {
        mContainer = container;
        // The container's parent must be a HorizontalScrollView; newInstance checks this before
        // construction.
        mScrollContainer = (HorizontalScrollView) mContainer.getParent();
        VIEW_BASE_ID = viewBaseId;
        mViews = new ArrayList<>();
        mBinders = new ArrayList<>();

        // A zero-width header is placed at child 0 and a footer at the last child, so menu items
        // always sit between them.
        header = new View(mContainer.getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.addView(header, params);

        footer = new View(mContainer.getContext());
        params = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.addView(footer, params);
    }

    /**
     * Create a new FunctionManager
     *
     * @param container  The view containing the ItemViews; its parent must be a HorizontalScrollView
     * @param viewBaseId A viewBaseId for setting up ViewId
     */
    public static FunctionManager newInstance(ViewGroup container, int viewBaseId) {
        if (container.getParent() instanceof HorizontalScrollView) {
            return new FunctionManager(container, viewBaseId);
        } else {
            // Throwing null raises a NullPointerException when the parent is not a
            // HorizontalScrollView.
            throw null;
        }
    }

    /**
     * Pads header and footer so that the first and last items can be scrolled to the center.
     */
    private void smoothToCenter() {
        // Children 1 and count-2 are the first and last items. Example: a scroll view 1000 wide
        // and an item 200 wide give padding of 500 - 100 = 400, clamped at 0.
        int halfWidth = mScrollContainer.getWidth() / 2;
        ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
        layoutParams.width = halfWidth - mContainer.getChildAt(1).getWidth() / 2 < 0 ?
                0 : halfWidth - mContainer.getChildAt(1).getWidth() / 2;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        header.requestLayout();

        layoutParams = footer.getLayoutParams();
        layoutParams.width = halfWidth - mContainer.getChildAt(mContainer.getChildCount() - 2).getWidth() / 2 < 0 ?
                0 : halfWidth - mContainer.getChildAt(mContainer.getChildCount() - 2).getWidth() / 2;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        footer.requestLayout();
    }

    /**
     * Add a MenuItem by customized layout params
     *
     * @see ViewGroup#addView(android.view.View, int, android.view.ViewGroup.LayoutParams)
     */
    public void addMenuItem(@NonNull FunctionBinder functionBinder, @NonNull View view,
                            ViewGroup.LayoutParams customParams) {
        view.setId(VIEW_BASE_ID + getMenuItemCount());
        view.setOnClickListener(this);
        view.setSelected(false);

        mViews.add(view);
        mBinders.add(functionBinder);
        if (null == customParams) {
            // Inserts just before the footer so the footer stays the last child.
            mContainer.addView(view, mContainer.getChildCount() - 1);
        } else {
            mContainer.addView(view, mContainer.getChildCount() - 1, customParams);
        }
    }

    /**
     * Remove a MenuItem
     *
     * @param idx The position to be removed
     */
    public void removeMenuItem(final int idx) {
        if (idx < getMenuItemCount() && idx >= 0) {
            // A selected item is detached at once, not delayed, because it is about to be removed.
            if (mSelectedIdx == idx) {
                mBinders.get(mSelectedIdx).detachFunction();
                mSelectedIdx = -1;
            } else if (idx < mSelectedIdx) {
                mSelectedIdx--;
            }

            mContainer.removeView(mViews.get(idx));
            mViews.remove(idx);
            mBinders.remove(idx);
        }
    }

    /**
     * After performing a remove/add operation, make sure call this method to request
     * a new Layout to Layout all items like a charm.
     */
    public void requestLayout() {
        // smoothToCenter reads the first and last items, so it needs at least one item.
        if (0 != getMenuItemCount()) {
            smoothToCenter();
        }
    }

    /**
     * Return a View of the view with provided index.
     *
     * @return Null if not existed; A View if existed.
     */
    public View getMenuItemView(int idx) {
        if (idx < getMenuItemCount() && idx >= 0) {
            return mViews.get(idx);
        } else {
            return null;
        }
    }

    /**
     * Get ItemView's count
     */
    public int getMenuItemCount() {
        return mViews.size();
    }

    /**
     * Set a OnItemSelectedListener
     */
    public void setOnItemSelectedListener(OnFunctionItemSelectedListener listener) {
        mOnFunctionItemSelectedListener = listener;
    }

    @Override
    public void onClick(View v) {
        int idx = mViews.indexOf(v);
        setSelectedMenuItem(idx);
    }

    /**
     * Set Function Item to be selected
     *
     * @param idx Position to be selected
     */
    public void setSelectedMenuItem(int idx) {
        // Re-selecting the current item or an out-of-range index does nothing.
        if (idx < getMenuItemCount() && idx >= 0 && idx != mSelectedIdx) {
            if (-1 != mSelectedIdx) {
                // The old binder detaches after 100 ms and the new one attaches after 150 ms, so
                // the old function is released before the new one starts.
                mBinders.get(mSelectedIdx).detachFunctionDelayed(100);
                mViews.get(mSelectedIdx).setSelected(false);
            }
            mSelectedIdx = idx;
            mBinders.get(mSelectedIdx).attachFunctionDelayed(150);
            mViews.get(mSelectedIdx).setSelected(true);

            // Computes the selected item's centre, starting from the header width. Example: header
            // 400 and two 200-wide items before it, with idx 2 at width 200, give 400+400+100 =
            // 900. Scrolling to 900 - 500 = 400 centres it in a 1000-wide view.
            int centralWidth = mContainer.getChildAt(0).getWidth();
            for (int i = 0; i < idx; i++) {
                centralWidth += getMenuItemView(i).getWidth();
            }
            centralWidth += getMenuItemView(idx).getWidth() / 2;
            mScrollContainer.smoothScrollTo(centralWidth - mScrollContainer.getWidth() / 2, 0);

            if (mOnFunctionItemSelectedListener != null) {
                mOnFunctionItemSelectedListener.onFunctionItemSelected(idx, mViews.get(idx));
            }

            // Index 0 is logged as "ocr_emotion_open".
            if(idx == 0){
                Stats.doEventStatistics(Stats.StatsType.action, "ocr_emotion_open");
            }
        }
    }

    /**
     * Get a current selected index.
     */
    public int getCurrentSelectedIndex() {
        return mSelectedIdx;
    }

    /**
     * A standard callback that is provided when FunctionItem selected.
     * Could be used for setState of current click view, like setSelected.
     */
    public interface OnFunctionItemSelectedListener {

        /**
         * Call when FunctionItem selected.
         *
         * @param idx          Position of the selected item
         * @param selectedView A selected view
         */
        void onFunctionItemSelected(int idx, View selectedView);
    }
}
