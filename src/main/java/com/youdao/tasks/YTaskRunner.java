/*
 * Runs YTask objects off the calling thread: each runTaskQueue or runTask call starts its own
 * TaskThread, which runs the given tasks one after another in array order and wraps each run with
 * a BEGIN and an END message that the task itself builds and sends. Separate calls do not share a
 * thread, so tasks from different calls can run at the same time.
 */
package com.youdao.tasks;

import com.youdao.translator.common.utils.YLog;

public class YTaskRunner {


    private class TaskThread extends Thread {

        private YTask[] mTasks = null;

        public TaskThread(YTask[] tasks) {
            mTasks = tasks;
        }

        @Override
        public void run() {


            // A random number from 0 to 100000, used only to pair the start and done log lines of
            // one queue; two queues can draw the same number.
            int id = (int) Math.round(Math.random() * 100000);
            YLog.v(String.format("run a task queue %d", id));
            if (mTasks != null) {
                int count = mTasks.length;
                for (int i = 0; i < count; ++i) {
                    mTasks[i].sentMsg(mTasks[i]
                            .createMsg(TaskMsgType.TYPE_TASK_TYPE_BEGIN));
                    mTasks[i].run();
                    mTasks[i].sentMsg(mTasks[i]
                            .createMsg(TaskMsgType.TYPE_TASK_TYPE_END));
                }
            }
            YLog.v(String.format("task queue done %d", id));
        }
    }


    public void runTaskQueue(YTask[] tasks) {
        // A null or empty array starts no thread, so no messages are sent.
        if (tasks != null && tasks.length != 0) {
            TaskThread taskThread = new TaskThread(tasks);
            taskThread.start();
        }
    }

    public void runTask(YTask mTask) {
        if (mTask != null) {
            YTask[] r = new YTask[1];
            r[0] = mTask;
            TaskThread taskThread = new TaskThread(r);
            taskThread.start();
        }
    }


    public static class TaskMsgType {
        public static int TYPE_TASK_TYPE_BEGIN = 20000;
        public static int TYPE_TASK_TYPE_END = 20001;

    }

}
