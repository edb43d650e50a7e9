/*
 * Holds a recognizer language as a code plus a display description. It serializes only the code.
 * Reading it back returns the matching shared constant from LangSpecs.ALL_LANGUAGES, and equality
 * is judged by code alone.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

public class VoconLanguage implements JSONCompliant {
	/**
	 * Language identifier
	 */
	public final String name;

	/**
	 * Language description
	 */
	public final String description;

	VoconLanguage(String language, String description) {
		this.name = language;
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if ((other != null) && (other instanceof VoconLanguage)) {
			VoconLanguage lang = (VoconLanguage)other;
			// Two instances with the same code but different descriptions are equal.
			if (lang.name.equals(this.name)) result = true;
		}
		return result;
	}

	@Override
	public JSONObject toJSON() {
		com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
		o.tryPut(KEY_NAME, name);
		return o;
	}

	private static final String KEY_NAME = "name";

	/**
	 * This returns the existing table instance rather than a new one. An unknown code throws
	 * JSONException.
	 */
	public static VoconLanguage createFromJSON(JSONObject json) throws JSONException {
		String name = json.getString(KEY_NAME);
		for (VoconLanguage l : LangSpecs.ALL_LANGUAGES) {
			if (l.name.equals(name)) {
				return l;
			}
		}
		throw new JSONException("Invalid language name: " + name);
	}
}
