/*
 * Links the app to a background push message service through a lazily created singleton. Once
 * init() has built its configuration, it starts or binds the service and forwards register,
 * bind-account, cancel-bind, send and report requests over the IMessageService binder. Each
 * request first registers a SystemMessageReceiver tagged with its message id; it then calls the
 * service at once, or queues the call as a handler that runs after a later bind or connect event.
 * Handlers and receivers are kept per Context in three maps, which the ServiceConnection callbacks
 * drain and removeEventHandler() clears for one context. Acks and cancel-binds also go to the
 * service as started-service intents.
 */
package com.netease.pushservice.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;
import com.netease.pushservice.receiver.SystemMessageReceiver;
import com.netease.pushservice.utils.ConfigManager;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务管理器
 * 
 */
public class ServiceManager
{
    private static final String LOGTAG              = LogUtil.makeLogTag(ServiceManager.class);

    /** 服务管理器单例 */
    private static ServiceManager serviceManager;

    /** 后台消息服务单例 */
    private IMessageService service;

    /** 已绑定事件集 */
    private Map<Context, List<EventHandler>> serviceBindMap;

    /** 已解绑事件集 */
    private Map<Context, List<EventHandler>> serviceUnBindMap;

    /** 系统型消息接收器集合 */
    private Map<Context, List<SystemMessageReceiver>> receiverMap;

    /** 服务版本 */
    private int serviceVersion = 1;

    /**
     * Set in onServiceDisconnected and cleared on connect; processHandler() starts a rebind by
     * itself only when this is true and no binder is held.
     */
    private boolean isServiceLost;

    /**
     * Set by either init overload; startService(), getProperty() and processHandler() check it
     * before they touch config or the service.
     */
    private boolean isInited;

    /** SDK配置管理器 */
    private ConfigManager config;

    //日志等级
    private static int level;

    /**
     * One callback object shared by every bindService() and unboundService() call; its two methods
     * swap the binder in and out and fire the queued handlers.
     */
    private ServiceConnection       connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            LogUtil.i(LOGTAG, "onServiceConnected() --> Service is binded successfully.");

            // Wraps the raw binder in the interface proxy; processHandler() and rpcInvoke() read
            // this field to decide whether a call can go out now.
            service = IMessageService.Stub.asInterface(binder);
            isServiceLost = false;
            // Runs the handlers queued under SERVICE_BIND for every context, then clears the map
            // so those deferred calls are not replayed on a later connection.
            Utils.processEvent(serviceBindMap, EventType.SERVICE_BIND);
            serviceBindMap.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            LogUtil.i(LOGTAG, "onServiceDisconnected() --> Service is disconnect.");
            // With the proxy dropped, processHandler() queues new requests instead of calling the
            // binder.
            service = null;
            isServiceLost = true;
            // Same drain-then-clear pattern as on connect, for handlers queued under
            // SERVICE_UNBOUND.
            Utils.processEvent(serviceUnBindMap, EventType.SERVICE_UNBOUND);
            serviceUnBindMap.clear();
        }
    };

    /**
     * Private, so getInstance() is the only way to get an instance; all three maps start empty.
     */
    private ServiceManager()
    {
        LogUtil.d(LOGTAG, "ServiceManager()...");
        serviceBindMap = new HashMap<Context, List<EventHandler>>();
        serviceUnBindMap = new HashMap<Context, List<EventHandler>>();
        receiverMap = new HashMap<Context, List<SystemMessageReceiver>>();
    }

    /**
     * 取得后台消息服务管理单例
     * @return 后台消息服务管理器单例
     */
    public static ServiceManager getInstance()
    {
        LogUtil.d(LOGTAG, "getInstance()...");
        // Lazy creation with no locking: the first caller creates the instance and later callers
        // share it.
        if (serviceManager == null)
        {
            serviceManager = new ServiceManager();
        }
        return serviceManager;
    }

    /**
     * SDK初始配置（使用默认服务器地址及端口）
     * @param context widget的应用上下文
     */
    public void init(Context context)
    {
        LogUtil.d(LOGTAG, "init()...");
        // ConfigManager is built from the context alone here; the other overload also passes the
        // server domain and port.
        config = new ConfigManager(context);
        isInited = true;
    }

    /**
     * SDK初始化配置
     * @param domain 应用服务器地址
     * @param port 应用服务器端口
     * @param context widget的应用上下文
     */
    public void init(String domain, int port, Context context)
    {
        LogUtil.d(LOGTAG, "init()...");
        config = new ConfigManager(domain, port, context);
        isInited = true;
    }

    /**
     * 启动服务（已有服务时直接绑定）
     * @param context 应用之上下文
     */
    public void startService(final Context context)
    {
        LogUtil.d(LOGTAG, "startService()...");

        // Without init() there is no config, so nothing is started or bound.
        if(!isInited)
        {
            LogUtil.i(LOGTAG, "service manager is not inited.");
            return;
        }

        // hasService() treats a reported version below 1 as no running service; when it finds one,
        // it also stores that version in serviceVersion for bindService().
        if(!hasService(context))
        {
            LogUtil.d(LOGTAG, "start service directly");

            // The SERVICE_CONNECT receiver is registered before the start request, so a connect
            // event that arrives after the start leads to bindService().
            addBindServiceListener(context);

            LogUtil.i(LOGTAG, "startService() --> Create a new service.");
            // The start intent is sent from a new thread, so startService() returns before the
            // service is asked to start.
            final Thread serviceThread = new Thread(new Runnable(){

                @Override
                public void run()
                {
                    // 启动服务
                    LogUtil.d(LOGTAG, "startService() --> Start a push message service.");
                    Intent intent = new Intent();
                    // Starting uses the fixed version-1 action, while bindService() builds its
                    // action from serviceVersion.
                    intent.setAction("netease.pomelo.push.dl.new.messageservice_V1");
                    intent.setPackage(context.getPackageName());
                    // Forwards the static level set by setLoggerLevel() or setDebugModel(), or 0
                    // if neither has run.
                    intent.putExtra("logLevel", level);

                    try
                    {
                        context.startService(intent);
                    }
                    catch (SecurityException e)
                    {
                        LogUtil.e(LOGTAG, "start service error because of security Exception.");
                    }
                    catch (Exception e)
                    {

                    }
                }
            });
            serviceThread.start();

        }else{
            LogUtil.d(LOGTAG, "bind service directly");
            // A service is already present, so bind at once, using the version hasService() just
            // recorded.
            bindService(context);
        }
    }

    private void addBindServiceListener(final Context context)
    {
        // The handler calls bindService() on each event it receives; its receiver stays registered
        // until removeEventHandler() runs for this context.
        LogUtil.d(LOGTAG, "addBindServiceListener()...");

      addEventHandler(context, EventType.SERVICE_CONNECT, new EventHandler() {

        @Override
        public void processEvent(Event event)
        {
            LogUtil.i(LOGTAG, "processEvent() --> Bind a push message service.");
            bindService(context);
        }
    });
    }

    private void bindService(final Context context)
    {
        LogUtil.d(LOGTAG, "bindService()...");

        // Example: a serviceVersion of 3 gives an action ending in "_V3".
        String serviceName = "netease.pomelo.push.dl.new.messageservice_V" + serviceVersion;
        final Intent service = new Intent();
        service.setAction(serviceName);

        // Targets the package returned by Utils.getPackageName() when there is one, otherwise this
        // app's own package.
        if(Utils.getPackageName(context) != null)
        {
            service.setPackage(Utils.getPackageName(context));
        }
        else
        {
            service.setPackage(context.getPackageName());
        }

        LogUtil.d(LOGTAG, "bind service is : " + serviceName);
        // Binds through the application context with BIND_AUTO_CREATE, so the system creates the
        // service if needed. unboundService() must use the same context.
        context.getApplicationContext().bindService(service, connection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * 取得配置项
     * @param key 关键字
     * @return 配置项的值
     */
    public String getProperty(String key)
    {
        LogUtil.d(LOGTAG, "getProperty()...");
        // Before init() there is no ConfigManager, so null is returned.
        if(!isInited)
        {
            LogUtil.i(LOGTAG, "service manager is not inited.");
            return null;
        }
        return config.getProperty(key);
    }

    /**
     * 检查是否已有可用服务
     * @param context 应用上下文
     */
    private boolean hasService(Context context)
    {
        LogUtil.d(LOGTAG, "hasService()...");

        boolean result = true;
        int version = Utils.getServiceVersion(context);

        // Example: a reported version of 0 returns false and leaves serviceVersion unchanged; a
        // version of 2 returns true and sets serviceVersion to 2.
        if(version < 1)
        {
            LogUtil.d(LOGTAG, "try to start new service");
            result = false;
        }
        else
        {
            LogUtil.d(LOGTAG, "no need to start new service");
            serviceVersion =  version;
        }

        return result;
    }

    private void checkService(Context context)
    {
        LogUtil.d(LOGTAG, "checkService()...");
        int version = Utils.getServiceVersion(context);
        // Unlike hasService(), this copies any reported version, even one below 1, into
        // serviceVersion, so the next bindService() targets it.
        if(serviceVersion != version)
        {
            serviceVersion = version;
        }
    }

    /**
     * 设置日志级别
     * @param level 日志级别
     */
    public static void setLoggerLevel(int level)
    {
        LogUtil.setLevel(level);
        // Sets both the local logger level and the level that startService() hands to the service.
        ServiceManager.level = level;
    }

    /**
     * 设置debug模式开关
     * @param isDebug 是否debug模式
     */
    public static void setDebugModel(boolean isDebug)
    {
        // Only true changes anything; false leaves the current level as it is.
        if(isDebug)
        {
            LogUtil.setLevel(3);
            level = 3;
        }
    }

    /**
     * 解绑服务（配合bindService()）
     * @param context 应用上下文
     */
    public void unboundService(Context context)
    {
        LogUtil.d(LOGTAG, "unboundService()...");
        // Unbinds through the application context, matching the context bindService() bound with.
        context.getApplicationContext().unbindService(connection);
    }

    /**
     * 注册接收器
     * @param context 应用上下文
     * @param systemReceiver 接收器实例
     * @param isService 服务型？系统型？
     */
    private void registerReceiver(Context context, SystemMessageReceiver systemReceiver, boolean isService)
    {
        LogUtil.d(LOGTAG, "registerReceiver()...");
        // Service receivers listen on one fixed action. Request receivers listen on the action
        // built from getDomain() followed by "/sys_G7".
        IntentFilter sysFilter = new IntentFilter();

        //增加消息的技术通道
        if(isService)
        {
            sysFilter.addAction("com.netease.pushservice.core.NetEasePushMessageService_V_G7");
        }
        else
        {
            sysFilter.addAction(getDomain() + "/sys_G7");
        }

        if(systemReceiver != null)
        {
            context.registerReceiver(systemReceiver, sysFilter);
        }
    }

    /**
     * 取得服务域地址
     * @return 服务域地址
     */
    public String getDomain()
    {
        LogUtil.d(LOGTAG, "getDomain()...");
        return getProperty("NETEASE_DOMAIN");
    }

    /**
     * 事件处理注册
     * @param context 上下文
     * @param type 事件类型
     * @param handler 事件处理器
     */
    public void addEventHandler(Context context, EventType type, EventHandler handler)
    {
        LogUtil.d(LOGTAG, "addEventHandler()...");
        // SERVICE_BIND and SERVICE_UNBOUND handlers are only queued in memory, to be run by the
        // connection callbacks. The five connection-state types become broadcast receivers
        // registered at once and tagged with the type name. Any other type is ignored.
        switch (type)
        {
            case SERVICE_BIND:
                Utils.addEvent(serviceBindMap, context, handler);
                break;
            case SERVICE_UNBOUND:
                Utils.addEvent(serviceUnBindMap, context, handler);
                break;
            case SERVICE_CONNECT:
            case SERVICE_DISCONNECT:
            case SERVICE_CONNECT_FAILED:
            case SERVICE_SEND_FAILED:
            case SERVICE_HEARTBEAT_FAILED:
                generateReceiver(context, handler, true, type.toString());
                break;
            default:
                LogUtil.d(LOGTAG, "there is no such event type.");
                break;
        }
    }


    private void generateReceiver(Context context, EventHandler handler, boolean isService, String id)
    {
        LogUtil.d(LOGTAG, "generateReceiver()...");
        SystemMessageReceiver receiver = new SystemMessageReceiver();
        receiver.setHandler(handler);
        // Request receivers get the message id through setId(); service receivers get the event
        // type name through setType().
        if (!isService)
        {
            receiver.setId(id);
        }
        else
        {
            receiver.setType(id);
        }

        // The receiver is recorded under its context so removeEventHandler() can unregister it;
        // later calls with the same context append to the same list.
        registerReceiver(context, receiver, isService);
        List<SystemMessageReceiver> list;
        if (!receiverMap.containsKey(context))
        {
            list = new ArrayList<SystemMessageReceiver>();
        }
        else
        {
            list = receiverMap.get(context);
        }
        list.add(receiver);
        receiverMap.put(context, list);
    }

    /**
     * 解绑所有接收器
     * @param context 应用上下文
     */
    public void removeEventHandler(Context context)
    {
        LogUtil.d(LOGTAG, "removeEventHandler()...");
        // Unregisters every receiver made for this context and drops its queued bind and unbind
        // handlers; other contexts are untouched, and a context with nothing registered is a
        // no-op.
        List<SystemMessageReceiver> list = receiverMap.get(context);

        if (list != null)
        {
            for (SystemMessageReceiver sr : list)
            {
                context.unregisterReceiver(sr);
            }

            receiverMap.remove(context);
        }

        serviceBindMap.remove(context);
        serviceUnBindMap.remove(context);
    }

    /////////////////////////////////////////////////////////////
    ///////////////////ServiceManager功能函数集/////////////////////
    /////////////////////////////////////////////////////////////

    /**
     * SDK注册函数
     * @param context 应用上下文
     * @param domain 服务域地址
     * @param productKey  产品key值
     * @param productVersion 产品版本信息
     * @param params 注册保留参数
     * @param handler 事件处理
     */
    public void register(final Context context, String domain, String productKey, String productVersion, final Map<String, String> params, final EventHandler handler)
    {
        LogUtil.d(LOGTAG, "register()...");

        // Records the domain under this app's package name in register_domain.dat before sending;
        // bindAccount() does the same.
        FileUtil.writeProperty("register_domain.dat", getPackageName(context), domain);

        // This id becomes args[0] in processHandler() and tags this request's receiver.
        final String rid = Utils.generateMsgId(MessageType.register);

        try
        {
            // The argument order must match the REGISTER case in rpcInvoke(): id, domain, product
            // key, product version.
            processHandler(context, handler, EventType.REGISTER, params, false, rid, domain, productKey, productVersion);
        }
        catch (RemoteException e)
        {
            LogUtil.e(LOGTAG, "register failed --> remote exception");
        }
    }

    /**
     * 绑定账户函数
     * @param context 应用上下文
     * @param user 用户标识符
     * @param domain 服务域地址
     * @param productKey 产品key值
     * @param productVersion 产品版本信息
     * @param signature 签名
     * @param nonce 随机数
     * @param expireTime 过期时间
     * @param isLogined 是否已登录
     * @param params 绑定保留参数
     * @param handler 事件处理
     */
    public void bindAccount(Context context, String user, String domain, String productKey, String productVersion, String signature,
        String nonce, String expireTime, boolean isLogined, Map<String, String> params, EventHandler handler)
    {
        LogUtil.d(LOGTAG, "bindAccount()...");

        // The key joins domain and user with a colon; for example, domain "d" and user "u" give a
        // key ending in "d:u".
        config.setProperty("com.netase.pomelo.signature_G7" + domain + ":" + user, signature);

        String result = config.getProperty("com.netase.pomelo.timestamp_G7" + domain + ":" + user);
        // A timestamp of "0" is seeded only when none is stored, so an existing timestamp survives
        // a repeated bind.
        if(result.equals("value not exist."))
        {
            config.setProperty("com.netase.pomelo.timestamp_G7" + domain + ":" + user, "0");
        }

        FileUtil.writeProperty("register_domain.dat", getPackageName(context), domain);

        final String bid = Utils.generateMsgId(MessageType.bind);

        try
        {
            // Eight strings, read in this order by the BIND_ACCOUNT case in rpcInvoke(): id, user,
            // domain, key, version, signature, nonce, expiry.
            processHandler(context, handler, EventType.BIND_ACCOUNT, params, isLogined, bid, user, domain, productKey,
                productVersion, signature, nonce, expireTime);
        }
        catch (RemoteException e)
        {
            LogUtil.e(LOGTAG, "bind failed --> remote exception");
        }
    }

    /**
     * 解绑账户函数
     * @param context 应用上下文
     * @param domain 服务域地址
     * @param user 用户标识符
     * @param handler 事件处理
     */
    public void cancelBind(Context context, String domain, String user, EventHandler handler)
    {
        LogUtil.d(LOGTAG, "cancelBind()...");

        // Blanks the stored signature for this domain and user before the service is told.
        config.setProperty("com.netase.pomelo.signature_G7" + domain + ":" + user, "");

        // The cancel reaches the service twice: here as a started-service intent, and below
        // through the binder via processHandler().
        sendCancleBindToService(context, domain, user);

        final String cid = Utils.generateMsgId(MessageType.cancel_bind);

        try
        {
            // Cancel takes no extra params; args are id, domain and user, as read by the
            // CANCEL_BIND_ACCOUNT case.
            processHandler(context, handler, EventType.CANCEL_BIND_ACCOUNT, null, false, cid, domain, user);
        }
        catch (RemoteException e)
        {
            LogUtil.e(LOGTAG, "cancel bind account failed --> remote exception");
        }
    }

    /**
     * 普通消息发送函数
     * @param context 应用上下文
     * @param domain 服务域地址
     * @param params 发送保留参数
     * @param handler 事件处理
     */
    public void sendMessage(Context context, String domain, Map<String, String> params, EventHandler handler)
    {
        LogUtil.d(LOGTAG, "sendMessage()...");

        final String sid = Utils.generateMsgId(MessageType.ordinary);

        try
        {
            // Args are id and domain, as read by the SEND_MESSAGE case.
            processHandler(context, handler, EventType.SEND_MESSAGE, params, false, sid, domain);
        }
        catch (RemoteException e)
        {
            LogUtil.e(LOGTAG, "send ordinary message failed --> remote exception");
        }
    }

    /**
     * 信息定制上报函数
     * @param context 应用上下文
     * @param domain 服务域地址
     * @param params 上报保留参数
     * @param handler 事件处理
     */
    public void reportInfo(final Context context, String domain, final Map<String, String> params, EventHandler handler)
    {
        LogUtil.d(LOGTAG, "reportInfo()...");

        final String rid = Utils.generateMsgId(MessageType.reportInfo);

        try
        {
            // Args are id and domain, as read by the REPORT_INFORMATION case.
            processHandler(context, handler, EventType.REPORT_INFORMATION, params, false, rid, domain);
        }
        catch (RemoteException e)
        {
            LogUtil.e(LOGTAG, "report information failed --> remote exception");
        }
    }

    /**
     * 通知服务对相应消息进行释放ack缓存
     * @param context 应用上下文收到此消息的应用上下文
     * @param messageId 需要ack消息的msgId
     * @param domain 需要ack消息的domain
     */
    public void ackMessage(Context context, String domain, String messageId)
    {
        // Goes to the service by intent, not through the binder, so the action uses the version
        // reported now rather than serviceVersion.
        int version = Utils.getServiceVersion(context);
        Intent intent = new Intent();
        intent.setAction("netease.pomelo.push.dl.new.messageservice_V" + version);

        // Domain and message id must both be non-null and non-empty; otherwise only an error is
        // logged and nothing is sent.
        if(domain != null && !domain.equals("") && messageId != null && !messageId.equals(""))
        {
            intent.putExtra("pomelo_ack_domain", domain);
            intent.putExtra("pomelo_ack_message", messageId);

            // Same package choice as bindService().
            if(Utils.getPackageName(context) != null)
            {
                intent.setPackage(Utils.getPackageName(context));
            }
            else
            {
                intent.setPackage(context.getPackageName());
            }

            try
            {
                context.startService(intent);
            }
            catch (SecurityException e)
            {
                LogUtil.e(LOGTAG, "start service error because of security Exception.");
            }
        }
        else
        {
            LogUtil.e(LOGTAG, "ack message parameter is error.");
        }
    }

    /**
     * 消息处理入口
     * @param context 应用上下文
     * @param handler 消息处理器
     * @param type 消息类型
     * @param params 保留参数
     * @throws RemoteException
     */
    private void processHandler(final Context context, final EventHandler handler, final EventType type,
        final Map<String, String> params, final boolean isLogined, final String... args) throws RemoteException
    {
        LogUtil.d(LOGTAG, "processHandler()...");

        // Before init() the request is dropped: no receiver is registered and the handler never
        // runs.
        if(!isInited)
        {
            LogUtil.i(LOGTAG, "service manager is not inited.");
            return;
        }

        // Every request type gets a receiver tagged with args[0], its message id; OFFLINE_MESSAGE
        // is the one type skipped.
        if (type != EventType.OFFLINE_MESSAGE)
        {
            generateReceiver(context, handler, false, args[0]);
        }

        // The binder is held and reports a connection, so send immediately.
        if (service != null && service.isConnected())
        {
            rpcInvoke(type, params, isLogined, args);
        }
        else
        {
            if (service != null)
            {
                // The binder is held but not connected. hasService() refreshes serviceVersion as a
                // side effect. For example, a reported version of 2 queues the call for
                // SERVICE_BIND and rebinds; a version of 1 or 0 waits for a SERVICE_CONNECT event
                // instead.
                if (hasService(context) && serviceVersion != 1)
                {
                    addEventHandler(context, EventType.SERVICE_BIND, new EventHandler()
                    {
                        public void processEvent(Event event)
                        {
                            try
                            {
                                rpcInvoke(type, params, isLogined, args);
                            }
                            catch (RemoteException e)
                            {
                                LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
                            }
                        }
                    });
                    bindService(context);
                }
                else
                {
                    addEventHandler(context, EventType.SERVICE_CONNECT, new EventHandler()
                    {
                        // The connect receiver can deliver more than one event; this flag lets the
                        // request go out only on the first.
                        private boolean invoked;

                        public void processEvent(Event event)
                        {
                            if (invoked)
                            {
                                return;
                            }
                            invoked = true;
                            try
                            {
                                rpcInvoke(type, params, isLogined, args);
                            }
                            catch (RemoteException e)
                            {
                                LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
                            }
                        }
                    });
                }
            }
            else
            {
                // No binder yet, so queue the call for the next onServiceConnected. A rebind is
                // started here only after a lost service; otherwise the call waits for whatever
                // bind comes next.
                addEventHandler(context, EventType.SERVICE_BIND, new EventHandler()
                {

                    public void processEvent(Event event)
                    {
                        try
                        {
                            rpcInvoke(type, params, isLogined, args);
                        }
                        catch (RemoteException e)
                        {
                            LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
                        }
                    }
                });

                if(isServiceLost)
                {
                    // Refreshes serviceVersion so the rebind targets the version the service
                    // reports now.
                    checkService(context);
                    bindService(context);
                }
            }
        }
    }

    /**
     * 往服务器发送函数回调（离线消息除外）
     * @param type 消息类型
     * @param params 保留参数
     * @throws RemoteException
     */
    private void rpcInvoke(EventType type, Map<String, String> params, boolean isLogined, String... args) throws RemoteException
    {
        LogUtil.d(LOGTAG, "rpcInvoke()...");
        // One shared index walks args left to right, and the post-increments fix the positional
        // mapping. For REGISTER, args[0] to args[3] are id, domain, product key and product
        // version.
        int i = 0;

        if (service != null)
        {
            try
            {
                // Types with no case here, such as OFFLINE_MESSAGE, send nothing.
                switch (type)
                {
                    case REGISTER:
                        service.register(args[i++], args[i++], args[i++], args[i], params);
                        break;
                    case BIND_ACCOUNT:
                        service.bindAccount(args[i++], args[i++], args[i++], args[i++], args[i++],
                            args[i++], args[i++], args[i], isLogined, params);
                        break;
                    case CANCEL_BIND_ACCOUNT:
                        service.cancelBind(args[i++], args[i++], args[i]);
                        break;
                    case SEND_MESSAGE:
                        service.sendMessage(args[i++], args[i], params);
                        break;
                    case REPORT_INFORMATION:
                        service.reportInfo(args[i++], args[i], params);
                        break;

                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Reads this app's package name back through PackageManager; register() and bindAccount() use
     * it as the key in register_domain.dat.
     */
    private String getPackageName(Context context)
    {
        // 获取包名
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            LogUtil.e(LOGTAG, "get package name failed --> package name not found exception", ex);
        }
        LogUtil.i(LOGTAG, packageInfo.packageName);

        return packageInfo.packageName;
    }

    private void sendCancleBindToService(Context context, String domain, String user)
    {
        int version = Utils.getServiceVersion(context);
        Intent intent = new Intent();
        intent.setAction("netease.pomelo.push.dl.new.messageservice_V" + version);

        if(Utils.getPackageName(context) != null)
        {
            intent.setPackage(Utils.getPackageName(context));
        }
        else
        {
            intent.setPackage(context.getPackageName());
        }

        // The value is domain and user joined by a colon, targeted at the service action for the
        // currently reported version.
        intent.putExtra("com.netease.pomelo.cancle_bind_G7", domain + ":" + user);

        try
        {
            context.startService(intent);
        }
        catch (SecurityException e)
        {
            LogUtil.e(LOGTAG, "start service error because of security Exception.");
        }
    }
}
