package com.youdao.ocr.common;

import android.os.Handler;
import android.os.Message;

/**
 * 用于Ocr过程
 * 
 */
public class OCRUIUpdateThread extends Thread {
	private Handler uiHandler;
	private static final int UPDATE_UI_INTEVAL = 100; // ms
	
	public OCRUIUpdateThread(Handler uiHandler) {
		this.uiHandler = uiHandler;
	}
	
	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		if (uiHandler != null) 
			uiHandler.sendEmptyMessage(what);
	}
	
	@Override
	public void run() {
		// Message 104 is posted every 100 ms until the thread is interrupted.
		while (true) { // 每N ms 会刷新一次界面
			sendMessage(104);
			try {
				Thread.sleep(UPDATE_UI_INTEVAL);
			} catch (InterruptedException e) { 
				return;
			}
		}	
	}
}
