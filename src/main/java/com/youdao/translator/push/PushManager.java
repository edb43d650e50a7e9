/*
 * Connects the app to the push service, from device registration through binding the user account.
 * registerPush asks the server to register the device, stores a changed mask in preferences and
 * then registers with the push ServiceManager, reporting the mask only when it changed. Whatever
 * the outcome, that registration callback calls getPushSignature. For a logged-in user this
 * fetches a signature and binds the account once it parses and has not expired. One ServiceManager
 * is lazily created, initialized and started by getPushManager and held in a static field that the
 * other methods share. stopService unbinds it and stops the push message service.
 */
package com.youdao.translator.push;

import android.content.Context;

import com.netease.pushservice.core.NetEasePushMessageService_V1;
import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.youdao.translator.common.constant.Config;
import com.youdao.translator.common.constant.HttpConsts;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.http.retrofit.HttpManager;
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.common.utils.YDFileUtils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.listeners.SubscriberOnNextListener;
import com.youdao.translator.push.models.RegisterModel;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccount.login.YDUserManager;
import com.youdao.yjson.YJson;

import java.util.HashMap;
import java.util.Map;

public class PushManager {
    /**
     * Set once under double-checked locking in getPushManager; volatile so other threads see the
     * fully initialized instance. stopService reads it directly so it never creates one.
     */
    static volatile ServiceManager mPushManager = null;

    private PushManager() {
    }

    public static void getPushSignature(final Context ctx) {
        // Callbacks keep the application context rather than the caller's, which may be an
        // activity that has since closed.
        final Context appCtx = ctx.getApplicationContext();
        // Only logged-in users fetch a signature, because binding sends the current user id.
        if (YDLoginManager.getInstance(appCtx).isLogin()) {   //login
            HttpManager.getInstance().getPushSignature(new SubscriberOnNextListener<String>() {
                                                           @Override
                                                           public void onNext(String result) {
                                                               YLog.d("Push Signature Result : " + result);
                                                               if (result != null) {
                                                                   // resetData returns true whenever the JSON parses,
                                                                   // even for an unsuccessful response. doBindAccount
                                                                   // then skips binding because isExpired is true when
                                                                   // success is false.
                                                                   if (PushSignature.getInstance(appCtx).resetData
                                                                           (result)) {
                                                                       doBindAccount(appCtx, new EventHandler() {
                                                                           @Override
                                                                           public void processEvent(Event evt) {
                                                                               if (evt.isSuccess()) {
                                                                                   YLog.d("bind account successfully");
                                                                               } else {
                                                                                   // A null message becomes an empty string, so the log
                                                                                   // reads "bind account failed:" and not
                                                                                   // "failed:null".
                                                                                   String msg = evt.getMsg() == null ? "" : evt.getMsg
                                                                                           ();
                                                                                   YLog.d(String.format("bind account failed:%s",
                                                                                           msg));
                                                                               }
                                                                           }
                                                                       });
                                                                   }
                                                               }
                                                           }
                                                       }
            );
        }
    }

    public static void registerPush(final Context context) {
        // Registration is attempted only when external storage is available; otherwise nothing
        // happens.
        if (YDFileUtils.isSDCardAvailable()) {
            HttpManager.getInstance().registerPush(new SubscriberOnNextListener<String>() {
                                                       @Override
                                                       public void onNext(String result) {
                                                           YLog.d("registerPush : " + result);
                                                           RegisterModel model = YJson.getObj(result, RegisterModel.class);
                                                           // A null or unsuccessful model skips the push
                                                           // registration entirely.
                                                           if (model != null && model.isSuccess()) {
                                                               String maskLocal = PreferenceUtils.getString("push_mask", "");
                                                               // The mask is compared as a string. On first run the
                                                               // stored value is "", so a mask of 3 gives "3" !=
                                                               // "", which counts as an update: it is saved and
                                                               // later reported.
                                                               boolean maskUpdate = !maskLocal.equals(String.valueOf(model.getMask()));
                                                               if (maskUpdate) {
                                                                   PreferenceUtils.putString("push_mask", String.valueOf(model
                                                                           .getMask()));
                                                               }
                                                               // getPushManager creates and starts the service here
                                                               // if this is its first use.
                                                               registerHangYanPush(context, getPushManager(context), maskUpdate);
                                                           }
                                                       }
                                                   }, String.format(HttpConsts.REGISTER_URL, Env.agent().imei(),
                            Env.
                                    agent()
                                    .keyFrom(), "on")
            );
        }
    }

    private static void doBindAccount(Context ctx, EventHandler handler) {
        PushSignature push = PushSignature.getInstance(ctx.getApplicationContext());
        // Binding needs a successful signature whose expire time is still ahead of the current
        // time in milliseconds; otherwise the handler is never called.
        if (!push.isExpired()) {
            ServiceManager mPushManager = getPushManager(ctx);
            mPushManager.bindAccount(ctx.getApplicationContext(),
                    YDUserManager.getInstance(ctx).getUserId(),
                    mPushManager.getDomain(),
                    getProductKey(),
                    Env.agent().version(),
                    push.getSignature(),
                    push.getNonce(),
                    push.getExpireTime(),
                    false,
                    null,
                    handler);
        }
    }

    public static void unBindAccount(Context ctx, EventHandler eventHandler) {
        ServiceManager pushManager = getPushManager(ctx);
        // Cancels the binding for the current user id; going through getPushManager may create and
        // start the service just to unbind.
        pushManager.cancelBind(ctx, pushManager.getDomain(), YDUserManager.getInstance(ctx).getUserId(), eventHandler);
    }

    public static ServiceManager getPushManager(final Context ctx) {
        if (mPushManager == null) {
            synchronized (PushManager.class) {
                if (mPushManager == null) {
                    // The logger level is set before the instance is fetched and initialized.
                    ServiceManager.setLoggerLevel(0);
                    ServiceManager cur = ServiceManager.getInstance();

                    // Test mode connects to the configured access point on port 6002; otherwise
                    // the library's default init is used.
                    if (Config.ON_TEST_MODEl) {
                        cur.init(HttpConsts.ACCESS_POINT_URL,
                                6002,
                                ctx.getApplicationContext());
                    } else {
                        cur.init(ctx.getApplicationContext());
                    }
                    // The service is started once at creation; the public startService can start
                    // it again later.
                    cur.startService(ctx.getApplicationContext());

                    mPushManager = cur;
                }
            }
        }
        return mPushManager;
    }

    private static void registerHangYanPush(Context context, ServiceManager serviceManager, boolean isMaskUpdate) {
        Map<String, String> reportInfo = new HashMap<>();
        // Reads the mask that registerPush has just saved, so the reported mask is the new value.
        String mask = PreferenceUtils.getString("push_mask", "");
        reportInfo.put("mask", mask);
        reportInfo.put("maskOpen", "on");
        reportInfo.put("oldDeviceId", Env.agent().imei());
        final String domain = getDomain();
        final String productKey = getProductKey();
        // Registration sends this fixed product version, whereas binding sends
        // Env.agent().version().
        String productVersion = "3.3.0";
        YLog.d("reportInfo  mask: " + mask);
        try {
            final int curDate = Utils.getCurDateByInt();
            // The key is prefixed with the app version, so each new version starts from 0. The
            // dates are only logged here, and registration proceeds whatever their values.
            final int lastRegDate = PreferenceUtils.getInt(Env.agent().version() + "last_reg_push_date", 0);
            YLog.d("HangYan push curDate: " + curDate + " lastRegDate: " + lastRegDate);
            serviceManager.register(context, domain, productKey, productVersion, reportInfo,
                    new EventHandler() {
                        @Override
                        public void processEvent(Event event) {
                            if (event.isSuccess()) {
                                YLog.d("HangYan Push注册成功");
                                // The registration date is recorded only on success.
                                PreferenceUtils.putInt(Env.agent().version() + "last_reg_push_date", curDate);
                            } else {
                                YLog.d("HangYan Push注册失败");
                            }
                            // Runs after both success and failure, which chains registration into
                            // signature fetching and account binding.
                            getPushSignature(context);
                        }
                    });
            // The mask report is sent right after the register call, without waiting for its
            // result.
            if (isMaskUpdate) {
                serviceManager.reportInfo(context, domain, reportInfo,
                        new EventHandler() {
                            @Override
                            public void processEvent(Event event) {
                                if (event.isSuccess()) {
                                    YLog.d("Mask上报成功");
                                } else {
                                    YLog.d("Mask上报失败");
                                }
                            }
                        }
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also the prefix of the broadcast actions the manifest declares, where '-' is not allowed.
     */
    public static String getDomain() {
        return "pushdomain.example";
    }

    private static String getProductKey() {
        return HttpConsts.PRODUCT_KEY;
    }

    private static String getAction() {
        // The action is the domain plus "_G7"; isPushAction requires an exact match, so the
        // receiver ignores every other action.
        return String.format("%s_G7", getDomain());
    }

    private static String getProductVersion() {
        return Env.agent().version();
    }

    public static boolean isPushAction(String action) {
        return getAction().equals(action);
    }

    public static void startService(Context ctx) {
        PushManager.getPushManager(ctx.getApplicationContext())
                .startService(ctx.getApplicationContext());
    }

    /**
     * Push switched off: unbinds from the push service and stops it.
     */
    public static void stopService(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        // Unbinding is attempted only if the service was created in this process; the
        // IllegalArgumentException for an unbound service is logged, not rethrown.
        if (mPushManager != null) {
            try {
                mPushManager.unboundService(appCtx);
            } catch (IllegalArgumentException e) {
                YLog.d("push service is not bound");
            }
        }
        // Stops the push message service whether or not it was bound, with the intent limited to
        // this app's package.
        appCtx.stopService(NetEasePushMessageService_V1.getIntent().setPackage(appCtx.getPackageName()));
    }


}
