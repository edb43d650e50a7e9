/*
 * Runs download jobs one at a time in first-in, first-out order, each on its own new thread. push
 * queues a job and starts it if nothing is active; each job must call didComplete when it ends so
 * the next queued job starts. pause either drops a job still waiting or flags the running one and
 * moves the queue on.
 */
package com.youdao.translator.common.http.offlinedownload;

import android.text.TextUtils;

import java.util.ArrayList;

public class DownloadQueueManager {
    private static final String TAG = "DownloadQueueManager";
    public static final int MAX_CONNECTIONS = 1;

    private static DownloadQueueManager instance;

    private ArrayList<Runnable> queue;
    private ArrayList<Runnable> active;

    public static synchronized DownloadQueueManager getInstance() {
        if (instance == null) {
            instance = new DownloadQueueManager();
        }
        return instance;
    }

    public DownloadQueueManager() {
        queue = new ArrayList<Runnable>();
        active = new ArrayList<Runnable>();
    }

    /**
     * Jobs are matched by file name, so every queued or active item must be an
     * HttpDownloadConnection. Returns false only for an empty name; it also returns true when no
     * job matches.
     */
    public synchronized boolean pause(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        if (queue.size() > 0) {
            for (int i = 0; i < queue.size(); i++) {
                HttpDownloadConnection connection = (HttpDownloadConnection) queue.get(i);
                if (fileName.equals(connection.getFileName())) {
                    queue.remove(i);
                    return true;
                }
            }
        }

        if (active.size() > 0) {
            for (Runnable runnable : active) {
                HttpDownloadConnection connection = (HttpDownloadConnection) runnable;
                if (fileName.equals(connection.getFileName())) {
                    connection.pause();
                    didComplete(runnable);
                    return true;
                }
            }
        }
        return true;
    }

    public synchronized void push(Runnable runnableObject) {
        queue.add(runnableObject);
        if (active.size() < 1)
            startNext();
    }

    /**
     * Called only while holding the lock, from push or didComplete; the job itself runs on the new
     * thread, outside the lock.
     */
    private void startNext() {
        if (queue.isEmpty())
            return;
        Runnable runObject = queue.get(0);

        queue.remove(0);

        active.add(runObject);

        Thread th = new Thread(runObject);
        th.start();
    }

    /**
     * Removing a job that is not active changes nothing, so a second call for the same job only
     * tries to start the next one.
     */
    public synchronized void didComplete(Runnable runObject) {
        active.remove(runObject);
        startNext();
    }
}
