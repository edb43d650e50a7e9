/*
 * Loads ads for one ad unit through YouDaoNative, wraps each loaded NativeResponse in a VideoAd
 * and reports it to the YouDaoVideoListener passed to the constructor. Reward-video responses also
 * get a VideoEventBroadcastReceiver bound to this object and have their video initialised.
 * Impressions and clicks from YouDaoNative go to the event listener, which defaults to a no-op.
 * loadAd and destroy clear the previous VideoAd first; play hands the loaded video's URL to
 * YouDaoVideoActivity.
 */
package com.youdao.sdk.video;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.youdao.sdk.nativeads.NativeErrorCode;
import com.youdao.sdk.nativeads.NativeResponse;
import com.youdao.sdk.nativeads.RequestParameters;
import com.youdao.sdk.nativeads.YouDaoNative;
import com.youdao.sdk.other.cb;

public class YouDaoVideo {
    /**
     * 有道广告动态分类字段
     * REWARD_VIDEO 表示激励视频
     * NATIVE 表示普通的原生广告
     */
    private static final String AD_CATEGORY = "adCat";

    // 有道广告分类
    public static String REWARD_VIDEO = "REWARD_VIDEO";
    public static String NATIVE = "NATIVE";

    private String adUnitId;

    private Context context;

    private YouDaoNative youDaoNative;

    private VideoAd videoAd;

    /**
     * Set to false whenever clearNativeResponse drops the current ad.
     */
    private boolean hasonReadyalled;

    public boolean isHasonReadyalled() {
        return hasonReadyalled;
    }

    public void setHasonReadyalled(boolean hasonReadyalled) {
        this.hasonReadyalled = hasonReadyalled;
    }

    private String userId;


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * No-op default, so impression and click callbacks can be called without null checks until a
     * real listener is set.
     */
    static final YouDaoVideoEventListener EMPTY_VIDEO_LISTENER = new YouDaoVideoEventListener() {

        @Override
        public void onReady(VideoAd nativeVideoAd) {

        }

        @Override
        public void onError(VideoAd nativeVideoAd, NativeErrorCode errorCode) {

        }

        @Override
        public void onPlayStart(VideoAd nativeVideoAd) {

        }

        @Override
        public void onImpression(VideoAd nativeVideoAd) {

        }

        @Override
        public void onClick(VideoAd nativeVideoAd) {

        }

        @Override
        public void onPlayStop(VideoAd nativeVideoAd) {

        }

        @Override
        public void onClosed(VideoAd nativeVideoAd) {

        }

        @Override
        public void onPlayEnd(VideoAd nativeVideoAd, String userId) {

        }

    };

    private YouDaoVideoEventListener mYouDaoVideoEventListener;

    public YouDaoVideoEventListener getmYouDaoVideoEventListener() {
        return mYouDaoVideoEventListener;
    }

    public void setmYouDaoVideoEventListener(YouDaoVideoEventListener mYouDaoVideoEventListener) {
        this.mYouDaoVideoEventListener = mYouDaoVideoEventListener;
    }

    /**
     * Only builds the loader and wires its callbacks; no request is sent until loadAd.
     */
    public YouDaoVideo(final String adUnitId, final String userId, final Context context, final YouDaoVideoListener listener) {
        this.adUnitId = adUnitId;
        this.context = context;
        this.userId = userId;
        this.mYouDaoVideoEventListener = EMPTY_VIDEO_LISTENER;

        youDaoNative = new YouDaoNative(context, adUnitId, new YouDaoNative.YouDaoNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeResponse nativeResponse) {
                // A missing or non-string category extra leaves adCat null, which is then accepted
                // like NATIVE.
                String adCat = null;
                try {
                    adCat = (String) nativeResponse.getExtra(AD_CATEGORY);
                } catch (Exception e) {
                }

                try {
                    boolean isRewardVideo = REWARD_VIDEO.equals(adCat);
                    videoAd = new VideoAd(nativeResponse);
                    videoAd.setVideoAd(isRewardVideo);
                    if (listener != null) {
                        // Only REWARD_VIDEO, NATIVE or an empty category succeed; any other value
                        // reports UNSPECIFIED and returns before any receiver setup.
                        if (isRewardVideo || TextUtils.isEmpty(adCat) || NATIVE.equals(adCat)) {
                            listener.onSuccess(videoAd);
                        } else {
                            listener.onFail(NativeErrorCode.UNSPECIFIED);
                            return;
                        }
                    }
                    if (isRewardVideo) {
                        // 销毁广播
                        if (null != mBroadcastReceiver) {
                            mBroadcastReceiver.b();
                        }
                        mBroadcastReceiver = new VideoEventBroadcastReceiver(YouDaoVideo.this);
                        mBroadcastReceiver.a(context);
                        nativeResponse.checkAndInitVideo();
                    }
                } catch (Exception e) {
                    // Any exception thrown in this handler, including from the listener's own
                    // onSuccess, is reported as UNSPECIFIED.
                    listener.onFail(NativeErrorCode.UNSPECIFIED);
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                if (listener != null)
                    listener.onFail(errorCode);
                // The earlier ad is cleared after the failure is reported, so the listener runs
                // while getVideoAd still returns it.
                clearNativeResponse();
            }
        });
        youDaoNative.setNativeEventListener(new YouDaoNative.YouDaoNativeEventListener() {
            @Override
            public void onNativeImpression(View view, NativeResponse nativeResponse) {
                mYouDaoVideoEventListener.onImpression(videoAd);
            }

            @Override
            public void onNativeClick(View view, NativeResponse nativeResponse) {
                mYouDaoVideoEventListener.onClick(videoAd);
            }
        });

    }

    /**
     * Destroys the held VideoAd, resets the ready flag and calls b() on the shared receiver, while
     * keeping the receiver reference.
     */
    private void clearNativeResponse() {
        if (videoAd != null) {
            videoAd.destroy();
            videoAd = null;
        }
        setHasonReadyalled(false);
        if (null != mBroadcastReceiver) {
            mBroadcastReceiver.b();
        }
    }


    /**
     * Clearing first means getVideoAd returns null and isReady false until the new response
     * arrives.
     */
    public void loadAd(RequestParameters requestParameters) {
        clearNativeResponse();
        youDaoNative.makeRequest(requestParameters);
    }

    public VideoAd getVideoAd() {
        return videoAd;
    }

    /**
     * Needs both a loaded ad and that ad's own readiness.
     */
    public boolean isReady() {
        return videoAd != null && videoAd.isReady();
    }

    public void play() {
        // 广告已加载时登记视频地址并打开播放页，否则提示加载失败
        if (videoAd != null && videoAd.getNativeVideoAd() != null) {
            String url = videoAd.getVideoUrl();
            cb.a().a(url, videoAd.getNativeVideoAd());
            openVideo(url);
        } else {
            Toast.makeText(context, "广告加载失败", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity; the URL
     * travels in the videourl extra.
     */
    public void openVideo(String videoURL) {
        Intent intent = new Intent();
        intent.setClass(context, YouDaoVideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("videourl", videoURL);
        context.startActivity(intent);

    }

    /**
     * Static, so it is shared by every instance: a reward ad loaded in one YouDaoVideo calls b()
     * on the receiver created by another.
     */
    private static VideoEventBroadcastReceiver mBroadcastReceiver;

    /**
     * Releases the current ad first, then the YouDaoNative loader.
     */
    public void destroy() {
        clearNativeResponse();
        youDaoNative.destroy();
    }

    /**
     * Callbacks about the shown ad; this class itself only fires onImpression and onClick.
     */
    public interface YouDaoVideoEventListener {
        void onReady(VideoAd nativeVideoAd);

        void onError(VideoAd nativeVideoAd, NativeErrorCode errorCode);

        void onPlayStart(VideoAd nativeVideoAd);

        void onImpression(VideoAd nativeVideoAd);

        void onClick(VideoAd nativeVideoAd);

        void onPlayStop(VideoAd nativeVideoAd);

        void onClosed(VideoAd nativeVideoAd);

        // 回调是否正常播放完成
        void onPlayEnd(VideoAd nativeVideoAd, String userId);
    }

    /**
     * Outcome of a load: onSuccess gets the wrapped ad, and onFail gets the loader's error code or
     * UNSPECIFIED.
     */
    public interface YouDaoVideoListener {
        void onSuccess(VideoAd nativeVideoAd);

        void onFail(NativeErrorCode errorCode);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

}
