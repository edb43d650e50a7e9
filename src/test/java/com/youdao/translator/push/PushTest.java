package com.youdao.translator.push;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.netease.pushservice.core.NetEasePushMessageService_V1;
import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.utils.FileUtil;
import com.youdao.translator.activity.WebviewActivity;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.env.PreferenceSetting;
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.common.utils.Utils;
import com.youdao.ydaccount.login.YDUserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.server.PushServer;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push service from registration to acknowledged messages, and the receivers that start, stop
 * and clean up after it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Waits at most 300 rounds of 50 ms, about 15 s, and does not assert; callers check the
     * condition themselves.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceRegistersBindsShowsAndAcksPushes() throws Exception {
        // the push server stand-in, which the service's host and port settings point at
        int port = PushServer.start();
        // commit() writes synchronously, so the host and port are stored before init reads them.
        app.getSharedPreferences("NetEasePushService", 0).edit()
                .putString("NETEASE_POMELO_HOST", InetAddress.getLoopbackAddress().getHostAddress())
                .putInt("NETEASE_POMELO_PORT", port).commit();
        // what PushManager.getPushManager does at start
        ServiceManager manager = ServiceManager.getInstance();
        manager.init(app);
        manager.startService(app);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("netease.pomelo.push.dl.new.messageservice_V1", start.getAction());

        // the system runs the registered service and binds it when it reports the connection
        ServiceController<NetEasePushMessageService_V1> service =
                Robolectric.buildService(NetEasePushMessageService_V1.class, start).create().startCommand(0, 1);
        // Robolectric only delivers a bindService call to a service registered here, so the app
        // binds to the same service object this controller runs.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetEasePushMessageService_V1.class), service.get().onBind(start));

        // registration as the app's start runs it (with a storage card and a signed-in user): the device at
        // the push registry, then at the push server, then the account bound with a fresh signature
        YDUserManager.getInstance(app).update("name", "u42", "p", "s", "l", "NETEASE", null);
        try {
            PushManager.registerPush(app);
            // The key is prefixed with the app version; the stored value must equal today's date
            // as an int.
            String regDateKey = Env.agent().version() + "last_reg_push_date";
            waitFor(() -> PreferenceUtils.getInt(regDateKey, 0) != 0);
            assertEquals("registered", Utils.getCurDateByInt(), PreferenceUtils.getInt(regDateKey, 0));
            assertEquals("1", PreferenceUtils.getString("push_mask", ""));
            // The topic carries a trailing space, so "/reportInfo " matches only that topic and
            // not a longer one that starts the same way.
            assertTrue(sent(manager.getDomain() + "/reportInfo ", "\"mask\":\"1\""));
            assertTrue(sent(manager.getDomain() + "/reg_bind ", "\"user\":\"u42\""));
            assertTrue(PushSignature.getInstance(app).getSignature().length() > 0);
        } finally {
            YDUserManager.getInstance(app).clear();
        }

        // the broadcast pushed after registering becomes a notification that opens its page over MainActivity
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() > 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        List<Intent> opened = java.util.Arrays.asList(shadowOf(n.contentIntent).getSavedIntents());
        // The last saved intent is the page that opens; any earlier ones sit beneath it.
        Intent page = opened.get(opened.size() - 1);
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith("http://www.translator.example/activity/center?id="));

        // the system receiver recorded the last broadcast time, which reconnect data is built from
        SharedPreferences prefs = app.getSharedPreferences("NetEasePushService", 0);
        waitFor(() -> !"0".equals(prefs.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP", "0")));
        // waitFor does not assert, so the timestamp is checked again here.
        assertFalse("0".equals(prefs.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP", "0")));
        // on connecting, the reconnect receiver handed the stored reconnect data to the service
        Intent reconnect = startedService(i -> i.hasExtra("pomelo_reconnect_message"));
        assertEquals(manager.getDomain(), reconnect.getStringExtra("pomelo_reconnect_domain"));

        // the private message pushed to the bound user is acknowledged: the receiver hands it to the
        // service, which acks it at the push server
        Intent ack = startedService(i -> i.hasExtra("pomelo_ack_message"));
        assertEquals(manager.getDomain(), ack.getStringExtra("pomelo_ack_domain"));
        // Robolectric does not route startService to this controller, so the ack intent is handed
        // to the running service directly.
        service.get().onStartCommand(ack, 0, 2);
        assertTrue(sent(manager.getDomain() + "/ack ", "specify-"));

        // the heartbeat alarm is set
        AlarmManager alarms = (AlarmManager) service.get().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        service.destroy();
    }

    /** Whether the push server received a message of this topic that holds the given text. */
    private static boolean sent(String topic, String text) throws InterruptedException {
        waitFor(() -> PushServer.received().stream().anyMatch(m -> m.startsWith(topic) && m.contains(text)));
        return PushServer.received().stream().anyMatch(m -> m.startsWith(topic) && m.contains(text));
    }

    @Test
    public void turningPushOffStopsTheService() {
        // Setting true first makes the write of false a real change; the assertNull shows any stop
        // comes from that write.
        PreferenceSetting.getInstance().putBoolean(PreferenceSetting.PUSH_RECOMMENDATION_KEY, true);
        assertNull(shadowOf(app).getNextStoppedService());
        PreferenceSetting.getInstance().putBoolean(PreferenceSetting.PUSH_RECOMMENDATION_KEY, false);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals("netease.pomelo.push.dl.new.messageservice_V1", stopped.getAction());
    }

    @Test
    public void bootRestartsTheService() throws Exception {
        systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot restart is the start request with no extras, which keeps it apart from the
        // reconnect and ack starts.
        Intent restart = startedService(i -> i.getExtras() == null);
        assertEquals("netease.pomelo.push.dl.new.messageservice_V1", restart.getAction());
    }

    /** As the system delivers its broadcasts: to the receivers the manifest registers for them. */
    private void systemBroadcast(Intent intent) {
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        // Without a registered receiver the loop below would do nothing and the test would check
        // nothing.
        assertFalse(receivers.isEmpty());
        for (BroadcastReceiver receiver : receivers) {
            receiver.onReceive(app, intent);
        }
    }

    /**
     * JUnit creates a new instance for each test, so this record does not carry over between
     * tests.
     */
    private final List<Intent> started = new ArrayList<>();

    /** The first service start request so far that matches. */
    private Intent startedService(Predicate<Intent> which) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(next);
            }
            for (Intent intent : started) {
                if (which.test(intent)) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such service start");
    }

    @Test
    public void systemAndPackageReceiversKeepTheirRecords() throws Exception {
        // cancel_bindack from the service clears the stored signature of that user
        SharedPreferences prefs = app.getSharedPreferences("NetEasePushService", 0);
        // The suffix "d:u" on both keys matches the broadcast's message, which names the user
        // whose records are cleared.
        prefs.edit().putString("com.netase.pomelo.signature_G7d:u", "sig")
                .putString("com.netase.pomelo.timestamp_G7d:u", "9").commit();
        app.sendBroadcast(new Intent(PushManager.getDomain() + "_S7").putExtra("topic", "cancel_bindack")
                .putExtra("message", "d:u"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("com.netase.pomelo.signature_G7d:u"));
        assertFalse(prefs.contains("com.netase.pomelo.timestamp_G7d:u"));

        // a reinstalled app that was registered leaves the uninstall list
        FileUtil.writeProperty("register_domain.dat", "com.example.other", "other.example");
        FileUtil.writeValue("uninstall.dat", "other.example");
        systemBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        assertFalse(FileUtil.dataFileExists("uninstall.dat"));
    }
}
