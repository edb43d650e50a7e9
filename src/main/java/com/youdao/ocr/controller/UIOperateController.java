/*
 * Runs queued jobs one at a time on a single background thread and hands each result to a listener
 * on the thread that created the controller. A caller registers an OperationFinishListener under
 * an integer token and queues a DictRunnable under the same token. The worker takes commands in
 * FIFO order, runs them and posts a Message whose what is the token and whose obj is the job's
 * result. The listener is looked up only when the message arrives, so registering after queueing
 * still works, and a listener removed before delivery is never called.
 */
package com.youdao.ocr.controller;

import android.os.Handler;
import android.os.Message;

import com.youdao.ocr.common.OCREngine;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UIOperateController {

    public static final int ADD_ALL_NOTE_TO_REVIEW_PLAN_TOKEN = 0;
    public static final int LOAD_NOTE_FINISH_TOKEN = 1;
    public static final int LOAD_NOTE_BY_TAG_FINISH_TOKEN = 2;
    public static final int COMMIT_MODIFY_REVIEW_PLAN_TOKEN = 3;
    public static final int QUERY_REVIEW_NOTE_NUMBER_TOKEN = 4;

    public static final int COMMIY_SELECT_OPTION_TOKEN = 6;

    /**
     * 光学识别
     */
    public static final int OCR = 7;

    public static final int OCR_INIT = 8;

    public static final int GENERAL_TOKEN = 9;

    /**
     * Runs on the handler's thread; obj is null when the job threw.
     */
    public interface OperationFinishListener {
        public void operationFinish(int token, Object obj);
    }

    /**
     * The worker reads getResult() right after run() returns, so a job must call setResult inside
     * run() for its output to be delivered.
     */
    public static abstract class DictRunnable implements Runnable {
        protected Object para;
        protected Object result;

        protected void setResult(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }

        public void setPara(Object para) {
            this.para = para;
        }

        protected Object getPara() {
            return para;
        }
    }

    private static class Command {
        public int operation;
        public DictRunnable executor;
    }

    public class Worker implements Runnable {

        private boolean isOnWorking = true;

        private boolean isCanceled = false;

        private BlockingQueue<Command> commands;

        private Thread thread;

        public Worker() {
            commands = new LinkedBlockingQueue<Command>();
            thread = new Thread(this);
            thread.start();
        }

        public void addCommand(int operation, DictRunnable executor) {
            // OCR命令只在队列为空时加入
            if (operation != OCR || commands.size() <= 0) {
                Command command = new Command();
                command.operation = operation;
                command.executor = executor;
                commands.add(command);
            }
        }

        /**
         * An interrupt during take() just restarts the loop; during a job it sets the thread's
         * interrupt flag, and the job may poll wasCanceled(). The finally block in run() clears
         * the flag once that job ends.
         */
        public void cancel() {
            thread.interrupt();
            setCanceled(true);
        }

        public boolean wasCanceled() {
            return isCanceled;
        }

        private void setCanceled(boolean isCanceled) {
            synchronized (thread) {
                this.isCanceled = isCanceled;
            }
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                // isOnWorking is false only while the loop waits on an empty queue, which is what
                // isWating() reports.
                isOnWorking = !commands.isEmpty();
                Command command = null;
                try {
                    command = commands.take();
                } catch (InterruptedException e) {
                    isOnWorking = false;
                    continue;
                }
                isOnWorking = true;
                try {
                    command.executor.run();
                    Message m = new Message();
                    m.what = command.operation;
                    m.obj = command.executor.getResult();
                    sendFinishMessage(m);
                } catch (Exception e) {
                    StackTraceElement[] stack = e.getStackTrace();
                    for (int i = 0; i < stack.length; i++) {
                        StackTraceElement element = stack[i];
                    }

                    // A failing job still produces a message, with a null obj, after the OCR
                    // engine is marked as not working, so the listener for that token always hears
                    // back.
                    OCREngine.getInstance().setWorking(false);
                    // 发送空消息
                    Message m = new Message();
                    m.what = command.operation;
                    m.obj = null;
                    sendFinishMessage(m);
                } finally {
                    setCanceled(false);
                }
            }
        }

        public boolean isWating() {
            return !isOnWorking;
        }
    }

    static UIOperateController instance;
    private HashMap<Integer, OperationFinishListener> listenerMap;
    private Handler mainHandler;

    private Worker worker;

    public UIOperateController() {
        init();
    }

    void sendFinishMessage(Message m) {
        mainHandler.sendMessage(m);
    }

    /**
     * One listener per token: registering again replaces the old one.
     */
    public void registerListener(int token, OperationFinishListener listener) {
        listenerMap.put(token, listener);
    }

    public void unRegisterListener(int token) {
        listenerMap.remove(token);
    }

    public OperationFinishListener getListener(int token) {
        return listenerMap.get(token);
    }

    public void addCommand(int token, DictRunnable job) {
        worker.addCommand(token, job);
    }

    void runMainHandler() {
        // A no-argument Handler binds to the calling thread's Looper, so the first getInstance()
        // call must come from a thread with a Looper, normally the main thread, and listeners then
        // run there.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int token = msg.what;
                OperationFinishListener listener = getListener(token);
                if (listener != null) {
                    listener.operationFinish(token, msg.obj);
                }
                super.handleMessage(msg);
            }
        };
    }

    void init() {
        runMainHandler();
        listenerMap = new HashMap<Integer, UIOperateController.OperationFinishListener>();
        worker = new Worker();
    }

    public static UIOperateController getInstance() {
        if (instance == null) {
            instance = new UIOperateController();
        }
        return instance;
    }
}
