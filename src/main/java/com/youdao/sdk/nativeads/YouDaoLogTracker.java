/*
 * Sends a tracking GET request whose query carries caller-supplied parameters, a fixed type value
 * and device identifiers. thirdReport fills a LogUrlBuilder, whose generateUrlString adds imei,
 * udid, auid and os before producing the URL that HttpHelper sends.
 */
package com.youdao.sdk.nativeads;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.sdk.other.BaseUrlGenerator;
import com.youdao.sdk.other.DeviceInfo;
import com.youdao.sdk.other.HttpHelper;

import java.util.Map;

public class YouDaoLogTracker {

    private static final String Third_LOG_HOST = "log-collector.youdao.com";

    /**
     * Sent as the value of the type parameter.
     */
    public static final int Third_LOG = 1;

    private Context mContext;
    /**
     * A null context sends nothing. The context is stored in the field because
     * LogUrlBuilder.generateUrlString reads it for DeviceInfo. Map entries with a null or empty
     * key are skipped, values are passed on as they are, and a null map leaves only type and the
     * device parameters.
     */
    public void thirdReport(Map<String, String> map, Context mContext) {
        if (mContext != null) {
            this.mContext = mContext;
            LogUrlBuilder builder = new LogUrlBuilder(Third_LOG_HOST);
            if(map != null) {
                for(Map.Entry<String, String> entity : map.entrySet()) {
                    String key = entity.getKey();
                    String value = entity.getValue();
                    if(!TextUtils.isEmpty(key)) {
                        builder.addCustomParam(key, value);
                    }
                }
            }

            builder.addCustomParam("type", String.valueOf(Third_LOG));

            // The argument is ignored; the host was fixed when the builder was constructed.
            String urlString = builder.generateUrlString("");
            HttpHelper.sendGetRequest(urlString, mContext);

        }
    }

    /**
     * An inner, non-static class, so it can read the enclosing tracker's mContext.
     */
    class LogUrlBuilder extends BaseUrlGenerator {

        public LogUrlBuilder(String host) {
            this.initUrlString(host, "/");
        }

        @Override
        public String generateUrlString(String serverHostname) {
            // Device identifiers are added last, after the custom parameters and type.
            DeviceInfo deviceInfo = DeviceInfo.getInstance(mContext);
            this.setImei(deviceInfo.getImei());
            this.setUdid(deviceInfo.getUdid());
            this.setAuid(deviceInfo.getAuid());
            this.addOs();
            return this.getFinalUrlString();
        }

        public void addCustomParam(String key, String value) {
            this.addParam(key, value);
        }

        public void setAuid(String auid) {
            this.addParam("auid", auid);
        }

        public void setImei(String imei) {
            this.addParam("imei", imei);
        }

        public void addOs() {
            this.addParam("os", "ANDROID");
        }
    }

}
