/*
 * A checked exception that carries an ERROR_CODE and an optional message for the account login
 * flow. Each enum value maps to a string code: server status codes, local network codes, WeChat
 * authorization codes, a profile code and -1 for unknown. That code is returned by toString and
 * getLoginErrorCode. getErrorMessage uses an explicitly set message first and otherwise picks a
 * default text for the code.
 */
package com.youdao.ydaccount.internet;

import android.text.TextUtils;

public class LoginException extends Exception {
    /**
     * toString returns the code, not the constant name, so PASSWORD_ERROR prints as 460.
     */
    public enum ERROR_CODE {
        /*
         * 未知错误
         */
        UNKNOWN("-1"),
        /**
         * 412: 多次登录错误
         */
        MULTIPLE_TIMES_ERROR("412"),
        /**
         * 420: 用户名不存在
         */
        USER_NOT_EXIST("420"),
        /**
         * 422: 用户被锁定
         */
        ACCOUNT_LOCKED("422"),
        /**
         * 460: 用户名或者密码错误
         */
        PASSWORD_ERROR("460"),
        /**
         * 服务器错误
         */
        SERVER_ERROR_1("500"),
        /**
         * 500 and 503 are separate values, but getErrorMessage gives both the same server-error
         * text.
         */
        SERVER_ERROR_2("503"),

        /**
         * 网络错误
         */
        NETWORK_ERROR("1001"),
        // response timeout
        TIMEOUT_ERROR("1002"),

        /**
         * 微信登录错误
         */
        // 微信用户拒绝授权
        WX_AUTH_DENIED("2001"),
        // 微信用户取消登录
        WX_USER_CANCEL("2002"),
        // 微信授权错误
        WX_AUTH_FAILED("40029"),

        /**
         * 获取用户资料错误
         */
        PROFILE_ERROR("1024");

        private String code;

        ERROR_CODE(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    private LoginException.ERROR_CODE errorCode;
    /**
     * Kept apart from Throwable's message: the constructors do not call super with it, so
     * getMessage stays null.
     */
    private String errorMessage;

    /**
     * errorCode must not be null, because getLoginErrorCode calls toString on it and
     * getErrorMessage switches on it; either would throw NullPointerException.
     */
    public LoginException(ERROR_CODE errorCode) {
        this.errorCode = errorCode;
    }

    public LoginException(ERROR_CODE errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public void setErrorCode(ERROR_CODE errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the string code, for example 412 for MULTIPLE_TIMES_ERROR.
     */
    public String getLoginErrorCode() {
        return errorCode.toString();
    }

    public String getErrorMessage() {
        String errorMsg ;
        //优先显示已设置的错误信息
        if (!TextUtils.isEmpty(errorMessage)) {
            // Any non-empty message set through the constructor or the setter replaces the default
            // text for every code.
            errorMsg = errorMessage;
        } else {
            switch (errorCode) {
                case MULTIPLE_TIMES_ERROR:
                    errorMsg = "登录错误超过6次，请稍候";
                    break;
                case USER_NOT_EXIST:
                    errorMsg = "用户名不存在";
                    break;
                case PASSWORD_ERROR:
                    errorMsg = "账号或密码错误";
                    break;
                case ACCOUNT_LOCKED:
                    errorMsg = "账户被锁定";
                    break;
                case SERVER_ERROR_1:
                case SERVER_ERROR_2:
                    errorMsg = "服务器错误";
                    break;
                case NETWORK_ERROR:
                    errorMsg = "网络错误";
                    break;
                case TIMEOUT_ERROR:
                    errorMsg = "连接超时";
                    break;
                case WX_AUTH_DENIED:
                    errorMsg = "微信用户拒绝授权";
                    break;
                case WX_USER_CANCEL:
                    errorMsg = "微信用户取消登录";
                    break;
                case WX_AUTH_FAILED:
                    errorMsg = "微信授权错误";
                    break;
                case PROFILE_ERROR:
                    errorMsg = "用户信息获取错误，请重试";
                    break;
                // Only UNKNOWN reaches this branch, since every other enum value has its own case.
                default:
                    errorMsg = "登录错误";
            }
        }

        return errorMsg;
    }
}
