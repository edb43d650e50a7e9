package com.youdao.sharesdk.listener;

/**
 * Hears which platform was picked in the share picker (codes in ShareConsts).
 */
public interface OnSharePlatformListener {
    /**
     * Called with the picked platform's code from ShareConsts.
     */
    void onSharePlatformClick(int platform);
}
