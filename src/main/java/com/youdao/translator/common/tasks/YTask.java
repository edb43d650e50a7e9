/*
 * Base for a unit of work executed through run(), which reports to an optional Handler by posting
 * Messages whose arg1 holds a type and arg2 the task id, so one Handler can tell several tasks
 * apart.
 */
package com.youdao.translator.common.tasks;

import android.os.Handler;
import android.os.Message;

/**
 * 任务
 * <p/>
 * call run start
 */
public abstract class YTask {

    public static final int NORMAL_ERROR = -1;

    private Handler mHandler = null;

    private int mId = 0;

    public YTask(int id) {
        mId = id;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Drops the message when no Handler is set, so a task can run unobserved.
     */
    public void sentMsg(Message msg) {
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }


    public Message createMsg(int type) {
        Message msg = new Message();
        msg.arg1 = type;
        msg.arg2 = getId();
        return msg;
    }

    public void sentNormalError() {
        sentMsg(createMsg(NORMAL_ERROR));
    }

    public abstract void run();
}
