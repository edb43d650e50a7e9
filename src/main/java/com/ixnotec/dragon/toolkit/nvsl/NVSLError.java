package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NVSLError determines the reason of server error, audio error and result error.
 */
public class NVSLError implements JSONCompliant {
    private static final String KEY_CODE = "code";

    private final int _code;
    private final String _reason;

    /**
     * code indexes REASON_TEXTS directly, so a value outside 0 to 17 throws
     * ArrayIndexOutOfBoundsException; createFromJSON range-checks before calling here.
     */
    NVSLError(int code) {
        _code = code;
        _reason = Reason.REASON_TEXTS[code];
    }

    /**
     * Gets the reason code such as CANCELED.
     * @return the reason code defined in {@link Reason}.
     */
    public int getReasonCode() {
        return _code;
    }

    /**
     * Gets the plain text reason.
     * @return the reason of error, audio or result.
     */
    public String getReason() {
        return _reason;
    }

    /**
     * Converts NVSLError to json object.
     * @return JSON object created from NVSLError.
     */
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        // Only the code is stored; the reason text is rebuilt from REASON_TEXTS when read back.
        o.tryPut(KEY_CODE, Integer.valueOf(_code));

        return o;
    }

    /**
     * Creates an NVSLError from json object.
     * 
     * @param o: JSON object containing the error code.
     * @return the error created from the json object.
     * @throws JSONException if the code is missing or invalid.
     */
    public static NVSLError createFromJSON(org.json.JSONObject o) throws JSONException {
        NVSLError error = null;
        int code = o.getInt(KEY_CODE);

        // Rejects codes without a reason text, so a JSON code of 18 or -1 gives JSONException
        // instead of an array index error.
        if (code < 0 || code >= Reason.REASON_TEXTS.length) {
            throw new JSONException("Invalid code");
        }

        error = new NVSLError(code);

        return error;
    }

    @Override
    public String toString() {
        return _reason;
    }

    /**
    * Defines Reasons as constants.
    * Update Reason.REASON_TEXTS when additional reasons are added.
    */
    public static class Reason {
        /**
         * Each constant is also the index of its text in REASON_TEXTS, so constants must stay
         * contiguous from 0 and in the same order as the array.
         */
        public static final int CANCELED = 0;
        public static final int AUDIO_FRAMES_DROPPED = 1;
        public static final int NO_RESULT = 2;
        public static final int CANT_START = 3;
        public static final int FILE_ERROR = 4;

        public static final int LANGID_NOT_SUPPORTED = 5;
        public static final int NOT_INITIALIZED = 6;
        public static final int CONFIG_NOT_COMPATIBLE = 7;

        public static final int AUDIO_CHECK_ERROR = 8;
        public static final int AUDIO_INCONSISTENT = 9;
        public static final int MAX_AUDIO_NUM = 10;
        public static final int AUDIO_TOO_SHORT = 11;
        public static final int AUDIO_TOO_LONG = 12;
        public static final int AUDIO_TOO_SOFT = 13;
        public static final int AUDIO_TOO_LOUD = 14;
        public static final int AUDIO_TOO_NOISY = 15;
        public static final int SPEECH_TOO_SHORT = 16;
        public static final int SPEECH_TOO_LONG = 17;

        /**
         * Has exactly one entry per Reason constant, 18 in all; adding a constant without a text
         * here makes that code fail in the constructor.
         */
        private static final String[] REASON_TEXTS = new String[] {
                "Identification canceled",
                "Audio frames dropped",
                "No identified result",
                "Can't start",
                "File error",
                "Language detection not supported",
                "NVSL is not initialized.",
                "Voiceprint config is not compatible with engine",
                "Audio check process error",
                "Audios are not consistent",
                "Max audio number is reached in voiceprint",
                "Audio information is too short",
                "Audio information is too long",
                "Audio information is too soft",
                "Audio information is too loud",
                "Audio information is too noisy",
                "Speech information is too short",
                "Speech information is too long"
        };
    }
}
