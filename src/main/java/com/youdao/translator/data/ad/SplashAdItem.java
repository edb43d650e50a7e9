/*
 * Holds one splash ad as plain strings: its id, validity window, type, image source, click links,
 * title, entity, and exposure and click monitor addresses. Nothing is parsed or checked here.
 * Times and addresses stay as text. Unlike SplashAdFb, every setter stores its argument as given,
 * null included.
 */
package com.youdao.translator.data.ad;

public class SplashAdItem {
	/**
	 * 广告ID
	 */
	private String advId;
	/**
	 * 广告开始时间
	 */
	private String startTime; 
	/**
	 * 广告有效结束时间
	 */
	private String endTime;
	/**
	 * 广告类型
	 */
	private String advType;
	/**
	 * 图片链接
	 */
	private String mimeSrc;
	/**
	 * 点击广告时，首选跳转链接
	 */
	private String startLink;
	/**
	 * 点击广告时，跳转的最终链接
	 */
	private String link;
	/**
	 * 广告标题
	 */
	private String title;
	/**
	 * 广告等级
	 */
	private String entity;
	/**
	 * 广告曝光监控的地址
	 */
	private String monitorUrl;
	/**
	 * 所有点击监控的地址
	 */
	private String monitorClickUrl;

	/**
	 * All eleven parameters are Strings, so arguments passed in the wrong order still compile;
	 * they must follow the field order from advId through monitorClickUrl.
	 */
	public SplashAdItem(String advId, String startTime, String endTime,
			String advType, String mimeSrc, String startLink, String link,
			String title, String entity, String monitorUrl,
			String monitorClickUrl) {
		super();
		this.advId = advId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.advType = advType;
		this.mimeSrc = mimeSrc;
		this.startLink = startLink;
		this.link = link;
		this.title = title;
		this.entity = entity;
		this.monitorUrl = monitorUrl;
		this.monitorClickUrl = monitorClickUrl;
	}

	public String getAdvId() {
		return advId;
	}

	public void setAdvId(String advId) {
		this.advId = advId;
	}

	/**
	 * Returned as the raw string; this class never turns it into a date.
	 */
	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getAdvType() {
		return advType;
	}

	public void setAdvType(String advType) {
		this.advType = advType;
	}

	public String getMimeSrc() {
		return mimeSrc;
	}

	public void setMimeSrc(String mimeSrc) {
		this.mimeSrc = mimeSrc;
	}

	public String getStartLink() {
		return startLink;
	}

	public void setStartLink(String startLink) {
		this.startLink = startLink;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getMonitorUrl() {
		return monitorUrl;
	}

	public void setMonitorUrl(String monitorUrl) {
		this.monitorUrl = monitorUrl;
	}

	public String getMonitorClickUrl() {
		return monitorClickUrl;
	}

	public void setMonitorClickUrl(String monitorClickUrl) {
		this.monitorClickUrl = monitorClickUrl;
	}

}
