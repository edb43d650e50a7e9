/*
 * Runs the native side of a two-way message protocol with JS, holding three pieces of state: a
 * name-to-handler map for JS calls, a callbackId-to-callback map awaiting JS replies, and a
 * concurrent queue of outgoing messages that JS drains via pollDataQueue. receive routes each
 * incoming message by responseId (a reply to a native call), then handlerName (JS calling native),
 * and otherwise treats it as a plain message the listener may answer. Each enqueue is followed by
 * needDispatch so JS knows to fetch. Listener events are posted through a Handler, so they reach
 * the listener asynchronously on that Handler's looper thread.
 */
package com.youdao.jssdk.jsbridge;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.youdao.jssdk.common.util.Logcat;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;
import com.youdao.jssdk.jsbridge.handler.ResponseCallback;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 支持Native和JS之间双向通信的桥接
 */
public class JsBridgeImpl {

    private static final String TAG = "jsbridge";

    // 桥接动作监听
    private Listener mListener = null;
    // JS调用原生的Handler注册集合，key为原生方法名称，value为对于的处理对象
    private final Map<String, BaseJsHandler> mHandlers = new HashMap<String, BaseJsHandler>();
    // 原生调用JS后，JS的相应回调函数
    private Map<String, ResponseCallback> mCallbacks = new HashMap<String, ResponseCallback>();
    // 原生通过JS进行数据交换的队列，native向JS输送数据，JS通过轮询或直接访问该队列的方式读取
    private final ConcurrentLinkedQueue<Message> mMsgQueue = new ConcurrentLinkedQueue<Message>();
    // 原生和JS相互计数使用的，需要标识唯一对应时候使用
    private AtomicInteger mSequence = new AtomicInteger();
    // 需要执行消息分发的监听器
    private final NeedDispatchListener mDispatchListener;
    // 主线程处理Handler
    private final Handler mMainThreadHandler;

    /**
     * 构造方法
     *
     * @param listener 通知JS层进行消息提取的监听
     */
    public JsBridgeImpl(NeedDispatchListener listener) {
        // needDispatch is called synchronously from sendResponseMsg and callHandler, on whatever
        // thread those run.
        this.mDispatchListener = listener;

        // 初始化消息处理Handler
        mMainThreadHandler = new Handler() {

            // A no-arg Handler binds to the constructing thread's Looper, so this object must be
            // built on a looper thread, normally the main thread; every listener call below then
            // runs there.
            @Override
            public void handleMessage(android.os.Message msg) {
                // With no listener set, every posted event is dropped, including
                // RESPONSE_RECEIVED_MESSAGE, so plain JS messages then get no reply.
                if (mListener != null) {
                    switch (msg.what) {
                        case ListenerMessageType.CALL_START:
                            mListener.callStart((Message) msg.obj);
                            break;
                        case ListenerMessageType.CALL_FINISH:
                            // Built in response(): index 0 is the JS call, index 1 the reply
                            // message.
                            Message[] messages = (Message[]) msg.obj;
                            mListener.callFinish(messages[0], messages[1]);
                            break;
                        case ListenerMessageType.CALL_ERROR:
                            // arg1 carries the ErrorCode value passed to error().
                            mListener.callError((Message) msg.obj, msg.arg1);
                            break;
                        case ListenerMessageType.RECEIVE:
                            mListener.receive((Message) msg.obj);
                            break;
                        case ListenerMessageType.RESPONSE_RECEIVED_MESSAGE:
                            Message receivedMsg = (Message) msg.obj;

                            // A null return leaves the message unanswered. Otherwise the reply is
                            // keyed by the message's callbackId, and sendResponseMsg queues
                            // nothing when that id is null.
                            JsonObject jsonObject = mListener.responseReceivedMessage(receivedMsg);
                            if (jsonObject != null) {
                                sendResponseMsg(receivedMsg.callbackId, jsonObject);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * 对JsBridge的状态监听
     *
     * @param listener Native与JS交互桥的状态监听
     */
    public void setJsBridgeListener(Listener listener) {
        // Events already posted are delivered to whichever listener is set when the Handler
        // processes them, not when they were posted.
        this.mListener = listener;
    }

    /**
     * 增加一个处理JS请求的handler
     *
     * @param name    handler名称
     * @param handler handler对象
     */
    public void addHandler(String name, BaseJsHandler handler) {
        // Registering the same name again replaces the earlier handler.
        mHandlers.put(name, handler);
    }

    /**
     * 移除一个处理JS请求的handler
     *
     * @param name handler名称
     * @return 被移除的handler对象
     */
    public BaseJsHandler removeHandler(String name) {
        return mHandlers.remove(name);
    }

    /**
     * 清除桥接中的所有JS请求处理对象
     */
    public void clear() {
        // Pending callbacks for native-to-JS calls are dropped too, so later JS replies to them
        // end in CANNOT_FOUND_CALLBACK; messages already in mMsgQueue are kept.
        mHandlers.clear();
        mCallbacks.clear();
    }

    /**
     * 判断JsBridge是否存在给定名称的handler
     *
     * @param handler handler名称，该名称应该和JS建立时声明的handler名称一致
     * @return true表示存在
     */
    public boolean contains(String handler) {
        return mHandlers.containsKey(handler);
    }

    /**
     * 获取数据队列，并移除队列中的这些数据，获取后队列清空
     *
     * @return 数据队列
     */
    public List<Message> pollDataQueue() {
        List<Message> dataQueue = new LinkedList<Message>();
        // Each polled message is removed, so JS receives it at most once; an empty queue yields an
        // empty list.
        while (!mMsgQueue.isEmpty()) {
            dataQueue.add(mMsgQueue.poll());
        }

        return dataQueue;
    }

    /**
     * JS请求转至Native层，并进行转换和分发
     *
     * @param messages 数据
     */
    public void receive(Message[] messages) {
        // 消息处理
        for (Message message : messages) {
            // 发送接收到的消息给监听
            mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(ListenerMessageType.RECEIVE, message));

            // The order of checks decides the route: a message carrying both responseId and
            // handlerName is handled as a reply, never as a call.
            if (message.responseId != null) {
                // 这里是JS的正确应答，需要调用本地save的回调进行处理
                callback(message);
            } else if (message.handlerName != null) {
                // JS调用Native，寻找对于的处理handler进行处理
                handle(message);
            } else {
                // 处理JS中的收到消息
                dealWithReceivedMsg(message);
            }
        }
    }

    /**
     * 处理JS中的收到消息
     *
     * @param receivedMsg 从JS中接收到的消息
     */
    private void dealWithReceivedMsg(Message receivedMsg) {
        // Any answer comes later from the listener on the Handler's thread, in the
        // RESPONSE_RECEIVED_MESSAGE case of handleMessage.
        mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(ListenerMessageType.RESPONSE_RECEIVED_MESSAGE, receivedMsg));
    }

    /**
     * native调用JS之后返回的数据回调
     *
     * @param message 包含了Native与JS交互期间的所有数据，可以通过该对象，获取回调的函数处理对象
     */
    private void callback(Message message) {
        // Example: callHandler registered callbackId_3. A JS message with responseId callbackId_3
        // passes its data to that callback and removes the entry, so a second reply with the same
        // id reaches CANNOT_FOUND_CALLBACK and is only logged.
        ResponseCallback callback = mCallbacks.get(message.responseId);
        if (callback != null) {
            // 回调
            callback.onCallback(message.data);
            // 移处该回调处理对象
            mCallbacks.remove(message.responseId);
        } else {
            // 处理异常
            error(message, ErrorCode.CANNOT_FOUND_CALLBACK);
        }
    }

    /**
     * 处理JS发送过来的数据请求
     *
     * @param call 包含了需要处理的全部信息
     */
    private void handle(Message call) {
        // 让监听器进行监听
        mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(ListenerMessageType.CALL_START, call));

        if (call == null) {
            // 处理异常数据
            error(call, ErrorCode.DATA_ERROR);
        } else {
            // 获取对于的业务handler
            BaseJsHandler handler = mHandlers.get(call.handlerName);
            // An unknown name sends JS an error reply with code 1004. A found handler runs on this
            // thread and answers through response whenever it is ready; nothing here waits for it.
            if (handler == null) {
                // 回复JS不存在该Handler，进行异常处理
                error(call, ErrorCode.CANNOT_FOUND_HANDLER);
            } else {
                // 处理信息
                handler.handle(call);
            }
        }
    }

    /**
     * 错误返回给JS层
     *
     * @param call 包含JS的错误信息
     */
    private void responseErrorData(Message call, int errorCode) {
        // 设置code值
        JsonObject responseData = new JsonObject();
        // JS receives a body such as {"code":1004} under the request's callbackId.
        responseData.addProperty("code", errorCode);
        // Going through response means the listener sees both CALL_ERROR and CALL_FINISH for an
        // error that is replied to.
        response(call, responseData);
    }

    /**
     * Posts CALL_ERROR for every code, but only CANNOT_FOUND_HANDLER and CANNOT_HANDLE send a
     * reply to JS; DATA_ERROR and CANNOT_FOUND_CALLBACK are only logged.
     */
    private void error(Message call, int errorCode) {
        // 通知监听器发生错误
        mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(ListenerMessageType.CALL_ERROR, errorCode, 0, call));

        // 不同错误的处理
        if (errorCode == ErrorCode.DATA_ERROR) {
            Logcat.e(TAG, "data is null.");
        } else if (errorCode == ErrorCode.CANNOT_FOUND_HANDLER) {
            // 不存在时，记录日志
            Logcat.e(TAG, "cannot found handler: " + call.handlerName);
            // 返回状态码通知
            responseErrorData(call, errorCode);
        } else if (errorCode == ErrorCode.CANNOT_FOUND_CALLBACK) {
            // 不存在时，记录日志
            Logcat.e(TAG, "cannot found callback handler: " + call.responseId);
        } else if (errorCode == ErrorCode.CANNOT_HANDLE) {
            // 处理结果为空时，记录日志
            Logcat.e(TAG, "handler return null: " + call.handlerName);
            // 返回状态码给JS
            responseErrorData(call, errorCode);
        }
    }

    /**
     * 向JS发送响应数据
     *
     * @param call         JS发送过来的请求
     * @param responseData JS需要的响应数据
     */
    public void response(final Message call, final JsonObject responseData) {
        // A null response becomes CANNOT_HANDLE, so JS receives {"code":1002} rather than no
        // reply.
        if (responseData != null) {
            // The request's callbackId becomes the reply's responseId, which JS uses to match the
            // reply to its request; call itself must be non-null.
            Message response = sendResponseMsg(call.callbackId, responseData);

            // CALL_FINISH is posted even when the call had no callbackId and so nothing was queued
            // for JS.
            Message[] messages = {call, response};
            // 成功
            mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(ListenerMessageType.CALL_FINISH, messages));
        } else {
            // 当前请求未处理，返回错误状态码给JS，让JS进行必要的处理
            error(call, ErrorCode.CANNOT_HANDLE);
        }
    }

    /**
     * Builds a reply tagged with responseId and queues it for JS. With a null id the Message is
     * still returned, for listener events, but never sent.
     */
    private Message sendResponseMsg(String responseId, JsonObject data) {
        Message response = new Message();
        response.responseId = responseId;

        response.data = data;
        if (responseId == null) {
            // 没有回调标识时不需要回复JS
            return response;
        }

        // 将消息添加进队列进行处理
        this.mMsgQueue.add(response);
        // 进行消息请求分发处理通知
        mDispatchListener.needDispatch();

        return response;
    }

    /**
     * native向JS发起调用，执行的数据包含在message中
     *
     * @param handlerName      JS中的Handler名称
     * @param data             需要向JS层传递的数据对象
     * @param responseCallback Native接收JS响应的回调函数
     */
    public void callHandler(String handlerName, JsonObject data, ResponseCallback responseCallback) {
        // 不能两者都为空
        if (data == null && TextUtils.isEmpty(handlerName)) {
            // Example: callHandler(null, null, cb) returns here without registering cb, while
            // callHandler("", data, cb) goes on and sends an empty handlerName.
            return;
        }

        Message message = new Message();
        if (data != null) {
            message.data = data;
        }

        if (responseCallback != null) {
            // The atomic counter yields callbackId_1, callbackId_2 and so on, distinct even when
            // several threads call at once.
            String callbackId = "callbackId_" + mSequence.incrementAndGet();
            // The callback stays here until a JS message with this id as responseId arrives or
            // clear() runs.
            mCallbacks.put(callbackId, responseCallback);

            message.callbackId = callbackId;
        }

        // A null handlerName leaves the field unset, so JS gets a message with only data and
        // possibly a callbackId.
        if (handlerName != null) {
            message.handlerName = handlerName;
        }

        // 插入队列，并通知分发
        mMsgQueue.add(message);
        // needDispatch runs synchronously on the caller's thread; in JsBridge it only posts the
        // actual JS call to the WebView.
        mDispatchListener.needDispatch();
    }

    /**
     * 消息通知给监听的类型值，对应于mMainThreadHandler.handleMessage中对本地监听器的调用
     */
    private interface ListenerMessageType {
        // 开始调用
        int CALL_START = 0;
        // 处理成功的值
        int CALL_FINISH = 1;
        // 调用错误后的回调类型
        int CALL_ERROR = 2;
        // 接收到消息
        int RECEIVE = 3;

        // 处理接收到的消息，根据其返回值决定是否需要回复
        int RESPONSE_RECEIVED_MESSAGE = 4;
    }

    /**
     * 错误编码值
     */
    public interface ErrorCode {
        // 错误数据
        int DATA_ERROR = -1;
        // 找不到JS回调处理
        int CANNOT_FOUND_CALLBACK = -4;
        // 未能处理
        int CANNOT_HANDLE = 1002;
        // 找不到处理的handler
        int CANNOT_FOUND_HANDLER = 1004;

    }


    /**
     * 监听事件
     */
    public interface Listener {

        /**
         * 开始进行JS请求的处理
         *
         * @param call JS请求参数
         */
        void callStart(Message call);

        /**
         * 本地请求处理成功，并给JS发送了结果
         *
         * @param call     JS请求参数
         * @param response 发给JS的结果
         */
        void callFinish(Message call, Message response);

        /**
         * 本地处理JS请求过程中发生错误，给JS进行了错误通知
         *
         * @param call      JS调用本地的请求参数
         * @param errorCode 内部错误状态
         */
        void callError(Message call, int errorCode);

        /**
         * 收到JS消息
         *
         * @param message JS发送过来的消息
         */
        void receive(Message message);

        /**
         * 响应JS消息
         *
         * @param message JS发送过来的消息
         * @return 根据消息内容，返回相关的response数据。
         */
        JsonObject responseReceivedMessage(Message message);
    }

    /**
     * 接口中方法调用时，需要进行分发到JS处理
     */
    public interface NeedDispatchListener {

        /**
         * 进行消息到JS层的分发
         */
        void needDispatch();
    }


}
