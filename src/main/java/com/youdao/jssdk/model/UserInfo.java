/*
 * User state for the page, filled through setters. Code 1000 and errMsg "OK" are preset and never
 * changed here, and unset strings stay null.
 */
package com.youdao.jssdk.model;

public class UserInfo {
    private int code = 1000;
    private String errMsg = "OK";
    /**
     * Stays false until setLogin runs.
     */
    private boolean login;
    private String userName;
    private String userAvatar;
    private String userId;
    private String type;

    public void setLogin(boolean login) {
        this.login = login;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
