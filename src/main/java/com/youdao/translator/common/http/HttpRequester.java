/*
 * Sends the app's HTTP requests (dictionary lookup, text translation, update check, offline
 * package list, OCR upload) and turns each response body into a data object. Each request method
 * builds a new client with a TIME_OUT_LENGTH socket timeout and sets the shared user agent and
 * form content type. It executes the request and hands the entity to a private parser that reads
 * the body line by line into one String before parsing JSON or XML. The static strings
 * commonInfoWithoutAnd, commonInfoWithAnd and app_user_agent are filled lazily on first use and
 * reused by later calls. Failures are printed and turned into a null result, or false for the OCR
 * upload, so callers must check for those rather than catch exceptions.
 */
package com.youdao.translator.common.http;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.youdao.translator.common.constant.HttpConsts;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.utils.ParseUtils;
import com.youdao.translator.common.utils.YDFileUtils;
import com.youdao.translator.data.ActivityInfo;
import com.youdao.translator.data.FanyiField;
import com.youdao.translator.data.HttpResponseData;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.OfflinePackageData;
import com.youdao.translator.data.OfflinePackageInfo;
import com.youdao.translator.data.QuestionnaireInfo;
import com.youdao.translator.data.TranslateAResult;
import com.youdao.translator.data.UpdateInfo;
import com.youdao.translator.data.result.Sentence;
import com.youdao.translator.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HttpRequester {

    /**
     * Log tag, used by uploadSavedFile when reading the saved file fails.
     */
    private static final String TAG = HttpRequester.class.getSimpleName();

    /**
     * Socket read timeout in milliseconds (25000 is 25 seconds), applied through setSoTimeout to
     * each DefaultHttpClient built below. It is public and not final, so a new value only affects
     * clients created after the change; no connection timeout is set here.
     */
    public static int TIME_OUT_LENGTH = 25000;

    /**
     * Cached User-Agent value; the empty string means it has not been built yet, and
     * getAppUserAgentValue fills it once.
     */
    private static String app_user_agent = "";

    /**
     * These base URLs end in "?" so the common query string from Env.agent() can be appended
     * directly after them.
     */
    public static final String TRANSLATE_URL = "http://fanyi.youdao.com/appapi/translate?";
    public static final String ACTIVITY_URL = "http://fanyi.youdao.com/appapi/activity?";
    public static final String QUESTIONNAIRE_URL = "http://fanyi.youdao.com/appapi/question?";
    public static final String OFFLINE_PACKAGE_LIST_URL = "http://fanyiguan.youdao.com/down/offlinedata_101.xml";

    public static final String DEFAULT_TTS_URL = "http://dict.youdao.com/dictvoice?";
    /**
     * DICT_TTS_URL and GET_LAUNCH_AD_URL are String.format templates whose %s slots are filled in
     * order by the caller: two for the voice URL and four (req, uid, width, height) for the launch
     * ad URL.
     */
    public static final String DICT_TTS_URL = "http://dict.youdao.com/dictvoice?audio=%s&le=%s";

    public static final String GET_LAUNCH_AD_URL = "http://impservice.dictapp.youdao.com/imp/request.s?req=%s&uid=%s&syndid=75&memberid=7510&strategy=preAd&width=%s&height=%s";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_USER_AGENT = "User-Agent";

    /**
     * Matches the UrlEncodedFormEntity bodies sent by the translate requests; the update and
     * package-list posts send the same header with no body.
     */
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";





    /**
     * Query strings from Env.agent(), fetched on first use and never reset, so later changes in
     * the agent's data are not seen by requests. The first is appended to the translate URLs; the
     * second is the imei-free prefix used by getCommonInfoWithMayAnonyImei.
     */
    private static String commonInfoWithoutAnd = null;
    private static String commonInfoWithAnd = null;

    public static final String HEADER_APP_NAME = "translator";
    public static final String HEADER_APP_OS = "Android";

    /**
     * Uses the current network translation type from LanguageSelectData; needType still decides
     * whether it is sent.
     */
    public static HttpResponseData requestDictApi(String query, String doctype, boolean needType) {
        return requestDictApi(query, doctype, needType, LanguageSelectData.getInstance().getCurTransTypeForNet());
    }

    /**
     * Posts the query as a UTF-8 form to TRANSLATE_URL and parses a 2xx body through parseEntity.
     * It returns null for a non-2xx status, for any exception during the request or parse, or when
     * parseEntity itself gives null.
     */
    public static HttpResponseData requestDictApi(String query, String doctype, boolean needType, String transType) {
        HttpResponseData ret = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIME_OUT_LENGTH);

        if (commonInfoWithoutAnd == null) {
            commonInfoWithoutAnd = Env.agent().getCommonInfoWithoutAnd();
        }

        // commonInfoWithoutAnd goes straight after the "?" of TRANSLATE_URL, so the cache must be
        // filled before this line.
        HttpPost httpPost = new HttpPost(TRANSLATE_URL + commonInfoWithoutAnd);


        httpPost.setHeader(HEADER_USER_AGENT, getAppUserAgentValue());
        httpPost.setHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE);

        List <NameValuePair> pairs = new LinkedList<NameValuePair>();
        pairs.add(new BasicNameValuePair("q", query));
        pairs.add(new BasicNameValuePair("doctype", doctype));

        // Device and app details from Env.agent() travel in the form body rather than in the URL.
        pairs.add(new BasicNameValuePair("imei", Env.agent().imei()));
        pairs.add(new BasicNameValuePair("screen", Env.agent().screen()));
        pairs.add(new BasicNameValuePair("model", Env.agent().model()));
        pairs.add(new BasicNameValuePair("mid", Env.agent().mid()));
        pairs.add(new BasicNameValuePair("version", Env.agent().version()));
        pairs.add(new BasicNameValuePair("vendor", Env.agent().vendor()));
        pairs.add(new BasicNameValuePair("keyfrom", Env.agent().keyFrom()));

        // "type" is sent only when needType is true and transType has non-whitespace text, so a
        // null or "  " value omits the field.
        if (transType != null && transType.trim().length() > 0 && needType) {
            pairs.add(new BasicNameValuePair("type", transType));
        }
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // Integer division keeps only the status class: 200 and 204 give 2 and are parsed,
            // while 302 gives 3 and 404 gives 4 and leave ret null.
            if (statusCode / 100 == 2) {
                HttpEntity entity = response.getEntity();
                ret = parseEntity(entity, query);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Uses the source and target language abbreviations currently selected in LanguageSelectData.
     */
    public static TranslateAResult requestTranslateA(String query) {
        return requestTranslateA(query, LanguageSelectData.getInstance().getFromLangAbbr(),
                LanguageSelectData.getInstance().getToLangAbbr());
    }

    /**
     * Posts text, from and to to HttpConsts.TRANSLATE_A_URL and parses the result with
     * parseBingEntity. If that parser returns null, the setQuery call throws and the catch below
     * turns it into a null result; a non-2xx status also returns null.
     */
    public static TranslateAResult requestTranslateA(String query, String from, String to) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIME_OUT_LENGTH);
        TranslateAResult bingTransResult = null;

        if (commonInfoWithoutAnd == null) {
            commonInfoWithoutAnd = Env.agent().getCommonInfoWithoutAnd();
        }

        HttpPost httpPost = new HttpPost(HttpConsts.TRANSLATE_A_URL + commonInfoWithoutAnd);
        httpPost.setHeader(HEADER_USER_AGENT, getAppUserAgentValue());
        httpPost.setHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE);

        List <NameValuePair> pairs = new LinkedList<NameValuePair>();
        pairs.add(new BasicNameValuePair("text", query));
        pairs.add(new BasicNameValuePair("from", from));
        pairs.add(new BasicNameValuePair("to", to));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode / 100 == 2) {
                HttpEntity entity = response.getEntity();
                bingTransResult = parseBingEntity(entity);
                bingTransResult.setQuery(query);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bingTransResult = null;
        }

        return bingTransResult;
    }

    /**
     * Posts to queryUrl exactly as given, with no body. The status code is not checked, so any
     * response body goes to parseUpdateInfo, which yields null unless the body is a JSON object.
     */
    public static UpdateInfo queryUpdateInfo(String queryUrl) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIME_OUT_LENGTH);
        HttpPost httpPost = new HttpPost(queryUrl);

        httpPost.setHeader(HEADER_USER_AGENT, getAppUserAgentValue());
        httpPost.setHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE);

        UpdateInfo updateInfo = null;
        try {
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            updateInfo = parseUpdateInfo(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updateInfo;
    }

    /**
     * Fetches the offline package XML from the fixed list URL with the same headers. As with the
     * update check, any response body is handed to parseXML regardless of status.
     */
    public static OfflinePackageInfo queryOfflinePackageList() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIME_OUT_LENGTH);
        HttpPost httpPost = new HttpPost(OFFLINE_PACKAGE_LIST_URL);

        httpPost.setHeader(HEADER_USER_AGENT, getAppUserAgentValue());
        httpPost.setHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE);

        OfflinePackageInfo packageInfo = null;
        try {
            HttpResponse response = httpClient.execute(httpPost);

            HttpEntity entity = response.getEntity();
            packageInfo = parseXML(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * The imei-free part is cached, but mayAnonyImei() is read and URL-encoded on every call, so
     * only that trailing value can change between OCR uploads.
     */
    private static String getCommonInfoWithMayAnonyImei() {
        if (commonInfoWithAnd == null) {
            commonInfoWithAnd = Env.agent().getCommonInfoWithoutImei();
        }
        return commonInfoWithAnd + URLEncoder.encode(Env.agent().mayAnonyImei());
    }

    /**
     * Joins the body lines with no separators, which leaves valid JSON unchanged. It parses the
     * text twice: ParseUtils builds the response object and the JSONTokener pass adds the
     * translation and sentences. It returns null if ParseUtils gives null or on an IO, state or
     * JSON error. The reader is closed in finally on every path.
     */
    private static HttpResponseData parseEntity(HttpEntity entity, String query) {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(entity.getContent()));
            String ret = "";
            String strCurrentLine;

            while ((strCurrentLine = br.readLine()) != null) {
                ret += strCurrentLine;
            }
            // The word, card and ad sections are read by ParseUtils; the machine translation and
            // the sentence list are read here.
            HttpResponseData responseData = ParseUtils.parseEntity(ret, query);
            if (responseData == null) {
                return null;
            }
            JSONTokener jsonParser = new JSONTokener(ret);
            JSONObject response = (JSONObject) jsonParser.nextValue();

            // A missing or non-object "fanyi" key leaves the translation null, and optString gives
            // "" for a missing "org" or "trans".
            JSONObject fanyiJson = response.optJSONObject("fanyi");
            if (fanyiJson != null) {
                FanyiField fanyi = new FanyiField(fanyiJson.optString("org"), fanyiJson.optString("trans"));
                responseData.setFanyi(fanyi);
            } else {
                responseData.setFanyi(null);
            }

            // Entries whose Sentence reports isNull are dropped; for three entries with one empty,
            // the list holds two. An empty array gives an empty list, while a missing key gives
            // null, so callers can tell the two apart.
            JSONArray sentenceJson = response.optJSONArray("sentence");
            if (sentenceJson != null) {
                List <Sentence> sectenceList = new ArrayList<Sentence>();
                for (int i = 0; i < sentenceJson.length(); i++) {
                    // get throws JSONException for a null element; that is caught below and makes
                    // the whole result null.
                    JSONObject sectenceJsonObj = (JSONObject) sentenceJson.get(i);
                    Sentence sentence = new Sentence(sectenceJsonObj.optString("org"),
                            sectenceJsonObj.optString("trans"));
                    if (!sentence.isNull()) {
                        sectenceList.add(sentence);
                    }
                }
                responseData.setSectenceList(sectenceList);
            } else {
                responseData.setSectenceList(null);
            }
            return responseData;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Reads the whole body into one string and delegates to parseTranslateA. Any read or parse
     * exception yields null, which requestTranslateA then maps to a null result.
     */
    private static TranslateAResult parseBingEntity(HttpEntity entity) {
        TranslateAResult bingTransResult = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
            String ret = "";
            String strCurrentLine;

            while ((strCurrentLine = br.readLine()) != null) {
                ret += strCurrentLine;
            }
            bingTransResult = parseTranslateA(ret);
        } catch (Exception e) {
            e.printStackTrace();
            bingTransResult = null;
        }

        return bingTransResult;
    }

    /**
     * Public so callers holding raw response text can parse it without a request. Missing keys
     * fall back to optInt's 0 and optString's "", so a body of {} gives code 0 with empty data and
     * message.
     */
    public static TranslateAResult parseTranslateA(String ret) throws JSONException {
        JSONTokener jsonParser = new JSONTokener(ret);
        JSONObject response = (JSONObject) jsonParser.nextValue();
        TranslateAResult bingTransResult = new TranslateAResult();
        bingTransResult.setCode(response.optInt("code"));
        bingTransResult.setData(response.optString("data"));
        bingTransResult.setErrorMsg(response.optString("errorMsg"));
        return bingTransResult;
    }

    /**
     * Walks translateResult as an array of arrays and appends each object's "tgt" text followed by
     * "\n". For example, [[{"tgt":"a"}],[{"tgt":"b"}]] gives "a\nb\n". A null entity, an IO error,
     * or a JSON error (including a non-array row) returns the fixed error string instead.
     */
    private static String parseOnlineTrans(HttpEntity entity) {
        if (entity != null) {
            try {
                String retSrc = EntityUtils.toString(entity);
                JSONObject jsonObject1 = new JSONObject(retSrc);
                JSONArray jsonArray = jsonObject1.getJSONArray("translateResult");
                String translate = "";
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.getJSONArray(i) != null) {
                        for (int j = 0; j < jsonArray.getJSONArray(i).length(); j++) {
                            if (jsonArray.getJSONArray(i).getJSONObject(j) != null
                                    && jsonArray.getJSONArray(i).getJSONObject(j).has("tgt")) {
                                translate += jsonArray.getJSONArray(i).getJSONObject(j).getString("tgt") + "\n";
                            }
                        }
                    }
                }
                return translate;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "翻译错误";
    }


    /**
     * Fills an UpdateInfo from the body's JSON keys downloadUrl, version and changeLog. A blank
     * value leaves that field at UpdateInfo's default, and any exception, including a non-object
     * top level, returns null.
     */
    private static UpdateInfo parseUpdateInfo(HttpEntity entity) {
        UpdateInfo info = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
            String ret = "";
            String strCurrentLine;

            while ((strCurrentLine = br.readLine()) != null) {
                ret += strCurrentLine;
            }
            StringReader sr = new StringReader(ret);
            InputSource source = new InputSource(sr);

            info = new UpdateInfo();

            JSONTokener jsonParser = new JSONTokener(ret);
            JSONObject updateInfo = (JSONObject) jsonParser.nextValue();

            String url = updateInfo.optString("downloadUrl");
            String ver = updateInfo.optString("version");
            String log = updateInfo.optString("changeLog");

            // Values are trimmed only when non-empty, so " 2.0 " is stored as "2.0" and "" is
            // skipped.
            if (!StringUtils.isEmpty(ver))
                info.setLatestVersion(ver.trim());

            if (!StringUtils.isEmpty(url))
                info.setDownloadUrl(url.trim());

            if (!StringUtils.isEmpty(log))
                info.setChangeLog(log.trim());
        } catch (Exception e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    /**
     * Parses the package list XML into an OfflinePackageInfo with the first downUrl and imgUrl
     * texts and one OfflinePackageData per item. A missing element or text node throws
     * NullPointerException, and a bad number throws NumberFormatException; the outer catch turns
     * either into null. One malformed item therefore discards the whole list.
     */
    private static OfflinePackageInfo parseXML(HttpEntity entity) {
        OfflinePackageInfo packageInfo = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
            String ret = "";
            String strCurrentLine;

            while ((strCurrentLine = br.readLine()) != null) {
                ret += strCurrentLine;
            }
            StringReader sr = new StringReader(ret);
            InputSource source = new InputSource(sr);
            packageInfo = new OfflinePackageInfo();
            List <OfflinePackageData> packageDataList = new ArrayList<OfflinePackageData>();


            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
                Document doc;
                try {
                    doc = builder.parse(source);
                    Element element = doc.getDocumentElement();
                    // getElementsByTagName searches all descendants, so the first downUrl or
                    // imgUrl anywhere under the root is used.
                    NodeList downUrlList = element.getElementsByTagName("downUrl");
                    NodeList imgUrllList = element.getElementsByTagName("imgUrl");
                    NodeList itemList = element.getElementsByTagName("item");
                    packageInfo.setDownUrl(downUrlList.item(0).getFirstChild().getNodeValue());
                    packageInfo.setImgUrl(imgUrllList.item(0).getFirstChild().getNodeValue());
                    for (int i = 0; i < itemList.getLength(); i++) {
                        Element itemElement = (Element) itemList.item(i);
                        OfflinePackageData packageData = new OfflinePackageData();
                        packageData.setId(Integer.parseInt(itemElement.getElementsByTagName("id").item(0)
                                .getFirstChild().getNodeValue()));
                        // The name comes from the item's "n" attribute, while the "name" child
                        // element is stored as the description.
                        packageData.setName(itemElement.getAttribute("n"));
                        packageData.setOrder(Integer.parseInt(itemElement.getElementsByTagName("id").item(0)
                                .getFirstChild().getNodeValue()));
                        packageData.setDesc(itemElement.getElementsByTagName("name").item(0).getFirstChild()
                                .getNodeValue());
                        packageData.setFile(itemElement.getElementsByTagName("file").item(0).getFirstChild()
                                .getNodeValue());
                        packageData.setImg(itemElement.getElementsByTagName("img").item(0).getFirstChild()
                                .getNodeValue());
                        // size and time are parsed as long and id and charge as int, so values
                        // beyond int range are accepted only for size and time.
                        packageData.setSize(Long.parseLong(itemElement.getElementsByTagName("size").item(0)
                                .getFirstChild().getNodeValue()));
                        packageData.setMd5(itemElement.getElementsByTagName("md5").item(0).getFirstChild()
                                .getNodeValue());
                        packageData.setTime(Long.parseLong(itemElement.getElementsByTagName("time").item(0)
                                .getFirstChild().getNodeValue()));
                        packageData.setCharge(Integer.parseInt(itemElement.getElementsByTagName("charge").item(0)
                                .getFirstChild().getNodeValue()));

                        packageDataList.add(packageData);
                    }
                    packageInfo.setList(packageDataList);
                } catch (SAXException e) {
                    e.printStackTrace();
                    packageInfo = null;
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                packageInfo = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo;
    }

    /**
     * Built once per process and reused, in the form
     * "translator/<appVersion>(Android/<release>/<locale>;<model>)", where locale comes from
     * Locale.getDefault(), for example en_US.
     */
    public static String getAppUserAgentValue() {
        if (app_user_agent == "") {
            String os = Build.VERSION.RELEASE;
            String lang = Locale.getDefault().toString();
            String deviceName = Build.MODEL;
            String appVersion = Env.agent().version();

            app_user_agent = HEADER_APP_NAME + "/" + appVersion + "(" + HEADER_APP_OS + "/" + os + "/" + lang + ";"
                    + deviceName + ")";
        }

        return app_user_agent;

    }

    /**
     * Posts the raw image bytes to the OCR endpoint with the image parameters in the query string,
     * using the commons-httpclient client with cookies ignored. It returns false without a request
     * when lang is empty or content has no bytes. Any status below 400 counts as success, so a 3xx
     * is reported as true.
     */
    public static boolean queryOcrService(int width, int height, boolean isCompressed, String lang, long photoTime,
                                          byte[] content) {
        if (StringUtils.isEmpty(lang) || content.length <= 0) {
            return false;
        }

        boolean postResult = false;

        // questtime is the current clock in milliseconds at request time, while phototime is the
        // caller's value.
        String query = OCR_SERVICE_URL + "product=" + OCR_PRODUCT + "&ocrversion=" + OCR_VERSION + "&width=" + width
                + "&height=" + height + "&iscompressed=" + isCompressed + "&lang=" + lang + "&phototime=" + photoTime
                + "&questtime=" + System.currentTimeMillis();

        PostMethod post = new PostMethod(query + getCommonInfoWithMayAnonyImei());
        RequestEntity entity = new ByteArrayRequestEntity(content);

        post.setRequestEntity(entity);

        try {

            org.apache.commons.httpclient.HttpClient httpClient = new org.apache.commons.httpclient.HttpClient();
            // Cookies are ignored, so no cookie state is sent with the upload or kept from its
            // response.
            httpClient.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);

            int statusCode = httpClient.executeMethod(post);
            postResult = statusCode < 400 ? true : false;

        } catch (Exception e) {

            e.printStackTrace();

            postResult = false;
        }
        return postResult;
    }

    /**
     * Used by queryOcrService; static initialisation finishes before any method runs, so declaring
     * them after use is fine.
     */
    private static String OCR_SERVICE_URL = "http://fanyi.youdao.com/multi-ocr/dict-ocr-android/recognize?";
    private static String OCR_PRODUCT = "YoudaoFanyiguan";
    private static String OCR_VERSION = "1";

    /**
     * Reads a saved photo file: the first 8 bytes give the photo time and the rest is read into a
     * buffer that a new thread uploads through queryOcrService. The thread passes width 1, the
     * file length as height, and lang "UNK". The method returns before the upload finishes, and
     * the upload result is not reported to the caller.
     */
    public static void uploadSavedFile(final Context context, final Uri selectedFileUri) {
        // Nothing is done when the Uri resolves to no file or to a file that does not exist.
        File lastOfflinePicFile = YDFileUtils.getFile(context, null, selectedFileUri);
        if (lastOfflinePicFile != null && lastOfflinePicFile.exists()) {
            final int size = (int) lastOfflinePicFile.length();
            try {
                FileInputStream ins = new FileInputStream(lastOfflinePicFile);
                byte[] olddata = new byte[8];
                ins.read(olddata, 0, 8);
                // The first 8 bytes of the saved file hold the photo time, least significant byte first.
                long tTime = 0;
                // Rebuilds the long from byte 7 down to byte 0, shifting left 8 bits and adding
                // each byte as unsigned; a negative byte b adds 256 + b. For bytes [0x10, 0x01, 0,
                // 0, 0, 0, 0, 0], i=1 gives 1 and i=0 gives (1<<8) + 16 = 272.
                for (int i = 7; i >= 0; i--) {
                    tTime = tTime << 8;
                    if (olddata[i] < 0) {
                        tTime += (256);
                    }
                    tTime += (olddata[i]);
                }
                final long oldPhotoTime = tTime;
                final byte[] buffer = new byte[size + 1];
                ins.read(buffer);
                // The upload runs off the calling thread, so this method can be called from the UI
                // thread. The buffer is already filled, so closing the stream below does not
                // affect the thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        queryOcrService(1, size, false, "UNK", oldPhotoTime, buffer);
                    }
                }).start();
                ins.close();
            } catch (IOException e) {
                Log.d(TAG, "upload file exception: " + e.getLocalizedMessage());
            }

        }
    }

    /**
     * Returns an ActivityInfo with fields set only when "code" is 200; any other or missing code
     * gives an empty object. Null input, or any exception such as a missing "data" object, gives
     * null.
     */
    public static ActivityInfo parseActivity(String retSrc) {
        if (retSrc != null) {
            try {
                JSONObject jsonObject1 = new JSONObject(retSrc);
                ActivityInfo activityInfo = new ActivityInfo();
                if (jsonObject1.has("code")
                        && jsonObject1.getInt("code") == 200) {
                    JSONObject data = jsonObject1.getJSONObject("data");
                    activityInfo.setTitle(data.optString("title"));
                    // The single image URL is wrapped in a one-element array to fit ActivityInfo's
                    // array field.
                    activityInfo.setImgUrl(new String[]{data.optString("imageUrl")});
                    activityInfo.setUrl(data.optString("url"));
                    activityInfo.setActive(data.optBoolean("isActive"));
                }
                return activityInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Follows the same shape as parseActivity, but catches only JSONException, so a non-200 or
     * missing code gives an empty QuestionnaireInfo and a JSON error gives null.
     */
    public static QuestionnaireInfo parseQuestionnaire(String retSrc) {
        if (retSrc != null) {
            try {
                JSONObject jsonObject1 = new JSONObject(retSrc);
                QuestionnaireInfo questionnaireInfo = new QuestionnaireInfo();
                if (jsonObject1.has("code")
                        && jsonObject1.getInt("code") == 200) {
                    JSONObject data = jsonObject1.getJSONObject("data");
                    questionnaireInfo.setTitle(data.optString("title"));
                    questionnaireInfo.setUrl(data.optString("url"));
                    questionnaireInfo.setShow(data.optBoolean("isShow"));
                }
                return questionnaireInfo;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

}
