package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the result of a recognition action that wasn't successful.
 */
public class VoconError implements JSONCompliant {
	private final int _code;
	private final String _reason;

	VoconError(int code) {
		_code = code;
		// The code indexes REASON_TEXTS directly, so a code outside 0..17 throws
		// ArrayIndexOutOfBoundsException.
		_reason = Reason.REASON_TEXTS[code];
	}

	/**
	 * Get the numeric code for the error reason. This should be one of the constants defined in the VoconError.Reason class.
	 */
	public int getReasonCode() {
		return _code;
	}

	/**
	 * Get a human-readable string that describes the error. This string may be suitable for display to users.
	 */
	public String getReason() {
		return _reason;
	}

	@Override
	public JSONObject toJSON() {
		com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
		// Only the code is written; the reason text is rebuilt from it on load.
		o.tryPut(KEY_CODE, _code);
		return o;
	}

	private static final String KEY_CODE = "code";

	public static VoconError createFromJSON(JSONObject json) throws JSONException {
		int code = json.getInt(KEY_CODE);
		// The range is checked here so that a bad stored code becomes a JSONException instead of
		// an array index error in the constructor.
		if (code < 0 || code >= Reason.REASON_TEXTS.length) {
			throw new JSONException("Invalid code");
		} else return new VoconError(code);
	}

	@Override
	public String toString() {
		return _reason;
	}

	/**
	 * Constants which describe the various reasons for a recognition error.
	 */
	public static class Reason {
		public static final int CANCELED = 0;
		public static final int AUDIO_FRAMES_DROPPED = 1;
		public static final int NO_RESULT = 2;
		public static final int CANT_START = 3;
		public static final int CONTEXT_DEF_ERROR = 4;
		public static final int WORDSLOT_DEF_ERROR = 5;
		public static final int FILE_ERROR = 6;
		public static final int MISSING_WORDLIST = 7;
		public static final int NOT_INITIALIZED = 8;
		public static final int LOAD_GRAMMAR_ERROR = 9;
		public static final int CREATE_WORDCLASS = 10;
		public static final int ADD_WORD_ERROR = 11;
		public static final int REMOVE_WORD_ERROR = 12;
		public static final int ATTACH_WORD_CLASS_ERROR = 13;
		public static final int CLEAR_GRAMMAR_ERROR = 14;
		public static final int CONTEXT_COMPILATION_ERROR = 15;
		public static final int FILE_SAVE_ERROR = 16;
		public static final int FILE_LOAD_ERROR = 17;

		/**
		 * Each entry's position must equal its Reason constant (0..17, 18 entries). A new reason
		 * needs both a constant and a text at that index.
		 */
		private static final String[] REASON_TEXTS = {
				/* 0 */
				"Recognition canceled",
				/* 1 */
				"Audio frames dropped",
				/* 2 */
				"No recognition result",
				/* 3 */
				"Can't start",
				/* 4 */
				"Context definition error",
				/* 5 */
				"WordSlot definition error",
				/* 6 */
				"File error",
				/* 7 */
				"Missing wordlist",
				/* 8 */
				"Vocon is not initialized.",
				/* 9 */
				"Vocon load grammar file error",
				/* 10 */
				"Vocon create word class error",
				/* 11 */
				"Vocon add word error",
				/* 12 */
				"Vocon remove word error",
				/* 13 */
				"Vocon attach word class error",
				/* 14 */
				"Vocon clear grammar error",
				/* 15 */
				"Vocon context compilation error",
				/* 16 */
				"Vocon save file error",
				/* 17 */
				"Vocon load File error", };
	}
}
