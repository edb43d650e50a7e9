/*
 * Keeps app and device parameters in one lazily created, process-wide instance that callers fill
 * through setters. toString renders them as a query-string suffix that starts with &, URL-encodes
 * each field and adds abtest only when it is non-empty. Other classes append the instance straight
 * onto URLs, which calls toString, so the fields must be set before those URLs are built.
 */
package com.youdao.ydaccount.internet;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommonInfo {

    /**
     * Created on the first getInstance call; because getInstance is synchronized, concurrent first
     * calls still share one instance.
     */
    private static CommonInfo sCommonInfo;

    /**
     * Seven slots, filled in this order by toString; abtest is not part of the template.
     */
    private static final String COMMON_INFO = "&appVer=%s&keyfrom=%s&model=%s&mid=%s&imei=%s&vendor=%s&screen=%s";
    private String version;
    private String keyfrom;
    private String model;
    private String mid;
    private String imei;
    private String vendor;
    private String screen;
    private String abtest;

    private CommonInfo() {
    }

    /**
     * 获取CommonInfo单例
     *
     * @return CommonInfo
     */
    public static synchronized CommonInfo getInstance() {
        if (sCommonInfo == null) {
            sCommonInfo = new CommonInfo();
        }
        return sCommonInfo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getKeyfrom() {
        return keyfrom;
    }

    public void setKeyfrom(String keyfrom) {
        this.keyfrom = keyfrom;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getAbtest() {
        return abtest;
    }

    public void setAbtest(String abtest) {
        this.abtest = abtest;
    }

    /**
     * 除 abtest 外的各字段均经过URLEncoder编码
     *
     * @return CommonInfo string
     */
    @Override
    public String toString() {
        // For example, version 1.0, model Pixel 7 and a null mid give &appVer=1.0 ...
        // &model=Pixel+7&mid=&..., because URLEncoder turns a space into + and encode maps null to
        // an empty value.
        String commonStr = String.format(COMMON_INFO, encode(version), encode(keyfrom), encode(model), encode(mid),
                encode(imei), encode(vendor), encode(screen));
        // abtest is appended exactly as set, without encoding.
        commonStr = TextUtils.isEmpty(abtest) ? commonStr : commonStr + "&abtest=" + abtest;
        return commonStr;
    }

    private String encode(String field) {
        // Null and empty fields both become an empty value, so the key is still present in the
        // output.
        if (TextUtils.isEmpty(field)) {
            field = "";
        } else {
            try {
                // If this threw, the catch would leave field holding its unencoded value.
                field = URLEncoder.encode(field, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        return field;
    }
}
