/*
 * On a first run, copies the transdata.png asset into the data directory under the name
 * transdata.zip, which is the file name UnzipTransDataTask looks for in its configured directory.
 * Any I/O failure is logged and swallowed.
 */
package com.youdao.translator.tasks;

import android.content.Context;

import com.youdao.common.Utils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.common.tasks.YTask;
import com.youdao.translator.common.utils.PathUtils;

import java.io.IOException;

public class CopyFileTask extends YTask {
	/**
	 * Application Context
	 */
	private Context mContext = null;
	
	private boolean isFirstTime = false;
	
	/**
	 * 构造函数
	 * @param ct		应用程序上下文
	 * @param label		任务标识
	 * @param isFirstTime	是否首次运行
	 */
	public CopyFileTask(Context ct, int label, boolean isFirstTime) {
		super(label);
		this.mContext = ct;
		this.isFirstTime = isFirstTime;
	}

	@Override
	public void run() {
		// Without a context the assets cannot be opened, so the task does nothing.
		if (mContext == null) {
			return;
		}
		
		try {
			if (isFirstTime) {
				Utils.copyFile(mContext.getAssets().open("transdata.png"), PathUtils.dataPath() + "transdata.zip");
			}
		} catch (IOException e) {
			YLog.exception(e, null, 0);
		}
	}
}
