/*
 * Connects a WebView to JsBridgeImpl: the constructor enables JavaScript and exposes JsMainHandler
 * to pages under a fixed interface name, and the public methods only delegate to the impl.
 * Native-to-JS traffic is pull-based: when the impl queues a message it calls needDispatch,
 * dispatchRequest posts a javascript: URL to the WebView, and the page's script then calls
 * _fetchQueue to drain the queue as JSON. JS-to-native traffic arrives through _flushMessageQueue
 * as a JSON array of messages, which is parsed and handed to the impl's receive.
 */
package com.youdao.jssdk.jsbridge;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.youdao.jssdk.common.util.Logcat;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.jsbridge.handler.BaseJsHandler;
import com.youdao.jssdk.jsbridge.handler.ResponseCallback;

import java.util.LinkedList;
import java.util.List;

/**
 * JS bridge，用于处理Native和JS之间的桥接
 */
public class JsBridge {

    private static final String TAG = JsBridge.class.getSimpleName();

    // JS级_WebViewJavascriptBridge对象中的主要方法，负责向JS发起通知，从而执行_fetchQueue进行数据接收
    private static final String DISPATCH_JS = "javascript:WebViewJavascriptBridge._androidDispatchRequest()";
    // JS级WebViewJavascriptBridge对象，对外提供了大量接口进行Native交互
    private static final String JS_BRIDGE_SPACENAME = "_WebViewJavascriptBridge_";

    // 外部WebView
    private final WebView mWebView;
    /**
     * Shared by both interface methods, for serialising outgoing batches and parsing incoming
     * ones.
     */
    private final Gson mGson;
    private final JsBridgeImpl mImpl;

    /**
     * 创建 JS bridge
     *
     * @param webView 外部主界面WebView
     */
    public JsBridge(WebView webView) {
        this.mWebView = webView;
        mGson = new Gson();
        // The impl only queues messages; this listener turns each enqueue into a request for the
        // page to fetch them.
        mImpl = new JsBridgeImpl(new JsBridgeImpl.NeedDispatchListener() {
            @Override
            public void needDispatch() {
                dispatchRequest();
            }
        });
        // Runs after mImpl is assigned, since the exposed JsMainHandler calls into it. An
        // interface added with addJavascriptInterface becomes visible to pages loaded afterwards,
        // so create the bridge before loading the page.
        initWebView();
    }

    /**
     * 对JsBridge的状态监听
     *
     * @param listener Native与JS交互桥的状态监听
     */
    public void setJsBridgeListener(JsBridgeImpl.Listener listener) {
        mImpl.setJsBridgeListener(listener);
    }

    /**
     * 增加一个处理JS请求的handler
     *
     * @param name    handler名称
     * @param handler handler对象
     */
    public void addHandler(String name, BaseJsHandler handler) {
        mImpl.addHandler(name, handler);
    }

    /**
     * 移除一个处理JS请求的handler
     *
     * @param name handler名称
     * @return 被移除的handler对象
     */
    public BaseJsHandler removeHandler(String name) {
        return mImpl.removeHandler(name);
    }

    /**
     * 清除桥接中的所有JS请求处理对象
     */
    public void clear() {
        mImpl.clear();
    }

    /**
     * 判断JsBridge是否存在给定名称的handler
     *
     * @param handler handler名称，该名称应该和JS建立时声明的handler名称一致
     * @return true表示存在
     */
    public boolean contains(String handler) {
        return mImpl.contains(handler);
    }

    /**
     * native向JS发起调用，执行的数据包含在message中
     *
     * @param handlerName      JS中的handler名称，该名称应该和JS建立时声明的handler名称一致
     * @param data             需要向JS层传递的数据对象
     * @param responseCallback Native接收JS响应的回调函数
     */
    public void callHandler(String handlerName, JsonObject data, ResponseCallback responseCallback) {
        mImpl.callHandler(handlerName, data, responseCallback);
    }

    /**
     * 向JS发送响应数据
     *
     * @param call         JS发送过来的请求
     * @param responseData JS需要的响应数据
     */
    public void response(final Message call, final JsonObject responseData) {
        mImpl.response(call, responseData);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // With a null WebView the bridge still keeps handlers, but nothing is exposed to JS and
        // dispatchRequest does nothing, so queued messages are never fetched.
        if (mWebView != null) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(new JsMainHandler(), JS_BRIDGE_SPACENAME);
        }
    }

    /**
     * 触发JS层开始获取Native请求至本地并处理
     */
    private void dispatchRequest() {
        if (mWebView != null) {
            // needDispatch may fire on any thread, including the WebView's JavaScript interface
            // thread, while loadUrl must run on the WebView's own thread, so the call is posted.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(DISPATCH_JS);
                }
            });
        }
    }


    /**
     * JS同步请求处理
     */
    private class JsMainHandler {
        /**
         * JS接收数据
         * @return 待发送给JS的消息队列JSON
         */
        @JavascriptInterface
        public String _fetchQueue() {
            // Drains everything queued so far; with nothing queued the result is an empty JSON
            // array.
            List<Message> dataQueue = mImpl.pollDataQueue();
            JsonArray jsonArray = new JsonArray();

            // The LinkedList<Message> type matches the list pollDataQueue builds.
            String resultJson = mGson.toJson(dataQueue, new TypeToken<LinkedList<Message>>() {
            }.getType());
            Logcat.d(TAG, "_fetchQueue : " + jsonArray.toString());
            return resultJson;
        }

        /**
         * JS发送数据到Native
         * @param msgs msgs为js传递给native的内容
         */
        @JavascriptInterface
        public void _flushMessageQueue(String msgs) {
            Logcat.d(TAG, "_flushMessageQueue : " + msgs);
            // WebView calls these interface methods on a background thread, so receive, and every
            // BaseJsHandler.handle it reaches, runs there rather than on the main thread.
            Message[] responseDatas = mGson.fromJson(msgs, Message[].class);

            mImpl.receive(responseDatas);
        }

    }


}
