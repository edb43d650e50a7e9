/*
 * Holds the process-wide Agent. init builds it from the application instance and passes its
 * identity fields to the login manager, and agent() returns it afterwards, or null if init has not
 * run.
 */
package com.youdao.translator.common.env;

import android.content.Context;
import android.util.Log;

import com.youdao.TranslatorApplication;
import com.youdao.ydaccount.login.YDLoginManager;

public class Env {
    /**
     * A null context is only logged, and the login manager still receives it.
     */
    public static void init(Context setContext) {
        if (setContext == null) {
            Log.d("Env", "context is null!");
        }
        AGENT = new Agent(TranslatorApplication.getInstance());

        YDLoginManager.getInstance(setContext).setCommonInfo(
                AGENT.version(), AGENT.keyFrom(), AGENT.model(),
                AGENT.mid(), AGENT.imei(), AGENT.vendor(), AGENT.screen(), AGENT.abtest()
        );
    }

    /** The application, whose context the agent reads. */
    public static Context context() {
        return TranslatorApplication.getInstance();
    }

    public static Agent agent() {
        return AGENT;
    }

    private static Agent AGENT;
}
