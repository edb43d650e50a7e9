/*
 * Holds the voice translator's language tables and the user's current source and target language
 * as a process-wide singleton; getInstance returns null until initSingleton has run. Construction
 * reads section titles, per-section language lists, display names and keys from string-array
 * resources. It pairs each display name with a Bing and a Nuance code and rewrites the prompt
 * table's first column from locale codes to display names. The current languages are held as
 * display names, while keys are what gets written to the default SharedPreferences and mapped back
 * to names on recovery. Row 0 of the section lists also serves as a five-slot most-recent list:
 * the setters reorder it, and save and recovery persist it as a comma-joined key string.
 */
package com.youdao.ydvoicetranslator.constant;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.model.LanguageAbbrModel;

import java.util.ArrayList;

public class LanguageData {

    /**
     * Used as the Bing code of the simplified-Chinese entry, so isYDTransSupport compares against
     * the same "zh-CHS" value that BING_CHS_BING_ABBR holds.
     */
    public static final String CHINESE_SIMPLIFIED_ABBR = "zh-CHS";
    public static final String NUANCE_ENGLISH_ABBR = "eng-USA";
    public static final String NUANCE_SIMPLIFIED_CHINESE_ABBR = "cmn-CHN";
    public static final String NUANCE_TRADITIONAL_CHINESE_ABBR = "cmn-TWN";
    public static final String NUANCE_YUE_CHINESE_ABBR = "yue-CHN";

    public static final String BING_ENGLISH_ABBR = "en";
    public static final String BING_CHS_BING_ABBR = "zh-CHS";
    public static final String BING_YUE_BING_ABBR = "zh-HK";
    public static final String YD_TRANS_EN_ZH = "EN2ZH_CN";
    public static final String YD_TRANS_ZH_EN = "ZH_CN2EN";
    /**
     * SharedPreferences keys; the stored values are language keys, never display names.
     */
    private static final String TRANS_LANG_FROM = "voice_trans_lang_from";
    private static final String TRANS_LANG_TO = "voice_trans_lang_to";
    private static final String TRANS_LANG_RECENT = "voice_trans_lang_recent";
    /**
     * The single shared instance, set once by initSingleton and never replaced afterwards.
     */
    private static LanguageData mData = null;
    /**
     * Empty until init runs; it is then filled from resources, and its length fixes how many rows
     * VOICE_SUPPORT_LANGUAGES gets.
     */
    public String[] VOICE_LANGUAGE_SECTIONS = {};
    /**
     * One row of display names per section, split on commas from a resource. Row 0 is the recent
     * list that updateRecentLang shifts, and it must hold at least five entries.
     */
    private String[][] VOICE_SUPPORT_LANGUAGES = new String[0][];
    private String[] VOICE_SUPPORT_LANGUAGE_NAME = {};
    /**
     * Alternative display names in the same index order as the name and key resource arrays, so
     * that index i of all three refers to one language. Both lookup methods fall back to this
     * array when the current names or keys don't match.
     */
    private String[] VOICE_SUPPORT_LANGUAGE_OLD_NAME = {
            "阿拉伯文",
            "捷克文",
            "丹麦文",
            "德文",
            "希腊文",
            "西班牙文",
            "芬兰文",
            "法文",
            "印地文",
            "匈牙利文",
            "印度尼西亚文",
            "意大利文",
            "荷兰文",
            "挪威文",
            "波兰文",
            "葡萄牙文",
            "罗马尼亚文",
            "俄文",
            "斯洛伐克文",
            "瑞典文",
            "泰文",
            "土耳其文",
            "中文",
            "中文(繁体)",
            "粤语",
            "英文",
            "日文",
            "韩文"
    };
    /**
     * Parallel to VOICE_SUPPORT_LANGUAGE_NAME: KEY[i] is the key for NAME[i].
     */
    private String[] VOICE_SUPPORT_LANGUAGE_KEY = {};
    /**
     * Each row is: language (a locale code until init replaces it with a display name), native
     * name, then four recording prompts (release to translate, release to cancel, slide up to
     * cancel, release to cancel). Row 0 is the default returned when a lookup fails.
     */
    private final String[][] LANGUAGE_PROMPTS = {
            {"zh_CN", "中文", "松手 翻译", "松手 取消", "手指上滑，取消录音", "松开手指，取消录音"},
            {"en_US", "English", "Release to translate", "Release to cancel", "Slide up to cancel",
                    "Release to cancel"},
            {"ar_AE", "العربية", "الافراج عن لترجمة", "الافراج عن إلغاء", "الانزلاق إلى إلغاء",
                    "الافراج عن إلغاء"},
            {"pl_PL", "Polskie", "Zwolnij, aby tłumaczyć", "Zwolnij, aby anulować", "Przesuń w " +
                    "górę, aby anulować", "Zwolnij, aby anulować"},
            {"de_DE", "Deutsche", "Freigabe zum übersetzen", "Freigabe zum Abbrechen",
                    "Schieben Sie oben Abbrechen", "Freigabe zum Abbrechen"},
            {"da_DK", "dansk", "Slip for at oversætte", "Slip for at annullere", "Skub op for at" +
                    " annullere", "Slip for at annullere"},
            {"ru_RU", "русский", "Отпустите, чтобы перевести", "Отпустите, чтобы отменить",
                    "Слайд вверх для отмены", "Отпустите, чтобы отменить"},
            {"fr_FR", "français", "Relâchez pour traduire", "Relâchez pour annuler", "Faites " +
                    "glisser jusqu'à annuler", "Relâchez pour annuler"},
            {"fi_FI", "suomalainen", "Vapauta kääntää", "Vapauta peruuttaa", "Nosta ja peruuttaa",
                    "Vapauta peruuttaa"},
            {"ko_KR", "한국어", "출시 번역", "출시 취소", "취소하도록 밀어", "출시 취소"},
            {"nl_NL", "Nederlands", "Release om te vertalen", "Release om te annuleren",
                    "Schuif omhoog om te annuleren", "Release om te annuleren"},
            {"cs_CZ", "čeština", "Uvolněte až přeložit", "Uvolněte až zrušit", "Posunutím až " +
                    "zrušit", "Uvolněte až zrušit"},
            {"ro_RO", "Romanian", "De presă pentru a traduce", "De presă pentru a anula",
                    "Glisați în sus pentru a anula", "De presă pentru a anula"},
            {"no_NO", "norsk", "Slipp å oversette", "Slipp for å avbryte", "Skyv opp for å avbryte"
                    , "Slipp for å avbryte"},
            {"pt_PT", "português", "Libere para traduzir", "Libere para cancelar", "Deslize para " +
                    "cima para cancelar", "Libere para cancelar"},
            {"sv_SE", "svensk", "Släpp för att översätta", "Släpp för att avbryta", "Skjut upp " +
                    "för att avbryta", "Släpp för att avbryta"},
            {"ja_JP", "日本語", "翻訳するリリース", "キャンセルをリリースします", "スリップ [キャンセル]", "キャンセルをリリースします"},
            {"sk_SK", "slovenský", "Uvolněte až přeložit", "Uvolněte až zrušit", "Posunutím až " +
                    "zrušit", "Uvolněte až zrušit"},
            {"th_TH", "ไทย", "การแปล", "การยกเลิก", "เลื่อนขึ้นเพื่อยกเลิก", "การยกเลิก"},
            {"tr_TR", "Türk", "çevirmek için bırakın", "iptal etmek için bırakın", "iptal etmek " +
                    "için yukarı kaydırın", "iptal etmek için bırakın"},
            {"es_ES", "Español", "Suelte para traducir", "Suelte para cancelar", "Deslice hacia " +
                    "arriba para cancelar", "Suelte para cancelar"},
            {"el_GR", "ελληνικά", "Απελευθερώστε να μεταφράσει", "Αφήστε το για να ακυρώσετε",
                    "Σύρετε προς τα πάνω για να ακυρώσετε", "Αφήστε το για να ακυρώσετε"},
            {"hu_HU", "Magyar", "Release lefordítani", "Release hogy megszünteti", "Csúsztassa " +
                    "felfelé, hogy megszünteti", "Release hogy megszünteti"},
            {"it_IT", "italiano", "Rilasciare per tradurre\t", "Rilasciare per annullare", "Scorrere" +
                    " fino ad annullare", "Rilasciare per annullare"},
            {"zh_HK", "粤语", "松手 翻译", "松手 取消", "手上滑取消录音", "松开手指，取消录音"},
            {"id_ID", "Indonesia", "Lepaskan untuk menerjemahkan", "Lepaskan untuk membatalkan",
                    "Geser ke atas untuk membatalkan", "Lepaskan untuk membatalkan"},
            {"in_IN", "हिन्दी", "अनुवाद करने के लिए रिलीज", "रद्द करने के लिए रिलीज", "ऊपर स्लाइड " +
                    "रद्द करने के लिए", "रद्द करने के लिए रिलीज"},
            {"zh_TW", "中文", "鬆手 翻譯", "鬆手 取消", "手指上滑，取消錄音", "鬆開手指，取消錄音"}
    };
    /**
     * One model per supported language, built in init from resource names 0 to 27, so the name
     * resource array needs at least 28 entries.
     */
    private ArrayList<LanguageAbbrModel> languageAbbrs;
    /**
     * Source and target languages held as display names; getAbbrModel matches on these strings, so
     * they must equal names present in languageAbbrs.
     */
    private String mTransLangFrom;
    private String mTransLangTo;

    private LanguageData(Context context) {
        init(context);
    }

    /**
     * Later calls are no-ops even with a different Context, so the first caller's resources decide
     * the tables.
     */
    public static void initSingleton(Context context) {
        if (mData == null) {
            mData = new LanguageData(context);
        }
    }

    public static LanguageData getInstance() {
        return mData;
    }

    /**
     * Rebuilds every table from the given Context's resources and resets the current source and
     * target to the first two recent entries.
     */
    public void init(Context context) {
        initTTSLanguages(context);
    }

    private void initTTSLanguages(Context context) {
        Resources resources = context.getResources();
        VOICE_LANGUAGE_SECTIONS = resources.getStringArray(R.array.voice_lang_section_category);
        // Rows are allocated by section count but filled by the language resource's count, so the
        // two resource arrays must pair up index by index. Any section without a matching language
        // entry keeps a null row.
        VOICE_SUPPORT_LANGUAGES = new String[VOICE_LANGUAGE_SECTIONS.length][];
        String[] section_language = resources.getStringArray(R.array.voice_lang_section_language);
        for (int i = 0; i < section_language.length; i++) {
            VOICE_SUPPORT_LANGUAGES[i] = section_language[i].split(",");
        }
        VOICE_SUPPORT_LANGUAGE_NAME = resources.getStringArray(R.array.voice_lang_support_name);
        VOICE_SUPPORT_LANGUAGE_KEY = resources.getStringArray(R.array.voice_lang_support_key);

        languageAbbrs = new ArrayList<LanguageAbbrModel>();
        // The pairing relies on the name resource array using the same order as
        // VOICE_SUPPORT_LANGUAGE_OLD_NAME; each trailing comment gives the language the index is
        // meant to hold.
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[0], "ar",
                "ara-XWW"));//阿拉伯文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[1], "cs",
                "ces-CZE"));//捷克文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[2], "da",
                "dan-DNK"));//丹麦文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[3], "de",
                "deu-DEU"));//德文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[4], "el",
                "ell-GRC"));//希腊文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[5], "es",
                "spa-ESP"));//西班牙文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[6], "fi",
                "fin-FIN"));//芬兰文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[7], "fr",
                "fra-FRA"));//法文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[8], "hi",
                "hin-IND"));//印地文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[9], "hu",
                "hun-HUN"));//匈牙利文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[10], "id",
                "ind-IDN"));//印度尼西亚文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[11], "it",
                "ita-ITA"));//意大利文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[12], "nl",
                "nld-NLD"));//荷兰文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[13], "no",
                "nor-NOR"));//挪威文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[14], "pl",
                "pol-POL"));//波兰文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[15], "pt",
                "por-PRT"));//葡萄牙文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[16], "ro",
                "ron-ROU"));//罗马尼亚文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[17], "ru",
                "rus-RUS"));//俄文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[18], "sk",
                "slk-SVK"));//斯洛伐克文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[19], "sv",
                "swe-SWE"));//瑞典文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[20], "th",
                "tha-THA"));//泰文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[21], "tr",
                "tur-TUR"));//土耳其文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[22], CHINESE_SIMPLIFIED_ABBR,
                NUANCE_SIMPLIFIED_CHINESE_ABBR));//中文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[23], "zh-CHT",
                NUANCE_TRADITIONAL_CHINESE_ABBR));//中文（繁体）
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[24], "zh-HK",
                NUANCE_YUE_CHINESE_ABBR));//粤语
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[25], "en",
                NUANCE_ENGLISH_ABBR));//英文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[26], "ja",
                "jpn-JPN"));//日文
        languageAbbrs.add(new LanguageAbbrModel(VOICE_SUPPORT_LANGUAGE_NAME[27], "ko",
                "kor-KOR"));//韩文

        // Defaults are the first two entries of the recent row as read from resources;
        // recoveryVoiceLangs can later overwrite them.
        mTransLangFrom = VOICE_SUPPORT_LANGUAGES[0][0];
        mTransLangTo = VOICE_SUPPORT_LANGUAGES[0][1];

        // Converts each prompt row's locale code into a display name via the key array. A code
        // that matches no key becomes "", and that row can then only be found by searching for "".
        for (int i = 0; i < LANGUAGE_PROMPTS.length; i++) {
            LANGUAGE_PROMPTS[i][0] = getLangNameByKey(LANGUAGE_PROMPTS[i][0]);
        }
    }

    /**
     * Maps a display name to its key by its index in the current names, then by its index in the
     * alternative names. It returns "" when neither matches, and lang must be non-null because
     * equals is called on it.
     */
    public String getLangKeyByName(String lang) {
        for (int i = 0; i < VOICE_SUPPORT_LANGUAGE_NAME.length; i++) {
            if (lang.equals(VOICE_SUPPORT_LANGUAGE_NAME[i])) {
                return VOICE_SUPPORT_LANGUAGE_KEY[i];
            }
        }
        for (int i = 0; i < VOICE_SUPPORT_LANGUAGE_OLD_NAME.length; i++) {
            if (lang.equals(VOICE_SUPPORT_LANGUAGE_OLD_NAME[i])) {
                return VOICE_SUPPORT_LANGUAGE_KEY[i];
            }
        }
        return "";
    }

    /**
     * Accepts either a key or an alternative name and returns the current display name at the
     * matching index, or "" if nothing matches. This lets saved keys and alternative names both
     * resolve to names that getAbbrModel recognises.
     */
    public String getLangNameByKey(String lang) {
        for (int i = 0; i < VOICE_SUPPORT_LANGUAGE_KEY.length; i++) {
            if (lang.equals(VOICE_SUPPORT_LANGUAGE_KEY[i])) {
                return VOICE_SUPPORT_LANGUAGE_NAME[i];
            }
        }
        for (int i = 0; i < VOICE_SUPPORT_LANGUAGE_OLD_NAME.length; i++) {
            if (lang.equals(VOICE_SUPPORT_LANGUAGE_OLD_NAME[i])) {
                return VOICE_SUPPORT_LANGUAGE_NAME[i];
            }
        }
        return "";
    }

    /**
     * Moves lang to the front of the five-slot recent list. For example, [A,B,C,D,E] with C gives
     * search 2, so slots 2 and 1 take B and A and slot 0 takes C, giving [C,A,B,D,E]. A language
     * that isn't in the list gets search 4, which drops E: F gives [F,A,B,C,D].
     */
    public void updateRecentLang(String lang) {
        int search = -1;
        for (int i = 0; i < 5; i++) {
            if (VOICE_SUPPORT_LANGUAGES[0][i].equals(lang)) {
                search = i;
                break;
            }
        }
        if (search == -1) {
            search = 4;
        }

        for (int i = search; i > 0; i--) {
            VOICE_SUPPORT_LANGUAGES[0][i] = VOICE_SUPPORT_LANGUAGES[0][i - 1];
        }
        VOICE_SUPPORT_LANGUAGES[0][0] = lang;
    }

    /**
     * Stores keys rather than display names so that recovery maps them back through
     * getLangNameByKey to the names in the current resources. A name with no key is stored as "".
     */
    public void saveVoiceLangs(Context context) {
        if (context != null) {
            putString(context, TRANS_LANG_FROM, getLangKeyByName(mTransLangFrom));
            putString(context, TRANS_LANG_TO, getLangKeyByName(mTransLangTo));
            saveRecentLangs(context);
        }
    }

    /**
     * Missing preferences default to the keys of recent slots 0 and 1. Those slots are read before
     * recoveryRecentLangs restores the saved list, so the defaults come from the resource order. A
     * stored key that no longer matches yields an empty name.
     */
    public void recoveryVoiceLangs(Context context) {
        if (context != null) {
            mTransLangFrom = getLangNameByKey(getString(context, TRANS_LANG_FROM, getLangKeyByName
                    (VOICE_SUPPORT_LANGUAGES[0][0])));
            mTransLangTo = getLangNameByKey(getString(context, TRANS_LANG_TO, getLangKeyByName
                    (VOICE_SUPPORT_LANGUAGES[0][1])));
            recoveryRecentLangs(context);
        }
    }

    /**
     * Writes exactly five comma-separated keys; for example, names with keys k0 to k4 give
     * "k0,k1,k2,k3,k4". A name without a key leaves an empty field, as in "k0,,k2,k3,k4".
     */
    private void saveRecentLangs(Context context) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(getLangKeyByName(VOICE_SUPPORT_LANGUAGES[0][i]));
            if (i < 4) {
                sb.append(",");
            }
        }
        String recentLangs = sb.toString();
        putString(context, TRANS_LANG_RECENT, recentLangs);
    }

    /**
     * A missing or empty preference leaves the current recent list unchanged.
     */
    private void recoveryRecentLangs(Context context) {
        String recentLangs = getString(context, TRANS_LANG_RECENT, null);

        if (!TextUtils.isEmpty(recentLangs)) {
            // String.split drops trailing empty fields, so "a,b,,," yields two parts and slots 2
            // to 4 are set to "". A value of only commas yields zero parts and is skipped by the
            // length check. Parts beyond the fifth are ignored.
            String[] splits = recentLangs.split(",");

            if (splits.length > 0) {
                for (int i = 0; i < 5; i++) {
                    if (i < splits.length) {
                        VOICE_SUPPORT_LANGUAGES[0][i] = getLangNameByKey(splits[i]);
                    } else {
                        VOICE_SUPPORT_LANGUAGES[0][i] = "";
                    }
                }
            }
        }
    }

    /**
     * True only for English with simplified Chinese in either direction, decided by comparing Bing
     * codes. Both current languages must be names in languageAbbrs, or the code lookup
     * dereferences a null model.
     */
    public boolean isYDTransSupport() {

        String from = getFromLangBingAbbr();
        String to = getToLangBingAbbr();

        if ((from.equals(BING_ENGLISH_ABBR) && to.equals(CHINESE_SIMPLIFIED_ABBR)) || (to
                .equals(BING_ENGLISH_ABBR) && from.equals(CHINESE_SIMPLIFIED_ABBR))) {
            return true;
        }
        return false;
    }

    /**
     * Despite its name, this matches on the display name that init wrote into column 0, not on a
     * locale code. It returns the stored row itself, not a copy, and falls back to the Chinese row
     * when no name matches.
     */
    public String[] getLangPromptsByKey(String lang) {
        for (int i = 0; i < LANGUAGE_PROMPTS.length; i++) {
            if (LANGUAGE_PROMPTS[i][0].equals(lang)) {
                return LANGUAGE_PROMPTS[i];
            }
        }
        return getChinesePrompts();
    }

    public String[] getChinesePrompts() {
        return LANGUAGE_PROMPTS[0];
    }

    /**
     * Returns the same row 0 as getChinesePrompts.
     */
    public String[] getLocalPrompts() {
        return LANGUAGE_PROMPTS[0];
    }

    public int getLangSectionsLength() {
        return VOICE_LANGUAGE_SECTIONS.length;
    }

    /**
     * index must lie in 0 to getLangSectionsLength() - 1.
     */
    public String getSectionByIndex(int index) {
        return VOICE_LANGUAGE_SECTIONS[index];
    }

    /**
     * Hands out the live array, so callers see the recent row change after each setter or recovery
     * call.
     */
    public String[][] getVoiceSupportLangs() {
        return VOICE_SUPPORT_LANGUAGES;
    }

    public String getTransLangFrom() {
        return mTransLangFrom;
    }

    /**
     * The round trip through key and back turns an alternative name into the current one, and an
     * unknown name into "". The target is then moved to the front after the source, so the target
     * ends in slot 0 and the source in slot 1; for example, [A,B,C,D,E] with source C and target B
     * becomes [B,C,A,D,E].
     */
    public void setTransLangFrom(String mVoiceTransLangFrom) {
        this.mTransLangFrom = getLangNameByKey(getLangKeyByName(mVoiceTransLangFrom));
        updateRecentLang(mTransLangFrom);
        updateRecentLang(mTransLangTo);
    }

    public String getTransLangTo() {
        return mTransLangTo;
    }

    /**
     * Mirrors setTransLangFrom with the order swapped, so here the source ends in recent slot 0
     * and the target in slot 1.
     */
    public void setTransLangTo(String mVoiceTransLangTo) {
        this.mTransLangTo = getLangNameByKey(getLangKeyByName(mVoiceTransLangTo));
        updateRecentLang(mTransLangTo);
        updateRecentLang(mTransLangFrom);
    }

    public String getFromLangBingAbbr() {
        return getLangBingAbbr(mTransLangFrom);
    }

    public String getToLangBingAbbr() {
        return getLangBingAbbr(mTransLangTo);
    }

    /**
     * Linear search by exact display name; it returns null when no model matches. Callers such as
     * getLangBingAbbr and getLangNuanceAbbr dereference the result, so they need a listed name.
     */
    public LanguageAbbrModel getAbbrModel(String lang) {
        for (LanguageAbbrModel abbr : languageAbbrs) {
            if (abbr.getLangName().equals(lang)) {
                return abbr;
            }
        }
        return null;
    }

    public LanguageAbbrModel getFromAbbrModel() {
        return getAbbrModel(mTransLangFrom);
    }

    public LanguageAbbrModel getToAbbrModel() {
        return getAbbrModel(mTransLangTo);

    }

    public String getLangBingAbbr(String lang) {
        LanguageAbbrModel abbr = getAbbrModel(lang);
        return abbr.getBingAbbr();
    }

    public String getFromLangNuanceAbbr() {
        return getLangNuanceAbbr(mTransLangFrom);
    }

    public String getToLangNuanceAbbr() {
        return getLangNuanceAbbr(mTransLangTo);
    }

    /**
     * lang must be a name held in languageAbbrs, since the model returned by getAbbrModel is used
     * without a null check.
     */
    public String getLangNuanceAbbr(String lang) {
        LanguageAbbrModel abbr = getAbbrModel(lang);
        return abbr.getNuanceAbbr();
    }

    /**
     * commit writes to disk synchronously on the calling thread, so each save finishes before the
     * method returns.
     */
    private void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                key, value).commit();
    }

    private String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, defaultValue);
    }
}
