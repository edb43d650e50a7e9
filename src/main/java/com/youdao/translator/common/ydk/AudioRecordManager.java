/*
 * Records audio from one shared instance into a single file and ends each recording after a fixed
 * number of seconds. start() launches the recorder and a one-second tick on a single-thread
 * scheduled executor. Each tick stores the elapsed time and, at the limit, posts STOP to mHandler,
 * whose handleMessage calls stop() on the handler's thread. stop() halts the recorder, passes the
 * file path to the listener registered in start(), cancels the tick and clears isRecording.
 * shutdown() ends the executor, and schedule() builds a new one if start() is called afterwards.
 */
package com.youdao.translator.common.ydk;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.youdao.translator.common.utils.YLog;
import com.youdao.ysdk.audiorecord.AudioPathUtil;
import com.youdao.ysdk.audiorecord.AudioRecord;
import com.youdao.ysdk.audiorecord.AudioRecorder;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioRecordManager {
    private static final long DEFAULT_MAX_RECORD_MILLIS = 2 * 60 * 1000;   // 默认为2分钟
    private static final int STOP = 0x000;
    private static final int UPDATE = 0x001;
    private static final int UPDATE_VIEW_TIME_INTERVAL = 1000;  //听写页面显示时间更新间隔

    /**
     * Set by start() and cleared by stop(); start() refuses to run while it is true.
     */
    public boolean isRecording = false;
    private static AudioRecordManager sAudioManager;
    private AudioRecorder audioRecorder;  //录音
    private RecorderListener recorderListener;
    private long mRecordLengthInMillis;
    private File mVoiceFile;  //录音文件

    private ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> future = null;

    /**
     * 录音回调监听器
     */
    public interface RecorderListener {
        void onRecordFinish(String wavFilePath);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
     * STOP, and with it stop() and the listener callback, run on that thread rather than on the
     * executor thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP:
                    stop();
                    break;
                case UPDATE:
                    break;
            }
        }
    };

    public static AudioRecordManager getInstance() {
        if (sAudioManager == null) {
            sAudioManager = new AudioRecordManager();
        }
        return sAudioManager;
    }

    private AudioRecordManager() {
        initAudioRecorder();
    }

    /**
     * cancel(false) lets a tick that is already running finish; later ticks are not run.
     */
    public void cancelRecord() {
        if (future != null) {
            future.cancel(false);
        }
    }

    /**
     * 开始录音，正在录音时抛出异常
     */
    public void start(RecorderListener listener) throws Exception {
        if (isRecording) {
            throw new Exception("Is recording...");
        }
        // The listener and flag are set only after the recorder starts, so if
        // audioRecorder.start() throws, the manager stays idle.
        audioRecorder.start();
        this.recorderListener = listener;
        isRecording = true;
        schedule();
    }

    /**
     * 停止录音
     */
    public void stop() {
        // The recorder stops before the listener is called, so the file is closed when its path is
        // handed out.
        audioRecorder.stop();
        // stop() does not check isRecording, so each call stops the recorder and notifies the
        // current listener again.
        if (recorderListener != null) {
            recorderListener.onRecordFinish(mVoiceFile.getPath());
        }
        cancelRecord();
        isRecording = false;
    }

    /**
     * 释放资源
     */
    public void shutdown() {
        scheduled.shutdown();
    }

    /**
     * 初始化录音工具类
     */
    private void initAudioRecorder() {
        // The path is taken once, when the singleton is built, so the same File is reported to the
        // listener after every recording.
        mVoiceFile = new File(AudioPathUtil.getPath());
        AudioRecorder.Builder builder = new AudioRecorder.Builder(mVoiceFile.getAbsolutePath());
        builder.setOnInfoListener(new AudioRecord.OnInfoListener() {
            @Override
            public void onInfo(int info, int code) {
                YLog.d("" + info);
            }
        });
        // The recorder's own time limit equals DEFAULT_MAX_RECORD_MILLIS, 120000 ms.
        builder.setMaxTime(2 * 60 * 1000);
        audioRecorder = builder.create();
    }

    private void schedule() {
        // Counting from 1 with a first run after 1000 ms makes num the elapsed whole seconds: the
        // first tick stores 1000 ms, and the 120th tick (120000 / 1000) sends STOP instead of
        // UPDATE.
        final AtomicInteger count = new AtomicInteger(1);
        // A shut-down executor rejects new tasks, so a fresh one is created when start() follows
        // shutdown().
        if (scheduled.isShutdown()) {
            scheduled = Executors.newScheduledThreadPool(1);
        }
        future = scheduled.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                int num = count.getAndIncrement();
                setRecordLengthInMillis(num * 1000);
                if (num == DEFAULT_MAX_RECORD_MILLIS / 1000) {
                    mHandler.sendEmptyMessage(STOP);
                } else {
                    mHandler.sendEmptyMessage(UPDATE);
                }
            }
        }, UPDATE_VIEW_TIME_INTERVAL, UPDATE_VIEW_TIME_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Written from the executor thread and possibly read from another, so both accessors share the
     * instance lock.
     */
    private synchronized void setRecordLengthInMillis(long mRecordLengthInMillis) {
        this.mRecordLengthInMillis = mRecordLengthInMillis;
    }

    private synchronized long getRecordLengthInMillis() {
        return mRecordLengthInMillis;
    }
}
