/*
 * Describes a splash ad request: display and refresh settings for the ad slot, image size, member
 * id and the list of SplashAdItem entries. Every setting, including intervals, counts and pixel
 * sizes, is a String. No parsing or range checking happens here, so this class only stores and
 * returns the values.
 */
package com.youdao.translator.data.ad;

import java.util.ArrayList;

/**
 * 开屏广告请求协议
 * 
 */
public class SplashAdReq {

	/**
	 * 广告位类型
	 */
	private String bannerType;
	/**
	 * 启动频繁刷新时间间隔（min）
	 */
	private String refreshTimeFast;
	/**
	 * 启动不频繁刷新时间间隔（min）
	 */
	private String refreshTimeSlow;
	/**
	 * 每次启动，开屏广告展现时间间隔（min）
	 */
	private String adsShowInterval;
	/**
	 * 每天开屏最多存在次数
	 */
	private String maxShowNumPerDay;
	/**
	 * 开屏广告存在的间隔（hour）
	 */
	private String adsShowFastInterval;
	/**
	 * 图片实际宽度
	 */
	private String mimeWidth;
	/**
	 * 图片实际高度
	 */
	private String mimeHeight;
	/**
	 * 用户ID
	 */
	private String memberId;
	/**
	 * 广告列表
	 */
	private ArrayList<SplashAdItem> ads;

	/**
	 * Takes nine Strings and then the ad list. Swapping two String arguments still compiles, so
	 * their order must follow bannerType, refreshTimeFast, refreshTimeSlow, adsShowInterval,
	 * maxShowNumPerDay, adsShowFastInterval, mimeWidth, mimeHeight and memberId.
	 */
	public SplashAdReq(String bannerType, String refreshTimeFast,
			String refreshTimeSlow, String adsShowInterval,
			String maxShowNumPerDay, String adsShowFastInterval,
			String mimeWidth, String mimeHeight, String memberId,
			ArrayList<SplashAdItem> ads) {
		super();
		this.bannerType = bannerType;
		this.refreshTimeFast = refreshTimeFast;
		this.refreshTimeSlow = refreshTimeSlow;
		this.adsShowInterval = adsShowInterval;
		this.maxShowNumPerDay = maxShowNumPerDay;
		this.adsShowFastInterval = adsShowFastInterval;
		this.mimeWidth = mimeWidth;
		this.mimeHeight = mimeHeight;
		this.memberId = memberId;
		this.ads = ads;
	}

	public String getBannerType() {
		return bannerType;
	}

	public void setBannerType(String bannerType) {
		this.bannerType = bannerType;
	}

	public String getRefreshTimeFast() {
		return refreshTimeFast;
	}

	public void setRefreshTimeFast(String refreshTimeFast) {
		this.refreshTimeFast = refreshTimeFast;
	}

	public String getRefreshTimeSlow() {
		return refreshTimeSlow;
	}

	public void setRefreshTimeSlow(String refreshTimeSlow) {
		this.refreshTimeSlow = refreshTimeSlow;
	}

	public String getAdsShowInterval() {
		return adsShowInterval;
	}

	public void setAdsShowInterval(String adsShowInterval) {
		this.adsShowInterval = adsShowInterval;
	}

	/**
	 * Comes back as text; a value that is not a number is stored and returned without complaint.
	 */
	public String getMaxShowNumPerDay() {
		return maxShowNumPerDay;
	}

	public void setMaxShowNumPerDay(String maxShowNumPerDay) {
		this.maxShowNumPerDay = maxShowNumPerDay;
	}

	public String getAdsShowFastInterval() {
		return adsShowFastInterval;
	}

	public void setAdsShowFastInterval(String adsShowFastInterval) {
		this.adsShowFastInterval = adsShowFastInterval;
	}

	public String getMimeWidth() {
		return mimeWidth;
	}

	public void setMimeWidth(String mimeWidth) {
		this.mimeWidth = mimeWidth;
	}

	public String getMimeHeight() {
		return mimeHeight;
	}

	public void setMimeHeight(String mimeHeight) {
		this.mimeHeight = mimeHeight;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	/**
	 * Returns the same list the constructor or setAds stored, so changes made through it are seen
	 * by every holder of that list.
	 */
	public ArrayList<SplashAdItem> getAds() {
		return ads;
	}

	/**
	 * Stores the caller's list by reference without copying; null is accepted.
	 */
	public void setAds(ArrayList<SplashAdItem> ads) {
		this.ads = ads;
	}

}
