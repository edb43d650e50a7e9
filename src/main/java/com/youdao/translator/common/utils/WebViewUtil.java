/*
 * Null-tolerant helpers to resume, pause, tear down or blank a WebView. Resume and pause are
 * invoked by reflection, and any Throwable from them is swallowed.
 */
package com.youdao.translator.common.utils;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class WebViewUtil {

    public static void onResume(WebView webview) {
        if (webview == null) {
            return;
        }
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses. When
            // that class does not declare the method, the exception is swallowed and nothing
            // happens.
            Method method = webview.getClass().getDeclaredMethod("onResume");
            method.setAccessible(true);
            method.invoke(webview);
        } catch (Throwable throwable) {
        }
    }

    public static void onPause(WebView webview) {
        if (webview == null) {
            return;
        }
        try {
            Method method = webview.getClass().getDeclaredMethod("onPause");
            method.setAccessible(true);
            method.invoke(webview);
        } catch (Throwable throwable) {
        }
    }

    public static void destroy(WebView webview) {
        if (webview == null) {
            return;
        }
        try {
            // The view is detached from its parent before destroy, and a failure while detaching
            // still lets destroy run.
            ViewParent parent = webview.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webview);
            }
        } catch (Throwable t) {
        }
        webview.destroy();
    }

    public static void loadBlank(WebView webview) {
        if (webview != null) {
            webview.loadUrl("about:blank");
        }
    }

}
