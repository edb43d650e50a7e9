/*
 * Five no-argument callbacks for press, slide-up, slide and release states.
 */
package com.youdao.ydvoicetranslator.listener;

public interface StateListener {

    void onPressed();

    void onSlideUp();

    void onSlideUpAndDown();

    void onPressedRelease();

    void onSlideUpRelease();
}
