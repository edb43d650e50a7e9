/*
 * Worker thread that posts queued PostRequests one by one through the imported Poster.doPost once
 * doWork starts it. push and pop both use the head, so the last request added is sent first.
 */
package com.youdao.ydvoicetranslator.net;

import com.youdao.translator.common.http.uploader.Poster;

import java.util.ArrayDeque;
import java.util.Deque;

public class NetQueue extends Thread {

    private boolean isWorking = false;

    private Deque<PostRequest> queue = new ArrayDeque<>();


    public void addRequest(PostRequest request) {
        queue.push(request);
    }

    @Override
    public void run() {
        while (isWorking && !queue.isEmpty()) {
            Poster.doPost(queue.pop());
        }
        isWorking = false;
    }

    /**
     * A Thread starts only once, so a second doWork throws IllegalThreadStateException.
     */
    public void doWork() {
        isWorking = true;
        start();
    }

    public boolean isWorking() {
        return isWorking;
    }
}
