/*
 * Pairs a NativeResponse with playback state, namely a video-ad flag, whether the end of playback
 * was recorded, and a start time. It reports whether the video can be shown right away. destroy
 * releases the response and nulls it. After that, getNativeVideoAd, getVideoUrl and isReady must
 * not be called, because each dereferences the response.
 */
package com.youdao.sdk.video;

import android.text.TextUtils;

import com.youdao.sdk.nativeads.NativeResponse;
import com.youdao.sdk.other.VideoCacheUtils;

public class VideoAd {
    private NativeResponse nativeResponse;
    private boolean isVideoAd;
    private boolean mRecordedPlayEnd;
    private long playStartTime;

    public NativeResponse getNativeResponse() {
        return nativeResponse;
    }

    public void setNativeResponse(NativeResponse nativeResponse) {
        this.nativeResponse = nativeResponse;
    }

    boolean isVideoAd() {
        return isVideoAd;
    }

    public void setVideoAd(boolean useVideo) {
        this.isVideoAd = useVideo;
    }

    public boolean ismRecordedPlayEnd() {
        return mRecordedPlayEnd;
    }

    void setmRecordedPlayEnd(boolean mRecordedPlayEnd) {
        this.mRecordedPlayEnd = mRecordedPlayEnd;
    }

    public long getPlayStartTime() {
        return playStartTime;
    }

    public void setPlayStartTime(long playStartTime) {
        this.playStartTime = playStartTime;
    }

    public VideoAd(NativeResponse nativeResponse){
        this.nativeResponse = nativeResponse;
    }



    public void destroy(){
        if(nativeResponse != null){
            nativeResponse.destroy();
            nativeResponse = null;
        }
    }

    NativeVideoAd getNativeVideoAd(){
        return nativeResponse.getVideoAd();
    }

    public String getVideoUrl(){
        return nativeResponse.getVideoAd().getVideoUrl();
    }

    /**
     * Checks getVideoAd before getVideoUrl, which dereferences it. True only when the URL is
     * non-empty and VideoCacheUtils reports it cached.
     */
    public boolean isReady() {
        boolean isReady = false;
        if(nativeResponse.getVideoAd() != null){
            if(!TextUtils.isEmpty(getVideoUrl())){
                if(VideoCacheUtils.isCached(getVideoUrl())){
                    isReady = true;
                }
            }
        }
        return isReady;
    }
}
