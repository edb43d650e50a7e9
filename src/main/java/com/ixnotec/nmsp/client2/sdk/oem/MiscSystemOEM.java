/*
 * Supplies HMAC-SHA1 digests through the standard JCE Mac and random UUID strings for the
 * MiscSystem base class.
 */
package com.ixnotec.nmsp.client2.sdk.oem;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.MiscSystem;

import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MiscSystemOEM extends MiscSystem {

    @Override
    protected byte[] HMAC_SHA1_impl(byte[] key, byte[] message) {
        // Starting at index 0 digests the whole message.
        return HMAC_SHA1_impl(key, message, 0);
    }

    @Override
    protected byte[] HMAC_SHA1_impl(byte[] key, byte[] message, int startIndex) {
        // A null key or message, and any exception below, yields an empty array instead of an
        // error.
        if ((key == null) || (message == null)) {
            return new byte[0];
        } else {
            try {
                final String HMAC_SHA1 = "HmacSHA1";
                SecretKeySpec hmacKey = new SecretKeySpec(key, HMAC_SHA1);
                Mac mac = Mac.getInstance(HMAC_SHA1);
                mac.init(hmacKey);
                // Only bytes from startIndex to the end are digested: startIndex 4 on a 10-byte
                // message covers 6 bytes.
                mac.update(message, startIndex, message.length - startIndex);
                return mac.doFinal();
            } catch (Exception ex) {
                return new byte[0];
            }
        }
    }

    @Override
    protected String newUUID_impl() {
        // Returns the 36-character hyphenated form of a random version-4 UUID.
        return UUID.randomUUID().toString();
    }

}
