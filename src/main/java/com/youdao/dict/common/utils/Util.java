/*
 * Turns a raw local-dictionary definition into a YDLocalDictEntity. parseDefinition splits the
 * text on a two-character separator and offers each item first to parseEnglishPhonetic, then to
 * parseChinesePhonetic. Any item neither parser claims is filed as a translation, or as a synonym
 * once a lone '*' item has been seen. Which parser can accept an item depends on whether the entry
 * word's first char is below 256, and the English parser maps letter codes to phonetic symbols
 * through formatPhonetic2.
 */
package com.youdao.dict.common.utils;

import android.text.TextUtils;

import com.youdao.dict.model.YDLocalDictEntity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Util {
    /**
     * An item made of just this char turns every later item into a synonym.
     */
    private static final char SYNONYM_TOKEN = '*';
    /**
     * This is the two characters backslash and 'n', not a newline. parseDefinition relies on its
     * length being 2.
     */
    private static final String ITEM_SEPARATOR = "\\n";
    private static final char PHONETIC_SEPARATOR = '/';

    /**
     * Digests str.getBytes() in the platform default charset and returns 32 lowercase hex chars.
     * If MD5 is unavailable, the input itself is returned.
     */
    public static String convertStringToMD5Format(String str) {

        try {
            MessageDigest messageDigest = null;
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.update(str.getBytes());

            byte[] bytes;
            bytes = messageDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; i += 1) {
               // Masking with 0xFF turns a negative byte into 0..255, so byte -1 becomes ff
               // instead of a sign-extended value.
               hexString.append(String.format("%02x", 0xFF & bytes[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return str;
        }
    }

    /**
     * Maps single letters and marks to phonetic symbols one char at a time, so the output has the
     * same length as the input. Unmapped chars pass through unchanged, so for example hAt becomes
     * hæt.
     */
    public static String formatPhonetic2(String p) {
        StringBuffer ret = new StringBuffer(p.length());
        for (int i = 0; i  < p.length(); ++i) {
            switch(p.charAt(i)) {
                case 'A':
                    ret.append('æ');
                    break;
                case 'Y':
                case 'E':
                    ret.append('ə');
                    break;
                case 'B':
                    ret.append('ɑ');
                    break;
                case 'O':
                    ret.append('ɔ');
                    break;
                case 'J':
                    ret.append('ʊ');
                    break;
                case '`':
                    ret.append('\'');
                    break;
                case 'F':
                    ret.append('ʃ');
                    break;
                case 'Z':
                    ret.append('θ');
                    break;
                case 'T':
                    ret.append('ð');
                    break;
                case 'X':
                    ret.append('є');
                    break;
                case 'R':
                    ret.append('ʌ');
                    break;
                case 'G': // edge
                    ret.append('ʒ');
                    break;
                case 'N':
                    ret.append('ŋ'); //sing
                    break;
                case '.':
                    ret.append(',');
                    break;
                case '\u0261':
                    ret.append('g');
                    break;
                default:
                    ret.append(p.charAt(i));
                    break;
            }
        }

        return ret.toString();
    }

    /**
     * Accepts an item only when the word is null, is empty, or starts after trimming with a char
     * of 256 or above. A blank word makes charAt throw, and the catch turns that into false. For
     * example, [0]/ni3/ and /ni3/ both set phonetic to ni3, while a bare [0] returns true and
     * leaves phonetic as it was.
     */
    private static boolean parseChinesePhonetic(String definition, YDLocalDictEntity entity) {
        boolean ret = false;
        try {
            if (entity.word == null || TextUtils.isEmpty(entity.word)
                    || (entity.word.trim().charAt(0) >= 256)) {
                if (definition.length() >= 3 && definition.charAt(0) == '[' && definition.charAt(1) == '0' && definition.charAt(2) == ']') {
                    if (definition.length() >= 5 && definition.charAt(3) == PHONETIC_SEPARATOR && definition.charAt(definition.length()-1) == PHONETIC_SEPARATOR) {
                        entity.phonetic = definition.substring(4, definition.length() - 1);
                    }

                    entity.pronoucer = false;
                    ret = true;
                } else if (definition.length() >= 3 && definition.charAt(0) == PHONETIC_SEPARATOR && definition.charAt(definition.length()-1) == PHONETIC_SEPARATOR) {
                    entity.phonetic = definition.substring(1, definition.length()-1);
                    entity.pronoucer = false;
                    ret = true;
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Needs a word that is null, empty or starts with a char below 256, plus an item header like
     * [1] or [12]. The whole bracket content goes to phoneticType, but only its first char selects
     * the kind.
     */
    private static boolean parseEnglishPhonetic(String definition, YDLocalDictEntity entity) {
        boolean ret = false;

        try {
            if (entity.word == null || TextUtils.isEmpty(entity.word) ||
                    entity.word.trim().charAt(0) < 256) {
                int uk_us_end = -1;
                int nIndex = -1;
                if (definition.length() >= 3 && definition.charAt(0) == '['
                        && definition.charAt(2) == ']') {
                    nIndex = 3;
                    entity.phoneticType = definition.substring(1, 2);
                } else if (definition.length() >= 4 && definition.charAt(0) == '['
                        && definition.charAt(3) == ']') {
                    nIndex = 4;
                    entity.phoneticType = definition.substring(1, 3);
                } else {
                    return ret;
                }

                // These are cleared before the kind is parsed. So an item with a non-digit or
                // unknown kind still leaves all three null while returning false.
                entity.phonetic = null;
                entity.phoneticUK = null;
                entity.phoneticUS = null;

                char phoneticType = definition.charAt(1);
                int phonetic = Integer.parseInt(String.valueOf(phoneticType));

                String phonetics = "";
                // Skips the header and the char after it, then keeps the text up to the next '/'.
                // If there is no closing '/', the phonetic becomes empty. For [3]/hAt/hEt/ the
                // rest formats to hæt/hət/, and phonetics becomes hæt.
                if (definition.length() > nIndex + 1) {
                    definition = formatPhonetic2(definition.substring(nIndex + 1));
                    uk_us_end = definition.indexOf(PHONETIC_SEPARATOR);
                    if (uk_us_end != -1) {
                        phonetics = definition.substring(0, uk_us_end);
                    }
                }

                if (phonetic == 0) {
                    entity.phonetic = (phonetics.length() > 0) ? phonetics : "";
                } else if (phonetic == 1) {
                    entity.phoneticUK = (phonetics.length() > 0) ? phonetics : "";
                } else if (phonetic == 2) {
                    entity.phoneticUS = (phonetics.length() > 0) ? phonetics : "";
                } else if (phonetic == 3) {
                    entity.phoneticUK = (phonetics.length() > 0) ? phonetics : "";
                    entity.phoneticUS = "";
                    if (uk_us_end != -1) {
                        uk_us_end ++;
                        if (uk_us_end < definition.length() - 1) {
                            entity.phoneticUS = definition.substring(uk_us_end, definition.length() - 1);
                        }
                    }
                } else {
                    return ret;
                }

                ret = true;
            }
        } catch (Exception e) {
        }

        return ret;
    }

    public static boolean isAlpha(char c) {
         return  ( c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * A null or empty definition yields an entity with only word set. Empty items between adjacent
     * separators are still added as empty translations, because neither phonetic parser accepts
     * them.
     */
    public static YDLocalDictEntity parseDefinition(String word, String definition) {
        YDLocalDictEntity entity = new YDLocalDictEntity();
        boolean synonymStart = false;
        entity.word = word;

        if (definition != null && definition.length() > 0) {
            while (definition.length() > 0) {
                int nIndex = definition.indexOf(Util.ITEM_SEPARATOR);
                if (nIndex == -1) {
                    nIndex = definition.length();
                }

                String item = definition.substring(0, nIndex);
                if (!Util.parseEnglishPhonetic(item, entity) && !Util.parseChinesePhonetic(item, entity)) {
                    if (item.length() == 1 && item.charAt(0) == SYNONYM_TOKEN) { // 联想表示位
                        synonymStart = true;
                    } else if (synonymStart) {
                        entity.synonyms.add(item);
                    } else {
                        entity.translations.add(item);
                    }
                }

                // When a separator is found, its two chars are skipped. Otherwise nIndex equals
                // the length, the remainder becomes empty and the loop ends. For example, a,
                // separator, b yields items a and b, and a trailing separator adds no empty item.
                if (nIndex < definition.length()) {
                    nIndex += Util.ITEM_SEPARATOR.length();
                }
                definition = definition.substring(nIndex);
            }
        }

        return entity;
    }
}
