/*
 * Runs dictionary requests off the main thread and reports progress to a QueryEventHandler on the
 * main looper. Web-token requests each get their own AsyncTask, and a new one cancels the
 * previous; every other token is queued on one HandlerThread, where a newer request removes any
 * older one still waiting. Both paths go through run, which posts a start message, calls
 * QueryServerManager.getResult and posts the response, and InternalHandler turns those messages
 * into beforeLoading and gotRenderEvent calls. syncExec and syncQueryLocalDict instead query on
 * the caller's thread with no callbacks.
 */
package com.youdao.dict.queryserver;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.youdao.dict.model.DictRequest;
import com.youdao.dict.model.DictResponse;
import com.youdao.dict.model.YDLocalDictEntity;

/**
 * 代码要使用查词服务,应该通过QueryService进行查询.
 * 
 */
public class QueryService {
    private static String TAG = QueryService.class.getSimpleName();
    /**
     * What code for worker-queue messages; exec removes pending messages by this code to drop
     * stale requests.
     */
    public static final int Message_Handle_Request = 0;

    /**
     * Distinct what codes telling InternalHandler which callback a main-looper message is for.
     */
    private static final int MESSAGE_POST_START = 1;
    private static final int MESSAGE_POST_FINISH = 2;
    private static final int MESSAGE_POST_FAILED = 4;

    /**
     * Latest web task, kept so a newer web request or interruptWebRequest can cancel it.
     */
    private WebRequest webRequest = null;
    private HandlerThread workerThread;
    private WorkerHandler workerHandler;
    private InternalHandler mainHandler;

    private static QueryService instance = null;

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot start two
     * worker threads.
     */
    public static synchronized QueryService getInstance() {
        if (instance == null) {
            instance = new QueryService();
        }
        return instance;
    }

    /**
     * The worker thread and its handler exist before getInstance returns, so exec can post at
     * once.
     */
    private QueryService() {
        // start worker thread
        startWorkerThread();
        // start main thread handler
        mainHandler = new InternalHandler(Looper.getMainLooper());
    }

    /**
     * 同步查词
     */
    public DictResponse syncExec(final DictRequest req) {
        if (req == null) {
            throw new NullPointerException();
        }
        // Runs on the caller's thread and still rewrites req.word as a side effect of getResult.
        return QueryServerManager.getResult(req);
    }

    /**
     * 同步查询本地数据
     */
    public YDLocalDictEntity syncQueryLocalDict(final String word) {
        return QueryServerManager.queryLocalDict(word);
    }

    /**
     * @param req 请求对象 ，queryToken 为 6 时交给 AsyncTask 执行；否则发到工作线程队列里。 查询结果通过 handler 通知给
     *            UI。
     */
    public void exec(final DictRequest req, final QueryEventHandler handler) {
        if (req == null) {
            throw new NullPointerException();
        }
        switch (req.queryToken) {
            case DictRequest.WEB_DICT_QUERY_TOKEN:
                interruptWebRequest();
                webRequest = new WebRequest(req, handler);
                webRequest.execute();
                break;
            default: {
                // Only messages still waiting are removed; a request already inside run keeps
                // going, so its callbacks can still fire after the newer request is queued.
                if (workerHandler.hasMessages(Message_Handle_Request)) {
                    workerHandler.removeMessages(Message_Handle_Request);
                }
                // Request and callback travel together in an Object array that WorkerHandler
                // unpacks by index.
                Message msg = Message.obtain(workerHandler, Message_Handle_Request, new Object[] {
                        req, handler
                });
                msg.sendToTarget();
            }
                break;
        }
    }

    /**
     * 终止正在进行的Web请求
     */
    public void interruptWebRequest() {
        if (webRequest != null) {
            // cancel(true) may interrupt the running background thread; clearing the field lets
            // the next web request start fresh.
            webRequest.cancel(true);
            webRequest = null;
        }
    }

    private class WebRequest extends AsyncTask<Void, Void, Void> {
        private DictRequest mReq;
        private QueryEventHandler mCallback;

        public WebRequest(final DictRequest req, final QueryEventHandler callback) {
            mReq = req;
            mCallback = callback;
        }

        @Override
        public Void doInBackground(Void... params) {
            // Runs on the AsyncTask background thread; callbacks still reach the caller through
            // the main-looper handler rather than onPostExecute.
            run(mReq, mCallback);
            return null;
        }
    }

    /**
     * Callable from any thread; it never invokes the callback directly but posts messages, so the
     * handler methods run on the main looper, start before result, since both go to the same
     * queue.
     */
    private void run(final DictRequest req, final QueryEventHandler callback) {
        publishStart(req, callback);
        DictResponse resp = QueryServerManager.getResult(req);
        if (resp != null) {
            publishFinish(req, callback, resp);
        } else {
            publishFailed(req, callback, DictResponse.EXCEPTION);
        }
    }

    private class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case Message_Handle_Request: {
                    // Layout must match exec: index 0 is the request, index 1 the callback.
                    Object[] args = (Object[]) msg.obj;
                    DictRequest req = (DictRequest) args[0];
                    QueryEventHandler callback = (QueryEventHandler) args[1];
                    run(req, callback);
                }
                    break;
                default:
                    break;
            }
        }
    }

    private void startWorkerThread() {
        // A single looper thread, so queued non-web requests run one at a time in arrival order.
        workerThread = new HandlerThread("WorkerThread");
        workerThread.start();
        workerHandler = new WorkerHandler(workerThread.getLooper());
    }

    private void publishStart(final DictRequest req, final QueryEventHandler callback) {
        // Without both a request and a callback nothing is posted, so a null handler makes the
        // query silent.
        if (req != null && callback != null) {
            Message message = mainHandler.obtainMessage(MESSAGE_POST_START, new Object[] {
                    req, callback
            });
            message.sendToTarget();
        }
    }

    private void publishFinish(final DictRequest req, final QueryEventHandler callback,
                               final DictResponse resp) {
        if (req != null && callback != null) {
            Message message = mainHandler.obtainMessage(MESSAGE_POST_FINISH, new Object[] {
                    req, callback, resp
            });
            message.sendToTarget();
        }
    }

    private void publishFailed(final DictRequest req, final QueryEventHandler callback,
                               final int errType) {
        if (req != null && callback != null) {
            // The error type goes into a DictResponse with no payload, in the same slot a finished
            // response uses.
            Message message = mainHandler.obtainMessage(MESSAGE_POST_FAILED, new Object[] {
                    req, callback, new DictResponse(errType, null)
            });
            message.sendToTarget();
        }
    }

    /**
     * Static so queued messages keep no reference to the service; everything it needs comes from
     * msg.obj.
     */
    private static class InternalHandler extends Handler {
        public InternalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MESSAGE_POST_START: {
                    Object[] args = (Object[]) msg.obj;
                    DictRequest req = (DictRequest) args[0];
                    QueryEventHandler handler = (QueryEventHandler) args[1];
                    if (handler != null) {
                        handler.beforeLoading(req);
                    }
                }
                    break;
                case MESSAGE_POST_FINISH: {
                    Object[] args = (Object[]) msg.obj;
                    DictRequest req = (DictRequest) args[0];
                    QueryEventHandler callback = (QueryEventHandler) args[1];
                    // Index 2 holds the response added by publishFinish.
                    DictResponse resp = (DictResponse) args[2];
                    if (callback != null) {
                        callback.gotRenderEvent(req, resp);
                    }
                }
                    break;
                default:
                    break;
            }
        }
    }
}
