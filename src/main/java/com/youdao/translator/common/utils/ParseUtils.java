/*
 * Turns the JSON text of a query response into an `HttpResponseData`. It fills in the ad, dict,
 * example sentences, web translation, ec21 and collins sections. The dict block is parsed outside
 * the inner try, so a JSON or cast failure there makes the whole call return null. A failure in
 * any later section is only logged and the partly filled result is still returned.
 */
package com.youdao.translator.common.utils;

import com.youdao.translator.data.HttpResponseData;
import com.youdao.translator.data.result.Cen21DictField;
import com.youdao.translator.data.result.CollinsDictField;
import com.youdao.translator.data.result.DictField;
import com.youdao.translator.data.result.NetTransField;
import com.youdao.translator.data.result.RefSentenceField;
import com.youdao.translator.data.result.Sentence;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParseUtils {
    /**
     * `org` is the original query text; it is stored on the dict and the sentence sections so they
     * can refer back to it.
     */
    public static HttpResponseData parseEntity(final String input, final String org) {

        YLog.d("Query Result : " + input);
        HttpResponseData responseData = new HttpResponseData();
        JSONObject jsonResult;
        DictField dict;
        RefSentenceField refSentence;
        Cen21DictField cen21Dict;
        BufferedReader br = null;
        boolean closed = false;
        try {
            // A top-level array instead of an object makes the cast below throw
            // `ClassCastException`, and the method then returns null.
            JSONTokener jsonParser = new JSONTokener(input);
            // 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
            // 如果此时的读取顺序不对，仍然会抛出JSONException异常。
            jsonResult = (JSONObject) jsonParser.nextValue();
            // "simple" is read only for the phonetic inside the dict branch.
            JSONObject jobj = jsonResult.optJSONObject("simple");
            JSONObject jAd = jsonResult.optJSONObject("ad");

            // The ad title is wrapped in bold tags and highlighted in a fixed colour before being
            // stored with its link.
            if (jAd != null) {
                responseData.setAd(new Sentence(
                        HtmlStyleUtils.highlightTagBStr("<b>"+jAd.optString("title")+"</b>", "#00BCD4", false),
                        jAd.optString("url")));
            }

            JSONObject dictObject = jsonResult.optJSONObject("dict");
            if (dictObject != null) {
                dict = new DictField();
                dict.setOrg(org);
                // The phonetic is the "usphone" of the first element of simple.word.
                dict.setPhonetic(jobj.optJSONArray("word")
                        .getJSONObject(0).optString("usphone"));
                JSONArray jsonArray = dictObject.optJSONArray("phrases");
                List<String> phrases = new ArrayList<>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A non-string element throws `ClassCastException`, which is caught by the
                        // outer handler and turns the whole result into null.
                        phrases.add((String) jsonArray.get(i));
                    }
                }

                dict.setPhrases(phrases);

                jsonArray = dictObject.optJSONArray("wfs");
                List<String> wfs = new ArrayList<>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // `getJSONObject` and `getString` throw `JSONException` when a key is
                        // missing, so one malformed entry makes the method return null. Example:
                        // {"wf":{"name":"plural","value":"cats"}} becomes "plural cats".
                        JSONObject jo = jsonArray.getJSONObject(i);
                        JSONObject jtemp = jo.getJSONObject("wf");
                        wfs.add(jtemp.getString("name") + " " + jtemp.getString("value"));
                    }
                }
                dict.setWfs(wfs);

                responseData.setDict(dict);
            } else {
                // Later code tests `getDict()` for null to decide where the ad is shown.
                responseData.setDict(null);
            }

            // This inner try isolates the optional sections: an exception in one skips that
            // section and the ones after it, but the response is still returned.
            try {
                JSONArray sentences = jsonResult.optJSONArray("sentences");

                if (sentences != null) {
                    // The ad is attached to the sentences only when there is no dict, so it is
                    // passed along at most once.
                    if (responseData.getDict() == null) {
                        refSentence = new RefSentenceField(sentences, responseData.getAd());
                    } else
                        refSentence = new RefSentenceField(sentences, null);
                    refSentence.setOrg(org);
                    responseData.setRefSentence(refSentence);
                }

                JSONObject wTObject = jsonResult.optJSONObject("web_trans");
                if (wTObject != null) {
                    responseData.setNetTrans(new NetTransField(wTObject));
                }

                JSONObject cen21Response = jsonResult.optJSONObject("ec21");
                if (cen21Response != null) {
                    // A null `org` is passed to `Cen21DictField` as an empty string.
                    cen21Dict = new Cen21DictField(cen21Response, org == null ? "" : org);
                    responseData.setCen21Dict(cen21Dict);
                }

                JSONObject collinsResponse = jsonResult.optJSONObject("collins");
                if (collinsResponse != null) {
                    responseData.setCollinsDict(new CollinsDictField(collinsResponse));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseData;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } finally {
            if (closed)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // Reached only after a JSONException, IllegalStateException or ClassCastException, so callers must handle
        // null.
        return null;

    }

}
