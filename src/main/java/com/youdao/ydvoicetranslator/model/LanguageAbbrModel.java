/*
 * Holds one language's display name, two abbreviation codes and an item type, and converts to and
 * from a JSON string for storage. The one-argument constructor parses exactly the keys that
 * toString writes. getSupportTTSAbbr derives a TTS code from bingAbbr through Utils.
 */
package com.youdao.ydvoicetranslator.model;

import com.youdao.ydvoicetranslator.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageAbbrModel {
    private String langName;
    private String bingAbbr;
    private String nuanceAbbr;
    private int itemType = 0;

    /**
     * json 是语言选择界面中的一个语言描述，是一个json字符串，内容包括中文名名，
     * bingAbbr,nuanceAbbr，用于存储到SharePreference
     */
    public LanguageAbbrModel(String json) {
        // Missing keys read as empty strings, and itemType reads as 0. Malformed JSON is only
        // printed, which leaves the strings null and itemType 0.
        try {
            JSONObject jsonObject = new JSONObject(json);
            langName = jsonObject.optString("langName");
            bingAbbr = jsonObject.optString("bingAbbr");
            nuanceAbbr = jsonObject.optString("nuanceAbbr");
            itemType = jsonObject.optInt("itemType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * itemType keeps its default of 0 here.
     */
    public LanguageAbbrModel(String langName, String bingAbbr, String nuanceAbbr) {
        this.langName = langName;
        this.bingAbbr = bingAbbr;
        this.nuanceAbbr = nuanceAbbr;
    }

    public String getNuanceAbbr() {
        return nuanceAbbr;
    }

    public void setNuanceAbbr(String nuanceAbbrs) {
        this.nuanceAbbr = nuanceAbbrs;
    }

    public String getLangName() {
        return langName;
    }

    public void setLangName(String langName) {
        this.langName = langName;
    }

    public String getBingAbbr() {
        return bingAbbr;
    }

    public void setBingAbbr(String bingAbbr) {
        this.bingAbbr = bingAbbr;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * 获取支持TTS的语言
     *
     * @return TTS支持的语言
     */
    public String getSupportTTSAbbr() {
        return Utils.getSupportTTSAbbr(bingAbbr);
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null field comes back as an empty
            // string after a round trip.
            jsonObject.put("langName", langName);
            jsonObject.put("bingAbbr", bingAbbr);
            jsonObject.put("nuanceAbbr", nuanceAbbr);
            jsonObject.put("itemType", itemType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
