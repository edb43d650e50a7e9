/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served by any package registry. An error of a Weibo sign-in.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
