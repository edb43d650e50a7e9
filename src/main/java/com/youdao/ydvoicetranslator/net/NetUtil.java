package com.youdao.ydvoicetranslator.net;

public class NetUtil {

    /**
     * Escapes like JavaScript's escape(): letters, digits and @*_+-./ stay, other characters below
     * 256 become %XX and the rest %uXXXX. Null gives "".
     */
    public static String escape(String src) {
        if (src == null) {
            return "";
        }
        // No character grows past six characters (%uXXXX), so this capacity is never outgrown.
        StringBuilder sb = new StringBuilder(src.length() * 6);
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            // The c < 128 test keeps only ASCII letters and digits, so 'é' (0xE9) becomes %E9, a
            // space %20, and '中' (0x4E2D) %u4E2D.
            if (Character.isLetterOrDigit(c) && c < 128 || "@*_+-./".indexOf(c) >= 0) {
                sb.append(c);
            } else if (c < 256) {
                sb.append(String.format("%%%02X", (int) c));
            } else {
                sb.append(String.format("%%u%04X", (int) c));
            }
        }
        return sb.toString();
    }
}
