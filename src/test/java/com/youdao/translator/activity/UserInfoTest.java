/*
 * Signs a user in through the login library's SSO call against the stub server, fills the user
 * profile, then opens UserInfoActivity. It checks that the nickname is shown and that the logout
 * button clears the login and the nickname and finishes the screen with RESULT_OK. The login call
 * reports back through a listener, so the test waits for either outcome before going on.
 */
package com.youdao.translator.activity;

import android.app.Activity;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.data.login.LoginUserInfo;
import com.youdao.ydaccount.internet.LoginException;
import com.youdao.ydaccount.internet.LoginLoader;
import com.youdao.ydaccount.login.YDLoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void showsTheUserAndSignsOut() throws Exception {
        StubServer.start();
        // An AtomicBoolean lets the listener, which may run on another thread, signal the waiting
        // test thread.
        final AtomicBoolean done = new AtomicBoolean();
        LoginLoader.getSSOLoginInfo(RuntimeEnvironment.getApplication(), "tsina", "token", "reader3",
                new YDLoginManager.NetworkListener<String>() {
                    public void onSuccess(String response) {
                        // Both success and error end the wait; the isLogin assertion below is what
                        // shows the login worked.
                        done.set(true);
                    }

                    public void onError(LoginException e) {
                        done.set(true);
                    }
                });
        LoginTest.waitFor(done::get);
        // The profile is set directly from JSON so the expected nickname, "Reader", is known.
        LoginUserInfo.getInstance().update("{\"id\":\"reader3@tsina\",\"nickname\":\"Reader\"}");
        assertTrue(YDLoginManager.getInstance(RuntimeEnvironment.getApplication()).isLogin());

        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("Reader", ((TextView) activity.findViewById(R.id.tv_user_nickname)).getText().toString());
        activity.findViewById(R.id.btn_logout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(YDLoginManager.getInstance(activity).isLogin());
        // Logout also clears the shared LoginUserInfo, so the nickname reads as null afterwards.
        assertNull(LoginUserInfo.getInstance().getNickname());
    }
}
