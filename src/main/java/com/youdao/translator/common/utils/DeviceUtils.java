package com.youdao.translator.common.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtils {

    /** An id of this device: its Android id, or a random one where the system gives none. */
    public static String getDevicesId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            // Not stored, so each call without an Android id gives a new value: a random UUID
            // without its dashes, 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
        }
        return id;
    }
}
