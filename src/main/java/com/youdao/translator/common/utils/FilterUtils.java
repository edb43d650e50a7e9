/*
 * Cleans text for a chosen language. filterText trims, deletes line breaks and turns listed
 * symbols into spaces; filterChinese deletes every character outside its allowed class; the other
 * filters keep the length by replacing each char that is neither a letter of that language nor one
 * of the digits, space and punctuation in SYMBOL with a space. The is*Letter and is*Latin methods
 * decide letters by comparing char values against fixed ranges and listed accented letters, and
 * are public for direct use.
 */
package com.youdao.translator.common.utils;

import android.text.TextUtils;

import java.lang.Character.UnicodeBlock;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 过滤文本
 *
 */
public class FilterUtils {

    /**
     * Inclusive start and end code-unit ranges tested by isKoreanLetter; a char counts as Korean
     * if it falls in any row.
     */
    public static final int[][] UTF_KO_RANGE = new int[][]{
            {0x1100, 0x11FF}, // 韩文字母
            {0x3130, 0x318F}, // 韩文兼容字母
            {0xAC00, 0xD7A3}  // 谚文音节
    };

    /**
     * Characters every per-language filter keeps besides that language's letters: digits, space
     * and a few punctuation marks.
     */
    private static final String SYMBOL = "0123456789 !?.,':;-";

    /**
     * 过滤文本中的特殊字符,例如将$,&,%,@等替换为空格
     * @param sourceText 待过滤的文本
     * @return 过滤后的文本
     */
    public static String filterText(String sourceText) {
        // Null or empty input is returned unchanged.
        if (!TextUtils.isEmpty(sourceText)) {
            sourceText = sourceText.trim();
            // 过滤换行
            sourceText = sourceText.replaceAll("[\n\r]+", "");
            // 过滤中英文常用符号，标点等
            sourceText = sourceText.replaceAll("[%$@&*^(){#~>}<>:;'\"-+]", " ");
        }
        return sourceText;
    }

    /**
     * 过滤中文,去掉所有不在允许范围内的字符
     * @param words 待过滤的词句
     * @return 过滤后的词句
     */
    public static String filterChinese(String words) {
        // Negated class: anything not an ASCII letter, digit, ideograph from U+4E00 to U+9FA5,
        // parenthesis, space or one of !?.,:;- is deleted, so the result can be shorter than the
        // input, e.g. "你好@world" gives "你好world".
        String regEx = "[^(a-zA-Z0-9\\u4e00-\\u9fa5) !?.,:;-]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(words);
        return matcher.replaceAll("");
    }

    /**
     * 过滤日语,将假名、汉字及常用符号以外的字符替换为空格
     * @param words 待过滤的词句
     * @return 过滤后的词句
     */
    public static String filterJapanese(String words) {
        // A char survives if its Unicode block is hiragana, katakana or basic CJK ideographs, or
        // if SYMBOL contains it, e.g. "カナ!@" becomes "カナ! " with the same length.
        Set<UnicodeBlock> japaneseUnicodeBlocks = new HashSet<UnicodeBlock>() {
            {
                add(UnicodeBlock.HIRAGANA);
                add(UnicodeBlock.KATAKANA);
                add(UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
            }
        };
        char[] chars = words.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (!japaneseUnicodeBlocks.contains(UnicodeBlock.of(ch)) && !SYMBOL.contains(String.valueOf(ch))) {
                chars[i] = ' ';
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Same length-preserving scheme as filterJapanese, with isKoreanLetter deciding which chars
     * are letters.
     */
    public static String filterKorean(String words) {
        char[] chars = words.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (!isKoreanLetter(ch) && !SYMBOL.contains(ch + "")) {
                chars[i] = ' ';
            }
        }
        return String.valueOf(chars);
    }

    public static String filterFrench(String words) {
        char[] chars = words.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (!isFrenchLetter(ch) && !SYMBOL.contains(String.valueOf(ch))) {
                chars[i] = ' ';
            }
        }
        return String.valueOf(chars);
    }

    public static String filterGerman(String words) {
        char[] chars = words.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (!isGermanLetter(ch) && !SYMBOL.contains(String.valueOf(ch))) {
                chars[i] = ' ';
            }
        }
        return String.valueOf(chars);
    }

    public static String filterRussian(String words) {
        char[] chars = words.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (!isRussianLetter(ch) && !SYMBOL.contains(ch + "")) {
                chars[i] = ' ';
            }
        }
        return String.valueOf(chars);
    }

    public static String filterSpanish(String words) {
        char[] chars = words.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (!isSpanishLetter(ch) && !SYMBOL.contains(ch + "")) {
                chars[i] = ' ';
            }
        }
        return String.valueOf(chars);
    }

    public static String filterPortuguese(String words) {
        char[] chars = words.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (!isPortugueseLetter(ch) && !SYMBOL.contains(ch + "")) {
                chars[i] = ' ';
            }
        }
        return String.valueOf(chars);
    }

    public static boolean isKoreanLetter(char c) {
        boolean ret = false;
        // Masking with 0xffff leaves the char value unchanged; the loop stops at the first
        // matching range.
        int v = (int) c & 0xffff;
        for (int i = 0; i < UTF_KO_RANGE.length; i++) {
            if (v >= UTF_KO_RANGE[i][0] && v <= UTF_KO_RANGE[i][1]) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static boolean isFrenchLetter(char c) {
        boolean ret = false;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || isFrenchLatin(c)) {
            ret = true;
        }
        return ret;
    }

    public static boolean isFrenchLatin(char c) {
        // The range Ç..Ë also covers È, É and Ê (U+00C7 to U+00CB), and ç..ë likewise covers the
        // lowercase forms.
        return c == 'À' || c == 'à' || c == 'Â' || c == 'â' || (c >= 'Ç' && c <= 'Ë') || (c >= 'ç' && c <= 'ë')
                || c == 'Î' || c == 'î' || c == 'Ï' || c == 'ï' || c == 'Ô' || c == 'ô' || c == 'Ù' || c == 'ù'
                || c == 'Û' || c == 'û' || c == 'Œ' || c == 'œ';
    }

    public static boolean isGermanLetter(char c) {
        boolean ret = false;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || isGermanLatin(c)) {
            ret = true;
        }
        return ret;
    }

    public static boolean isGermanLatin(char c) {
        // Covers the umlauted vowels in both cases and ß, alongside the extra value 0x84.
        return c == 0x84 || c == 'Ä' || c == '\u00d6' || c == 'Ü' || c == 'ß' || c == 'ä' || c == 'ö' || c == 'ü';
    }

    public static boolean isRussianLetter(char c) {
        // U+0401 and U+0451 are Ё and ё, which lie outside the block U+0410 to U+044F of А through
        // я checked next.
        if ((int) c == 0x401 || (int) c == 0x451) {
            return true;
        }
        if ((int) c >= 0x410 && (int) c <= 0x44f) {
            return true;
        }
        return false;
    }

    public static boolean isSpanishLetter(char c) {
        boolean ret = false;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || isSpanishLatin(c)) {
            ret = true;
        }
        return ret;
    }

    public static boolean isSpanishLatin(char c) {
        // Includes the inverted marks ¡ and ¿, so Spanish questions keep them even though SYMBOL
        // lacks them.
        return c == '¡' || c == '¿' || c == 'Á' || c == 'É' || c == 'Í' || c == 'Ñ' || c == 'Ó' || c == 'Ú' || c == 'Ü'
                || c == 'á' || c == 'é' || c == 'í' || c == 'ñ' || c == 'ó' || c == 'ú' || c == 'ü';
    }

    public static boolean isPortugueseLetter(char c) {
        boolean ret = false;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || isPortugueseLatin(c)) {
            ret = true;
        }
        return ret;
    }

    public static boolean isPortugueseLatin(char c) {
        // The ranges À..Ã and Ò..Õ each cover four consecutive letters, such as À, Á, Â, Ã; the
        // lowercase ranges mirror them.
        return (c >= 'À' && c <= 'Ã') || c == 'É' || c == 'Ê' || c == 'Í' || (c >= 'Ò' && c <= 'Õ') || c == 'Ú'
                || c == 'Ü' || c == 'Ç' || (c >= 'à' && c <= 'ã') || c == 'é' || c == 'ê' || c == 'í'
                || (c >= 'ò' && c <= 'õ') || c == 'ú' || c == 'ü' || c == 'ç';
    }
}
