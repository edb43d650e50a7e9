/*
 * Connects a Facebook NativeAd to the SDK's custom native event flow. loadNativeAd picks a
 * placement id, records it in the static ThirdNetWork, and starts a FacebookAdLoader, which asks
 * Facebook for the ad and reports each step to ThirdNetworkConversionTracker. On success the
 * loader copies the ad's title, body, images, call to action and rating into its own fields and
 * pre-caches the image URLs. Only then does it tell the listener. A 60-second timer fails the
 * request if no ad has arrived, and the callbackFired flag lets only the first of the timer, the
 * load and the error produce a result.
 */
package com.youdao.sdk.nativeads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.NativeAd;
import com.youdao.sdk.common.YouDaoAd;
import com.youdao.sdk.other.AdResponseKey;
import com.youdao.sdk.other.BaseNativeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FacebookNative extends CustomEventNative {

    public static final String FACRBOOK_NATIVE = "com.youdao.sdk.nativeads.FacebookNative";
    public static final String FACEBOOK_STYLE="facebook_style";
    /**
     * Static, so it is shared by every loader and replaced on each loadNativeAd call; older
     * loaders then report against the newest record.
     */
    private static ThirdNetWork facebook;

    @Override
    protected void loadNativeAd(final Context context,
                                final CustomEventNativeListener customEventNativeListener,
                                final Map<String, Object> localExtras,
                                final Map<String, String> serverExtras,
                                String adUnitId) {

        String placementId = null;
        // A missing or null serverExtras lands in the empty catch and leaves placementId null, so
        // the configured global Facebook id is used instead.
        try{
            placementId= serverExtras.get(AdResponseKey.CUSTOM_EVENT_NAME.getKey());
        }catch (Exception e){
        }
        if (TextUtils.isEmpty(placementId)) {
            placementId = YouDaoAd.getYouDaoOptions().getFaceBookAdId();
        }
        facebook = new ThirdNetWork();
        facebook.setmAdUnitId(adUnitId);
        facebook.setNetWorkName("facebook");
        facebook.setNetWorkId(placementId);
        // The context must be an Activity, because it is cast for both the loader and the
        // NativeAd.
        new FacebookAdLoader((Activity) context, new NativeAd((Activity) context, placementId), customEventNativeListener).load();
        // The load is reported as soon as the request starts, before any result is known.
        ThirdNetworkConversionTracker.reportThirdNetworkLoad(context,facebook);
    }

    static class FacebookAdLoader extends BaseNativeAdapter implements AdListener,ImpressionListener {

        private final CustomEventNativeListener listener;
        private final NativeAd nativeAd;
        private final Context appContext;
        /**
         * Set by whichever of timeout, onAdLoaded or onError runs first; the later ones then
         * return without calling the listener.
         */
        private boolean callbackFired;

        FacebookAdLoader(Context context, NativeAd nativeAd,
                        CustomEventNativeListener listener) {
            appContext = context.getApplicationContext();
            this.nativeAd = nativeAd;
            this.listener = listener;
            callbackFired = false;
        }

        void load() {
            nativeAd.setAdListener(this);
            nativeAd.setImpressionListener(this);
            nativeAd.loadAd();
            callbackFired = false;
            // new Handler() binds to the calling thread's Looper, so load must run on a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callbackFired) {
                        return;
                    }
                    // An ad that has already loaded is not failed here, even if its callback has
                    // not fired yet.
                    if (nativeAd.isAdLoaded()) {
                        return;
                    }
                    callbackFired = true;
                    listener.onNativeAdFailed(NativeErrorCode.Third_NetWork_ERROR_FACEBOOK);
                    // Timeouts are reported with the fixed code 5555 and a fixed message.
                    ThirdNetworkConversionTracker.reportThirdNetworkLoadFail(appContext,facebook,5555,"Request time out");
                }
            },60000);
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            if (callbackFired) {
                return;
            }
            callbackFired = true;
            // The ad is accepted only if it is this loader's own NativeAd and it reports loaded.
            // Otherwise the listener gets NETWORK_INVALID_STATE, and nothing is sent to the
            // tracker.
            if (nativeAd.equals(ad) && nativeAd.isAdLoaded()) {
                facebook.setThirdAdId(nativeAd.getId());
                setTitle(nativeAd.getAdTitle());
                setText(nativeAd.getAdBody());
                setStyle(FACEBOOK_STYLE);
                // The NativeAd object itself is stored so that FacebookNativeAdRenderer can bind
                // it to a MediaView.
                addExtra(FACEBOOK_STYLE,nativeAd);
                NativeAd.Image coverImage = nativeAd.getAdCoverImage();
                setMainImageUrl(coverImage == null ? null : coverImage.getUrl());
                NativeAd.Image iconImage = nativeAd.getAdIcon();
                setIconImageUrl(iconImage == null ? null : iconImage.getUrl());
                setCallToAction(nativeAd.getAdCallToAction());
                setStarRating(convertRating(nativeAd.getAdStarRating()));
                addExtra("socialContextForAd", nativeAd.getAdSocialContext());
                // The SDK's own trackers are overridden, because Facebook's onAdClicked and
                // onLoggingImpression callbacks report clicks and impressions instead.
                setOverridingClickTracker(true);
                setOverridingImpressionTracker(true);
                List<String> imageUrls = new ArrayList<String>();
                String mainImageUrl = getMainImageUrl();
                // Only URLs containing "http" are pre-cached. If both are null or skipped, an
                // empty list is still passed to preCacheImages.
                if(mainImageUrl!=null&&mainImageUrl.contains("http")) {
                    imageUrls.add(getMainImageUrl());
                }
                String iconUrl = getIconImageUrl();
                if(iconUrl!=null&&iconUrl.contains("http")) {
                    imageUrls.add(getIconImageUrl());
                }
                preCacheImages(appContext, imageUrls,
                        new ImageListener() {
                            @Override
                            public void onImagesCached() {
                                // The success callback waits until the images are cached, so the
                                // listener never gets an ad whose images are still loading.
                                listener.onNativeAdLoaded(FacebookAdLoader.this);
                                ThirdNetworkConversionTracker.reportThirdNetworkLoadSuccess(FacebookAdLoader.this,appContext,facebook);
                            }

                            @Override
                            public void onImagesFailedToCache(NativeErrorCode errorCode) {
                                listener.onNativeAdFailed(errorCode);
                                ThirdNetworkConversionTracker.reportThirdNetworkLoadFail(appContext,facebook,5555,errorCode.toString());
                            }
                        }
                );
            } else {
                listener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if (callbackFired) {
                return;
            }
            callbackFired = true;
            listener.onNativeAdFailed(NativeErrorCode.Third_NetWork_ERROR_FACEBOOK);
            ThirdNetworkConversionTracker.reportThirdNetworkLoadFail(appContext, facebook, adError.getErrorCode(), adError.getErrorMessage());
        }

        @Override
        public void onAdClicked(Ad ad) {
            ThirdNetworkConversionTracker.reportThirdNetworkClk(FacebookAdLoader.this,appContext,facebook);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            ThirdNetworkConversionTracker.reportThirdNetworkImp(FacebookAdLoader.this,appContext,facebook);
        }

        @Override
        public void registerView(View container) {
            nativeAd.registerViewForInteraction(container);
        }

        @Override
        public void unregisterView(View container) {
            nativeAd.unregisterView();
        }

        @Override
        public void destroy() {
            nativeAd.destroy();
        }

        /**
         * Rescales the rating to a five-point scale. For example, a value of 8 on a scale of 10
         * gives 5.0 * 8 / 10 = 4.0. A null rating gives null, and because the math is in doubles,
         * a zero scale gives Infinity or NaN instead of throwing.
         */
        private Double convertRating(NativeAd.Rating rating) {
            if (rating == null) {
                return null;
            }
            return Double.valueOf(5.0 * rating.getValue() / rating.getScale());
        }
    }
}
