/*
 * Wraps one shared OkHttpClient, with timeouts set, behind public request methods. Each method
 * builds a request with the app's user agent and usually the common query info, then picks a
 * Converter. execute enqueues the call; on OkHttp's worker thread it checks the status and
 * converts the body. It then posts the value, or any failure, to the main looper, where the
 * subscriber's onNext or onError runs. The client and the main handler are the only shared state.
 */
package com.youdao.translator.common.http.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.youdao.translator.common.constant.HttpConsts;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.exception.HttpErrorException;
import com.youdao.translator.common.http.HttpRequester;
import com.youdao.translator.common.http.retrofit.entity.HttpResult;
import com.youdao.translator.common.http.retrofit.subscribers.BaseProgressSubscriber;
import com.youdao.translator.common.http.retrofit.subscribers.BaseTranslateSubscriber;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.QuestionnaireInfo;
import com.youdao.translator.data.TranslateAResult;
import com.youdao.translator.listeners.SubscriberOnNextListener;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's HTTP calls on OkHttp's threads and hands each answer to its subscriber on the
 * main thread.
 */
public class HttpManager {

    /** Turns a response body into the value that the subscriber receives. */
    private interface Converter<T> {
        /**
         * Runs on OkHttp's worker thread; any Exception it throws is delivered to the subscriber's
         * onError.
         */
        T convert(Response response) throws Exception;
    }

    /**
     * Created lazily by getInstance.
     */
    private static HttpManager sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Bound to the main looper so subscriber callbacks can touch views.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private HttpManager() {
        // Connect and read share one timeout, in milliseconds.
        mClient.setConnectTimeout(HttpRequester.TIME_OUT_LENGTH, TimeUnit.MILLISECONDS);
        mClient.setReadTimeout(HttpRequester.TIME_OUT_LENGTH, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized so that racing first calls still create only one instance.
     */
    public static synchronized HttpManager getInstance() {
        if (sInstance == null) {
            sInstance = new HttpManager();
        }
        return sInstance;
    }

    /**
     * Shared converter that returns the body as text.
     */
    private static final Converter<String> STRING = new Converter<String>() {
        @Override
        public String convert(Response response) throws IOException {
            return response.body().string();
        }
    };

    /**
     * Asynchronous: returns at once, and each call later ends in one posted onNext or onError; a
     * null subscriber receives nothing.
     */
    private <T> void execute(Request request, final Converter<T> converter,
                             final BaseProgressSubscriber<T> subscriber) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                deliverError(subscriber, e);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status, such as 404, becomes an IOException with the message
                        // "HTTP 404" and takes the error path.
                        throw new IOException("HTTP " + response.code());
                    }
                    // Conversion happens here, off the main thread, so parsing and file writing
                    // never block the UI; only the result crosses to the main looper.
                    final T value = converter.convert(response);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (subscriber != null) {
                                subscriber.onNext(value);
                            }
                        }
                    });
                } catch (Exception e) {
                    deliverError(subscriber, e);
                } finally {
                    try {
                        // The body is closed on the success path and on every failure path.
                        response.body().close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
            }
        });
    }

    private void deliverError(final BaseProgressSubscriber<?> subscriber, final Throwable e) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (subscriber != null) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Every request carries the app's user-agent header.
     */
    private static Request.Builder builder(String url) {
        return new Request.Builder().url(url)
                .header(HttpRequester.HEADER_USER_AGENT, HttpRequester.getAppUserAgentValue());
    }

    private static String commonInfo() {
        return Env.agent().getCommonInfoWithoutAnd();
    }

    /**
     * Wraps the listener without a context, so errors are only printed, never shown to the user.
     */
    private <T> void getUrl(SubscriberOnNextListener<T> listener, String url, Converter<T> converter) {
        execute(builder(url).build(), converter, new BaseProgressSubscriber<T>(listener, null));
    }

    /** Sentence translation with the languages of the current selection. */
    public void requestTranslateA(BaseTranslateSubscriber subscriber, String text, String source) {
        // The language pair is read from the current selection at call time.
        requestTranslateA(subscriber, text, LanguageSelectData.getInstance().getFromLangAbbr(),
                LanguageSelectData.getInstance().getToLangAbbr(), source);
    }

    /**
     * Sentence translation; an answer with a non-zero code reaches the subscriber as an error with
     * the server's message.
     */
    public void requestTranslateA(BaseTranslateSubscriber subscriber, String text, String from, String to,
                                  String source) {
        FormEncodingBuilder form = new FormEncodingBuilder()
                .add("text", text).add("from", from).add("to", to).add("source", source);
        // Sent as a form-encoded POST with text, from, to and source.
        Request request = builder(HttpConsts.TRANSLATE_A_URL + commonInfo()).post(form.build()).build();
        execute(request, new Converter<TranslateAResult>() {
            @Override
            public TranslateAResult convert(Response response) throws Exception {
                TranslateAResult result = HttpRequester.parseTranslateA(response.body().string());
                // An HTTP-successful answer with a non-zero code still counts as an error; the
                // server's message travels inside the HttpErrorException.
                if (result.getCode() != 0) {
                    throw new HttpErrorException(new HttpResult(result.getErrorMsg()));
                }
                return result;
            }
        }, subscriber);
    }

    /** The dictionary answer with the example sentences of a text, as JSON text. */
    public void requestSentenceApi(SubscriberOnNextListener<String> listener, String org) {
        // The text is percent-encoded before the common info is added after '&'.
        getUrl(listener, HttpConsts.SENTENCE_URL + URLEncoder.encode(org) + "&" + commonInfo(), STRING);
    }

    /** Downloads url to dir/fileName; the listener gets the file once it is complete. */
    public void downloadFileWithDynamicUrlAsync(SubscriberOnNextListener<File> listener, String url,
                                                final String dir, final String fileName) {
        getUrl(listener, url, new Converter<File>() {
            @Override
            public File convert(Response response) throws IOException {
                File folder = new File(dir);
                folder.mkdirs();
                // Data goes to fileName plus ".tmp", so a file named fileName only appears once
                // the whole body is written; for example, "app.apk.tmp" is renamed to "app.apk".
                File part = new File(folder, fileName + ".tmp");
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The loop stops when read returns -1 at the end of the stream.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                File file = new File(folder, fileName);
                // A failed rename becomes an IOException and reaches onError, with the .tmp file
                // left behind.
                if (!part.renameTo(file)) {
                    throw new IOException("cannot write " + file);
                }
                return file;
            }
        });
    }

    /**
     * The url is used as given, so the caller builds the whole query.
     */
    public void get(SubscriberOnNextListener<String> listener, String url) {
        getUrl(listener, url, STRING);
    }

    public void getQuestionnaire(SubscriberOnNextListener<QuestionnaireInfo> listener) {
        // The answer text is parsed into a QuestionnaireInfo on the worker thread.
        getUrl(listener, HttpRequester.QUESTIONNAIRE_URL + commonInfo(), new Converter<QuestionnaireInfo>() {
            @Override
            public QuestionnaireInfo convert(Response response) throws IOException {
                return HttpRequester.parseQuestionnaire(response.body().string());
            }
        });
    }

    public void showActivity(SubscriberOnNextListener<String> listener) {
        getUrl(listener, HttpRequester.ACTIVITY_URL + commonInfo(), STRING);
    }

    public void getActivityCenter(SubscriberOnNextListener<String> listener) {
        getUrl(listener, HttpConsts.ACTIVITY_CENTER_URL + commonInfo(), STRING);
    }

    public void fetchLaunchAD(SubscriberOnNextListener<String> listener, String url) {
        getUrl(listener, url, STRING);
    }

    public void registerPush(SubscriberOnNextListener<String> listener, String url) {
        getUrl(listener, url, STRING);
    }

    public void getPushSignature(SubscriberOnNextListener<String> listener) {
        getUrl(listener, HttpConsts.PUSH_SIGNATURE_URL + commonInfo(), STRING);
    }

    /**
     * Takes a ready-made subscriber, so the caller decides whether errors are shown.
     */
    public void getAppUserInfo(BaseProgressSubscriber<String> subscriber) {
        execute(builder(HttpConsts.USER_INFO_URL + commonInfo()).build(), STRING, subscriber);
    }
}
