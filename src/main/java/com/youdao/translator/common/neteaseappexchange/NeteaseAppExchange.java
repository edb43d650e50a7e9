/*
 * Singleton client for an app-exchange service: it fetches one partner app's details, downloads
 * its package and reports download, install and activation events to the exchange server.
 * fetchExchangeAppInfo stores the first returned ExItem in mItem, which downloadFile needs, so
 * downloadFile does nothing before a successful fetch. Each report builds a small JSON object,
 * encrypts it with the app's key through Utils.encrypt and posts it with the app ID via
 * reportAppExchangeData, which picks the URL by AppExchangeType. Request errors are ignored and
 * other exceptions are only printed.
 */
package com.youdao.translator.common.neteaseappexchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.youdao.downloadprovider.DownloadManager;
import com.youdao.downloadprovider.DownloadStatusObserver;
import com.youdao.translator.common.utils.DeviceUtils;
import com.youdao.translator.common.utils.PackageUtil;
import com.youdao.translator.common.utils.PathUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.ydinternet.BaseRequest;
import com.youdao.ydinternet.VolleyManager;
import com.youdao.ydvolley.VolleyError;
import com.youdao.yjson.YJson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网易新闻跨平台
 */
public class NeteaseAppExchange {
    //获取相应的网易新闻下载信息
    private static final String FETCH_APPS_INFO = "http://exchange.example/m/apps?appId=";
    /**
     * 上报本应用已下载的事件
     */
    private static final String REPORT_DOWNLOADED = "http://exchange.example/m/report/downloaded";
    /**
     * 上报本应用已安装的事件
     */
    private static final String REPORT_INSTALLED = "http://exchange.example/m/report/installed";
    /**
     * 上报本应用已激活(使用过)的事件
     */
    private static final String REPORT_ACTIVED = "http://exchange.example/m/report/actived";


    //有道翻译器
    private static final String MY_APP_ID = "YOUR_APP_ID";
    //有道 密钥
    private static final String MY_SECRET_KEY = "YOUR_SECRET_KEY";

    //网易新闻
    private static final String OPPOSITE_APP_ID = "YOUR_OPPOSITE_APP_ID";
    //网易新闻的渠道
    private static final String OPPOSITE_EXCHANGE_VENDOR = "netease_news_exchange";

    //网易新闻 跨平台 渠道
    private static final String[] TRANSLATOR_EXCHANGE_VENDOR = new String[]{"index", "tencent", "m360", "baidu", "wandoujia", "xiaomi", "zhihuiyun"
            , "oppo", "meizu", "anzhi", "lenovo", "anzhuo", "pp", "sogou", "jinli", "vivo", "other"};

    /**
     * Used as the download tag for packages fetched by downloadFile.
     */
    private static final String TAG = NeteaseAppExchange.class.getSimpleName();

    /**
     * Eagerly created single instance; mItem lives on it, so every caller shares the last fetched
     * item.
     */
    private static NeteaseAppExchange instance = new NeteaseAppExchange();

    public static NeteaseAppExchange getInstance() {
        return instance;
    }

    public boolean isAppInstalled(Context context, ExItem exItem) {
        return PackageUtil.isInstalled(context, exItem.getPackageName());
    }

    /**
     * Set only by a successful fetch and read by downloadFile and its finish callback; it stays
     * null until then.
     */
    private ExItem mItem;

    //获取网易新闻的 app 信息
    public void fetchExchangeAppInfo(final NeteaseAppExchangeListener listener) {
        // Returns silently unless the vendor list is non-empty and contains "wandoujia"; in that
        // case the listener is never called.
        if (TRANSLATOR_EXCHANGE_VENDOR == null || TRANSLATOR_EXCHANGE_VENDOR.length == 0 || !isExchangeVendor()) {
            return;
        }
        VolleyManager.getInstance().doStringRequest(new BaseRequest() {
            @Override
            public String getURL() {
                return FETCH_APPS_INFO + MY_APP_ID;
            }
        }, new VolleyManager.Listener<String>() {
            @Override
            public void onSuccess(String result) {
                AppExResult list = YJson.getObj(result, AppExResult.class);
                // Empty or unparsable responses, or responses without items, leave mItem and the
                // listener untouched; otherwise only the first item is kept.
                if (list != null && list.getMsg() != null && list.getMsg().size() > 0) {
                    mItem = list.getMsg().get(0);
                    listener.onExchangeAppInfo(mItem);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Scans the vendor list for the exact string "wandoujia" and returns true on the first match.
     */
    private boolean isExchangeVendor() {
        boolean exchangeVendor = false;
        for (String vendorName : TRANSLATOR_EXCHANGE_VENDOR) {
            if ("wandoujia".equals(vendorName)) {
                exchangeVendor = true;
                break;
            }
        }
        return exchangeVendor;
    }

    /**
     * 上报应用的下载数据
     */
    public void reportDownloadedData(Context context, ExItem item) {
        try {
            JSONObject downloadedData = new JSONObject();

            // relatedAppId names the downloaded partner app, while reportActivedData sends
            // sourceAppId instead.
            downloadedData.put("relatedAppId", item.getAppId());
            downloadedData.put("isUpdate", "0"); //是否更新数据来源，0表示新安装来源
            downloadedData.put("version", item.getVersion()); // 当前应用版本号
            downloadedData.put("deviceUuid", DeviceUtils.getDevicesId(context)); //设备信息ID

            YLog.d("downloadedData = " + downloadedData.toString());

            // The encrypted JSON becomes the msg form parameter. Any exception while building or
            // encrypting it skips the report and is only printed.
            String msg = Utils.encrypt(downloadedData.toString(), MY_SECRET_KEY);
            //调用下面方法post数据跟服务器交互
            reportAppExchangeData(AppExchangeType.DOWNLOADED, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报应用的安装数据
     */
    public void reportInstalledData(Context context, ExItem item) {
        try {
            // Same fields as the download report, without isUpdate.
            JSONObject downloadedData = new JSONObject();

            downloadedData.put("relatedAppId", item.getAppId());
            downloadedData.put("version", item.getVersion()); // 当前应用版本号
            downloadedData.put("deviceUuid", DeviceUtils.getDevicesId(context)); //设备信息ID

            YLog.d("installData = " + downloadedData.toString());

            String msg = Utils.encrypt(downloadedData.toString(), MY_SECRET_KEY);
            //调用post数据跟服务器交互
            reportAppExchangeData(AppExchangeType.INSTALLED, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //本应用已使用过
    public void reportActivedData(Context context) {
        // Continues only when the partner vendor constant equals "wandoujia"; otherwise nothing is
        // logged, counted or sent.
        if (!"wandoujia".equals(OPPOSITE_EXCHANGE_VENDOR)) {
            return;
        }
        try {
            JSONObject downloadedData = new JSONObject();

            downloadedData.put("sourceAppId", OPPOSITE_APP_ID);//来源应用的ID
            downloadedData.put("version", "3.0.0"); // 当前应用版本号
            downloadedData.put("deviceUuid", DeviceUtils.getDevicesId(context)); //设备信息ID

            YLog.d("activedData = " + downloadedData.toString());

            String msg = Utils.encrypt(downloadedData.toString(), MY_SECRET_KEY);
            //调用下面方法post数据跟服务器交互
            Stats.doEventStatistics(Stats.StatsType.action, "netease_exchange_actived");
            reportAppExchangeData(AppExchangeType.ACTIVED, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取网络请求中的请求参数
     */
    private Map<String, String> getExchangeParams(String msg) {
        // Every report posts the same two form fields: the app ID and the encrypted payload.
        Map<String, String> params = new HashMap<>();
        params.put("appId", MY_APP_ID);
        params.put("msg", msg);
        return params;
    }

    /**
     * 上报跨平台的数据
     */
    private void reportAppExchangeData(final AppExchangeType type, final String msg) {
        VolleyManager.getInstance().doStringRequest(new BaseRequest() {
            @Override
            public String getURL() {
                // The switch handles all three types; this initial value only gives url a definite
                // assignment.
                String url = REPORT_DOWNLOADED;
                switch (type) {
                    case DOWNLOADED:
                        url = REPORT_DOWNLOADED;
                        break;
                    case INSTALLED:
                        url = REPORT_INSTALLED;
                        break;
                    case ACTIVED:
                        url = REPORT_ACTIVED;
                        break;
                }
                return url;
            }

            @Override
            public Map<String, String> getParams() {
                return getExchangeParams(msg);
            }

            @Override
            public int getMethod() {
                // POST
                return 1;
            }
        }, new VolleyManager.Listener<String>() {
            @Override
            public void onSuccess(String result) {
                YLog.d("result : " + result);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    public void downloadFile(final Activity context) throws Exception {
        // Needs a prior successful fetchExchangeAppInfo; without an item or a download URL it
        // returns before touching the download manager.
        if (mItem == null || TextUtils.isEmpty(mItem.getDownloadUrl())) {
            return;
        }

        Uri srcUri = Uri.parse(mItem.getDownloadUrl());
        final DownloadManager dm = DownloadManager.getInstance(context);
        dm.register();
        DownloadManager.Request request = new DownloadManager.Request(srcUri);
        // The package is saved in a fixed temp folder on external storage, titled with the item's
        // name and tagged with TAG.
        String path = PathUtils.toSdcardPath("Youdao/Translator/tmp/");
        request.setDestinationPath(path).setTitle(mItem.getName())
                .setAllowedNetworkTypes(2).setDownloadTag(TAG);
        dm.enqueue(request, new DownloadStatusObserver.DownloadListener() {
            @Override
            public void onDownloadPending(long downloadId, String localUri) {

            }

            @Override
            public void onDownloadProgress(long downloadId, long offset, long total, String localUri) {

            }

            @Override
            public void onDownloadFinish(final long downloadId, final String localUri) {

                // Both the download and the install report are sent as soon as the file is
                // complete, before the installer screen opens.
                reportDownloadedData(context, mItem);
                reportInstalledData(context, mItem);

                // Opens the saved file in the system package installer using the APK MIME type.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(localUri), "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

                Stats.doEventStatistics(Stats.StatsType.action, "netease_exchange_downloaded");
            }

            @Override
            public void onDownloadPause(long downloadId, String localUri) {

            }

            // Pending, progress, pause and failure callbacks are empty, so a failed download sends
            // no report and shows nothing.
            @Override
            public void onDownloadFailed(long downloadId, String msg) {

            }
        });
    }

    //应用跨平台
    public enum AppExchangeType {
        /**
         * Selects the report URL in reportAppExchangeData.
         */
        DOWNLOADED, INSTALLED, ACTIVED
    }

    /**
     * Callback for fetchExchangeAppInfo, invoked only when at least one item comes back.
     */
    public interface NeteaseAppExchangeListener {
        void onExchangeAppInfo(ExItem item);
    }
}
