/*
 * Runs YTasks off the caller's thread: each call starts a new thread that executes its tasks in
 * array order, posting a BEGIN message before and an END message after each run() through that
 * task's own Handler. Null or empty input starts nothing, and separate calls run concurrently with
 * no order between them.
 */
package com.youdao.translator.common.tasks;

import com.youdao.translator.common.utils.YLog;

import java.util.Locale;

public class YTaskRunner {

    public void runTaskQueue(YTask[] tasks) {
        if (tasks == null || tasks.length == 0) {
            return;
        }
        TaskThread taskThread = new TaskThread(tasks);
        taskThread.start();
    }

    public void runTask(YTask task) {
        if (task == null) {
            return;
        }
        TaskThread taskThread = new TaskThread(new YTask[]{task});
        taskThread.start();
    }


    private class TaskThread extends Thread {

        private YTask[] mTasks = null;

        public TaskThread(YTask[] tasks) {
            mTasks = tasks;
        }

        @Override
        public void run() {
            // The random number only tags the start and end log lines of this queue and may repeat
            // across queues.
            int taskRunnerId = (int) Math.round(Math.random() * 100000);
            YLog.v(String.format(Locale.getDefault(), "run a task queue %d", taskRunnerId));
            if (mTasks != null) {
                int len = mTasks.length;
                // An exception thrown by one task's run() ends this thread, skipping that task's
                // END message and every later task.
                for (int i = 0; i < len; i++) {
                    mTasks[i].sentMsg(mTasks[i].createMsg(TaskMsgType.TYPE_TASK_TYPE_BEGIN));
                    mTasks[i].run();
                    mTasks[i].sentMsg(mTasks[i].createMsg(TaskMsgType.TYPE_TASK_TYPE_END));
                }
            }
            YLog.v(String.format(Locale.getDefault(), "task queue done %d", taskRunnerId));
        }
    }


    public static class TaskMsgType {

        public static int TYPE_TASK_TYPE_BEGIN = 20000;
        public static int TYPE_TASK_TYPE_END = 20001;

    }
}
