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
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.common.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.server.PushServer;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceConnectsRegistersAcksAndShowsThePushedPage() throws Exception {
        // the push server stand-in, which the service's host and port settings point at
        int port = PushServer.start();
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
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NetEasePushMessageService_V1.class), service.get().onBind(start));

        // registration as the app's start runs it: the device at the push registry, then at the push server
        PushManager.registerPush(app);
        String regDateKey = Env.agent().version() + "last_reg_push_date";
        waitFor(() -> PreferenceUtils.getInt(regDateKey, 0) != 0);
        assertEquals("registered", Utils.getCurDateByInt(), PreferenceUtils.getInt(regDateKey, 0));
        assertEquals("1", PreferenceUtils.getString("push_mask", ""));
        String reported = manager.getDomain() + "/reportInfo ";
        waitFor(() -> PushServer.received().stream().anyMatch(m -> m.startsWith(reported)));
        assertTrue(PushServer.received().stream().anyMatch(m -> m.startsWith(reported) && m.contains("\"mask\":\"1\"")));

        // the broadcast pushed after registering becomes a notification that opens its page over MainActivity
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() > 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        List<Intent> opened = java.util.Arrays.asList(shadowOf(n.contentIntent).getSavedIntents());
        Intent page = opened.get(opened.size() - 1);
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith("http://www.translator.example/activity/center?id="));

        // the system receiver recorded the last broadcast time, which reconnect data is built from
        SharedPreferences prefs = app.getSharedPreferences("NetEasePushService", 0);
        waitFor(() -> !"0".equals(prefs.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP", "0")));
        assertFalse("0".equals(prefs.getString("LAST_RECEIVED_MESSAGE_TIMESTAMP", "0")));
        // on connecting, the reconnect receiver hands the stored reconnect data to the service
        Intent reconnect = nextStartedService(i -> i.hasExtra("pomelo_reconnect_message"));
        assertNotNull(reconnect);
        assertEquals(manager.getDomain(), reconnect.getStringExtra("pomelo_reconnect_domain"));

        // the heartbeat alarm is set, and an ack handed to the service goes to the push server
        AlarmManager alarms = (AlarmManager) service.get().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        service.get().onStartCommand(new Intent().putExtra("pomelo_ack_domain", manager.getDomain())
                .putExtra("pomelo_ack_message", "[{\"msgId\":\"m9\",\"user\":\"u1\",\"timestamp\":7,\"type\":2}]"), 0, 2);
        String acked = manager.getDomain() + "/ack ";
        waitFor(() -> PushServer.received().stream().anyMatch(m -> m.startsWith(acked)));
        assertTrue(PushServer.received().stream().anyMatch(m -> m.startsWith(acked) && m.contains("m9")));
        service.destroy();
    }

    @Test
    public void privateMessageIsAckedAndBootRestartsTheService() throws Exception {
        // a private (type 2) push is acknowledged through the service
        String msg = "[{\"msgId\":\"m7\",\"user\":\"u1\",\"timestamp\":5,\"type\":2,\"message\":{\"content\":"
                + "\"{\\\"type\\\":\\\"other\\\"}\"}}]";
        app.sendBroadcast(new Intent(PushManager.getDomain() + "_G7").putExtra("message", msg));
        Intent ack = nextStartedService(i -> i.hasExtra("pomelo_ack_message"));
        assertNotNull(ack);
        assertEquals(msg, ack.getStringExtra("pomelo_ack_message"));
        assertEquals(PushManager.getDomain(), ack.getStringExtra("pomelo_ack_domain"));

        systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent restart = nextStartedService(i -> i.getExtras() == null);
        assertNotNull(restart);
        assertEquals("netease.pomelo.push.dl.new.messageservice_V1", restart.getAction());
    }

    /** As the system delivers its broadcasts: to the receivers the manifest registers for them. */
    private void systemBroadcast(Intent intent) {
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        assertFalse(receivers.isEmpty());
        for (BroadcastReceiver receiver : receivers) {
            receiver.onReceive(app, intent);
        }
    }

    private Intent nextStartedService(Predicate<Intent> which) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (which.test(started)) {
                    return started;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void systemAndPackageReceiversKeepTheirRecords() throws Exception {
        // cancel_bindack from the service clears the stored signature of that user
        SharedPreferences prefs = app.getSharedPreferences("NetEasePushService", 0);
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
