/*
 * Callbacks for a YouDaoInterstitial's load result, display, clicks, dismissal, back presses and
 * confirm-dialog clicks; InterstitialForwardingBroadcastReceiver calls all but the load callbacks.
 */
package com.youdao.sdk.nativeads;

public interface InterstitialAdListener {
    void onInterstitialLoaded(YouDaoInterstitial ad);

    void onInterstitialFailed(YouDaoInterstitial ad, NativeErrorCode errorCode);

    void onInterstitialShown(YouDaoInterstitial ad);

    void onInterstitialClicked(YouDaoInterstitial ad);

    void onInterstitialDismissed(YouDaoInterstitial ad);

    void onInterstitialBackPressed(YouDaoInterstitial ad);

    void onConfirmDialogClicked(YouDaoInterstitial ad);
}
