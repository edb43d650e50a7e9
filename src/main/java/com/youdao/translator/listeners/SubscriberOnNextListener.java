/*
 * Single-method callback that hands a request's result of type T to the caller.
 */
package com.youdao.translator.listeners;

public interface SubscriberOnNextListener<T> {
    void onNext(T t);
}
