/*
 * Two string helpers: URL encoding in UTF-8 and an MD5 hex digest. Both give back the input
 * unchanged if the platform lacks the charset or the algorithm.
 */
package com.youdao.ydaccount.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    public static String URLEncodeUTF8(String str) {
        if (str == null) {
            // Null encodes to the empty string, so it can go into a query string without a
            // separate check.
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String convertToMD5Format(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(str.getBytes("UTF-8"));
            // EncryptUtil does the hex encoding, and its bytes are read back as UTF-8 text.
            return new String(EncryptUtil.hexEncode(bytes), "UTF-8");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return str;
        }
    }
}
