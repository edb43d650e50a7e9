/*
 * Runs a background Android service that keeps one MQTT connection to a push relay and shares it
 * among apps. Apps call the binder to register, bind accounts and send messages, and they get
 * replies and pushed messages back as permission-guarded broadcasts. Control comes in three ways:
 * through the binder, through start intents whose extras carry alarm ticks and ack or reconnect
 * data from apps, and through the MQTT callbacks connectionLost and publishArrived. Heartbeat,
 * heartbeat-timeout and reconnect run on one-shot AlarmManager intents that come back to this
 * service, so their progress lives in fields between calls. Each domain's state sits in the static
 * serviceMap, and its last-received times and user signatures sit in reconnectMap, which is
 * replayed to the server as reconnect2 after each connect. start must run before the client is
 * used, because it waits for any pending host lookup and rebuilds the client.
 */
package com.netease.pushservice.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;
import com.netease.pushservice.utils.DeviceInfo;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the MQTT simple handler in init, so the client library calls connectionLost and
 * publishArrived on this instance; these callbacks share instance fields with the binder and the
 * start-intent handling.
 */
public class NetEasePushMessageService_V1 extends Service implements
        MqttSimpleCallback {

    private static final String LOGTAG = LogUtil
            .makeLogTag(NetEasePushMessageService_V1.class);

    /**
     * The single MQTT client. init builds it and leaves it null when creation fails, and
     * disconnectFromBroker nulls it. send, tryToConnect, sendHeartBeat and start tear the service
     * down when they find it null.
     */
    private IMqttClient client;
    /**
     * MQTT client id, built once by generateClientId from the current time and the device's
     * android_id and cut to 22 characters.
     */
    private String clientId;
    private NetworkConnectionIntentReceiver netReceiver;
    private ServiceStartReceiver startReceiver;
    /**
     * Partial wake lock held around network work. It is null whenever no lock is held, and
     * acquireWakeLock checks this to avoid taking a second one.
     */
    private PowerManager.WakeLock wakeLock = null;

    private SharedPreferences sharedPrefs;
    private String sdkVersion;
    private String sdkKey;
    private String uuid;
    private String host;
    private int port;
    /**
     * Pending background lookup of the relay address, started in onCreate only while host is the
     * default. start waits on it, clears it and rebuilds the client with its answer.
     */
    private FutureTask<String> hostLookup;

    /**
     * Reconnect attempts since the last successful connect. It goes up by one when a reconnect
     * alarm arrives, tryToConnect resets it to zero, and tryToReconnect reads it to pick the wait.
     */
    private int retry;
    /**
     * Heartbeats sent at the current interval. sendHeartBeat doubles the interval once this
     * reaches 5, and doConnectionLostWork resets it to zero.
     */
    private int heartbeat_times;

    /**
     * Major Android version taken from the first character of the release string, or 5 when
     * parsing fails. Below 4 the service starts itself in onCreate and ignores start intents that
     * carry none of the handled extras.
     */
    private int android_version;

    /**
     * Domain states numbered 0 to 3 in ascending order, so register can accept the range CONNECTED
     * to REGISTER_FAILED with two comparisons.
     */
    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = DISCONNECTED + 1;
    private static final int REGISTER_FAILED = CONNECTED + 1;
    private static final int REGISTERED = REGISTER_FAILED + 1;
    /**
     * Static map from domain to one of the states above, shared by every instance in the process.
     * getStatus fills it lazily, a registerack sets REGISTERED or REGISTER_FAILED, and
     * doConnectionLostWork clears it.
     */
    private static Hashtable<String, Integer> serviceMap = new Hashtable<String, Integer>();
    /** Held by the apps that share the push service: a signature permission that their manifests declare. */
    private static final String MESSAGE_PERMISSION = "com.netease.pushservice.permission.RECEIVE_MESSAGE";

    /**
     * Heartbeat period in milliseconds. It is static so the network receiver can set it: 120000 on
     * Wi-Fi and 60000 otherwise. sendHeartBeat doubles it up to 600000, and a lost connection
     * resets it to 60000.
     */
    private static long heart_beat_interval = 60000;

    /**
     * Recently received messages, used to drop duplicates. addReceivedMessageToStore removes the
     * head once the queue holds more than 100 entries.
     */
    private ConcurrentLinkedQueue<Message> messageQueue = new ConcurrentLinkedQueue<Message>();
    /**
     * Per-domain ReconnectData: last broadcast and attachment times, plus each user's last specify
     * time and signature. Entries are created on first write, and the whole map is sent to the
     * server as reconnect2 after each connect.
     */
    private Map<String, ReconnectData> reconnectMap = null;
    /**
     * Domains read from uninstall.dat on connect and reported by sendUninstallMessage, which then
     * sets this back to null.
     */
    private Set<String> uninstallSet;

    /**
     * Domains allowed to receive specify messages. bindAccount and the domains field of a
     * reconnect2_ack add to it, and it is set to null at the start of each connect attempt.
     */
    private List<String> availableDomains = null;
    /**
     * When true, specify messages are accepted for any domain. tryToConnect sets it false;
     * replaying a stored reconnect map or the third refusal sets it true.
     */
    private boolean canReceiveMessage;
    private int refuseTimes;
    /**
     * Set by prepareStart and cleared by disconnectFromBroker. On versions below 4, onCreate calls
     * prepareStart itself only while this is false.
     */
    private boolean isPrepared;
    /**
     * True once connect has been started for this instance. It blocks a second first-time connect,
     * and it lets pomelo_has_service shut down only an instance that has not started.
     */
    private boolean isStarted;
    /**
     * Guards reconnect scheduling. It is set true before a reconnect alarm or a network-triggered
     * connect is scheduled, and a successful connect or doConnectionLostWork clears it. This way
     * repeated loss signals schedule one attempt.
     */
    private boolean isReconnected;
    /**
     * Set by ServiceStartReceiver after it stops this instance. The next start intent without
     * handled extras rebuilds state through onCreate and connects again.
     */
    private boolean isStopped;
    /**
     * Delay in milliseconds for the next reconnect alarm, chosen by tryToReconnect.
     */
    private int waitTime;
    private long lastReceivedBroadcastTime;
    private long lastReceivedAttachmentTime;
    private long lastReceivedSpecifyTime;

    /**
     * Users of the notes.example domain that had a non-empty signature in the replayed reconnect
     * data. A reconnect2_ack reports only failures among these users and then empties the list.
     */
    private List<String> reconnectUsers = new ArrayList<String>();
    /**
     * Relay IP addresses taken from local_ip.dat or from the lookup response. checkDomain compares
     * resolved addresses against them, and HttpGetResult picks one at random.
     */
    private String[] storeIPs;

    /**
     * Binder handed to bound apps. Each request first checks the domain's state through getStatus.
     * When the domain is disconnected, the request is answered at once with a local ack broadcast
     * carrying its msgId and code 530, and nothing is published. Otherwise the payload is built
     * with Utils.transformJSONData and published on the domain topic.
     */
    private IMessageService.Stub mBinder = new IMessageService.Stub() {

        @Override
        public void register(String msgId, String domain, String appKey,
                String productVersion, Map params) throws RemoteException {
            LogUtil.d(LOGTAG, "register()...");
            // Only CONNECTED (1) and REGISTER_FAILED (2) publish, so a failed registration can be
            // tried again. DISCONNECTED (0) answers 530 and REGISTERED (3) answers 440, both
            // through the registerack broadcast that a server reply would also use.
            Integer status = getStatus(domain);
            if (status >= CONNECTED && status <= REGISTER_FAILED) {
                String data = Utils.transformJSONData(MessageType.register,
                        params, null, uuid, Build.MODEL, Build.VERSION.RELEASE,
                        sdkVersion, productVersion, appKey, msgId);
                send(MessageType.register, domain, data);
                LogUtil.i(LOGTAG, "send register message, domain is " + domain);
            } else {
                JSONObject jo = new JSONObject();
                if (status == DISCONNECTED) {
                    LogUtil.i(LOGTAG, "service is not connected.");
                    try {
                        jo.put("msgId", msgId);
                        jo.put("code", 530);
                    } catch (JSONException e) {
                        LogUtil.e(LOGTAG,
                                "send register request put json error");
                    }

                } else {
                    try {
                        jo.put("msgId", msgId);
                        jo.put("code", 440);
                    } catch (JSONException e) {
                        LogUtil.e(LOGTAG,
                                "send register request put json error");
                    }
                    LogUtil.i(LOGTAG, domain + " has registered before.");
                }
                // The topic is built as domain/registerack, the same two-part form publishArrived
                // splits incoming acks into, so apps see local and server answers on one path.
                NetEasePushMessageService_V1.this.broadcastReceivedMessage(
                        MessageType.registerack, domain, domain + "/"
                                + MessageType.registerack, jo.toString());

            }
        }

        @Override
        public boolean isRegistered(String domain) throws RemoteException {
            LogUtil.d(LOGTAG, "isRegistered()...");
            boolean result;
            // Reads serviceMap directly instead of calling getStatus, so an unknown domain counts
            // as not registered and no entry is added for it.
            Integer status = serviceMap.get(domain);
            if (status != null && status == REGISTERED) {
                LogUtil.i(LOGTAG, domain + " is registered before.");
                result = true;
            } else {
                LogUtil.i(LOGTAG, domain + " is not registered before.");
                result = false;
            }
            return result;
        }

        @Override
        public void bindAccount(String msgId, String account, String domain,
                String productKey, String productVersion, String signature,
                String nonce, String expireTime, boolean isLogined, Map params)
                throws RemoteException {
            LogUtil.d(LOGTAG, "bindAccount()...");
            if (NetEasePushMessageService_V1.this.getStatus(domain) == DISCONNECTED) {
                LogUtil.i(LOGTAG, "service is not connected.");
                JSONObject jo = new JSONObject();
                try {
                    jo.put("msgId", msgId);
                    jo.put("code", 530);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG,
                            "send bind account request put json error");
                }
                NetEasePushMessageService_V1.this.broadcastReceivedMessage(
                        MessageType.bindack, domain, domain + "/"
                                + MessageType.bindack, jo.toString());
            } else {
                // Last specify time stored for this account in the reconnect map, or "0" when the
                // domain or account is unknown. It goes to the server with the bind request.
                String lastReceivedTime = "0";
                if (reconnectMap != null && reconnectMap.containsKey(domain)) {
                    Map<String, String> users = reconnectMap.get(domain)
                            .getUsers();
                    if (users != null && users.containsKey(account)) {
                        lastReceivedTime = users.get(account);
                    }
                }
                // Binding adds the domain to the verified list, so specify messages for it pass
                // the check in publishArrived.
                if (availableDomains == null) {
                    availableDomains = new ArrayList();
                }
                availableDomains.add(domain);
                // Records the account with its signature, and gives a new account a last time of
                // "0", before the request is sent. A reconnect after this point already includes
                // the account.
                setReconnectData(domain, MessageType.bind, account, signature);
                // A registered domain sends the shorter reg_bind request. An unregistered one
                // sends bind, which also carries the device model, release, SDK version and
                // product version that register sends.
                if (isRegistered(domain)) {
                    LogUtil.i(LOGTAG, domain
                            + " is registered and is binding account: "
                            + account);
                    // isLogined is sent as the string "yes" or "no".
                    String data = Utils.transformJSONData(
                            MessageType.reg_bind, params, null,
                            (isLogined == true) ? "yes" : "no", account, uuid,
                            lastReceivedTime, msgId, signature, productKey, nonce,
                            expireTime);
                    send(MessageType.reg_bind, domain, data);
                    LogUtil.i(LOGTAG, "send a reg_bind message and domain is "
                            + domain + " account is " + account);
                } else {
                    LogUtil.i(LOGTAG, domain
                            + " is unregister and is binding account: "
                            + account);
                    String data = Utils.transformJSONData(MessageType.bind,
                            params, null, uuid, Build.MODEL,
                            Build.VERSION.RELEASE, sdkVersion, productVersion,
                            productKey, msgId, account, lastReceivedTime, signature,
                            nonce, expireTime);

                    send(MessageType.bind, domain, data);
                    LogUtil.i(LOGTAG, "send a bind message and domain is "
                            + domain + " account is " + account);

                }
            }
        }

        @Override
        public void cancelBind(String msgId, String domain, String account)
                throws RemoteException {
            LogUtil.d(LOGTAG, "cancelBind()...");
            if (NetEasePushMessageService_V1.this.getStatus(domain) == DISCONNECTED) {
                LogUtil.i(LOGTAG, "service is not connected.");
                JSONObject jo = new JSONObject();
                try {
                    jo.put("msgId", msgId);
                    jo.put("code", 530);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG,
                            "send cancel bind request put json error");
                }
                NetEasePushMessageService_V1.this.broadcastReceivedMessage(
                        MessageType.cancel_bindack, domain, domain + "/"
                                + MessageType.cancel_bindack, jo.toString());
            } else {
                // The account leaves the reconnect data only when the server's successful
                // cancel_bindack reaches publishArrived; this method just sends the request.
                String data = Utils.transformJSONData(MessageType.cancel_bind,
                        null, null, account, msgId, uuid);
                send(MessageType.cancel_bind, domain, data.toString());
                LogUtil.i(LOGTAG, "send a cancel_bind message and domain is "
                        + domain + " account is " + account);
            }
        }

        @Override
        public void sendMessage(String msgId, String domain, Map params)
                throws RemoteException {
            LogUtil.d(LOGTAG, "sendMessage()...");
            if (NetEasePushMessageService_V1.this.getStatus(domain) == DISCONNECTED) {
                LogUtil.i(LOGTAG, "service is not connected.");
                JSONObject jo = new JSONObject();
                try {
                    jo.put("msgId", msgId);
                    jo.put("code", 530);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG, "send ordinary request put json error");
                }
                NetEasePushMessageService_V1.this.broadcastReceivedMessage(
                        MessageType.ordinaryack, domain, domain + "/"
                                + MessageType.ordinaryack, jo.toString());
            } else {
                String data = Utils.transformJSONData(MessageType.ordinary,
                        params, null, msgId, domain, uuid);
                send(MessageType.ordinary, domain, data.toString());
                LogUtil.i(LOGTAG,
                        "send an ordinary message and domain is " + domain);
            }
        }

        @Override
        public void reportInfo(String msgId, String domain, Map params)
                throws RemoteException {
            LogUtil.d(LOGTAG, "reportInfo()...");
            if (NetEasePushMessageService_V1.this.getStatus(domain) == DISCONNECTED) {
                LogUtil.i(LOGTAG, "service is not connected.");
                JSONObject jo = new JSONObject();
                try {
                    jo.put("msgId", msgId);
                    jo.put("code", 530);
                } catch (JSONException e) {
                    LogUtil.e(LOGTAG,
                            "send report info request put json error");
                }
                NetEasePushMessageService_V1.this.broadcastReceivedMessage(
                        MessageType.reportInfoack, domain, domain + "/"
                                + MessageType.reportInfoack, jo.toString());
            } else {
                String data = Utils.transformJSONData(MessageType.reportInfo,
                        params, null, msgId, domain, uuid);
                send(MessageType.reportInfo, domain, data.toString());
                LogUtil.i(LOGTAG,
                        "send an report information message and domain is "
                                + domain);
            }
        }

        @Override
        public boolean isConnected() throws RemoteException {
            LogUtil.d(LOGTAG, "isConnected()...");
            // Same test as the service's own isConnected: a client exists and reports itself
            // connected.
            if ((client != null) && (client.isConnected())) {
                return true;
            } else {
                return false;
            }
        }
    };

    @Override
    public void onCreate() {
        // Connection settings come from the private preference file, with defaults for missing
        // keys. sdkKey falls back to "error" and is sent in the verify data of each connect.
        sharedPrefs = getSharedPreferences("NetEasePushService",
                MODE_PRIVATE);

        host = sharedPrefs
                .getString("NETEASE_POMELO_HOST", "relay.example");
        port = sharedPrefs.getInt("NETEASE_POMELO_PORT", 6002);
        sdkVersion = sharedPrefs.getString("NETEASE_SDK_VERSION", "0.1.0");
        sdkKey = sharedPrefs.getString("NETEASE_SDK_KEY", "error");

        // Order matters here. saveLocalIP fills storeIPs before the lookup thread's checkDomain
        // reads them, and clientId and uuid must exist before any connect.
        saveLocalIP();
        generateClientId();
        uuid = Utils.generateUUID(this);
        // Only the default host gets a lookup. Its result is applied in start; in the meantime
        // init below builds a client for the default host.
        if (host.equals("relay.example")) {
            Callable callable = new HttpGetResult();
            hostLookup = new FutureTask<String>(callable);
            new Thread(hostLookup).start();
        }

        init(host, port);
        try {
            // Only the first character is parsed, so "4.4.2" gives 4. A parse failure counts as
            // version 5.
            android_version = Integer.parseInt(Build.VERSION.RELEASE
                    .substring(0, 1));
        } catch (Exception ex) {
            android_version = 5;
        }

        // On versions below 4 the service connects from onCreate using the plain service intent.
        // Later start intents are handled only when they carry one of the listed extras.
        if ((android_version < 4) && (!isPrepared))
            prepareStart(null, 1);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtil.d(LOGTAG, "onStart()...");
        // Older entry point with the same filter as onStartCommand. From version 4 every intent
        // goes to prepareStart; below 4, only intents carrying an uninstall, ack, reconnect,
        // cancel-bind or alarm extra do.
        if ((android_version >= 4)
                || ((intent != null)
                        && ((intent.hasExtra("pomelo_uninstall"))
                                || (intent.hasExtra("pomelo_ack_message"))
                                || (intent.hasExtra("pomelo_reconnect_message"))
                                || (intent
                                        .hasExtra("com.netease.pomelo.cancle_bind_G7"))
                                || (intent
                                        .hasExtra("com.netease.pomelo.heartbeat_G7"))
                                || (intent
                                        .hasExtra("com.netease.pomelo.heartbeat.timeout_G7")) || (intent
                                .hasExtra("com.netease.pomelo.reconnect_G7")))))
            prepareStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(LOGTAG, "onStartCommand()...");
        if ((android_version >= 4)
                || ((intent != null)
                        && ((intent.hasExtra("pomelo_uninstall"))
                                || (intent.hasExtra("pomelo_ack_message"))
                                || (intent.hasExtra("pomelo_reconnect_message"))
                                || (intent
                                        .hasExtra("com.netease.pomelo.cancle_bind_G7"))
                                || (intent
                                        .hasExtra("com.netease.pomelo.heartbeat_G7"))
                                || (intent
                                        .hasExtra("com.netease.pomelo.heartbeat.timeout_G7")) || (intent
                                .hasExtra("com.netease.pomelo.reconnect_G7"))))) {

            // Exceptions from prepareStart are swallowed. START_STICKY asks the system to restart
            // the service after it is killed, and the restart may pass a null intent, which
            // prepareStart replaces.
            try {
                prepareStart(intent, startId);
            } catch (Exception e) {
            }
        }
        return START_STICKY;
    }

    /**
     * Dispatches one start intent. After the uninstall check, at most one branch of the chain
     * runs: an app's ack, replayed reconnect data, a cancel-bind, the heartbeat alarm, the
     * heartbeat-timeout alarm, the reconnect alarm, a restart after ServiceStartReceiver stopped
     * the service, or the first connect.
     */
    private void prepareStart(Intent intent, int startId) {
        LogUtil.d(LOGTAG, "prepareStart()...");
        this.isPrepared = true;
        if (intent == null) {
            // A null intent, as passed by onCreate or a sticky restart, becomes the plain service
            // intent with no extras, which reaches only the last two branches.
            intent = NetEasePushMessageService_V1.getIntent();
        }
        // Listens for the startservice_G7 broadcast that start sends. Each instance with this
        // receiver, this one included, checks for a larger-version service whenever any instance
        // starts.
        if (startReceiver == null) {
            LogUtil.i(LOGTAG, "register start service listener.");
            startReceiver = new ServiceStartReceiver();
            registerReceiver(startReceiver, new IntentFilter(
                    "com.netease.pomelo.startservice_G7"));
        }
        if (intent.hasExtra("logLevel")) {
            LogUtil.setLevel(intent.getIntExtra("logLevel", 3));
        }

        // An intent with pomelo_has_service shuts down an instance that has not started
        // connecting. A started instance ignores the flag and goes on to the branches below.
        if ((intent.hasExtra("pomelo_has_service")) && (!this.isStarted)) {
            LogUtil.d(LOGTAG,
                    "device has another larger version service, no need this service");
            onDestroy();
            stopSelf();
        } else {
            // Uninstall is handled in addition to whichever branch follows. The domain leaves the
            // reconnect map and is written to uninstall.dat, which tryToConnect reports and a
            // server uninstallack deletes.
            if (intent.hasExtra("pomelo_uninstall")) {
                LogUtil.d(LOGTAG, "receive uninstall message");
                String domain = intent.getStringExtra("pomelo_uninstall");
                setReconnectData(domain, MessageType.uninstall, null, null);
                FileUtil.writeValue("uninstall.dat", domain);
            }
            if ((intent.hasExtra("pomelo_ack_domain"))
                    && (intent.hasExtra("pomelo_ack_message"))) {
                LogUtil.d(LOGTAG, "receive ack message extra");
                String domain = intent.getStringExtra("pomelo_ack_domain");
                String message = intent.getStringExtra("pomelo_ack_message");
                ackMessage(domain, message);
            } else if ((intent.hasExtra("pomelo_reconnect_message"))
                    && (intent.hasExtra("pomelo_reconnect_domain"))) {
                LogUtil.d(LOGTAG, "receive reconnect message");
                // The app's saved reconnect data for one domain is merged into reconnectMap and
                // also published unchanged as a reconnect2 system message.
                transformDataToReconnectMap(
                        intent.getStringExtra("pomelo_reconnect_domain"),
                        intent.getStringExtra("pomelo_reconnect_message"));
                send(MessageType.reconnect2, null,
                        intent.getStringExtra("pomelo_reconnect_message"));
            } else if (intent.hasExtra("com.netease.pomelo.cancle_bind_G7")) {
                LogUtil.d(LOGTAG, "receive cancel bind message");
                String info = intent.getStringExtra("com.netease.pomelo.cancle_bind_G7");
                // The info has the form domain:account. The account's stored signature is set to
                // empty, while its stored time is kept, because bind only writes "0" for accounts
                // not yet known.
                if (info.contains(":")){
                    String[] infoLine = info.split(":");
                    if (infoLine.length >= 2) {
                        setReconnectData(info.split(":")[0], MessageType.bind, info.split(":")[1], "");
                    }
                }
            } else if (intent.hasExtra("com.netease.pomelo.heartbeat_G7")) {
                LogUtil.d(LOGTAG, "Heartbeat receiver is running...");
                // The heartbeat alarm is one-shot, so sendHeartBeat, run here on its own thread,
                // schedules the next one.
                new Thread(new Runnable() {
                    public void run() {
                        NetEasePushMessageService_V1.this.sendHeartBeat();
                    }
                }).start();
            } else if (intent.hasExtra("com.netease.pomelo.heartbeat.timeout_G7")) {
                LogUtil.d(LOGTAG, "Heartbeat timeout task is running...");
                // No pong cancelled the timeout alarm within 20000 ms. The connection is torn down
                // on a separate thread, and one reconnect alarm is scheduled unless one is already
                // pending.
                new Thread(new Runnable() {
                    public void run() {
                        NetEasePushMessageService_V1.this.doConnectionLostWork();
                    }
                }).start();

                if (!this.isReconnected) {
                    LogUtil.d(LOGTAG,
                            "heart beat is timeout and try to reconnect");
                    this.isReconnected = true;
                    tryToReconnect();
                }
            } else if (intent.hasExtra("com.netease.pomelo.reconnect_G7")) {
                LogUtil.d(LOGTAG, "Reconnect time receiver is running...");
                // Each reconnect alarm counts as a retry before the attempt is made, so a failure
                // inside tryToConnect schedules the next alarm with the larger wait.
                this.retry += 1;

                if (!isConnected()) {
                    new Thread(new Runnable() {
                        public void run() {
                            LogUtil.i(LOGTAG, "try to connect.");
                            NetEasePushMessageService_V1.this.tryToConnect();
                        }
                    }).start();
                }
            } else if (isStopped) {
                isStopped = false;
                this.isStarted = true;
                onCreate();
                connect(intent, startId);
            } else if (!this.isStarted) {
                if (Utils.getServiceVersion(this) <= 1) {
                    connect(intent, startId);
                    this.isStarted = true;
                }
            }
        }
    }

    /**
     * Returns the domain's state and adds the domain to serviceMap if it is absent. A stored
     * DISCONNECTED is raised to CONNECTED when the client is connected; the other stored states
     * are returned as they are. Example: an unknown domain with a connected client gives 1, and 1
     * is stored.
     */
    private Integer getStatus(String domain) {
        LogUtil.d(LOGTAG, "getStatus()...");
        Integer status = DISCONNECTED;

        if (serviceMap.containsKey(domain)) {
            status = serviceMap.get(domain);
            if ((status == DISCONNECTED) && (isConnected())) {
                status = CONNECTED;

                serviceMap.put(domain, status);
            }
        } else {
            if (isConnected()) {
                status = CONNECTED;
            }

            serviceMap.put(domain, status);
        }
        return status;
    }

    /**
     * Plain intent with the service's action and no extras. setAlarm and cancelAlarm build their
     * intents with the same action.
     */
    public static Intent getIntent() {
        LogUtil.d(LOGTAG, "getIntent()...");
        return new Intent("netease.pomelo.push.dl.new.messageservice_V1");
    }

    @Override
    public void connectionLost() throws Exception {
        LogUtil.d(LOGTAG, "connectionLost()...");
        if (!isNetworkOpened()) {
            LogUtil.i(LOGTAG,
                    "network is not available now, service will wait.");
            broadcastSystemInfo(MessageType.service_disconnect, 500);
        } else {
            if (!isConnected()) {
                doConnectionLostWork();

                broadcastSystemInfo(MessageType.service_disconnect, 510);

                if (!this.isReconnected) {
                    LogUtil.d(LOGTAG, "connection is lost and try to reconnect");
                    this.isReconnected = true;
                    tryToReconnect();
                }
            }
        }
    }

    @Override
    public void publishArrived(String topic, byte[] payloadbytes, int qos,
            boolean retained) {
        LogUtil.d(LOGTAG, "publishArrived()...");
        // The payload is decoded with the platform default charset.
        String messageBody = new String(payloadbytes);
        LogUtil.d(LOGTAG, "topic : " + topic + " message: " + messageBody);

        // Topics without a slash are system replies named only by their type. MessageType.valueOf
        // throws IllegalArgumentException for an unknown name, and known types not listed in this
        // switch are ignored.
        if (!topic.contains("/")) {
            MessageType kind = MessageType.valueOf(topic);

            switch (kind) {
            case uninstallack:
                LogUtil.d(LOGTAG, "it is a uninstallack message.");
                FileUtil.deleteFile("uninstall.dat");
                break;
            case reconnect2_ack:
                // Domains the server confirms are added to availableDomains first, so their
                // specify messages pass the later check.
                getDomains(messageBody);
                // With code 400 the users field lists domain:user pairs. Each listed user is
                // dropped from the reconnect data and announced with a cancel_bindack broadcast,
                // the same steps a successful cancel reply takes.
                if (isSuccess(messageBody, 400)) {
                    String failedUsers = "";
                    Map<String, List<String>> users = getFailedUsers(messageBody);
                    for (Iterator i = users.keySet().iterator(); i.hasNext();) {
                        String domain = (String) i.next();
                        if (!users.containsKey(domain)) {
                            continue;
                        } else {
                            // For notes.example, only users that were replayed with a signature
                            // (reconnectUsers) are collected. They are joined by ";" and sent once
                            // as a failedUsers broadcast, and reconnectUsers is emptied
                            // afterwards.
                            if (domain.equals("notes.example")) {
                                List<String> list = users.get(domain);
                                for (int j = 0; j < list.size(); j++) {
                                    if (reconnectUsers.contains(list.get(j))) {
                                        failedUsers = failedUsers
                                                + list.get(j);
                                        if (j != list.size() - 1) {
                                            failedUsers = failedUsers + ";";
                                        }
                                    }
                                }
                                reconnectUsers.clear();
                            }
                            for (String user : users.get(domain)) {
                                setReconnectData(domain,
                                        MessageType.cancel_bindack, user, null);
                                broadcastServiceMessage(domain,
                                        MessageType.cancel_bindack.toString(),
                                        domain + ":" + user, "_S7");
                            }
                        }
                    }
                    if (!failedUsers.equals("")) {
                        broadcastServiceMessage("notes.example", "failedUsers", failedUsers, "_G7");
                    }
                }
                break;
            case pong:
                LogUtil.d(LOGTAG, "it is a heartbeat ack message");
                // A pong cancels the pending timeout alarm, which has request code 1. The next
                // heartbeat alarm stays scheduled.
                cancelAlarm("com.netease.pomelo.heartbeat.timeout_G7", 1);
                break;
            }
        } else {
            // Domain topics have the form domain/type; any other shape is logged and dropped.
            String[] topic_info = topic.split("/");
            if (topic_info.length != 2) {
                LogUtil.i(LOGTAG, "message arrived is missing information.");
            } else {
                String domain = topic_info[0];
                String type = topic_info[1];
                LogUtil.d(LOGTAG, "domain: " + domain + " type: " + type);

                MessageType msgType = MessageType.valueOf(type);

                LogUtil.d(LOGTAG, "it is a " + msgType + " message.");
                switch (msgType) {
                case cancel_bindack:
                case registerack:
                    // Code 200 marks success. There is no break before bindack, so registerack and
                    // cancel_bindack replies, successful or not, are also broadcast to the app.
                    if (isSuccess(messageBody, 200)) {
                        if (msgType == MessageType.registerack) {
                            serviceMap.put(domain, REGISTERED);
                        } else if (msgType == MessageType.cancel_bindack) {
                            // A successful cancel removes the user's reconnect data and broadcasts
                            // domain:user on the domain's _S7 action.
                            String user = extractUser(messageBody);
                            setReconnectData(domain,
                                    MessageType.cancel_bindack, user, null);
                            broadcastServiceMessage(domain,
                                    MessageType.cancel_bindack.toString(),
                                    domain + ":" + user, "_S7");

                        }
                    } else {
                        if (msgType == MessageType.registerack) {
                            serviceMap.put(domain, REGISTER_FAILED);
                        }
                    }
                case bindack:
                case reportInfoack:
                    this.broadcastReceivedMessage(msgType, domain, topic,
                            messageBody);
                    break;
                case specify:
                case attachment:
                case broadcast:

                    JSONArray dataArray;
                    // Broadcast and attachment messages go through the duplicate cache here.
                    // Specify messages are only filtered here, and they enter the cache when the
                    // app acks them through ackMessage.
                    if (msgType != MessageType.specify) {

                        dataArray = addReceivedMessageToStore(topic,
                                messageBody, false);
                    } else {
                        // specify messages are refused until the domain is verified or refused three times
                        if ((!canReceiveMessage)
                                && (availableDomains == null || !availableDomains.contains(domain))) {
                            LogUtil.d(
                                    LOGTAG,
                                    "domain is not verified, cannot receive message.");

                            // Example with no verified domains: the first two unverified specify
                            // messages are dropped, the third is dropped and sets
                            // canReceiveMessage, and the fourth is delivered.
                            this.refuseTimes += 1;
                            if (this.refuseTimes == 3) {
                                this.canReceiveMessage = true;
                            }
                            return;
                        }
                        dataArray = addReceivedMessageToStore(topic,
                                messageBody, true);
                    }

                    // A batch made up only of duplicates gives an empty array, and nothing is
                    // broadcast.
                    if (dataArray.length() != 0) {
                        this.broadcastReceivedMessage(msgType, domain, topic,
                                dataArray.toString());
                    }
                    break;
                default:
                    LogUtil.i(LOGTAG, "the message is error format.");
                }
            }
        }
    }

    /**
     * True only when the JSON has an integer code equal to standard. Unparsable JSON or a missing
     * code leaves 0, which matches neither 200 nor 400 as used here.
     */
    private boolean isSuccess(String message, int standard) {
        LogUtil.d(LOGTAG, "isSuccess()...");
        int code = 0;
        try {
            JSONObject jo = new JSONObject(message);
            code = jo.getInt("code");
        } catch (JSONException ex) {
            LogUtil.d(LOGTAG, "get message code failed --> JSON exception", ex);
        }
        return code == standard;
    }

    /**
     * Appends the semicolon-separated domains field to availableDomains, creating the list if
     * needed; "a;b" adds a and b. A missing field or bad JSON is logged and adds nothing.
     */
    private void getDomains(String message) {
        LogUtil.d(LOGTAG, "getDomains()...");
        if (availableDomains == null)
            availableDomains = new ArrayList();
        try {
            JSONObject jo = new JSONObject(message);
            String domains = jo.getString("domains");
            if ((domains != null) && (!domains.equals(""))) {
                if (!domains.contains(";")) {
                    availableDomains.add(domains);
                } else {
                    String[] lines = domains.split(";");
                    for (String domain : lines) {
                        availableDomains.add(domain);
                    }
                }
            }
        } catch (JSONException ex) {
            LogUtil.e(LOGTAG, "get message domains failed --> JSON exception",
                    ex);
        }
    }

    /**
     * Parses users as domain:user entries separated by ";" into a map from each domain to its
     * users, in order. Example: "d:a;d:b;e:c" gives d mapped to [a, b] and e mapped to [c]. An
     * empty field gives an empty map.
     */
    private Map<String, List<String>> getFailedUsers(String message) {
        LogUtil.d(LOGTAG, "getFailedUsers()...");
        Map map = new HashMap();
        try {
            JSONObject jo = new JSONObject(message);
            String users = jo.getString("users");
            if ((users == null) || (users.equals("")))
                return map;
            String[] lines = users.split(";");
            for (String line : lines) {
                String domain = line.split(":")[0];
                String user = line.split(":")[1];
                List list;
                if (!map.containsKey(domain)) {
                    list = new ArrayList();
                } else {
                    list = (List) map.get(domain);
                }
                list.add(user);
                map.put(domain, list);
            }
        } catch (JSONException ex) {
            LogUtil.e(LOGTAG, "get message domains failed --> JSON exception",
                    ex);
        }
        return map;
    }

    /**
     * Returns the user field, or null when the JSON has no such field or does not parse.
     */
    private String extractUser(String message) {
        LogUtil.d(LOGTAG, "extractUser()...");
        String user = null;
        try {
            JSONObject jo = new JSONObject(message);
            user = jo.getString("user");
        } catch (JSONException ex) {
            LogUtil.d(LOGTAG, "get message user failed --> JSON exception", ex);
        }
        return user;
    }

    private void init(String host, int port) {
        String uri = "tcp://" + host + "@" + port;
        try {
            this.client = MqttClient.createMqttClient(uri, null);
            this.client.registerSimpleHandler(this);
        } catch (MqttException e) {
            this.client = null;
            LogUtil.e(LOGTAG, "create client failed --> mqtt exception", e);
        }
    }

    /**
     * start runs on a thread named ServiceConnection because it may block on the host lookup and
     * on the network connect.
     */
    private void connect(final Intent intent, final int startId) {
        LogUtil.d(LOGTAG, "connect()...");
        LogUtil.d(LOGTAG, "client is connect to host: " + host + ", port: "
                + port);
        new Thread(new Runnable() {
            public void run() {
                LogUtil.i(LOGTAG, "start to connect the server.");
                NetEasePushMessageService_V1.this.start(intent, startId);
            }
        }, "ServiceConnection").start();
    }

    /**
     * Synchronized so two callers cannot run start at once. A pending lookup is taken and cleared
     * first, and future.get blocks until the lookup returns. An interruption loops back to get
     * while the task is not done. If the lookup throws, host keeps its old value, and the client
     * is rebuilt either way.
     */
    synchronized void start(Intent intent, int startId) {
        LogUtil.d(LOGTAG, "start()...");
        if (hostLookup != null) {
            FutureTask<String> future = hostLookup;
            hostLookup = null;
            while (!future.isDone()) {
                try {
                    host = future.get();
                } catch (InterruptedException e) {
                    LogUtil.e(LOGTAG,
                            "Http get request thread failed --> iterrupted exception",
                            e);
                } catch (ExecutionException e) {
                    LogUtil.e(LOGTAG,
                            "Http get request thread failed --> excution exception",
                            e);
                }
            }
            init(host, port);
        }
        if (this.client == null) {
            LogUtil.i(LOGTAG, "client is null, stop service.");
            onDestroy();
            stopSelf();
        } else {
            // Announces the start, so each registered ServiceStartReceiver checks whether a
            // larger-version service exists.
            broadcastServiceAction("com.netease.pomelo.startservice_G7");

            // Without network no attempt is made now; the network receiver registered below
            // connects when connectivity returns.
            if (isNetworkOpened()) {
                tryToConnect();
            }

            if (this.netReceiver == null) {
                LogUtil.i(LOGTAG, "register network listener.");
                this.netReceiver = new NetworkConnectionIntentReceiver();

                registerReceiver(
                        this.netReceiver,
                        new IntentFilter(
                                ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    private void broadcastServiceAction(String action) {
        LogUtil.d(LOGTAG, "broadcastServiceAction()...");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Publishes msg with QoS 1, not retained. A null domain sends on a bare system topic named
     * after the type; otherwise Utils.transformTopic builds the domain topic. Failures become
     * service_send_failed broadcasts: 530 not connected, 540 persistence, 550 illegal argument,
     * 560 any other MQTT error. The specific subclasses are caught before MqttException.
     */
    synchronized void send(MessageType type, String domain, String msg) {
        LogUtil.d(LOGTAG, "send()...");
        String topic;
        if (domain == null) {
            topic = type.toString();
        } else {
            topic = Utils.transformTopic(type, domain);
        }
        LogUtil.d(LOGTAG, "send topic: " + topic + " domain: " + domain
                + " message : " + msg);
        try {
            // A missing client tears the service down and the message is dropped. The return still
            // runs the finally block's releaseWakeLock.
            if (client == null) {
                onDestroy();
                return;
            }
            acquireWakeLock();
            client.publish(topic, msg.getBytes(), 1, false);
        } catch (MqttNotConnectedException e) {
            LogUtil.e(LOGTAG,
                    "send message failed --> connection is broken ", e);
            broadcastSystemInfo(MessageType.service_send_failed, 530);
        } catch (MqttPersistenceException e) {
            LogUtil.e(LOGTAG, "send message failed --> persistence exception ",
                    e);
            broadcastSystemInfo(MessageType.service_send_failed, 540);
        } catch (IllegalArgumentException e) {
            LogUtil.e(LOGTAG,
                    "send message failed --> illegalArgument exception ", e);
            broadcastSystemInfo(MessageType.service_send_failed, 550);
        } catch (MqttException e) {
            LogUtil.e(LOGTAG, "send message failed --> mqtt exception ", e);
            broadcastSystemInfo(MessageType.service_send_failed, 560);
        } finally {

            releaseWakeLock();
        }
    }

    /**
     * Routes a reply or a pushed batch to apps. Acks go to the domain/sys action with suffix _G7.
     * For broadcast and attachment batches, the last element's timestamp is saved in the reconnect
     * data and announced on the domain's _S7 action before the batch itself is sent. Specify
     * batches skip the timestamp step, which ackMessage does later.
     */
    private void broadcastReceivedMessage(MessageType type, String domain,
            String topic, String message) {
        LogUtil.d(LOGTAG, "broadcastReceivedMessage()...");
        switch (type) {
        case registerack:
        case bindack:
        case reportInfoack:
        case cancel_bindack:
            broadcastServiceMessage(domain + "/sys", topic, message, "_G7");
            break;
        case broadcast:
        case attachment:
        case specify:
            JSONArray data = null;
            try {
                data = new JSONArray(message);

                // Only the last element's timestamp is read and saved for the batch.
                JSONObject msg = data.getJSONObject(data.length() - 1);
                if (type == MessageType.broadcast) {
                    this.lastReceivedBroadcastTime = msg.getLong("timestamp");
                    setReconnectData(domain, MessageType.broadcast, null,
                            String.valueOf(this.lastReceivedBroadcastTime));
                    broadcastServiceMessage(domain,
                            MessageType.broadcast.toString(),
                            String.valueOf(this.lastReceivedBroadcastTime), "_S7");
                } else if (type == MessageType.attachment) {
                    this.lastReceivedAttachmentTime = msg.getLong("timestamp");
                    setReconnectData(domain, MessageType.attachment, null,
                            String.valueOf(this.lastReceivedAttachmentTime));
                    broadcastServiceMessage(domain,
                            MessageType.attachment.toString(),
                            String.valueOf(this.lastReceivedAttachmentTime), "_S7");
                }
            } catch (JSONException ex) {
                LogUtil.e(LOGTAG, "new JSONObject failed --> JSON exception ",
                        ex);
            }
            // A parse failure leaves data null, and broadcastMessage then sends nothing.
            broadcastMessage(domain, topic, data);
            break;
        default:
            LogUtil.e(LOGTAG,
                    "broadcast message is error format --> Message is error.");
        }
    }

    /**
     * Example: 120 messages go out as three broadcasts of 50, 50 and 20, each on the domain's _G7
     * action with the same topic.
     */
    private void broadcastMessage(String domain, String topic, JSONArray data) {
        JSONArray tmpArray;
        if (data == null)
            return;
        if (data.length() <= 50) {
            broadcastServiceMessage(domain, topic, data.toString(), "_G7");
        } else {
            // split large batches into broadcasts of at most 50 messages
            int count = data.length();
            int index = 0;
            int i;
            while (index < count) {
                tmpArray = new JSONArray();
                for (i = 0; (i < 50)
                        && (index + i < count); ++i) {
                    int itemIndex = index + i;
                    try {
                        tmpArray.put(data.get(itemIndex));
                    } catch (JSONException e) {
                        LogUtil.e(LOGTAG,
                                "get message failed --> JSON exception.", e);
                    }
                }

                index += 50;
                broadcastServiceMessage(domain, topic, tmpArray.toString(),
                        "_G7");
            }
        }
    }

    /**
     * Connected means a client exists and reports itself connected; the network state is not
     * checked.
     */
    protected boolean isConnected() {
        LogUtil.d(LOGTAG, "isConnected()...");
        boolean isConnected;
        if ((client != null) && (client.isConnected()))
            isConnected = true;
        else {
            isConnected = false;
        }
        return isConnected;
    }

    /**
     * The network counts as open only when an active network exists and is both available and
     * connected. Any exception counts as closed.
     */
    private boolean isNetworkOpened() {
        LogUtil.d(LOGTAG, "isNetworkOpened()...");

        boolean isNetworkAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService("connectivity");

            if ((cm.getActiveNetworkInfo() != null)
                    && (cm.getActiveNetworkInfo().isAvailable())
                    && (cm.getActiveNetworkInfo().isConnected())) {
                isNetworkAvailable = true;
                LogUtil.d(LOGTAG, "network is available.");
            } else {
                LogUtil.d(LOGTAG, "network is unavailable.");
            }
        } catch (Throwable ex) {
        }
        return isNetworkAvailable;
    }

    /**
     * Connects with the stored clientId, keep-alive 32767, and the verify topic and JSON built
     * above. On success it arms the first heartbeat, resets the retry state, brings the server up
     * to date with reconnect data, and reports pending uninstalls. An MqttException reports 520,
     * tears down the connection and schedules a reconnect alarm. Returns whether the connect
     * succeeded.
     */
    private boolean tryToConnect() {
        LogUtil.d(LOGTAG, "tryToConnect()...");
        boolean isConnectSucceed = false;
        try {
            String verify = Utils.transformJSONData(MessageType.verify, null,
                    null, sdkKey, String.valueOf(6002));

            if (this.client == null) {
                onDestroy();
                stopSelf();
                return isConnectSucceed;
            }

            acquireWakeLock();
            // Verification is reset before connecting, so specify messages are refused until
            // domains are confirmed again.
            this.canReceiveMessage = false;
            this.availableDomains = null;

            this.client.connect(this.clientId, false, (short) 32767,
                    MessageType.verify.toString(), 1, verify, false);

            // The heartbeat alarm uses request code 0, the timeout alarm 1 and the reconnect alarm
            // 2. These codes keep the three alarms apart, because their intents differ only in
            // extras, which pending-intent matching ignores.
            setAlarm("com.netease.pomelo.heartbeat_G7", 0,
                    heart_beat_interval);

            this.isReconnected = false;
            this.retry = 0;

            // With no reconnect data yet, apps are notified on the pushservice.reconnect action
            // with suffix _S7. Otherwise the stored data is replayed as reconnect2, and specify
            // messages are accepted at once.
            if (reconnectMap == null) {
                broadcastServiceMessage("com.netease.pomelo.pushservice.reconnect",
                        MessageType.reconnect.toString(), "", "_S7");
            } else {
                this.canReceiveMessage = true;
                String value = getReconnectData();
                send(MessageType.reconnect2, null, value);
            }
            // Domains left in uninstall.dat from earlier are reported on every successful connect
            // until an uninstallack deletes the file.
            if (FileUtil.dataFileExists("uninstall.dat")) {
                this.uninstallSet = FileUtil.getValues("uninstall.dat");
                sendUninstallMessage();
            }
            broadcastSystemInfo(MessageType.service_connect, 200);
            isConnectSucceed = true;
        } catch (MqttException e) {
            LogUtil.e(LOGTAG, "connect to the server failed --> mqtt exception ",
                    e);
            broadcastSystemInfo(MessageType.service_connect_failed, 520);

            // A failed connect uses the same teardown as a lost connection, then schedules the
            // next reconnect alarm with a delay based on retry.
            doConnectionLostWork();
            tryToReconnect();
        } finally {
            releaseWakeLock();
        }

        return isConnectSucceed;
    }

    /**
     * Schedules the reconnect alarm (request code 2) after a delay that grows with retry. Retry 0
     * uses Utils.randomWaitTime(30000), and retries 1 to 5 use randomWaitTime(60000 * retry), so
     * retry 3 passes 180000. From retry 6 on the delay is a fixed 300000 ms.
     */
    private void tryToReconnect() {
        LogUtil.d(LOGTAG, "tryToReconnect()...");
        if (this.retry == 0) {
            this.waitTime = Utils
                    .randomWaitTime(30000);

            LogUtil.d(LOGTAG, "first time to reconnect and sleep "
                    + this.waitTime + "ms");
        } else {
            LogUtil.d(LOGTAG, "now it has retried " + this.retry
                    + " times to connect to the server");

            if (this.retry <= 5) {
                this.waitTime = Utils
                        .randomWaitTime(60000
                                * this.retry);
            }

            if (this.retry > 5) {
                this.waitTime = 300000;
            }
            LogUtil.d(LOGTAG, "now wait " + this.waitTime + "ms");
        }

        setAlarm("com.netease.pomelo.reconnect_G7", 2, this.waitTime);
    }

    /**
     * Example: a 13-digit millisecond time followed by a 16-character android_id makes 29
     * characters, which are cut to the first 22. That keeps the full time and 9 characters of the
     * id. An existing id is kept, so running onCreate again does not change it.
     */
    private void generateClientId() {
        LogUtil.d(LOGTAG, "generateClientId()...");
        if (this.clientId == null) {
            String timestamp = "" + new Date().getTime();
            String android_id = Settings.System.getString(getContentResolver(),
                    "android_id");

            this.clientId = (timestamp + android_id);

            if (this.clientId.length() > 22) {
                this.clientId = this.clientId.substring(0, 22);
            }

            LogUtil.i(LOGTAG, "client id is: " + this.clientId);
        }
    }

    /**
     * Returns the messages of the JSON array msgs that are not already in messageQueue, as judged
     * by Message equality, in their original order. With skipCache false, new messages are also
     * queued. Whenever the queue holds more than 100 entries, its oldest entry is removed before
     * the next add, so it holds at most 101. Bad JSON returns whatever was collected before the
     * error.
     */
    private JSONArray addReceivedMessageToStore(String topic, String msgs,
            boolean skipCache) {
        LogUtil.d(LOGTAG, "addReceivedMessageToStore()...");
        boolean flag;
        JSONArray rs = new JSONArray();
        try {
            JSONArray array = new JSONArray(msgs);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject data = array.getJSONObject(i);
                Message msg = new Message(topic, data);

                flag = this.messageQueue.contains(msg);

                if (flag) {
                    LogUtil.d(LOGTAG,
                            "message is duplicated and will be threw away.");
                }

                if (this.messageQueue.size() > 100) {
                    this.messageQueue.poll();
                }

                if (!flag) {
                    if (!skipCache) {
                        LogUtil.d(LOGTAG,
                                "it is not a specify message, so add into cache queue.");
                        this.messageQueue.add(msg);
                    }
                    rs.put(msg.getMsg());
                    LogUtil.i(LOGTAG,
                            "add message to cache queue and prepare to broadcast. Right now the queue size is "
                                    + this.messageQueue.size());
                }
            }
        } catch (JSONException ex) {
            LogUtil.e(LOGTAG, "new JSONArray failed --> JSON exception", ex);
        }
        return rs;
    }

    /**
     * Unregisters both receivers and disconnects. The finally block nulls the client and clears
     * isStarted and isPrepared whatever happened, so a later start finds no client.
     */
    private void disconnectFromBroker() {
        LogUtil.d(LOGTAG, "disconnectFromBroker()...");
        try {
            if (this.netReceiver != null) {
                LogUtil.i(LOGTAG, "unregister NetworkConnectionIntentReceiver.");
                unregisterReceiver(this.netReceiver);
                this.netReceiver = null;
            }

            if (this.startReceiver != null) {
                LogUtil.i(LOGTAG, "unregister ServiceStartReceiver.");
                unregisterReceiver(this.startReceiver);
                this.startReceiver = null;
            }
        } catch (Exception ex) {
            LogUtil.e(LOGTAG, "unregister failed", ex);
        }

        try {
            if (this.client != null) {
                LogUtil.i(LOGTAG, "disconnect from server.");
                this.client.disconnect();
            }
        } catch (MqttPersistenceException e) {
            LogUtil.e(LOGTAG, "disconnect failed --> persistence exception", e);
        } finally {
            this.client = null;
            this.isStarted = false;
            this.isPrepared = false;
        }
    }

    /**
     * Reports all pending uninstalled domains in one uninstall message and removes them from
     * serviceMap. uninstall.dat is deleted only when the server's uninstallack arrives, so a
     * report that gets no ack is sent again on the next connect.
     */
    private void sendUninstallMessage() {
        LogUtil.d(LOGTAG, "sendUninstallMessage()...");
        if ((this.uninstallSet != null) && (this.uninstallSet.size() > 0)) {
            String sendMsg = Utils.transformJSONData(MessageType.uninstall,
                    null, this.uninstallSet, this.uuid);
            for (String str : this.uninstallSet) {
                serviceMap.remove(str);
            }
            send(MessageType.uninstall, null, sendMsg);
            this.uninstallSet = null;
        }
    }

    /**
     * Messages to apps go out here. The action is the given action plus the postfix (_G7 or _S7).
     * FLAG_INCLUDE_STOPPED_PACKAGES lets apps in the stopped state receive the broadcast, and only
     * receivers holding MESSAGE_PERMISSION get it.
     */
    private void broadcastServiceMessage(String action, String topic,
            String message, String postfix) {
        LogUtil.d(LOGTAG, "broadcastServiceMessage()...");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcastIntent.setAction(action+postfix);
        broadcastIntent.putExtra("topic", topic);
        broadcastIntent.putExtra("message", message);
        sendBroadcast(broadcastIntent, MESSAGE_PERMISSION);
    }

    /**
     * Service-level events, such as connects, disconnects and send failures, go to one fixed
     * service action with suffix _G7, with a JSON body that holds the code.
     */
    private void broadcastSystemInfo(MessageType type, int code) {
        LogUtil.d(LOGTAG, "broadcastSystemInfo()...");
        String message = Utils.transformJSONData(type, null, null,
                String.valueOf(code));
        broadcastServiceMessage(
                "com.netease.pushservice.core.NetEasePushMessageService_V",
                type.toString(), message, "_G7");
    }

    /**
     * Resets connection-bound state: heartbeat count and interval, all domain states, the
     * reconnect guard and both heartbeat alarms. It then disconnects on a new thread under a wake
     * lock. With serviceMap cleared, getStatus reports DISCONNECTED for each domain until the
     * client is connected again.
     */
    private void doConnectionLostWork() {
        LogUtil.d(LOGTAG, "doConnectionLostWork()...");
        this.heartbeat_times = 0;
        heart_beat_interval = 60000L;
        serviceMap.clear();
        this.isReconnected = false;
        cancelAlarm("com.netease.pomelo.heartbeat.timeout_G7", 1);
        cancelAlarm("com.netease.pomelo.heartbeat_G7", 0);

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (NetEasePushMessageService_V1.this.client != null) {
                        acquireWakeLock();
                        client.disconnect();
                    }
                } catch (MqttPersistenceException e) {
                    LogUtil.e(LOGTAG,
                            "disconnect failed --> persistence exception", e);
                } finally {
                    releaseWakeLock();
                }
            }
        }).start();

        LogUtil.i(LOGTAG,
                "reset heart beat and now the heart beat interval is "
                        + heart_beat_interval + "ms");
    }

    /**
     * Loads stored relay IPs from local_ip.dat and splits them on "&", so "a&b" gives a and b.
     * When nothing is stored, it writes the default address and uses that alone.
     */
    private void saveLocalIP() {
        LogUtil.d(LOGTAG, "saveLocalIP()...");
        String ips = FileUtil.getProperty("local_ip.dat",
                "serverIP");
        if (ips != null) {
            if (ips.indexOf("&") != -1)
                storeIPs = ips.split("&");
            else {
                storeIPs = new String[1];
                storeIPs[0] = ips;
            }
        } else {
            FileUtil.writeProperty(
                    "local_ip.dat", "serverIP",
                    "203.0.113.10");
            storeIPs = new String[1];
            storeIPs[0] = "203.0.113.10";
        }
    }

    /**
     * True when any address that host resolves to equals a stored IP; a failed lookup gives false.
     * The resolution blocks, so it runs on the lookup thread.
     */
    private boolean checkDomain(String host) {
        LogUtil.d(LOGTAG, "checkDomain()...");
        InetAddress[] addresses = null;
        String ip;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e1) {
            LogUtil.e(LOGTAG, "get ip address error");
        }
        if ((addresses != null) && (storeIPs != null)) {
            for (String storeIP : storeIPs) {
                for (InetAddress address : addresses) {
                    ip = address.getHostAddress();
                    if (storeIP.equals(ip))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles an app's ack for specify messages. New messages, found through the duplicate cache,
     * are acked to the server on an AckThread. The newest timestamp is then saved for the user and
     * announced on the domain's _S7 action as domain:user/time. A batch of only duplicates is not
     * acked again.
     */
    private void ackMessage(String domain, String message) {
        LogUtil.d(LOGTAG, "ackMessage()...");
        LogUtil.d(LOGTAG, "receive ack message : " + message);
        try {
            JSONArray data = addReceivedMessageToStore(domain + "/"
                    + MessageType.specify.toString(), message, false);

            if (data.length() == 0) {
                LogUtil.d(LOGTAG, "ack message is duplicated");
            } else {
                JSONObject msg = data.getJSONObject(data.length() - 1);
                String user = msg.getString("user");
                String serverLastMsgTime = null;
                String lastMsgReceiveTime = null;
                // The locally saved time is sent with the ack only when both times exist and the
                // local one is older than the server's lastTime. Example: local 1000 with server
                // 1500 sends "1000"; local 2000 sends nothing.
                if (msg.has("lastTime"))
                    serverLastMsgTime = msg.getString("lastTime");
                if (reconnectMap != null) {
                    ReconnectData reconnectData = reconnectMap.get(domain);
                    if (reconnectData != null) {
                        Map<String, String> map = reconnectData.getUsers();
                        lastMsgReceiveTime = map.get(user);
                        if ((serverLastMsgTime == null)
                                || (lastMsgReceiveTime == null)
                                || (Long.parseLong(lastMsgReceiveTime) >= Long
                                        .parseLong(serverLastMsgTime))) {
                            lastMsgReceiveTime = null;
                        }
                    }
                }
                AckThread ack = new AckThread(domain, data, lastMsgReceiveTime);
                ack.start();

                // The last message's user and timestamp stand for the whole batch.
                this.lastReceivedSpecifyTime = msg.getLong("timestamp");
                setReconnectData(domain, MessageType.specify, user,
                        String.valueOf(this.lastReceivedSpecifyTime));
                broadcastServiceMessage(
                        domain,
                        MessageType.specify.toString(),
                        domain + ":" + user + "/"
                                + String.valueOf(this.lastReceivedSpecifyTime),
                        "_S7");
                LogUtil.i(LOGTAG, "last received specify message timestamp: "
                        + this.lastReceivedSpecifyTime);
            }
        } catch (JSONException ex) {
            LogUtil.e(LOGTAG, "ack message is error format.", ex);
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.d(LOGTAG, "onDestroy()...");

        // disconnectFromBroker nulls the client before doConnectionLostWork runs, so the
        // disconnect thread started there finds no client unless one was built in the meantime.
        disconnectFromBroker();
        doConnectionLostWork();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(LOGTAG, "onBind()...");
        return this.mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when apps bind again.
        LogUtil.d(LOGTAG, "onUnBind()...");
        return false;
    }

    /**
     * Updates one domain's reconnect data by message type. bind stores the user's signature and
     * gives a new user time "0". cancel_bindack removes the user's time and signature. specify and
     * broadcast or attachment raise the stored time only when value is newer. uninstall removes
     * the domain. Any other type stores the entry unchanged, creating it if absent.
     */
    private void setReconnectData(String domain, MessageType type,
            String user, String value) {
        LogUtil.d(LOGTAG, "setReconnectData()...");
        ReconnectData data;
        if (reconnectMap == null)
            reconnectMap = new HashMap();
        if (reconnectMap.containsKey(domain))
            data = reconnectMap.get(domain);
        else {
            data = new ReconnectData();
        }
        Map<String, String> sigs;
        if (type == MessageType.uninstall) {
            if (reconnectMap.containsKey(domain)) {
                reconnectMap.remove(domain);
            }
        } else {
            switch (type) {
            case bind:
                sigs = data.getSignatures();
                sigs.put(user, value);
                data.setSignatures(sigs);
                if (!data.getUsers().containsKey(user))
                    data.getUsers().put(user, "0");
                break;
            case cancel_bindack:
                sigs = data.getSignatures();
                if (sigs.containsKey(user))
                    sigs.remove(user);
                Map<String, String> users = data.getUsers();
                if (users.containsKey(user)) {
                    users.remove(user);
                }
                data.setUsers(users);
                data.setSignatures(sigs);
                break;
            case specify:
                users = data.getUsers();
                // A specify time does not add an unknown user, so only bound users are tracked.
                // Example: stored "1000" with value "1500" stores 1500, while value "900" is
                // ignored.
                if ((users.get(user) != null)
                        && (Long.parseLong(value) > Long.parseLong(users
                                .get(user)))) {
                    users.put(user, value);
                    data.setUsers(users);
                }
                break;
            case broadcast:
                if (Long.parseLong(value) > Long.parseLong(data.getBroadcast()))
                    data.setBroadcast(value);
                break;
            case attachment:
                if (Long.parseLong(value) > Long.parseLong(data
                        .getAttachment()))
                    data.setAttachment(value);
                break;
            }

            reconnectMap.put(domain, data);
        }
    }

    /**
     * Turns reconnectMap into a reconnect2 payload; it is called only when the map is not null.
     * Each user becomes domain:user:time:signature, and each domain adds domain:broadcast and
     * domain:attachment. Entries are joined by ";" with the last separator cut, so domain d with
     * user a, time 0 and signature s gives users "d:a:0:s". notes.example users with a signature
     * are remembered in reconnectUsers.
     */
    private String getReconnectData() {
        LogUtil.d(LOGTAG, "getReconnectData()...");
        String users = "";
        String broadcast = "";
        String attachment = "";
        for (String domain : reconnectMap.keySet()) {

            if (!reconnectMap.containsKey(domain)) {
                LogUtil.d(LOGTAG, domain + " reconnect map is null.");
            } else {
                ReconnectData data = reconnectMap.get(domain);
                Map<String, String> usersMap = data.getUsers();
                Map<String, String> sigMap = data.getSignatures();
                Iterator iter = usersMap.keySet().iterator();
                while (iter.hasNext()) {
                    String user = (String) iter.next();
                    String time;
                    if (usersMap.get(user) == null) {
                        time = "0";
                    } else {
                        time = usersMap.get(user);
                    }
                    String signature;
                    if (sigMap.get(user) == null) {
                        signature = "";
                    } else {
                        signature = sigMap.get(user);
                    }
                    if (domain.equals("notes.example")) {
                        if ((!signature.equals("")) && (signature != null)) {
                            if (!reconnectUsers.contains(user)) {
                                reconnectUsers.add(user);
                            }
                        }
                    }
                    users += domain + ":" + user + ":" + time + ":"
                            + signature + ";";
                }

                broadcast += domain + ":" + data.getBroadcast() + ";";
                attachment += domain + ":" + data.getAttachment() + ";";
            }
        }
        if (!users.equals(""))
            users = users.substring(0, users.length() - 1);
        if (!broadcast.equals(""))
            broadcast = broadcast.substring(0, broadcast.length() - 1);
        if (!attachment.equals(""))
            attachment = attachment.substring(0, attachment.length() - 1);
        String mobile = DeviceInfo.getNetworkType(getApplicationContext());
        String ip = DeviceInfo.getIp(getApplicationContext());
        String data = Utils.transformJSONData(MessageType.reconnect2, null,
                null, uuid, broadcast, attachment, users, mobile, ip);

        return data;
    }

    /**
     * Parses reconnect data that an app sent back, in the layout getReconnectData builds, and
     * keeps the parts that belong to domain. For example, broadcast "d:123" gives 123, and the
     * users entry "d:a:0:s" is stripped to a:0:s, storing time 0 and signature s for a. Fields
     * without domain: are left as they were.
     */
    private void transformDataToReconnectMap(String domain, String message) {
        LogUtil.d(LOGTAG, "transformDataToReconnectMap()...");
        if (reconnectMap == null) {
            reconnectMap = new HashMap();
        }
        ReconnectData data;
        if (reconnectMap.containsKey(domain))
            data = reconnectMap.get(domain);
        else {
            data = new ReconnectData();
        }
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("broadcast")) {
                String btime = json.getString("broadcast");
                if (btime.contains(domain + ":")) {
                    data.setBroadcast(btime.replace(domain + ":", ""));
                }
            }
            if (json.has("attachment")) {
                String atime = json.getString("attachment");
                if (atime.contains(domain + ":")) {
                    data.setAttachment(atime.replace(domain + ":", ""));
                }
            }

            if (json.has("users")) {
                String u = json.getString("users");
                String[] lines;
                if (u.contains(";"))
                    lines = u.split(";");
                else {
                    lines = new String[] { u };
                }
                String[] trible = null;
                for (String line : lines) {
                    if (line.contains(domain + ":")){
                        line = line.replace(domain + ":", "");
                    }
                    trible = null;
                    if (line.contains(":")) {
                        trible = line.split(":");
                    }
                    // A users entry without exactly three parts ends parsing and returns before
                    // the put below, so a domain new to the map is not added. A domain already in
                    // the map keeps any changes made before the bad entry.
                    if ((trible == null) || (trible.length != 3)) {
                        LogUtil.d(LOGTAG, "reconnect data is error format.");
                        return;
                    }
                    Map<String, String> users = data.getUsers();
                    users.put(trible[0], trible[1]);
                    Map<String, String> sigs = data.getSignatures();
                    sigs.put(trible[0], trible[2]);

                    if ((domain.equals("notes.example"))
                            && (trible[2] != null)
                            && (!trible[2].equals(""))) {
                        if (!reconnectUsers.contains(trible[0])) {
                            reconnectUsers.add(trible[0]);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            LogUtil.e(LOGTAG, "transform data failed --> JSON exception", ex);
        }
        reconnectMap.put(domain, data);
    }

    /**
     * Schedules a one-shot start intent for this service, carrying the action as a boolean extra,
     * at wall-clock time now plus interval. RTC alarms do not wake a sleeping device; they are
     * delivered when it next wakes. Setting an alarm with a matching pending intent replaces the
     * one already scheduled.
     */
    private void setAlarm(String action, int req, long interval) {
        LogUtil.d(LOGTAG, "setAlarm()...");
        AlarmManager am = (AlarmManager) getSystemService("alarm");
        Intent intent = new Intent("netease.pomelo.push.dl.new.messageservice_V1");

        intent.putExtra(action, true);
        PendingIntent pendingIntent = PendingIntent.getService(this, req,
                intent, PendingIntent.FLAG_ONE_SHOT);

        am.set(AlarmManager.RTC, System.currentTimeMillis() + interval, pendingIntent);
    }

    /**
     * Rebuilds the pending intent with the same action and request code, so AlarmManager matches
     * it to the alarm setAlarm scheduled and cancels that alarm.
     */
    private void cancelAlarm(String action, int req) {
        LogUtil.d(LOGTAG, "cancelAlarm()...");
        AlarmManager am = (AlarmManager) getSystemService("alarm");
        Intent intent = new Intent("netease.pomelo.push.dl.new.messageservice_V1");
        intent.putExtra(action, true);
        PendingIntent pendingIntent = PendingIntent.getService(this, req,
                intent, PendingIntent.FLAG_ONE_SHOT);
        am.cancel(pendingIntent);
    }

    /**
     * Arms a 20000 ms timeout alarm and then sends a ping. A pong cancels the timeout; otherwise
     * the timeout intent tears down and reconnects. The next heartbeat is scheduled either way.
     */
    private void sendHeartBeat() {
        LogUtil.d(LOGTAG, "sendHeartBeat()...");
        LogUtil.d(LOGTAG, "send heat beat message to server.");
        if (client == null) {
            onDestroy();
        } else {
            setAlarm("com.netease.pomelo.heartbeat.timeout_G7", 1,
                    20000L);
            send(MessageType.ping, null, "{}");
            // after five normal rounds the interval doubles, capped at ten minutes
            if (this.heartbeat_times >= 5) {
                // Example starting at 60000 ms: calls one to five raise the count to 5, and the
                // sixth call doubles the interval to 120000 and resets the count. Later steps go
                // to 240000, 480000 and then 600000, the cap.
                heart_beat_interval *= 2L;
                if (heart_beat_interval > 600000L) {
                    heart_beat_interval = 600000L;
                }
                LogUtil.i(LOGTAG, "heart beat interval is now: "
                        + heart_beat_interval + "ms");
                this.heartbeat_times = 0;
            } else {
                this.heartbeat_times += 1;
            }
            setAlarm("com.netease.pomelo.heartbeat_G7", 0,
                    heart_beat_interval);

            LogUtil.d(LOGTAG, "heat beat has sent "
                    + this.heartbeat_times
                    + " round normally, heartbeat interval is now: "
                    + heart_beat_interval + "ms");
        }
    }

    /**
     * Only one lock is held at a time. A call while one is held leaves it as it is, and the first
     * releaseWakeLock afterwards releases it, even when that happens inside an outer acquire and
     * release pair, such as send called from tryToConnect.
     */
    private void acquireWakeLock() {
        LogUtil.d(LOGTAG, "acquireWakeLock()...");
        if (wakeLock == null) {
            LogUtil.d(LOGTAG, "Acquiring wake lock");
            PowerManager pm = (PowerManager) getSystemService("power");
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }


    /**
     * Releases the lock if it is held and forgets it; errors are ignored.
     */
    private void releaseWakeLock() {
        LogUtil.d(LOGTAG, "releaseWakeLock()...");
        try {
            if ((wakeLock != null) && (wakeLock.isHeld())) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Registered in start for connectivity changes and unregistered by disconnectFromBroker.
     */
    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {
        private final String LOGTAG = LogUtil
                .makeLogTag(NetworkConnectionIntentReceiver.class);

        private NetworkConnectionIntentReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            LogUtil.d(LOGTAG, "NetworkConnectionIntentReceiver onReceive()...");
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                    .getSystemService("connectivity");
            NetworkInfo activeNetInfo = connectivityManager
                    .getActiveNetworkInfo();

            // Losing the network tears the connection down and reports 500. Regaining it while the
            // client is not connected triggers a direct connect.
            if (!isNetworkOpened()) {
                doConnectionLostWork();
                LogUtil.i(LOGTAG,
                        "network is not available now, service will wait.");
                broadcastSystemInfo(MessageType.service_disconnect, 500);
            } else if ((isNetworkOpened()) && (!isConnected())) {
                LogUtil.d(LOGTAG,
                        "network is ok and try to connect to the server.");
                // Sets the heartbeat period for the new network before connecting: 120000 ms on
                // Wi-Fi, 60000 ms on any other type.
                if ((activeNetInfo != null) && (activeNetInfo.isConnected())) {
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        NetEasePushMessageService_V1.heart_beat_interval = 120000L;
                        LogUtil.d(
                                LOGTAG,
                                "wifi network is connected and set heart beat is "
                                        + NetEasePushMessageService_V1.heart_beat_interval
                                        + "ms");
                    } else {
                        NetEasePushMessageService_V1.heart_beat_interval = 60000L;
                        LogUtil.d(
                                LOGTAG,
                                "mobile network is connected and set heart beat is "
                                        + NetEasePushMessageService_V1.heart_beat_interval
                                        + "ms");
                    }
                }
                // Connects at once instead of waiting for a reconnect alarm, but only if no
                // reconnect is already pending.
                if (!NetEasePushMessageService_V1.this.isReconnected) {
                    LogUtil.d(LOGTAG, "network is changed and try to connect");
                    NetEasePushMessageService_V1.this.isReconnected = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i(LOGTAG, "try to connect.");
                            NetEasePushMessageService_V1.this.tryToConnect();
                        }
                    }).start();

                }
            }
        }

    }

    /**
     * Reacts to each startservice_G7 broadcast. When Utils.hasLargerVersionService reports a
     * larger version, it stops and tears down this instance and sets isStopped, so a later start
     * intent without handled extras brings it back.
     */
    private class ServiceStartReceiver extends BroadcastReceiver {
        private final String LOGTAG = LogUtil
                .makeLogTag(ServiceStartReceiver.class);

        private ServiceStartReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(LOGTAG, "ServiceStartReceiver onReceive()...");
            boolean flag = Utils.hasLargerVersionService(context);
            if (flag) {
                LogUtil.d(LOGTAG,
                        "there is larger version service in device then stop self");
                NetEasePushMessageService_V1.this.stopSelf();
                NetEasePushMessageService_V1.this.onDestroy();
                NetEasePushMessageService_V1.this.isStopped = true;
            }
        }
    }

    /**
     * Sends one ack for a batch of specify messages on its own thread, so the publish does not
     * hold up ackMessage.
     */
    private class AckThread extends Thread {
        private final String LOGTAG = LogUtil.makeLogTag(AckThread.class);
        private String domain;
        private JSONArray syArray;
        private String lastReceiveTime;

        public AckThread(String domain, JSONArray syArray,
                String lastReceiveTime) {
            this.domain = domain;
            this.syArray = syArray;
            this.lastReceiveTime = lastReceiveTime;
        }

        /**
         * Collects every msgId into a set and the type fields into a ";" list that keeps
         * positions, so types a, none and b give "a;;b". The user is taken from the last message.
         * The ack goes out on the domain topic together with lastReceiveTime, which may be null.
         */
        @Override
        public void run() {
            LogUtil.d(LOGTAG, "AckThread run()...");
            Set<String> ids = new HashSet();
            String user = null;
            String types = "";
            if (syArray == null) {
                LogUtil.d(LOGTAG, "ack message is null.");
            } else {
                for (int i = 0; i < syArray.length(); i++) {
                    try {
                        JSONObject msg = syArray.getJSONObject(i);
                        user = msg.getString("user");
                        ids.add(msg.getString("msgId"));
                        if (msg.has("type")) {
                            types += msg.getString("type");
                        }
                        if (i != (syArray.length() - 1))
                            types += ";";
                    } catch (JSONException ex) {
                        LogUtil.e(LOGTAG,
                                "resolve specify message failed --> JSON exception ",
                                ex);
                    }
                }

                LogUtil.i(LOGTAG, "ack user:" + user);
                String sendMsg = Utils.transformJSONData(MessageType.ack,
                        null, ids, user, types, this.lastReceiveTime);
                send(MessageType.ack, this.domain, sendMsg);
            }
        }
    }

    /**
     * Background lookup run by onCreate's FutureTask; it returns the host to connect to. If the
     * configured host resolves to a stored IP, the default host name is returned. Otherwise the
     * public IP list is fetched, stored in storeIPs and in local_ip.dat joined by "&", and one
     * entry of storeIPs is returned at random.
     */
    private class HttpGetResult implements Callable<String> {
        String result = "relay.example";

        private HttpGetResult() {
        }

        @Override
        public String call() throws Exception {
            String local = "";
            LogUtil.d(LOGTAG, "begin future task...");
            boolean flag = checkDomain(host);
            if (!flag) {
                // the host does not resolve to a stored ip, so fetch the server ip list
                LogUtil.d(LOGTAG, "domain cannot be mapped to local ips");
                String requestURL = "http://lookup.example/dns/publicIps?domain=relay.example";
                String response = Utils.getHttpResponse(requestURL);
                if ((!response.equals("")) && (response != null)) {
                    try {
                        JSONArray array = new JSONObject(response)
                                .getJSONArray("publicIps");
                        if (array.length() != 0)
                            storeIPs = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            storeIPs[i] = array.getString(i);
                            local += array.getString(i);
                            if (i != (array.length() - 1)) {
                                local += "&";
                            }
                        }
                    } catch (JSONException ex) {
                        LogUtil.e(LOGTAG,
                                "public ips parse error --> JSON exception");
                    }
                    if (!local.equals(""))
                        FileUtil.writeProperty(
                                "local_ip.dat", "serverIP",
                                local);
                }
                // If the fetch gave nothing, the pick is made from the IPs loaded earlier by
                // saveLocalIP.
                if (storeIPs.length != 0) {
                    result = storeIPs[Utils.getRandomNum(storeIPs.length)];
                }
            }
            return result;
        }
    }
}
