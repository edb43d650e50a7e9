package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.HashMap;

/**
 * This class stores simple data used for resolving the FuzzyMatch actions.
 * 
 * FuzzyMatchData is a simple hash map of data stored as Integers or Strings. Strings may be associated with a
 * Speakable key to indicating the string is pronounceable.
 */
public class FuzzyMatchData {
	/**
	 * Records which add method stored a value; the flags are kept separately and may disagree with
	 * it.
	 */
	enum Type {
		INTEGER,
		STRING,
		SPEAKABLE
	}

	class Value {
		Value(Type type, Object object, int flags) {
			this.type = type;
			this.object = object;
			this.flags = flags;
		}

		final Type type;
		final Object object;
		final int flags;
	}

	/**
	 * One entry per key. Adding an existing key replaces the old value whatever its type.
	 */
	final HashMap<String, Value> data = new HashMap<String, Value>();

	/**
	 * Bit masks to be OR-ed together. For example, ARRAY | ACTIVATABLE = 8 | 2 = 10.
	 */
	public class Flags {
		/**
		 * String key is speakable and available for TTS.
		 */
		public static final int SPEAKABLE = 1;
		/**
		 * Key is activatable.
		 */
		public static final int ACTIVATABLE = 1 << 1;
		/**
		 * Integer is devided by 100.
		 */
		public static final int INTEGER = 1 << 2;
		/**
		 * Signficant only in the result grammar. Indicate the key is an array of fuzzy match data.
		 */
		public static final int ARRAY = 1 << 3;
		/**
		 * Signficant only in the result grammar. Values from the different corresponding tags are accumulated in the
		 * definition of the grammar by delimiting with space.
		 */
		public static final int RESULTACCUMULATE = 1 << 4;
	}

	public FuzzyMatchData() {}

	public void addInteger(String key, int value) {
		Checker.checkStringArgForEmpty("key", key);
		// Default flags are INTEGER | ACTIVATABLE = 4 | 2 = 6.
		data.put(key, new Value(Type.INTEGER, Integer.valueOf(value), Flags.INTEGER | Flags.ACTIVATABLE));
	}

	/**
	 * The flags are stored as given and are not checked against the value type.
	 */
	public void addInteger(String key, int value, int flags) {
		Checker.checkStringArgForEmpty("key", key);
		data.put(key, new Value(Type.INTEGER, Integer.valueOf(value), flags));
	}

	public void addString(String key, String value) {
		Checker.checkStringArgForEmpty("key", key);
		Checker.checkStringArgForEmpty("value", value);
		// Default flags are ARRAY | ACTIVATABLE = 8 | 2 = 10.
		data.put(key, new Value(Type.STRING, value, Flags.ARRAY | Flags.ACTIVATABLE));
	}

	public void addString(String key, String value, int flags) {
		Checker.checkStringArgForEmpty("key", key);
		Checker.checkStringArgForEmpty("value", value);
		data.put(key, new Value(Type.STRING, value, flags));
	}

	public void addSpeakableString(String key, String value) {
		Checker.checkStringArgForEmpty("key", key);
		Checker.checkStringArgForEmpty("value", value);
		// Default flags are ARRAY | ACTIVATABLE | SPEAKABLE = 8 | 2 | 1 = 11.
		data.put(key, new Value(Type.SPEAKABLE, value, Flags.ARRAY | Flags.ACTIVATABLE | Flags.SPEAKABLE));
	}

	public void addSpeakableString(String key, String value, int flags) {
		Checker.checkStringArgForEmpty("key", key);
		Checker.checkStringArgForEmpty("value", value);
		data.put(key, new Value(Type.SPEAKABLE, value, flags));
	}
}
