/*
 * Contract for showing a loading dialog, with or without a message, and dismissing it.
 */
package com.youdao.translator.listeners;

public interface OnLoadingViewListener {

    void showLoadingDialog(String msg);

    void showLoadingDialog();

    void dismissLoadingDialog();
}
