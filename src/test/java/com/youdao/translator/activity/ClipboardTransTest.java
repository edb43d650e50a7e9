/*
 * Covers the clipboard translation features. These are the watcher service that opens a popup when
 * text is copied, the popup's dictionary and offline translations, the notification button that
 * turns copy-to-translate off, and the quick translate service's notification. Services are
 * started through the app's own static starters, picked out of the application's recorded start
 * and stop queues by nextService, and built with Robolectric controllers. Results that arrive
 * asynchronously are polled by sleeping and idling the main looper until the target text view is
 * non-empty.
 */
package com.youdao.translator.activity;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.tasks.CopyFileTask;
import com.youdao.translator.tasks.UnzipTransDataTask;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.receiver.NotificationControlReceiver;
import com.youdao.translator.service.ClipboardWatcher;
import com.youdao.translator.service.QuickTranslateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTransTest {

    /**
     * JUnit builds a new instance for each test method, so each test reads the application through
     * its own instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The next start (or stop) of a service of this class, passing over other services the app started. */
    private Intent nextService(Class<?> service, boolean stopped) {
        // Each poll uses up one queued intent. Intents for other classes, or with no component,
        // are skipped and lost, and null means the queue ran out without a match.
        Intent intent;
        do {
            intent = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null
                || !service.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    @Test
    public void copiedTextOpensThePopupWithTheLocalDictionaryEntry() throws Exception {
        ClipboardWatcher.startWatch(app);
        Intent start = nextService(ClipboardWatcher.class, false);
        // Creating the service and sending start command id 1 runs the watcher the way the system
        // would after the start request; the notification is then expected to be posted.
        Robolectric.buildService(ClipboardWatcher.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(notifications()).getNotification(ClipboardWatcher.CLIPBOARD_NOTIFY_ID));

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "  hello "));
        // Idling delivers the clip change. The popup intent must carry the text trimmed, so "
        // hello " arrives as "hello".
        shadowOf(Looper.getMainLooper()).idle();
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(ClipboardTransActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("hello", popup.getStringExtra("text"));
        // a cleared clipboard opens nothing
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        ClipboardTransActivity activity = Robolectric.buildActivity(ClipboardTransActivity.class, popup).setup().get();
        TextView dst = (TextView) activity.findViewById(R.id.clips_trans_text_dst);
        // Polls up to 100 times at 50 ms, about five seconds, until the translation fills the
        // view. On timeout the assertion below fails as a mismatch.
        for (int i = 0; i < 100 && dst.length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("int. 喂；你好\nn. 招呼；问候", dst.getText().toString());

        activity.findViewById(R.id.clips_trans_detail).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        // The detail intent is resolved through the package manager rather than by component, so
        // this checks that MainActivity has a matching filter and that the word travels as the
        // query parameter text.
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(more, 0);
        assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);
        assertEquals("hello", more.getData().getQueryParameter("text"));
    }

    @Test
    public void offlineSentenceIsTranslatedByTheInstalledEngine() throws Exception {
        // unpack the shipped data as the start-up tasks do
        new CopyFileTask(app, 1, true).run();
        UnzipTransDataTask unzip = new UnzipTransDataTask(2);
        unzip.setLibDirectory(PathUtils.dataPath());
        unzip.run();
        // With no active network, only the offline path is left for the translation.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LanguageSelectData.setTransLangFrom("英文");
        LanguageSelectData.setTransLangTo("中文");

        Intent popup = new Intent(app, ClipboardTransActivity.class).putExtra("text", "good morning");
        ClipboardTransActivity activity = Robolectric.buildActivity(ClipboardTransActivity.class, popup).setup().get();
        TextView dst = (TextView) activity.findViewById(R.id.clips_trans_text_dst);
        for (int i = 0; i < 100 && dst.length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("早上好", dst.getText().toString());
    }

    @Test
    public void notificationButtonTurnsCopyToTranslateOff() {
        Intent broadcast = new Intent(app, NotificationControlReceiver.class);
        // Checks that the manifest registers the receiver, then calls onReceive directly on a new
        // instance.
        assertFalse("registered", app.getPackageManager().queryBroadcastReceivers(broadcast, 0).isEmpty());
        PreferenceSetting.getInstance().putBoolean("clipboard_word_query", true);

        // Receiving the broadcast turns the preference off, shows the toast and sends the watcher
        // a start request whose action is STOP.
        new NotificationControlReceiver().onReceive(app, broadcast);
        assertEquals("复制查词已关闭", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceSetting.getInstance().getBoolean("clipboard_word_query"));
        Intent stop = nextService(ClipboardWatcher.class, false);
        assertEquals("STOP", stop.getAction());
    }

    @Test
    public void quickWordQueryKeepsItsNotificationWhileOn() {
        QuickTranslateService.startService(app);
        Intent start = nextService(QuickTranslateService.class, false);
        org.robolectric.android.controller.ServiceController<QuickTranslateService> service =
                Robolectric.buildService(QuickTranslateService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(notifications()).getNotification(QuickTranslateService.QUICK_TRANSLATE_NOTIFY_ID));

        // stopService only records the stop in the stopped queue and does not destroy the built
        // controller, so destroy is called by hand before the notification is expected to be gone.
        QuickTranslateService.stopService(app);
        assertNotNull(nextService(QuickTranslateService.class, true));
        service.destroy();
        assertNull(shadowOf(notifications()).getNotification(QuickTranslateService.QUICK_TRANSLATE_NOTIFY_ID));
    }
}
