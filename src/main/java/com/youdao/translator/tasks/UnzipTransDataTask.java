/*
 * Extracts transdata.zip from a configured directory into the data path and reports progress as
 * Messages sent through the YTask base class. run reads the directory stored by setLibDirectory,
 * so that call must come first. The observer turns each ZipUtils callback into a typed Message
 * whose Bundle carries a count or a file name under the matching KEY_ constant. A false return
 * from unzipFile becomes a TYPE_UNZIP_FILE_ERROR message.
 */
package com.youdao.translator.tasks;

import android.os.Bundle;
import android.os.Message;

import com.youdao.common.Utils;
import com.youdao.common.ZipUtils;
import com.youdao.common.ZipUtils.UnzipObserver;
import com.youdao.translator.common.tasks.YTask;
import com.youdao.translator.common.utils.PathUtils;

/**
 * 解压文件Task
 */
public class UnzipTransDataTask extends YTask {
	/**
	 * 解压文件个数
	 */
	public static final int TYPE_UNZIP_FILE_NUM = 100;
	
	/**
	 * 剩余文件个数
	 */
	public static final int TYPE_UNZIP_FILE_DONE = 101;
	
	/**
	 * Sent without a Bundle when ZipUtils.unzipFile returns false.
	 */
	public static final int TYPE_UNZIP_FILE_ERROR = 102;
	
	/**
	 * Sent for each unzipFile callback and carries the entry name under KEY_UNZIP_FILE_NAME.
	 */
	public static final int TYPE_UNZIP_FILE_UNZIP = 103;
	
	public static final String KEY_UNZIP_FILE_NUM = "unzip-file-num";
	
	public static final String KEY_UNZIP_FILE_LEFT = "unzip-file-left";
	
	public static final String KEY_UNZIP_FILE_NAME = "unzip-file-name";
	
	/**
	 * 数据压缩包所在目录
	 */
	private String mFileDirectory = null;
	
	/**
	 * 构造函数
	 * @param label
	 */
	public UnzipTransDataTask(int label) {
		super(label);
	}
	
	/**
	 * 设置数据压缩包所在目录
	 * @param directory
	 */
	public void setLibDirectory(String directory) {
		mFileDirectory = directory;
	}
	
	@Override
	public void run() {
		String dataFileName = Utils.formatPath(mFileDirectory) + "transdata.zip";
		// Only the boolean result is checked here, so progress messages may already have been sent
		// before an error message arrives.
		if (!ZipUtils.unzipFile(dataFileName, PathUtils.dataPath(), true, mObserver)) {
			Message msg = this.createMsg(TYPE_UNZIP_FILE_ERROR);
			this.sentMsg(msg);
		}
	}

	/**
	 * Types and keys pair up as NUM with FILE_NUM, DONE with FILE_LEFT and UNZIP with FILE_NAME,
	 * so receivers must read the key that matches the message type.
	 */
	private UnzipObserver mObserver = new UnzipObserver() {		
		@Override
		public void unzipFilesNum(int filesNum) {
			Message msg = createMsg(TYPE_UNZIP_FILE_NUM);
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_UNZIP_FILE_NUM, filesNum);
			msg.setData(bundle);
			sentMsg(msg);
		}
		
		@Override
		public void unzipFileDone(int filesLeft) {
			Message msg = createMsg(TYPE_UNZIP_FILE_DONE);
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_UNZIP_FILE_LEFT, filesLeft);
			msg.setData(bundle);
			sentMsg(msg);
		}
		
		@Override
		public void unzipFile(String fileName) {
			Message msg = createMsg(TYPE_UNZIP_FILE_UNZIP);
			Bundle bundle = new Bundle();
			bundle.putString(KEY_UNZIP_FILE_NAME, fileName);
			msg.setData(bundle);
			sentMsg(msg);
		}
	};	
}
