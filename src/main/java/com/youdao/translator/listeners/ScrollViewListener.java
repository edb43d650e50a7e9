/*
 * Callback that receives an ObservableScrollView's new and previous scroll offsets on each change.
 */
package com.youdao.translator.listeners;

import com.youdao.translator.view.ObservableScrollView;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
                         int oldy);
}
