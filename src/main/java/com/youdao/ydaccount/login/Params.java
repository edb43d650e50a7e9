/*
 * Supplies login input: subclasses must give the login type, and the defaults are an empty user
 * name, an empty password and a new empty header map.
 */
package com.youdao.ydaccount.login;

import java.util.HashMap;
import java.util.Map;

public abstract class Params {

    public abstract YDLoginManager.LoginType getLoginType();

    public String getUserName() {
        return "";
    }

    public String getPwd() {
        return "";
    }

    public Map<String, String> getAdditionalHeaders() {
        return new HashMap<>();
    }
}
