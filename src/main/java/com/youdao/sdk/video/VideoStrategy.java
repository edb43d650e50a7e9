/*
 * Keeps ad video playback options as bits of one int, each read and written through a getter and
 * setter pair. Subclasses supply loadVideo, which binds a NativeVideoAd to a VideoPlayView.
 */
package com.youdao.sdk.video;

import android.content.Context;

public abstract class VideoStrategy {
    /**
     * 播放选项的位标志
     */
    protected int videoFlag = 0;

    /**
     * 提醒去设置
     */
    public boolean isWifiRemind() {
        return (videoFlag & (0x01)) == 0x01;
    }

    public void setWifiRemind(boolean flag) {
        // Setting ORs the bit in and clearing ANDs with its complement, so the other options keep
        // their values; the other setters follow the same pattern.
        videoFlag = ((flag ? videoFlag | 0x01 : (videoFlag & (~0x01))));
    }


    /**
     * 设置可见才可以播放，即没有可见到事件回调
     */
    public void setVisiblePlay(boolean flag) {
        videoFlag = (flag ? (videoFlag | 0x02) : (videoFlag & (~0x02)));
    }

    public boolean isVisiblePlay() {
        return (videoFlag & (0x02)) == 0x02;
    }

    /**
     * 是否循环播放
     */
    public boolean isCyclePlay() {
        return (videoFlag & (0x04)) == 0x04;
    }

    public void setCyclePlay(boolean flag) {
        videoFlag = ((flag ? videoFlag | 0x04 : (videoFlag & (0xFFFB))));
    }

    /**
     * 开启声音
     */
    public void setPlayVoice(boolean playVoice) {
        videoFlag = (playVoice ? (videoFlag | 0x08) : (videoFlag & (~0x08)));
    }

    public boolean isPlayVoice() {
        return (videoFlag & (0x08)) == 0x08;
    }

    public boolean isBackPlay() {
        return (videoFlag & (0x10)) == 0x10;
    }

    public void setBackPlay(boolean flag) {
        videoFlag = ((flag ? videoFlag | 0x10 : (videoFlag & (~0x10))));
    }

    /**
     * 是否提前加载
     */
    public void setLoadCache(boolean flag) {
        videoFlag = ((flag ? videoFlag | 0x20 : (videoFlag & (~0x20))));
    }

    public boolean isLoadCache() {
        return (videoFlag & (0x20)) == 0x20;
    }

    /**
     * 是否是展示播放广告图片
     */
    public void setVisibleCache(boolean flag) {
        videoFlag = ((flag ? videoFlag | 0x40 : (videoFlag & (~0x40))));
    }

    public boolean isVisibleCache() {
        return (videoFlag & (0x40)) == 0x40;
    }

    // 是否播放完成清屏
    public boolean isClearScreen() {
        return (videoFlag & (0x80)) == 0x80;
    }

    public void setClearScreen(boolean clearScreen) {
        videoFlag = ((clearScreen ? videoFlag | 0x80 : (videoFlag & (~0x80))));
    }

    /**
     * 加载视频
     */
    public abstract void loadVideo(final NativeVideoAd nativeVideoAd, final VideoPlayView videoPlayView, final Context context);
}
