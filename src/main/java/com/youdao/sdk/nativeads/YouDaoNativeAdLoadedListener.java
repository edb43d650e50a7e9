/*
 * Reports ads inserted into or removed from a list position, and load failures.
 */
package com.youdao.sdk.nativeads;

public interface YouDaoNativeAdLoadedListener {

    public void onAdLoaded(int position);

    public void onAdRemoved(int position);

    public void onAdFailed(NativeErrorCode nativeErrorCode);
}
