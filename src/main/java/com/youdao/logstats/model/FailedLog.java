package com.youdao.logstats.model;

/**
 * A batch of logs whose upload failed, kept for retry with its retry count and the date of the
 * last try.
 */
public class FailedLog {

	private Server logServer;
	private String logContent;
	private int logCount;
	/**
	 * Tries made on logRetryDate; getFailedLogs resets this to 0 on a new day.
	 */
	private int logRetryTimes;
	/**
	 * yyyy-MM-dd from DateUtil.currentDate, compared with today as text.
	 */
	private String logRetryDate;

	public Server getLogServer() {
		return logServer;
	}

	public void setLogServer(Server logServer) {
		this.logServer = logServer;
	}

	public String getLogContent() {
		return logContent;
	}

	public void setLogContent(String logContent) {
		this.logContent = logContent;
	}

	public int getLogCount() {
		return logCount;
	}

	public void setLogCount(int logCount) {
		this.logCount = logCount;
	}

	public int getLogRetryTimes() {
		return logRetryTimes;
	}

	public void setLogRetryTimes(int logRetryTimes) {
		this.logRetryTimes = logRetryTimes;
	}

	public String getLogRetryDate() {
		return logRetryDate;
	}

	public void setLogRetryDate(String logRetryDate) {
		this.logRetryDate = logRetryDate;
	}
}
