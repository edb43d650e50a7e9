/*
 * Collects events and page sessions, stores them in a local database through a single background
 * HandlerThread, and uploads them in batches to the configured servers. Entry points post messages
 * to LogHandler, so database work runs in queue order on the log thread, while the requests
 * themselves run as LogAsyncTask jobs on AsyncTask.SERIAL_EXECUTOR. A failed upload is saved as a
 * FailedLog and retried every 600000 ms while the network is up; lockObject guards that store
 * together with the retry scheduling. init() must come before getInstance(), and release() queues
 * one last upload before tearing down the thread, the receiver and the static state.
 */
package com.youdao.logstats.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;

import com.youdao.logstats.db.DBFailedLogManager;
import com.youdao.logstats.db.DBHelper;
import com.youdao.logstats.db.DBLogManager;
import com.youdao.logstats.db.DBPageLogManager;
import com.youdao.logstats.internet.AsyncTask;
import com.youdao.ydinternet.BaseRequest;
import com.youdao.logstats.internet.Network;
import com.youdao.logstats.model.FailedLog;
import com.youdao.logstats.model.PageLog;
import com.youdao.logstats.model.Server;
import com.youdao.logstats.util.DateUtil;
import com.youdao.logstats.util.Logcat;
import com.youdao.logstats.util.NetworkUtil;
import com.youdao.yjson.YJson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;

public class YDLogManager {

	private static final String TAG = YDLogManager.class.getSimpleName();

	private static final int UPLOAD_SUCCESS = 200;

	private static final String THREAD_NAME = "logThread";
	private static final int MSG_UPLOAD_LOG = 1;
	private static final int MSG_ADD_LOG = 2;
	private static final int MSG_UPLOAD_FAILED_LOG = 3;
	private static final int MSG_UPLOAD_LOG_CALLBACK = 4;
	private static final int MSG_RELEASE = 5;
	private static final int MSG_ADD_PAGE_LOG = 6;
	private static final int MSG_TRACK_PAGE_EVENT = 7;

	private static final String BUNDLE_SERVER = "server";
	private static final String BUNDLE_LOG = "log";

	/**
	 * Set by init() and nulled by clear(); the constructor refuses to run while it is null.
	 */
	private static LogConfig mConfig;
	private static volatile YDLogManager mYDLogManager;
	private static YDLogTracker.LogUploadListener mListener;
	private final Object lockObject = new Object();

	private Handler mMainThreadHandler;
	private HandlerThread mLogThread;
	private LogHandler mLogHandler;
	private String mSSID;

	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dealNetwork(context);
		}
	};

	private Network mNetwork;
	private DBLogManager mDBLogManager;
	private DBFailedLogManager mDBFailedLogManager;
	private DBPageLogManager mDBPageLogManager;
	/**
	 * Counts logs added since the last uploadLogs() pass; addLog() compares it with the configured
	 * minimum.
	 */
	private AtomicInteger mLogCount;

	/**
	 * Written by dealNetwork() on the thread that delivers the broadcast and read on the log
	 * thread.
	 */
	private boolean isNetworkAvailable;
	private boolean isWiFi;
	/**
	 * Once true, the track and add methods return without queuing anything.
	 */
	private boolean isRelease;

	private YDLogManager() {
		if (mConfig == null) {
			throw new IllegalStateException(
					"YDLogTracker.init() must be called.");
		}

		isRelease = false;
		mNetwork = new Network();
		mDBLogManager = new DBLogManager(mConfig.getContext());
		mDBFailedLogManager = new DBFailedLogManager(mConfig.getContext());
		mDBPageLogManager = new DBPageLogManager(mConfig.getContext());
		mLogCount = new AtomicInteger();
		mMainThreadHandler = new MainThreadHandler();
		mLogThread = new HandlerThread(THREAD_NAME,
				Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper() so LogHandler can bind to it, and
		// dealNetwork() comes after that because it posts to this handler.
		mLogThread.start();
		mLogHandler = new LogHandler(mLogThread.getLooper());
		dealNetwork(mConfig.getContext());
		mConfig.getContext().registerReceiver(mNetworkReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// On startup, page sessions left in the database are merged first and then everything
		// pending is uploaded; the queue keeps that order.
		mLogHandler.sendEmptyMessage(MSG_TRACK_PAGE_EVENT);
		mLogHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
	}

	protected static synchronized YDLogManager getInstance() {
		if (mYDLogManager == null) {
			synchronized (YDLogManager.class) {
				if (mYDLogManager == null) {
					mYDLogManager = new YDLogManager();
				}
			}
		}
		return mYDLogManager;
	}

	/**
	 * Only records the config. The instance is built later, when the calling thread's message
	 * queue first goes idle, so that thread must have a Looper.
	 */
	protected static void init(LogConfig config) {
		mConfig = config;

		// 处于空闲状态(消息队列为空)时，才调用getInstance方法
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				getInstance();
				// Returning false removes the idle handler after one run.
				return false;
			}
		});
	}

	protected static LogConfig getLogConfig() {
		return mConfig;
	}

	protected static void setLogUploadListener(YDLogTracker.LogUploadListener listener) {
		mListener = listener;
	}

	protected void trackEvent(String serverKey, Map<String, String> mapLog) {
		if (isRelease)
			return;

		// Writes into the caller's map, adding the current network class under "network".
		mapLog.put("network", mSSID);
		String jsonLog = YJson.getString(mapLog, Map.class);
		Logcat.d(TAG, jsonLog);

		Message mMessage = Message.obtain();
		mMessage.what = MSG_ADD_LOG;
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_LOG, jsonLog);
		bundle.putString(BUNDLE_SERVER, serverKey);
		mMessage.setData(bundle);
		// The database write happens later, on the log thread, in handleMessage.
		mLogHandler.sendMessage(mMessage);
	}

	// 这里不发送到工作线程，而是直接在调用线程中提交网络请求
	protected void trackEventRealTime(String serverKey,
			Map<String, String> mapLog) {
		if (isRelease)
			return;

		mapLog.put("network", mSSID);
		Server server = getLogConfig().getServers().get(serverKey);
		String logContent = "[" + YJson.getString(mapLog, Map.class) + "]";
		// Skips the database and the upload threshold. The single log is sent as a one-element
		// array with count 1 and reaches the failed-log store only if the request fails.
		uploadLogs(server, logContent, 1);
	}

	protected void trackPageEvent() {
		if (isRelease)
			return;

		mLogHandler.sendEmptyMessage(MSG_TRACK_PAGE_EVENT);
	}

	protected void addPageLog(PageLog pageLog) {
		if (isRelease)
			return;

		if (pageLog.getExtraParams() == null) {
			// Guarantees a map exists so the network entry can be added to it.
			pageLog.setExtraParams(new HashMap<String, String>());
		}

		pageLog.getExtraParams().put("network", mSSID);
		Logcat.d(TAG, "pageName:" + pageLog.getPageName() + "  startTime:" + pageLog.getStartTime()
				+ "  endTime:" + pageLog.getEndTime());
		Message mMessage = Message.obtain();
		mMessage.what = MSG_ADD_PAGE_LOG;
		Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_LOG, pageLog);
		mMessage.setData(bundle);
		mLogHandler.sendMessage(mMessage);

		// debug模式下需要单独触发页面日志上传
		if (getLogConfig().isDebugMode()) {
			// In debug mode the merge runs right after the insert, because both messages go to the
			// same queue in order.
			mLogHandler.sendEmptyMessage(MSG_TRACK_PAGE_EVENT);
		}
	}

	protected void forceUpload() {
		mLogHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
	}

	protected void release() {
		isRelease = true;
		// Queued before MSG_RELEASE so the final upload runs first on the log thread.
		mLogHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
		mLogHandler.sendEmptyMessage(MSG_RELEASE);
	}

	private void dispatchListener() {
		if (mListener != null)
			mListener.onUpload();
	}

	// 合并同一页面的连续会话，并作为日志加入数据库
	private void trackPageLog() {
		// Page logs come grouped by their stored server key, which is passed to addLog()
		// unchanged.
		Map<String, List<PageLog>> pageLogsMap = mDBPageLogManager
				.getPageLogs();

		// 处理页面日志
		for (String serverKey : pageLogsMap.keySet()) {
			List<PageLog> pageLogList = pageLogsMap.get(serverKey);
			int size = pageLogList.size();
			for (int i = 0; i < size; i++) {
				PageLog pageLog = pageLogList.get(i);
				pageLog.setDuration(pageLog.getEndTime()
						- pageLog.getStartTime());
				// Folds in following entries of the same page whose start lies less than the
				// session gap after the current end. For example, with a 30000 ms gap, page A
				// 0–10000 followed by A 20000–25000 becomes one log with end 25000 and duration
				// 10000 + 5000 = 15000. The end time is updated each round, so a chain is measured
				// against the newest end.
				for (int j = i + 1; j < size
						&& pageLogList.get(j).getPageName()
								.equals(pageLog.getPageName())
						&& (pageLogList.get(j).getStartTime() - pageLog
								.getEndTime()) < getLogConfig()
								.getPageSessionContinueMillis(); j++) {
					pageLog.setDuration(pageLog.getDuration()
							+ pageLogList.get(j).getEndTime()
							- pageLogList.get(j).getStartTime());
					pageLog.setEndTime(pageLogList.get(j).getEndTime());
					// Skips the merged entry so the outer loop does not emit it again.
					i++;
				}

				Map<String, String> mapPageLog = new HashMap<String, String>();
				mapPageLog.put("page", pageLog.getPageName());
				mapPageLog.put("onStart", String.valueOf(pageLog.getStartTime()));
				mapPageLog.put("onEnd", String.valueOf(pageLog.getEndTime()));
				mapPageLog.put("duration", String.valueOf(pageLog.getDuration()));
				if (pageLog.getExtraParams() != null) {
					mapPageLog.putAll(pageLog.getExtraParams());
				}

				addLog(YJson.getString(mapPageLog, Map.class), serverKey);
			}
		}
	}

	// 添加到数据库后判断是否需要触发一次上传操作
	private void addLog(String log, String serverKey) {
		mDBLogManager.addLog(log, serverKey);
		if (getLogConfig().isDebugMode()) {
			mLogHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
		} else {
			// Uploads at once when the count since the last upload reaches the minimum, for
			// example on the 50th log with the default. Otherwise at most one delayed upload is
			// kept queued, and with no network neither branch schedules anything.
			if (mLogCount.incrementAndGet() >= getLogConfig().getUploadMinNum()
					&& isNetworkAvailable) {
				mLogHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
			} else if (!mLogHandler.hasMessages(MSG_UPLOAD_LOG)
					&& isNetworkAvailable) {
				if (isWiFi) {
					// WiFi环境上传间隔
					mLogHandler.sendEmptyMessageDelayed(MSG_UPLOAD_LOG,
							getLogConfig().getWIFIUploadIntervalMillis());
				} else {
					// GPRS环境上传间隔
					mLogHandler.sendEmptyMessageDelayed(MSG_UPLOAD_LOG,
							getLogConfig().getGPRSUploadIntervalMillis());
				}
			}
		}
	}

	// 数据库所有日志一次性提交
	private void uploadLogs() {
		if (!isNetworkAvailable) {
			Logcat.d(TAG, "network is not available");
			return;
		}

		// Resets the threshold counter and notifies the listener on the main thread before the
		// batch is read.
		mLogCount.set(0);
		mMainThreadHandler.sendEmptyMessage(MSG_UPLOAD_LOG_CALLBACK);
		// Drops any delayed upload, since this pass already covers every stored log.
		mLogHandler.removeMessages(MSG_UPLOAD_LOG);
		Map<String, List<String>> logsMap = mDBLogManager.getAllLogs();
		for (String serverKey : logsMap.keySet()) {
			// 使用[log1,log2,...]的方式
			int count = logsMap.get(serverKey).size();
			if (count > 0) {
				// Entries are joined with commas, so the logs {"a":1} and {"b":2} give
				// [{"a":1},{"b":2}].
				StringBuilder content = new StringBuilder();
				content.append("[");
				for (int i = 0; i < count; i++) {
					content.append(logsMap.get(serverKey).get(i));
					if (i != count - 1) {
						content.append(",");
					}
				}
				content.append("]");
				// The database key is a Server serialized to JSON in MSG_ADD_LOG, so it is parsed
				// back into a Server here.
				Server server = YJson.getObj(serverKey, Server.class);
				uploadLogs(server, content.toString(), count);
			}
		}
	}

	// 重新上传失败的日志，10分钟重试一次
	private void uploadFailedLogs() {
		List<FailedLog> failedLogs;
		synchronized (lockObject) {
			// 重新发送失败的日志
			failedLogs = mDBFailedLogManager.getFailedLogs(5);
			// An empty result ends the retry cycle. Otherwise the next pass is booked 600000 ms
			// ahead before this batch is sent, so the cycle continues while failures remain.
			if (failedLogs.size() == 0) {
				mLogHandler.removeMessages(MSG_UPLOAD_FAILED_LOG);
				return;
			} else {
				// 10分钟重试一次
				mLogHandler.sendEmptyMessageDelayed(MSG_UPLOAD_FAILED_LOG,
						10 * 60 * 1000);
			}
		}
		// Each entry becomes its own request; if it fails again, it goes back to addFailedLog with
		// its retry count raised by one.
		for (FailedLog failedLog : failedLogs) {
			new LogAsyncTask()
					.executeOnExecutor(
							AsyncTask.SERIAL_EXECUTOR,
							failedLog);
		}
	}

	/**
	 * The FailedLog only carries the server, content and count into the task and is stored only
	 * when the request fails.
	 */
	protected void uploadLogs(Server server, String logContent, int logCount) {
		Logcat.d(TAG, "server: " + server.getUrl() + "  logContent: "
				+ logContent + "  logSize: " + logCount);
		FailedLog failedLog = new FailedLog();
		failedLog.setLogServer(server);
		failedLog.setLogContent(logContent);
		failedLog.setLogCount(logCount);
		new LogAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
				failedLog);
	}

	private class LogAsyncTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Object[] params) {
			final FailedLog failedLog = (FailedLog) params[0];
			BaseRequest request = new BaseRequest() {
				@Override
				public String getURL() {
					return failedLog.getLogServer().getUrl();
				}

				@Override
				public Map<String, String> getHeaders() {
					return failedLog.getLogServer().getHeaders();
				}

				@Override
				public Map<String, String> getParams() {
					// Server params are copied into a new map, so the batch keys added next do not
					// change the Server's own map.
					Map<String, String> params = new HashMap<String, String>();
					params.putAll(failedLog.getLogServer().getParams());
					params.put("method", "batchLog");
					params.put("batchLog", failedLog.getLogContent());
					params.put("count", String.valueOf(failedLog.getLogCount()));
					return params;
				}

				@Override
				public int getTimeoutMs() {
					return getLogConfig().getUploadTimeoutMillis();
				}
			};

			// 上传日志
			try {
				HttpResponse response = mNetwork.performRequest(request);
				// Only status 200 counts as success; any other status, or an IOException, falls
				// through to the failure path.
				if (response.getStatusLine().getStatusCode() == UPLOAD_SUCCESS) {
					Logcat.d(TAG, "upload success");
					return true;
				} else {
					Logcat.d(TAG, "upload failed");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 失败后逻辑处理
			failedLog.setLogRetryTimes(failedLog.getLogRetryTimes() + 1);
			failedLog.setLogRetryDate(DateUtil.currentDate());
			// Holding lockObject makes the store write and the check-then-schedule atomic with
			// uploadFailedLogs() and dealNetwork(), so a retry pass cannot cancel the cycle in
			// between.
			synchronized (lockObject) {
				mDBFailedLogManager.addFailedLog(failedLog);
				if (!mLogHandler.hasMessages(MSG_UPLOAD_FAILED_LOG)) {
					mLogHandler
							.sendEmptyMessageDelayed(MSG_UPLOAD_FAILED_LOG,
									10 * 60 * 1000);
				}
			}

			return false;
		}
	}

	/**
	 * Runs on the executor from MSG_RELEASE. It nulls the statics so that a later init() and
	 * getInstance() build a fresh instance.
	 */
	private void clear() {
		// 在子线程中执行清理工作
		mLogThread.quit();

		// 释放DBHelper
		DBHelper.closeHelper();
		if (mConfig != null) {
			mConfig.getContext().unregisterReceiver(mNetworkReceiver);
			mConfig = null;
		}
		mListener = null;
		mYDLogManager = null;
	}

	/**
	 * Called from the constructor and on each connectivity broadcast. While connected, it makes
	 * sure a retry pass is queued 600000 ms ahead and refreshes isWiFi; on disconnect it cancels
	 * pending uploads and retries, and isWiFi keeps its last value.
	 */
	private void dealNetwork(Context context) {
		isNetworkAvailable = NetworkUtil.isNetworkAvailable(context);
		mSSID = NetworkUtil.getNetworkClass(context);
		if (isNetworkAvailable) {
			synchronized (lockObject) {
				// 恢复重新获得网络后的重试
				if (!mLogHandler.hasMessages(MSG_UPLOAD_FAILED_LOG)) {
					mLogHandler.sendEmptyMessageDelayed(MSG_UPLOAD_FAILED_LOG,
							10 * 60 * 1000);
				}
			}
			isWiFi = NetworkUtil.isWiFi(context);
		} else {
			mLogHandler.removeMessages(MSG_UPLOAD_LOG);
			synchronized (lockObject) {
				mLogHandler.removeMessages(MSG_UPLOAD_FAILED_LOG);
			}
		}
	}

	class LogHandler extends Handler {
		public LogHandler(Looper thread) {
			super(thread);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_LOG:
				// Looks up the Server by its config key and stores its JSON form as the database
				// key, which uploadLogs() later parses back.
				addLog(msg.getData().getString(BUNDLE_LOG),
						YJson.getString(
								getLogConfig().getServers().get(msg.getData().getString(BUNDLE_SERVER)),
								Server.class));
				break;
			case MSG_UPLOAD_LOG:
				uploadLogs();
				break;
			case MSG_UPLOAD_FAILED_LOG:
				uploadFailedLogs();
				break;
			case MSG_RELEASE:
				// Cancels timers queued before the release so the thread can quit. clear() is
				// submitted to the same executor the upload tasks use.
				mLogHandler.removeMessages(MSG_UPLOAD_LOG);
				mLogHandler.removeMessages(MSG_UPLOAD_FAILED_LOG);
				AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						clear();
					}
				});
				break;
			case MSG_ADD_PAGE_LOG:
				// A missing parcelable is skipped.
				PageLog pageLog = msg.getData().getParcelable(BUNDLE_LOG);
				if (pageLog != null) {
					mDBPageLogManager.addPageLog(pageLog);
				}
				break;
			case MSG_TRACK_PAGE_EVENT:
				trackPageLog();
				break;
			}
		}
	}

	/**
	 * Bound to the main looper, so the upload listener is always called on the main thread.
	 */
	class MainThreadHandler extends Handler {
		public MainThreadHandler() {
			super(Looper.getMainLooper());
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOAD_LOG_CALLBACK:
				dispatchListener();
				break;
			}
		}
	}
}
