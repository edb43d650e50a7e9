/*
 * Two groups of checks. The first looks at a string's characters to guess its language: most use a
 * regex that matches one Unicode range, and isEnSent counts ASCII letters instead. The second
 * checks whether a from/to language pair is supported, using the arrays in LanguageSelectData.
 * Index 0 of SUPPORT_ARRAY is Chinese, index 0 of SELECT_ARRAY is the auto entry, and each
 * language i ≥ 1 in SUPPORT_ARRAY is tied to two SELECT_ARRAY slots and two TransEngine package
 * slots. Other helpers check for local dictionaries on external storage, restart the app when the
 * system language has changed, and build stats keys of the form from_to_to.
 */
package com.youdao.translator.common.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.youdao.TranslatorApplication;
import com.youdao.localtransengine.TransEngine;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.data.LanguageSelectData;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguageUtils {

    /**
     * Matches CJK unified ideographs from U+4E00 to U+9FA5; isCnSent, and isSpSent as written, use
     * it.
     */
    private static Pattern PATTERN_CN = Pattern.compile("([\\u4e00-\\u9fa5]+)");
    /**
     * Hangul Jamo, Hangul compatibility Jamo and precomposed Hangul syllables.
     */
    private static Pattern PATTERN_KR = Pattern.compile("([\\u1100-\\u11FF\\u3130-\\u318F\\uAC00-\\uD7A3]+)");
    private static Pattern PATTERN_JA = Pattern.compile("([\\u0800-\\u4e00]+)");
    /**
     * Cyrillic block U+0400 to U+04FF.
     */
    private static Pattern PATTERN_RU = Pattern.compile("([\\u0400-\\u04FF]+)");
    /**
     * The letters with accents that French writes: à â æ ç é è ê ë î ï ô œ ù û ü ÿ, either case.
     */
    private static Pattern PATTERN_FR = Pattern.compile("([\\u00e0\\u00e2\\u00e6-\\u00eb\\u00ee\\u00ef\\u00f4\\u0153\\u00f9\\u00fb\\u00fc\\u00ff]+)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Index of Chinese in SUPPORT_ARRAY. Indexing SELECT_ARRAY with it gives the auto entry
     * instead.
     */
    public static final byte LANG_CN = 0;

    /**
     * True when ASCII letters make up more than half the characters. Example: "ab1" gives 2 > 3/2
     * = 1, so true; "ab12" gives 2 > 2, so false. An empty string gives 0 > 0, so false, and null
     * throws.
     */
    public static boolean isEnSent(String sent) {
        int n = 0;
        int len = sent.length();
        char c;
        for (int i = 0; i < len; i++) {
            c = sent.charAt(i);
            if ((c >= 'a' && c <= 'z')) {
                n++;
            } else if ((c >= 'A' && c <= 'Z')) {
                n++;
            }
        }
        if (n > len / 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * find() succeeds on a single matching character anywhere, so mixed text such as "ok 好" counts
     * as Chinese. The other is...Sent regex checks work the same way.
     */
    public static boolean isCnSent(String sent) {
        Matcher matcher = PATTERN_CN.matcher(sent);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    public static boolean isFrSent(String sent) {
        Matcher matcher = PATTERN_FR.matcher(sent);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    public static boolean isSpSent(String sent) {
        Matcher matcher = PATTERN_CN.matcher(sent);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    public static boolean isRuSent(String sent) {
        Matcher matcher = PATTERN_RU.matcher(sent);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    public static boolean isKrSent(String sent) {
        Matcher matcher = PATTERN_KR.matcher(sent);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    //日语
    public static boolean isJaSent(String sent) {
        Matcher matcher = PATTERN_JA.matcher(sent);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    /**
     * @param txt 要检查的字符串
     * @return 如果txt 含有中文字符,返回true, 否则返回 false;
     */
    public static boolean hasChineseCharacter(String txt) {
        // Same range as PATTERN_CN, but the pattern is compiled on every call.
        boolean result = false;
        String regEx = "[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(txt);
        result = m.find();
        return result;
    }

    /**
     * 保存当前用户选择的语言
     */
    public static void storeSelectedLang() {
        String fromLang = LanguageSelectData.getTransLangFrom();
        String toLang = LanguageSelectData.getTransLangTo();

        String curSelect = getCurSelectByLangs(fromLang, toLang);

        if ( !TextUtils.isEmpty(curSelect) ) {
            LanguageSelectData.getInstance().setCurSelect(curSelect);
        }
        LanguageSelectData.saveLangVarInMem(TranslatorApplication.getInstance());
    }

    /**
     * Looks up the non-Chinese side of the pair at index i in SUPPORT_ARRAY and returns
     * SELECT_ARRAY[2i-1] for Chinese to that language, or SELECT_ARRAY[2i] for the other
     * direction. Example: i = 2 gives ownlang 1, then 2 or 3, then SELECT_ARRAY[3] or [4]. Returns
     * null when the language is not in SUPPORT_ARRAY.
     */
    public static String getCurSelectByLangs(String fromLang, String toLang) {
        final boolean isChineseToOther = fromLang.equals(LanguageSelectData.SUPPORT_ARRAY[LANG_CN]);
        String transLang;
        if (isChineseToOther) {
            transLang = toLang;
        } else {
            transLang = fromLang;
        }

        int ownlang = -1;
        for (int i = 0; i < LanguageSelectData.SUPPORT_ARRAY.length ; i++) {
            if (transLang.equals(LanguageSelectData.SUPPORT_ARRAY[i])) {
                ownlang = i;
                break;
            }
        }

        String curSelect = null;
        if (ownlang != -1) {
            ownlang--;  //先不考虑Auto一选项
            if (isChineseToOther) {
                ownlang *= 2;
            } else {
                ownlang *= 2;
                ownlang++;
            }
            curSelect = LanguageSelectData.SELECT_ARRAY[ownlang+1];
        }
        return curSelect;
    }

    /**
     * Chinese when s starts with strCN. Otherwise the first character of s is looked up in
     * SUPPORT_ARRAY, which gives null if nothing contains it; an empty s throws at substring.
     */
    public static String getFromLangByCustom(String s, String strCN) {
        String mStr;
        if (s.startsWith(strCN)) {
            mStr = LanguageSelectData.SUPPORT_ARRAY[0];
        } else {
            String pre = s.substring(0, 1);
            mStr = getPreLang(pre);
        }
        return mStr;
    }

    /**
     * The mirror of getFromLangByCustom: it checks the end of s and looks up its last character.
     */
    public static String getToLangByCustom(String s, String strCN) {
        String mStr;
        if (s.endsWith(strCN)) {
            mStr = LanguageSelectData.SUPPORT_ARRAY[0];
        } else {
            String pre = s.substring(s.length() - 1);
            mStr = getPreLang(pre);
        }
        return mStr;
    }

    /**
     * Returns the first SUPPORT_ARRAY entry whose text contains pre, so when several entries share
     * that character, array order decides.
     */
    private static String getPreLang(String pre) {
        String mStr = null;
        for (String s : LanguageSelectData.SUPPORT_ARRAY) {
            if (s.contains(pre)) {
                mStr = s;
                break;
            }
        }
        return mStr;
    }

    public static boolean isYDServiceSupport() {
        String fromLang = LanguageSelectData.getTransLangFrom();
        String toLang = LanguageSelectData.getTransLangTo();
        return isYDServiceSupport(fromLang, toLang);
    }

    /**
     * True when either side is auto, or when one side is Chinese and both sides are in
     * SUPPORT_ARRAY. A pair with no Chinese side, such as two non-Chinese languages, is false.
     */
    public static boolean isYDServiceSupport(String fromLang, String toLang) {
        boolean flag;
        String autoLang = LanguageSelectData.SELECT_ARRAY[0];
        if (autoLang.equals(fromLang) || autoLang.equals(toLang)) {
            flag = true;
        } else if (LanguageSelectData.SUPPORT_ARRAY[LANG_CN].equals(fromLang) || LanguageSelectData.SUPPORT_ARRAY[LANG_CN].equals(toLang)) {
            if (isYDServiceContains(fromLang) && isYDServiceContains(toLang)) {
                flag = true;
            } else {
                flag = false;
            }
        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * Index 1 of SUPPORT_ARRAY is taken as English; the check passes in either direction.
     */
    public static boolean isYDServiceENZH(String fromLang, String toLang) {
        String chLang = LanguageSelectData.SUPPORT_ARRAY[LANG_CN];
        String enLang = LanguageSelectData.SUPPORT_ARRAY[1];
        if ( (chLang.equals(fromLang) && enLang.equals(toLang)) || (chLang.equals(toLang) && enLang.equals(fromLang)) ) {
            return true;
        }

        return false;
    }

    public static boolean isYDServiceContains(String lang) {
        boolean flag = false;
        //这里指的是如果选择的是auto的情况。
        if (LanguageSelectData.SELECT_ARRAY[LANG_CN].equals(lang)) {
            flag = true;
            return flag;
        }

        // Exact, case-sensitive membership test; a null lang matches nothing and returns false.
        for (String mStr : LanguageSelectData.SUPPORT_ARRAY) {
            if (mStr.equals(lang)) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * When the language is not an online one, its abbreviation from LanguageSelectData is checked
     * against the device TTS list instead.
     */
    public static boolean isTTSServiceContains(String lang) {
        boolean isTTSSupport = isYDServiceContains(lang);
        if (!isTTSSupport) {
            String shortLang = LanguageSelectData.getInstance().getLangAbbr(lang);
            isTTSSupport = isMacTTSSupport(shortLang);
        }
        return isTTSSupport;
    }

    /**
     * Linear exact-match search of SUPPORT_DOWNLOAD_ARRAY; null gives false.
     */
    public static boolean isYDDownloadSupport(String lang) {
        boolean flag =false;
        for (int i = 0 ; i < LanguageSelectData.SUPPORT_DOWNLOAD_ARRAY.length ; i ++) {
            if (LanguageSelectData.SUPPORT_DOWNLOAD_ARRAY[i].equals(lang)) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Linear exact-match search of OCR_SUPPORT_ARRAY; null gives false.
     */
    public static boolean isOCRLanguageSupport(String lang) {
        boolean flag =false;
        for (int i = 0 ; i < LanguageSelectData.OCR_SUPPORT_ARRAY.length ; i ++) {
            if (LanguageSelectData.OCR_SUPPORT_ARRAY[i].equals(lang)) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * 查看LocalService 是否支持当前的语言 trans package 是否存在
     * 注意比较特殊的英中。
     * @param lang 当前选中语言去其他
     */
    public static boolean isLocalServiceSupport(String lang) {
        boolean flag=false;
        // Chinese and English both depend on the shared English–Chinese directories rather than on
        // TRANS_PKG_EXIST_ARRAY.
        if (LanguageSelectData.SUPPORT_ARRAY[LANG_CN].equals(lang) || LanguageSelectData.SUPPORT_ARRAY[1].equals(lang)) {
            flag = isLocalServiceSupportEC();
        } else {
            int ownlang = -1;
            for (int i = 0; i < LanguageSelectData.SUPPORT_ARRAY.length ; i++) {
                if (lang.equals(LanguageSelectData.SUPPORT_ARRAY[i])) {
                    ownlang = i;
                    break;
                }
            }

            // A language at index i ≥ 2 reads slot 2(i-1) of TRANS_PKG_EXIST_ARRAY, so i = 3 reads
            // slot 4, the even slot of its pair. A language not in the array gives false.
            if (ownlang != -1) {
                ownlang--;  //先不考虑Auto一选项
                ownlang *= 2;
                flag = TransEngine.TRANS_PKG_EXIST_ARRAY[ownlang];
            }
        }
        return flag;
    }

    /**
     * 查看本地包中是否存在英中
     */
    public static boolean isLocalServiceSupportEC() {
        boolean flag = false;
        // Looks under Youdao/Translator/transdata/data on external storage; a missing path or a
        // non-directory gives false.
        File transDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Youdao/Translator/transdata/data/");

        //查看一下英中翻译的包是否存在。
        int transTypeNum = 0;
        if (transDir.exists() && transDir.isDirectory()) {
            File[] transFiles = transDir.listFiles();
            // listFiles returns null on an I/O error, which is treated as "not installed".
            if (transFiles == null) {
                return flag;
            }
            for (File tmp : transFiles) {
                if (tmp.isDirectory()) {
                    String fileName = tmp.getName();
                    // Both "c2e" and "e2c" must exist as subdirectories; the loop stops once the
                    // count reaches 2.
                    if (fileName.equals("c2e") || fileName.equals("e2c")) {
                        transTypeNum++;
                    }
                }
                if (transTypeNum==2) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * 是否有原生tts支持
     *
     * @param lang 简写
     */
    public static boolean isMacTTSSupport(String lang) {
        // Exact match of the abbreviation against MAC_TTS_SUPPORT_ARRAY.
        boolean flag = false;
        for (String mLang : LanguageSelectData.MAC_TTS_SUPPORT_ARRAY) {
            if (mLang.equals(lang)) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Compares the language saved by Env with the current resource locale. When the saved value is
     * empty nothing happens; when they differ, Utils.restartApp runs 100 ms later on the
     * activity's main looper.
     */
    public static void checkSystemLanguage(final Activity context) {
        String systemLang = Env.agent().systemLanguage();
        if (!TextUtils.isEmpty(systemLang) && !systemLang.equals(getCurrentSystemLanguage())) {
            // 系统语言已变更，延迟重启应用
            Handler handler = new Handler(context.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.restartApp(context);
                }
            }, 100);
        }
    }

    public static boolean isSystemLanguageZH() {
        String systemLang = getCurrentSystemLanguage();
        // Matches a bare "zh" language code.
        return systemLang.endsWith("zh");
    }

    public static String getCurrentSystemLanguage() {
        // Reads the locale of the application's resources, not of any one activity.
        Locale locale = TranslatorApplication.getInstance().getResources().getConfiguration().locale;
        return locale.getLanguage();
    }


    /**
     * The "text_trans" online event is logged on every call. The query is logged, and true
     * returned, only when the network is available.
     */
    public static boolean preTranslateACheck(String text, Context context) {
        boolean isSupport = false;

        String langFrom = LanguageSelectData.getInstance().getFromLangAbbr();
        String langTo = LanguageSelectData.getInstance().getToLangAbbr();
        Stats.doTransEventStatistics("text_trans", langFrom + "_to_" + langTo, "online");

        if (NetworkUtils.isNetworkAvailable(context)) {
            isSupport = true;
            Stats.doQueryStatistics(Stats.StatsType.action, "translate_a_online", text, langFrom + "_to_" + langTo);
        }

        return isSupport;
    }

    /**
     * 主要用于在query stats 中记录翻译的语言key
     */
    public static String getTextStatsLang() {
        String langFrom = LanguageSelectData.getInstance().getFromLangAbbr();
        String langTo = LanguageSelectData.getInstance().getToLangAbbr();

        // Same key format as preTranslateACheck, for example "<from>_to_<to>" built from the two
        // abbreviations.
        return langFrom+"_to_"+langTo;
    }
}
