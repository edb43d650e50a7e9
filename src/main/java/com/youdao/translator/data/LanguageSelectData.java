/*
 * Holds the app's current language choices for text translation, OCR and photo translation as
 * static state, plus the recently-used lists and the lookup tables behind them. initLangVar fills
 * every table from Android string-array resources, calls reset, and builds the name-to-alias map.
 * Until it runs, the lookups find empty or null arrays. Selections are kept as display names in
 * memory and stored as aliases in SharedPreferences by saveLangVarInMem. recoveryLangFromMem reads
 * them back, and its result is overwritten if initLangVar runs after it. The setters normalise a
 * name, move it to the front of the matching recent list, and for the OCR source language also
 * configure OCREngine.
 */
package com.youdao.translator.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.youdao.ocr.common.OCREngine;
import com.youdao.translator.R;
import com.youdao.translator.common.utils.LanguageUtils;
import com.youdao.translator.common.utils.PathUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LanguageSelectData {
    /**
     * Also used as the SharedPreferences file name, opened with mode 0 (private).
     */
    private static final String TAG = "LanguageSelectData";
    private static LanguageSelectData instance = null;
    /**
     * Preference keys. Every value except CUR_TRANS_LANG is stored as an alias. CUR_TRANS_LANG
     * holds curSelect unchanged, which may be a SELECT_ARRAY entry or a language name.
     */
    private static final String CUR_TRANS_LANG = "cur-trans-lang";
    private static final String TRANS_LANG_FROM = "trans-lang-from";
    private static final String TRANS_LANG_TO = "trans-lang-to";
    private static final String OCR_LANG_FROM = "ocr-lang-from";
    private static final String OCR_LANG_TO = "ocr-lang-to";
    private static final String PHOTO_LANG_FROM = "photo-lang-from";
    private static final String PHOTO_LANG_TO = "photo-lang-to";
    /**
     * Keys for the recent lists, each stored as one comma-joined string of aliases.
     */
    private static final String TRANS_LANG_RECENT = "trans-lang-recent";
    private static final String OCR_LANG_RECENT = "ocr-lang-recent";
    private static final String PHOTO_LANG_RECENT = "photo-lang-recent";
    /**
     * These start empty and are replaced by initLangVar. SELECT_ARRAY index 0 is treated
     * everywhere as the "auto" choice.
     */
    public static String[] SUPPORT_ARRAY = new String[]{};
    public static String[] SUPPORT_DOWNLOAD_ARRAY = new String[]{};
    public static String[] OCR_SUPPORT_ARRAY = new String[]{};
    public static String[] SELECT_ARRAY = new String[]{};
    /**
     * 离线包目录名
     */
    private static String[] OFFLINE_PKG_ARRAY = {"auto", "ce", "ce", "cj", "cj",
            "ck", "ck", "cf", "cf", "cr", "cr", "cs", "cs"};
    public static String[] OCR_SELECT_ARRAY = new String[]{};
    /**
     * Read by position, in parallel with SELECT_ARRAY, in getTransTypeForNet. Index 0 is the
     * fallback when no SELECT_ARRAY entry matches.
     */
    private static String[] NET_TRANS_TYPE_ARRAY = {"AUTO", "ZH_CN2EN",
            "EN2ZH_CN", "ZH_CN2JA", "JA2ZH_CN", "ZH_CN2KR", "KR2ZH_CN",
            "ZH_CN2FR", "FR2ZH_CN", "ZH_CN2RU", "RU2ZH_CN", "ZH_CN2SP",
            "SP2ZH_CN"};
    /**
     * Entry i+1 belongs to SUPPORT_ARRAY[i], and entry 0 belongs to SELECT_ARRAY[0]. For example,
     * SUPPORT_ARRAY[2] maps to "jap". The empty entries make getCurTTSLangType fall back to the
     * alias map.
     */
    private static String[] TTS_LANG_TYPR = new String[]{"auto", "chn", "eng",
            "jap", "ko", "", "", ""};

    /**
     * 对应 SELECT_ARRAY 的数据
     */
    private static boolean[] HAS_OFFLINE_PKG_LIST = {false, true, true, true, true,
            true, true, true, true, false, false, false, false};
    public static String[] MAC_TTS_SUPPORT_ARRAY = new String[] {
        "ar", // Arabic
        "cs", // Czech
        "da", // Danish
        "de", // German
        "el", // Greek
        "es", // Spanish
        "fi", // Finnish
        "fr", // French
        "he", // Hebrew
        "hi", // Hindi
        "hu", // Hungarian
        "id", // Indonesian
        "it", // Italian
        "nl", // Dutch
        "no", // Norwegian
        "pl", // Polish
        "pt", // Portuguese
        "ro", // Romanian
        "ru", // Russian
        "sk", // Slovak
        "sv", // Swedish
        "th", // Thai
        "tr", // Turkish
    };
    /**
     * Each row is one comma-split resource string. Row 0 of LANGUAGES, OCR_LANGUAGES and
     * PHOTO_LANGUAGES doubles as the recent list, so each of those rows needs at least six entries
     * for saveRecentLangs and the update methods.
     */
    public static String[] LANGUAGE_SECTIONS = new String[]{};
    public static String[][] LANGUAGES = new String[][]{};
    public static String[][] REAL_VOICE_LANGUAGES = new String[][]{};
    public static String[][] OCR_LANGUAGES = new String[][]{};
    public static String[][] PHOTO_LANGUAGES = new String[][]{};

    /**
     * Parallel arrays: NAME[i] is the display name for ALIAS[i]. They stay null until initLangVar
     * loads them.
     */
    public static String[] LANGUAGE_NAME;
    public static String[] LANGUAGE_ALIAS;
    public static String[] OCR_LANGUAGE_NAME;
    public static String[] OCR_LANGUAGE_ALIAS;
    public static String[] PHOTO_LANGUAGE_NAME;
    public static String[] PHOTO_LANGUAGE_ALIAS;

    /**
     * Fallback names for the OCR lookups. A match at index i is answered with OCR_LANGUAGE_NAME[i]
     * or OCR_LANGUAGE_ALIAS[i], so this order has to line up with those resource arrays.
     */
    public static String[] OCR_LANGUAGE_OLD_NAME = new String[]{"爱沙尼亚文",
        "波斯尼亚文（拉丁文）", "保加利亚文", "波兰文", "丹麦文", "德文", "俄文",
        "芬兰文", "法文", "荷兰文", "韩文", "加泰罗尼亚文", "捷克文", "克罗地亚文", "拉脱维亚文", "立陶宛文",
        "罗马尼亚文", "马来文", "挪威文", "葡萄牙文", "日文", "瑞典文", "斯瓦希里文",
        "塞尔维亚文（西里尔文）", "塞尔维亚文（拉丁文）", "斯洛伐克文", "斯洛文尼亚文", "土耳其文", "乌克兰文",
        "威尔士文", "希腊文", "匈牙利文", "西班牙文","英文", "印度尼西亚文", "意大利文", "中文", "中文（繁体）"};

    /**
     * Fallback names for getLangNameByKey and getLangKeyByName. A match at index i returns
     * LANGUAGE_NAME[i] or LANGUAGE_ALIAS[i], so positions must match those arrays.
     */
    public static String[] LANGUAGE_OLD_NAME = new String[]{"自动检测语言","阿拉伯文", "波斯尼亚文（拉丁文）", "保加利亚文", "加泰罗尼亚文",
        "中文", "中文（繁体）", "克罗地亚文", "捷克文", "丹麦文", "荷兰文", "英文",
        "爱沙尼亚文", "芬兰文", "法文", "德文", "希腊文", "海地文", "希伯来文",
        "印地文", "苗族昂山土语", "匈牙利文", "印度尼西亚文", "意大利文", "日文","斯瓦希里文",
        "克林贡文", "韩文", "拉脱维亚文", "立陶宛文", "马来文", "马耳他文", "挪威文",
        "波斯文", "波兰文", "葡萄牙文", "克雷塔罗乙巳语", "罗马尼亚文", "俄文", "塞尔维亚文（西里尔文）", "塞尔维亚文（拉丁文）",
        "斯洛伐克文", "斯洛文尼亚文", "西班牙文","瑞典文", "泰文", "土耳其文", "乌克兰文",  "乌尔都文", "越南文",
        "威尔士文", "尤卡坦玛雅语"};
    /**
     * Only written by updataAllDown and read by isAllDown. Nothing else here consults it.
     */
    private static boolean mAllDown = false;

    /**
     * Current selections, held as display names. curSelect may instead hold a SELECT_ARRAY entry
     * such as a " >> " pair.
     */
    private static String curSelect;
    private static String transLangFrom;
    private static String transLangTo;
    private static String ocrLangFrom;
    private static String ocrLangTo;
    private static String photoLangFrom;
    private static String photoLangTo;

    /**
     * Maps display name to alias. It stays null until initLanguagesMap succeeds, and getLangAbbr
     * needs it.
     */
    private Map<String, String> languageAbbrs;

    /**
     * Created lazily on the first call. Most state is static, so the instance mainly serves the
     * instance methods and languageAbbrs.
     */
    public static LanguageSelectData getInstance() {
        if (instance == null) {
            instance = new LanguageSelectData();
        }
        return instance;
    }


    /**
     * Bails out if either array is missing or their lengths differ, which leaves languageAbbrs as
     * it was. For a duplicated name, the later index wins.
     */
    private void initLanguagesMap() {
        if (LANGUAGE_NAME == null || LANGUAGE_ALIAS == null
            || LANGUAGE_NAME.length != LANGUAGE_ALIAS.length) {
            return;
        }

        languageAbbrs = new HashMap<String, String>();
        for (int i = 0; i < LANGUAGE_NAME.length; i++) {
            languageAbbrs.put(LANGUAGE_NAME[i], LANGUAGE_ALIAS[i]);
        }
    }

    private LanguageSelectData() {
    }

    public static boolean isAllDown() {
        return mAllDown;
    }

    public static void updataAllDown(boolean b) {
        mAllDown = b;
    }

    /**
     * Converts each display name to its alias before storing it. A name that no longer resolves is
     * stored as "", which recoveryLangFromMem later replaces with a default. A null selection
     * would throw inside the lookups, so reset or recovery must have run first.
     */
    public static void saveLangVarInMem(Context context) {
        if (context == null)
            return;

        SharedPreferences transPref = context.getSharedPreferences(TAG, 0);
        context.getSharedPreferences(TAG, 0);
        // Each put uses a fresh editor and apply(), which writes asynchronously.
        transPref.edit().putString(CUR_TRANS_LANG, curSelect).apply();
        transPref.edit().putString(TRANS_LANG_FROM, // transLangFrom
                getLangKeyByName(transLangFrom)).apply();
        transPref.edit().putString(TRANS_LANG_TO,// transLangTo
                getLangKeyByName(transLangTo)).apply();
        transPref.edit().putString(OCR_LANG_FROM,// ocrLangFrom
                getOCRLangKeyByName(ocrLangFrom)).apply();
        transPref.edit().putString(OCR_LANG_TO,// ocrLangTo
                getOCRLangKeyByName(ocrLangTo)).apply();
        // 拍照翻译的语言设置

        transPref.edit().putString(PHOTO_LANG_FROM,
                getPhotoLangKeyByName(photoLangFrom)).apply();
        transPref.edit().putString(PHOTO_LANG_TO,
                getPhotoLangKeyByName(photoLangTo)).apply();

        // The recent lists go through one editor with commit(), so they are written synchronously.
        saveRecentLangs(transPref.edit());
    }

    /**
     * 恢复语言
     * @param context
     */
    public static void recoveryLangFromMem(Context context) {
        if (context == null)
            return;

        // Each missing key defaults to the alias of a default name. Each stored alias is turned
        // back into a display name, and anything unknown becomes "", which the checks below
        // repair.
        SharedPreferences transPref = context.getSharedPreferences(TAG, 0);

        transLangFrom = getLangNameByKey(transPref.getString(TRANS_LANG_FROM,
            getLangKeyByName(SELECT_ARRAY[0])));

        transLangTo = getLangNameByKey(transPref.getString(TRANS_LANG_TO,
                getLangKeyByName(SELECT_ARRAY[0])));
        ocrLangFrom = getOCRLangNameByKey(transPref.getString(OCR_LANG_FROM,
            getOCRLangKeyByName(SUPPORT_ARRAY[1])));
        ocrLangTo = getOCRLangNameByKey(transPref.getString(OCR_LANG_TO,
            getOCRLangKeyByName(SUPPORT_ARRAY[0])));
        photoLangFrom = getPhotoLangNameByKey(transPref.getString(PHOTO_LANG_FROM,
                getPhotoLangKeyByName(SUPPORT_ARRAY[1])));
        photoLangTo = getPhotoLangNameByKey(transPref.getString(PHOTO_LANG_TO,
                getPhotoLangKeyByName(SUPPORT_ARRAY[0])));
        // The default here is an alias, not a name. The else branch below turns it into a name.
        curSelect = transPref.getString(CUR_TRANS_LANG,
                getLangKeyByName(SELECT_ARRAY[0]));
        // A stored " >> " entry must equal a SELECT_ARRAY item exactly. Its index picks the pair:
        // odd i goes from SUPPORT_ARRAY[0] to SUPPORT_ARRAY[(i-1)/2+1], and even i reverses that.
        // For example, i=3 gives from [0] to [2], and i=4 gives from [2] to [0].
        if (curSelect.contains(" >> ")) {
            boolean isContain = false;
            for (int i = 0; i < SELECT_ARRAY.length; i++) {
                if (curSelect.equals(SELECT_ARRAY[i])) {
                    isContain = true;
                    if (i % 2 == 0) {
                        transLangFrom = SUPPORT_ARRAY[(i - 1) / 2 + 1];
                        transLangTo = SUPPORT_ARRAY[0];
                    } else {
                        transLangFrom = SUPPORT_ARRAY[0];
                        transLangTo = SUPPORT_ARRAY[(i - 1) / 2 + 1];
                    }
                }
            }
            // An unknown stored pair resets translation and photo choices to SELECT_ARRAY[0]. The
            // OCR choices are left as they are.
            if (!isContain) {
                curSelect = SELECT_ARRAY[0];
                transLangFrom = SELECT_ARRAY[0];
                transLangTo = SELECT_ARRAY[0];
                photoLangFrom = SELECT_ARRAY[0];
                photoLangTo = SELECT_ARRAY[0];
            }
        } else {
            // Otherwise the stored value is read as an alias or an old name.
            curSelect = getLangNameByKey(curSelect);
        }
        // Any selection that failed to resolve ends up as "". These three checks replace "" with
        // defaults so later lookups always have a name.
        if ("".equals(curSelect)||"".equals(transLangFrom)||"".equals(transLangTo)) {
            curSelect = SELECT_ARRAY[0];
            transLangFrom = SELECT_ARRAY[0];
            transLangTo = SELECT_ARRAY[0];
        }
        if ("".equals(ocrLangFrom)||"".equals(ocrLangTo)) {
            ocrLangFrom = SUPPORT_ARRAY[1];
            ocrLangTo = SUPPORT_ARRAY[0];
        }
        if ("".equals(photoLangFrom)||"".equals(photoLangTo)) {
            curSelect = SELECT_ARRAY[0];
            photoLangFrom = SELECT_ARRAY[0];
            photoLangTo = SELECT_ARRAY[0];
        }
        // Runs after the selections are restored, because setOCREngineLang reads the ocrLangFrom
        // just set.
        recoveryRecentLangs(transPref);
        setOCREngineLang();
    }

    /**
     * Translation and photo store slots 1 to 5 of row 0, five items. OCR stores slots 0 to 5, six
     * items. For example, five names produce "a,b,c,d,e". An empty slot becomes an empty field
     * between commas.
     */
    private static void saveRecentLangs(SharedPreferences.Editor edit) {
        // transLang
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < 6; i++) {
            sb.append(getLangKeyByName(LANGUAGES[0][i]));
            if(i < 5){
                sb.append(",");
            }
        }
        // commit() on the shared editor writes this value at once. Each later put is committed
        // separately.
        edit.putString(TRANS_LANG_RECENT, sb.toString()).commit();
        // ocrLang
        sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(getOCRLangKeyByName(OCR_LANGUAGES[0][i]));
            if(i < 5){
                sb.append(",");
            }
        }
        edit.putString(OCR_LANG_RECENT, sb.toString()).commit();
        // photoLang
        sb = new StringBuilder();
        for (int i = 1; i < 6; i++) {
            sb.append(getPhotoLangKeyByName(PHOTO_LANGUAGES[0][i]));
            if(i < 5){
                sb.append(",");
            }
        }
        edit.putString(PHOTO_LANG_RECENT, sb.toString()).commit();
    }

    /**
     * Looks for an alias match first, then an old-name match, returning the current name at that
     * index. It returns "" when nothing matches. The key must not be null, because equals is
     * called on it.
     */
    public static String getLangNameByKey(String key) {
        for (int i = 0; i < LANGUAGE_ALIAS.length; i++) {
            if (key.equals(LANGUAGE_ALIAS[i])) {
                return LANGUAGE_NAME[i];
            }
        }
        for (int i = 0; i < LANGUAGE_OLD_NAME.length; i++) {
            if (key.equals(LANGUAGE_OLD_NAME[i])) {
                return LANGUAGE_NAME[i];
            }
        }
        return "";
    }

    /**
     * The reverse of getLangNameByKey. An old name is accepted too, so a stored old name maps to
     * today's alias at the same index.
     */
    public static String getLangKeyByName(String name) {
        for (int i = 0; i < LANGUAGE_NAME.length; i++) {
            if (name.equals(LANGUAGE_NAME[i])) {
                return LANGUAGE_ALIAS[i];
            }
        }
        for (int i = 0; i < LANGUAGE_OLD_NAME.length; i++) {
            if (name.equals(LANGUAGE_OLD_NAME[i])) {
                return LANGUAGE_ALIAS[i];
            }
        }
        return "";
    }

    /**
     * Same two-stage lookup over the OCR tables, with OCR_LANGUAGE_OLD_NAME as the fallback.
     */
    private static String getOCRLangNameByKey(String key) {
        for (int i = 0; i < OCR_LANGUAGE_ALIAS.length; i++) {
            if (key.equals(OCR_LANGUAGE_ALIAS[i])) {
                return OCR_LANGUAGE_NAME[i];
            }
        }
        for (int i = 0; i < OCR_LANGUAGE_OLD_NAME.length; i++) {
            if (key.equals(OCR_LANGUAGE_OLD_NAME[i])) {
                return OCR_LANGUAGE_NAME[i];
            }
        }
        return "";
    }

    private static String getOCRLangKeyByName(String name) {
        for (int i = 0; i < OCR_LANGUAGE_NAME.length; i++) {
            if (name.equals(OCR_LANGUAGE_NAME[i])) {
                return OCR_LANGUAGE_ALIAS[i];
            }
        }
        for (int i = 0; i < OCR_LANGUAGE_OLD_NAME.length; i++) {
            if (name.equals(OCR_LANGUAGE_OLD_NAME[i])) {
                return OCR_LANGUAGE_ALIAS[i];
            }
        }
        return "";
    }

    /**
     * Photo lookups have no old-name fallback. Only an exact alias or name matches, and anything
     * else gives "".
     */
    private static String getPhotoLangNameByKey(String key) {
        for (int i = 0; i < PHOTO_LANGUAGE_ALIAS.length; i++) {
            if (key.equals(PHOTO_LANGUAGE_ALIAS[i])) {
                return PHOTO_LANGUAGE_NAME[i];
            }
        }
        return "";
    }

    private static String getPhotoLangKeyByName(String name) {
        for (int i = 0; i < PHOTO_LANGUAGE_NAME.length; i++) {
            if (name.equals(PHOTO_LANGUAGE_NAME[i])) {
                return PHOTO_LANGUAGE_ALIAS[i];
            }
        }
        return "";
    }

    /**
     * String.split drops trailing empty pieces, so "en,ja,,," yields two items. Slots 3 to 5 then
     * fall into the "" branch. Unknown aliases also become "". Pieces beyond the slot count are
     * ignored.
     */
    private static void recoveryRecentLangs(SharedPreferences pref) {
        String recents = pref.getString(TRANS_LANG_RECENT, null);
        if (!TextUtils.isEmpty(recents)) {
            String[] languages = recents.split(",");
            // A single stored item with no comma is ignored here and for photo. The OCR list below
            // accepts it.
            if (languages.length > 1) {
                for (int i = 0; i < 5; i++) {
                    if (i < languages.length) {
                        LANGUAGES[0][i + 1] = getLangNameByKey(languages[i]);
                    } else {
                        LANGUAGES[0][i + 1] = "";
                    }
                }
            }
        }

        recents = pref.getString(OCR_LANG_RECENT, null);
        if (!TextUtils.isEmpty(recents)) {
            String[] languages = recents.split(",");
            if (languages.length > 0) {
                for (int i = 0; i < 6; i++) {
                    if (i < languages.length) {
                        OCR_LANGUAGES[0][i] = getOCRLangNameByKey(languages[i]);
                    } else {
                        OCR_LANGUAGES[0][i] = "";
                    }
                }
            }
        }
        // 拍照翻译的最近使用的语言
        recents = pref.getString(PHOTO_LANG_RECENT, null);
        if (!TextUtils.isEmpty(recents)) {
            String[] languages = recents.split(",");
            if (languages.length > 1) {
                for (int i = 0; i < 5; i++) {
                    if (i < languages.length) {
                        PHOTO_LANGUAGES[0][i + 1] = getPhotoLangNameByKey(languages[i]);
                    } else {
                        PHOTO_LANGUAGES[0][i + 1] = "";
                    }
                }
            }
        }
    }

    /**
     * 功能描述: 得到句集的环境
     *
     */
    public String getSentenceLang() {
        // Tests "ja", "ko" and "fr" in that order, checking the source before the target for each.
        // With a source alias of ko and a target of ja, the "ja" round matches the target first
        // and the result is "jap". It returns "" when none of the three is involved.
        String[] sentenceArray = new String[]{"ja", "ko", "fr"};
        String fromLang = getLangKeyByName(transLangFrom);
        String toLang = getLangKeyByName(transLangTo);
        String retLang = "";
        for (String lang : sentenceArray) {
            if (lang.equals(fromLang)) {
                retLang = lang;
                break;
            } else if (lang.equals(toLang)) {
                retLang = toLang;
                break;
            }
        }
        if (sentenceArray[0].equals(retLang)) {
            retLang = "jap";
        }
        return retLang;
    }

    public String getCurSelect() {
        return curSelect;
    }

    public void setCurSelect(String curSelect) {
        LanguageSelectData.curSelect = curSelect;
    }

    public static String getTransLangFrom() {
        return transLangFrom;
    }

    /**
     * The name-to-alias-to-name round trip turns an old name into the current one. An unknown name
     * becomes "".
     */
    public static void setTransLangFrom(String transLangFrom) {
        setTransLangFromByKey(getLangKeyByName(transLangFrom));
    }

    public static void setTransLangFromByKey(String transLangFromKey) {
        LanguageSelectData.transLangFrom = getLangNameByKey(transLangFromKey);
        // Both sides are pushed to the front, and the untouched side goes last. So for two
        // different languages, transLangTo ends in slot 1 and the new source in slot 2.
        updateTransRecentLangs(transLangFrom);
        updateTransRecentLangs(transLangTo);
    }

    public static String getTransLangTo() {
        return transLangTo;
    }

    public static void setTransLangTo(String transLangTo) {
        setTransLangToByKey(getLangKeyByName(transLangTo));
    }

    public static void setTransLangToByKey(String transLangToKey) {
        // The mirror of setTransLangFromByKey. transLangFrom is pushed last and ends in slot 1.
        LanguageSelectData.transLangTo = getLangNameByKey(transLangToKey);
        updateTransRecentLangs(transLangTo);
        updateTransRecentLangs(transLangFrom);
    }

    public static String getOcrLangFrom() {
        return ocrLangFrom;
    }

    public static void setOcrLangFrom(String ocrLangFrom) {
        // OCR recents include slot 0 and have no auto filter. Only the source language drives the
        // engine, so setOcrLangTo skips setOCREngineLang.
        LanguageSelectData.ocrLangFrom = getOCRLangNameByKey(getOCRLangKeyByName(ocrLangFrom));
        updateOCRRecentLangs(LanguageSelectData.ocrLangFrom);
        updateOCRRecentLangs(ocrLangTo);
        setOCREngineLang();
    }
    public static String getPhotoLangFrom() {
        return photoLangFrom;
    }

    public static void setPhotoLangFrom(String photoLangFrom) {
        // Normalised only through the photo tables, so a name outside them becomes "".
        LanguageSelectData.photoLangFrom = getPhotoLangNameByKey(getPhotoLangKeyByName(photoLangFrom));
        updatePhotoRecentLangs(LanguageSelectData.photoLangFrom);
        updatePhotoRecentLangs(photoLangTo);
    }
    public static void setOCREngineLang() {
        setOCREngineLang(ocrLangFrom);
    }

    /**
     * Nothing happens until the engine reports it is initialised and the OCR names are loaded, or
     * when the name is not in OCR_LANGUAGE_NAME (index -1). The alias at the name's index is
     * handed to RecognitionLanguage.valueOf.
     */
    public static void setOCREngineLang(String lang) {
        if (OCREngine.getInstance().isOCREngineInitialed()
                && OCR_LANGUAGE_NAME != null
                && OCR_LANGUAGE_NAME.length != 0) {
            int index = Arrays.asList(OCR_LANGUAGE_NAME).indexOf(lang);
            if(index >= 0 && index
                    < OCR_LANGUAGE_NAME.length) {
                OCREngine.getInstance().setLanguages(
                        RecognitionLanguage.valueOf(OCR_LANGUAGE_ALIAS[index]));
            }
        }
    }

    public static String getOcrLangTo() {
        return ocrLangTo;
    }

    public static void setOcrLangTo(String ocrLangTo) {
        LanguageSelectData.ocrLangTo = getOCRLangNameByKey(getOCRLangKeyByName(ocrLangTo));
        updateOCRRecentLangs(LanguageSelectData.ocrLangTo);
        updateOCRRecentLangs(ocrLangFrom);
    }

    public static String getPhotoLangTo() {
        return photoLangTo;
    }

    public static void setPhotoLangTo(String photoLangTo) {
        LanguageSelectData.photoLangTo = getPhotoLangNameByKey(getPhotoLangKeyByName(photoLangTo));
        updatePhotoRecentLangs(LanguageSelectData.photoLangTo);
        updatePhotoRecentLangs(photoLangFrom);
    }

    /**
     * Moves lang to slot 1 of LANGUAGES[0], shifting the entries above it down. Slot 0 is never
     * touched. With slots 1 to 5 holding A B C D E, choosing C gives C A B D E. A new F gives F A
     * B C D, dropping E. The auto entry is never recorded.
     */
    public static void updateTransRecentLangs(String lang) {
        if (SELECT_ARRAY[0].equals(lang)) {// not input auto
            return;
        }

        /** find index occer */
        int occerIndex = -1;
        for (int i = 1; i < 6; i++) {
            if (LANGUAGES[0][i].equals(lang)) {
                occerIndex = i;
                break;
            }
        }
        /** not find occer */
        if (occerIndex == -1) {
            occerIndex = 5;
        }
        /** insert to first position */
        for (int i = occerIndex; i > 1; i--) {
            LANGUAGES[0][i] = LANGUAGES[0][i - 1];
        }

        LANGUAGES[0][1] = lang;
    }

    /**
     * Same move-to-front as the translation list, but over slots 0 to 5. A new language drops slot
     * 5.
     */
    public static void updateOCRRecentLangs(String lang) {
        /** find index occer */
        int occerIndex = -1;

        for (int i = 0; i < 6; i++) {
            if (OCR_LANGUAGES[0][i].equals(lang)) {
                occerIndex = i;
                break;
            }
        }
        /** not find occer */
        if (occerIndex == -1) {
            occerIndex = 5;
        }
        /** insert to first position */
        for (int i = occerIndex; i > 0; i--) {
            OCR_LANGUAGES[0][i] = OCR_LANGUAGES[0][i - 1];
        }

        OCR_LANGUAGES[0][0] = lang;
    }
    /**
     * Searches slots 0 to 5 but shifts and inserts only within slots 1 to 5, leaving slot 0 in
     * place. Auto is skipped.
     */
    public static void updatePhotoRecentLangs(String lang) {
        if (SELECT_ARRAY[0].equals(lang)) {// not input auto
            return;
        }

        /** find index occer */
        int occerIndex = -1;
        for (int i = 0; i < 6; i++) {
            if (PHOTO_LANGUAGES[0][i].equals(lang)) {
                occerIndex = i;
                break;
            }
        }
        /** not find occer */
        if (occerIndex == -1) {
            occerIndex = 5;
        }
        /** insert to first position */
        for (int i = occerIndex; i > 1; i--) {
            PHOTO_LANGUAGES[0][i] = PHOTO_LANGUAGES[0][i - 1];
        }

        PHOTO_LANGUAGES[0][1] = lang;
    }
    /**
     * Compares the language with each file name in dataPath()+"tessdata/" up to its last dot. For
     * example, "eng.traineddata" matches "eng". It returns false when the folder is absent.
     */
    public static boolean isNativeOcrDataExist(String language) {
        boolean ret = false;
        String datapath = PathUtils.dataPath();
        File filedir = new File(datapath + "tessdata/");
        if (filedir.exists() && filedir.isDirectory()) {
            File[] listFiles = filedir.listFiles();
            for (File file : listFiles) {
                String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
                if(fileName.equals(language)){
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }
    public String getCurTransTypeForNet() {
        return getTransTypeForNet(curSelect);
    }

    /**
     * Matches by position in SELECT_ARRAY. For example, SELECT_ARRAY[2] gives "EN2ZH_CN". A value
     * not in SELECT_ARRAY gives "AUTO".
     */
    public String getTransTypeForNet(String curSelect) {
        for (int i = 0; i < SELECT_ARRAY.length; i++) {
            if (SELECT_ARRAY[i].equals(curSelect)) {
                return NET_TRANS_TYPE_ARRAY[i];
            }
        }

        return NET_TRANS_TYPE_ARRAY[0];
    }

    /**
     * Auto maps to "auto". Otherwise SUPPORT_ARRAY[i] maps to TTS_LANG_TYPR[i+1], so
     * SUPPORT_ARRAY[0] gives "chn". If that entry is empty or absent, the alias from languageAbbrs
     * is kept only when LanguageUtils.isMacTTSSupport accepts it, otherwise the result is null.
     */
    public static String getCurTTSLangType(String lang) {
        String langAbbr;
        if (SELECT_ARRAY[0].equals(lang)) {
            langAbbr = TTS_LANG_TYPR[0];
        } else {
            int i;
            langAbbr = null;
            for (i = 0; i < SUPPORT_ARRAY.length; i++) {
                if (SUPPORT_ARRAY[i].equals(lang)) {
                    langAbbr = TTS_LANG_TYPR[i + 1];
                }
            }
            if (TextUtils.isEmpty(langAbbr)) {
                langAbbr = getInstance().getLangAbbr(lang);
                if (!LanguageUtils.isMacTTSSupport(langAbbr)) {
                    langAbbr = null;
                }
            }
        }
        return langAbbr;
    }

    /**
     * isLeft picks the source side, false picks the target.
     */
    public static String getCurTTSLangType(boolean isLeft) {
        return isLeft ? getCurTTSLangType(getTransLangFrom()) : getCurTTSLangType(getTransLangTo());
    }

    /**
     * Indexed in parallel with SELECT_ARRAY. An unmatched curSelect falls back to entry 0.
     */
    public String getCurOfflinePkgType() {
        for (int i = 0; i < SELECT_ARRAY.length; i++) {
            if (SELECT_ARRAY[i].equals(curSelect)) {
                return OFFLINE_PKG_ARRAY[i];
            }
        }
        return OFFLINE_PKG_ARRAY[0];
    }

    /**
     * Indexed in parallel with SELECT_ARRAY. Entry 0, used as the fallback, is false.
     */
    public boolean hasOfflinePkg() {
        for (int i = 0; i < SELECT_ARRAY.length; i++) {
            if (SELECT_ARRAY[i].equals(curSelect)) {
                return HAS_OFFLINE_PKG_LIST[i];
            }
        }
        return HAS_OFFLINE_PKG_LIST[0];
    }

    public String[] getSELECT_ARRAY() {
        return SELECT_ARRAY;
    }

    /**
     * Replaces the array that every SELECT_ARRAY-indexed lookup and default reads.
     */
    public void setSELECT_ARRAY(String[] sELECT_ARRAY) {
        SELECT_ARRAY = sELECT_ARRAY;
    }

    public String[] getOCR_SELECT_ARRAY() {
        return OCR_SELECT_ARRAY;
    }

    /**
     * These read languageAbbrs and return null for a name not in it, for example a "" selection.
     */
    public String getFromLangAbbr() {
        return getLangAbbr(transLangFrom);
    }

    public String getToLangAbbr() {
        return getLangAbbr(transLangTo);
    }

    public String getOCRFromLangAbbr() {
        return getLangAbbr(ocrLangFrom);
    }

    public String getOCRToLangAbbr() {
        return getLangAbbr(ocrLangTo);
    }
    public String getPhotoFromLangAbbr() {
        return getLangAbbr(photoLangFrom);
    }

    public String getPhotoToLangAbbr() {
        return getLangAbbr(photoLangTo);
    }
    public String getLangAbbr(String arrayLang) {
        return languageAbbrs.get(arrayLang);
    }
    /**
     * These defaults differ from recoveryLangFromMem's: OCR here goes from SUPPORT_ARRAY[0] to
     * [1]. The OCR engine is updated to match.
     */
    public static void reset(){
        curSelect = SELECT_ARRAY[0];
        transLangFrom = SUPPORT_ARRAY[0];
        transLangTo = SUPPORT_ARRAY[1];
        ocrLangFrom = SUPPORT_ARRAY[0];
        ocrLangTo = SUPPORT_ARRAY[1];
        photoLangFrom = SUPPORT_ARRAY[0];
        photoLangTo = SUPPORT_ARRAY[1];
        setOCREngineLang();
    }
    /**
     * Each category resource is one comma-separated string per row. The order matters: reset reads
     * SUPPORT_ARRAY and SELECT_ARRAY loaded above, and initLanguagesMap needs LANGUAGE_NAME and
     * LANGUAGE_ALIAS.
     */
    public void initLangVar(Resources res) {
        SUPPORT_ARRAY = res.getStringArray(R.array.lang_support);
        SUPPORT_DOWNLOAD_ARRAY = res.getStringArray(R.array.lang_support_download);
        OCR_SUPPORT_ARRAY = res.getStringArray(R.array.lang_support_ocr);
        SELECT_ARRAY = res.getStringArray(R.array.lang_select);
        OCR_SELECT_ARRAY = res.getStringArray(R.array.lang_select_ocr);
        LANGUAGE_SECTIONS = res.getStringArray(R.array.lang_section);
        String[] languageStr = res.getStringArray(R.array.lang_category);
        LANGUAGES = new String[languageStr.length][];
        for (int i = 0; i < languageStr.length; i++) {
            LANGUAGES[i] = languageStr[i].split(",");
        }
        LANGUAGE_NAME = res.getStringArray(R.array.lang_name);
        LANGUAGE_ALIAS = res.getStringArray(R.array.lang_alias);
        languageStr = res.getStringArray(R.array.real_voice_lang_category);
        REAL_VOICE_LANGUAGES = new String[languageStr.length][];
        for (int i = 0; i < languageStr.length; i++) {
            REAL_VOICE_LANGUAGES[i] = languageStr[i].split(",");
        }
        languageStr = res.getStringArray(R.array.ocr_lang_category);
        OCR_LANGUAGES = new String[languageStr.length][];
        for (int i = 0; i < languageStr.length; i++) {
            OCR_LANGUAGES[i] = languageStr[i].split(",");
        }
        OCR_LANGUAGE_NAME = res.getStringArray(R.array.ocr_lang_name);
        OCR_LANGUAGE_ALIAS = res.getStringArray(R.array.ocr_lang_key);
        // 初始化拍照翻译相关
        languageStr = res.getStringArray(R.array.photo_lang_category);
        PHOTO_LANGUAGES = new String[languageStr.length][];
        for (int i = 0; i < languageStr.length; i++) {
            PHOTO_LANGUAGES[i] = languageStr[i].split(",");
        }
        PHOTO_LANGUAGE_NAME = res.getStringArray(R.array.photo_lang_name);
        PHOTO_LANGUAGE_ALIAS = res.getStringArray(R.array.photo_lang_key);
        //重置
        reset();
        initLanguagesMap();
    }

    /**
     * Produces "<from>_to_<to>" from the OCR abbreviations. With abbreviations A and B it gives
     * "A_to_B", and a missing abbreviation appears as "null".
     */
    public String getOCRDescType() {
        String retStr = getOCRFromLangAbbr();
        retStr = retStr + "_to_" + getOCRToLangAbbr();
        return retStr;
    }
    /**
     * The same format built from the photo-translation abbreviations.
     */
    public String getPhotoDescType() {
        String retStr = getPhotoFromLangAbbr();
        retStr = retStr + "_to_" + getPhotoToLangAbbr();
        return retStr;
    }
}
