/*
 * Converts bytes to and from lowercase hexadecimal and encrypts raw bytes with an RSA public key
 * given in X.509 encoded form. The three static methods share only the hex digit tables and do not
 * call one another.
 */
package com.youdao.ydaccount.utils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class EncryptUtil {

    private static final String HEX_DIGITS_STR = "0123456789abcdef";
    private static final byte[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'};

    /**
     * 用 RSA 公钥加密（不填充）
     *
     * @param rawContent 要加密内容
     * @param pubKey     公钥字节数组
     * @return 加密过后的信息
     */
    public static byte[] rsa(byte[] rawContent, byte[] pubKey) throws Exception {
        // The key bytes must be an X.509 SubjectPublicKeyInfo encoding; generatePublic throws if
        // they are not.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pubKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
        // With no padding, doFinal encrypts the input as one block, so it must not be longer than
        // the key's modulus, and the output has the modulus length.
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(rawContent);
    }

    public static byte[] hexEncode(byte[] srcBytes) {
        int len = srcBytes.length;
        byte[] dstBytes = new byte[len << 1];
        int j = 0;
        int i = 0;
        while (i < len) {
            // Each byte yields two digits, high nibble first; for example 0x3C gives '3' then 'c'.
            // Masking with 0xF0 before the unsigned shift keeps negative bytes in the range 0 to
            // 15.
            dstBytes[j++] = HEX_DIGITS[(srcBytes[i] & 0xF0) >>> 4];
            dstBytes[j++] = HEX_DIGITS[srcBytes[i] & 0x0F];
            ++i;
        }
        return dstBytes;
    }

    public static byte[] hexDecode(byte[] srcBytes) {
        int len = srcBytes.length;
        byte[] dstBytes = new byte[len >> 1];
        // The loop runs len / 2 times, so an odd trailing character is ignored; for example "3c"
        // gives 3 << 4 | 12 = 0x3C.
        for (int i = 0; i < len / 2; i++) {
            byte tmp1 = (byte) HEX_DIGITS_STR.indexOf(srcBytes[i * 2]);
            byte tmp2 = (byte) HEX_DIGITS_STR.indexOf(srcBytes[(i * 2) + 1]);
            dstBytes[i] = (byte) ((tmp1 << 4) | tmp2);
        }
        return dstBytes;
    }
}
