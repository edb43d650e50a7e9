/*
 * Callback receiving an ObservableScrollView's new and previous scroll offsets.
 */
package com.youdao.translator.view;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
