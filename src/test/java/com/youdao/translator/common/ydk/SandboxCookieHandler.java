package com.youdao.translator.common.ydk;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.net.CookieHandler;

/**
 * Test set-up: Robolectric keeps the app's statics per sandbox, but the default CookieHandler that
 * TranslatorCookieManager.init sets is one for the whole JVM. Before each test this points it back at
 * the cookie manager of the test's own sandbox (none before its first Application), as in one Android
 * process; else OkHttp would send another sandbox's cookies, without this sandbox's sign-in.
 */
public class SandboxCookieHandler implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // This runs before each test's Application is set up. If the sandbox has no manager yet,
        // setDefault(null) unsets the handler, so no cookies are sent until init sets one.
        CookieHandler.setDefault(TranslatorCookieManager.getInstance());
    }
}
