/*
 * Holds the upload, storage and session settings that the log manager reads. They are created
 * through the nested Builder, which fills every field with a default in its constructor and lets
 * chained setters override them. build() hands the Builder itself to the LogConfig, and each
 * getter reads the Builder's field at call time, so a setter called on the same Builder after
 * build() still changes what the built config returns.
 */
package com.youdao.logstats.manager;

import android.content.Context;

import com.youdao.logstats.model.Server;

import java.util.HashMap;
import java.util.Map;

public class LogConfig {

	/**
	 * The Builder whose fields back every getter; it is not copied, so any other config built from
	 * the same Builder shares it.
	 */
	private Builder builder;
	
	@SuppressWarnings("unused")
	private LogConfig() {
	}
	
	private LogConfig(Builder builder) {
		this.builder = builder;
	}
	
	public Map<String, Server> getServers() {
		return builder.servers;
	}
	
	public int getUploadTimeoutMillis() {
		return builder.uploadTimeoutMillis;
	}
	
	public int getWIFIUploadIntervalMillis() {
		return builder.uploadIntervalWIFIMillis;
	}
	
	public int getGPRSUploadIntervalMillis() {
		return builder.uploadIntervalGPRSMillis;
	}
	
	public int getUploadMinNum() {
		return builder.uploadMinNum;
	}
	
	public int getDailyRetryTimes() {
		return builder.dailyRetryTimes;
	}
	
	public String getLogDBName() {
		return builder.logDBName;
	}
	
	public boolean isDebugMode() {
		return builder.debugMode;
	}

	public int getPageSessionContinueMillis() {
		return builder.pageSessionContinueMillis;
	}

	public Context getContext() {
		return builder.context;
	}

	public static class Builder {
		private Map<String, Server> servers;
		private int uploadTimeoutMillis;
		private int uploadIntervalWIFIMillis;
		private int uploadIntervalGPRSMillis;
		private int uploadMinNum;
		private int dailyRetryTimes;
		private String logDBName;
		private int pageSessionContinueMillis;
		private boolean debugMode;
		private Context context;
		
		/**
		 * Resolves to the application context so the config does not keep a reference to whatever
		 * Context was passed in, and throws IllegalStateException when that yields null. The
		 * defaults that follow are a 10000 ms timeout, 600000 ms Wi-Fi and 1200000 ms mobile
		 * intervals, 50 logs, 10 retries and a 30000 ms page gap.
		 */
		public Builder(Context context) {
			// 尽量使用Application的Context
			this.context = context.getApplicationContext();
			if (this.context == null) {
				throw new IllegalStateException("context can not be null");
			}
			
			// 默认超时10s
			uploadTimeoutMillis = 10 * 1000;
			
			// 默认WiFi下上传间隔最短10分钟
			uploadIntervalWIFIMillis = 10 * 60 * 1000;
			
			// 默认GPRS下上传间隔最短20分钟
			uploadIntervalGPRSMillis = 20 * 60 * 1000;
			
			// 默认触发上传的最小日志数
			uploadMinNum = 50;
			
			// 默认重试最大次数
			dailyRetryTimes = 10;
			
			// 默认db名
			logDBName = "com_youdao_logstats.db";
			
			// 页面会话时间间隔阈值
			pageSessionContinueMillis = 30 * 1000;
			
			// 默认生产环境
			debugMode = false;
			
			servers = new HashMap<String, Server>();
		}
		
		/**
		 * Keys follow HashMap rules, so adding the same key twice keeps only the later Server.
		 */
		public Builder addServer(String key, Server server) {
			servers.put(key, server);
			return this;
		}
		
		/**
		 * Registers the server under a fixed key, so a second call replaces the first default.
		 */
		public Builder setDefaultServer(Server server) {
			addServer("com.youdao.logstats.default_server", server);
			return this;
		}
		
		public Builder setUploadTimeoutMillis(int uploadTimeoutMillis) {
			this.uploadTimeoutMillis = uploadTimeoutMillis;
			return this;
		}
		
		/**
		 * Values under 600000 ms are ignored without error and the previous value stays; for
		 * example, 300000 keeps the default 600000, while 900000 is accepted.
		 */
		public Builder setUploadIntervalWIFIMillis(int uploadIntervalWIFIMillis) {
			if (uploadIntervalWIFIMillis >= 10 * 60 * 1000) {
				// 最短10分钟
				this.uploadIntervalWIFIMillis = uploadIntervalWIFIMillis;
			}
			return this;
		}
		
		/**
		 * Same floor rule, here at 1200000 ms (20 minutes).
		 */
		public Builder setUploadIntervalGPRSMillis(int uploadIntervalGPRSMillis) {
			if (uploadIntervalGPRSMillis >= 20 * 60 * 1000) {
				// 最短20分钟
				this.uploadIntervalGPRSMillis = uploadIntervalGPRSMillis;
			}
			return this;
		}
		
		/**
		 * Anything below 50 is dropped silently, so the threshold can only be raised.
		 */
		public Builder setUploadMinNum(int uploadMinNum) {
			if (uploadMinNum >= 50) {
				// 最短50条
				this.uploadMinNum = uploadMinNum;
			}
			return this;
		}
		
		/**
		 * Unlike the interval setters, this one has no range check, so any int including zero or a
		 * negative is stored.
		 */
		public Builder setDailyRetryTimes(int retryTimes) {
			this.dailyRetryTimes = retryTimes;
			return this;
		}
		
		public Builder setLogDBName(String dbName) {
			this.logDBName = dbName;
			return this;
		}
		
		public Builder setDebugMode(boolean debugMode) {
			this.debugMode = debugMode;
			return this;
		}

		/**
		 * Floor of 30000 ms; smaller gaps are ignored and the current value is kept.
		 */
		public Builder setPageSessionContinueMillis(int pageSessionContinueMillis) {
			if (pageSessionContinueMillis >= 30 * 1000) {
				// 最短30秒
				this.pageSessionContinueMillis = pageSessionContinueMillis;
			}
			return this;
		}

		/**
		 * Passes this Builder in directly, so calling build() twice yields two configs that read
		 * the same fields.
		 */
		public LogConfig build() {
			return new LogConfig(this);
		}
	}
}
