/*
 * Holds one vocabulary entry either as a plain surface form with an optional spoken form, or as a
 * custom dictionary, with the unused form left null. Plain strings are cut to FIELD_MAX by
 * getSanitizedFieldForm. The two-dictionary constructor merges its inputs into a new dictionary. A
 * word round-trips through JSON via toJSON and createFromJSON, and through a binary stream via
 * writeTo and the stream constructor. Both paths start with a flag that picks the form.
 */
package com.ixnotec.dragon.toolkit.core;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Word implements JSONCompliant, Serializable {
	private static final long serialVersionUID = 1L;

	// Fields length are in characters
	private static final int FIELD_MAX = 400;
	/**
	 * Limit on the length of the JSON text of the additional info; when it is over the limit, the
	 * info is dropped rather than trimmed.
	 */
	private static final int ADDITIONNAL_INFO_MAX = 2000;

	/**
	 * Used when no user id is given; it still takes part in equals, hashCode and both serial
	 * forms.
	 */
	private static final int INVALID_USER_ID = -1;

	private final String _surfaceForm;
	private final String _spokenForm;
	private final Data.Dictionary _customForm;
	private final int _userid;

	public Word(String surfaceForm) {
		this(INVALID_USER_ID, surfaceForm, null);
	}

	public Word(String surfaceForm, String spokenForm) {
		this(INVALID_USER_ID, surfaceForm, spokenForm);
	}

	/**
	 * surfaceForm must not be null, while spokenForm may be; either string is cut when longer than
	 * FIELD_MAX.
	 */
	public Word(int userid, String surfaceForm, String spokenForm) {
		Checker.checkArgForNull("surfaceForm", surfaceForm);
		_surfaceForm = getSanitizedFieldForm(surfaceForm);
		_spokenForm = getSanitizedFieldForm(spokenForm);
		_customForm = null;
		_userid = userid;
	}

	/**
	 * Copies the entries of surfaceForm into a fresh dictionary and adds additionalInfo under
	 * "additional_info" only when its JSON text fits ADDITIONNAL_INFO_MAX.
	 */
	public Word(Data.Dictionary surfaceForm, Data.Dictionary additionalInfo) {
		Checker.checkArgForNull("main", surfaceForm);
		_surfaceForm = null;
		_spokenForm = null;
		_customForm = getSanitizedCustomForm(surfaceForm, additionalInfo);
		_userid = INVALID_USER_ID;
	}

	/**
	 * Stores the dictionary as given, without sanitizing or a null check; createFromJSON builds
	 * custom words through it.
	 */
	public Word(int userid, Data.Dictionary customForm) {
		_surfaceForm = null;
		_spokenForm = null;
		_customForm = customForm;
		_userid = userid;
	}

	/**
	 * Reads in exactly the order writeTo writes: form flag, user id, then either the dictionary
	 * object or the surface string, a spoken-present flag and the optional spoken string. A
	 * missing class becomes a plain IOException.
	 */
	Word(ObjectInputStream in) throws IOException {
		boolean isUsingCustomForm = in.readBoolean();
		_userid = in.readInt();
		if (isUsingCustomForm) {
			try {
				_surfaceForm = null;
				_spokenForm = null;
				_customForm = (Data.Dictionary) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException();
			}
		} else {
			_surfaceForm = getSanitizedFieldForm(in.readUTF());
			_spokenForm = (in.readBoolean()) ? (getSanitizedFieldForm(in.readUTF())) : (null);
			_customForm = null;
		}
	}

	public String getSurfaceForm() {
		return _surfaceForm;
	}

	public String getSpokenForm() {
		return _spokenForm;
	}
	
	public Data.Dictionary getCustomForm() {
		return _customForm;
	}

	/**
	 * Empty string when the word has no custom form.
	 */
	public String getCustomFormDigest() {
		String digest = "";
		if (_customForm != null) {
			digest = _customForm.toString();
		}
		return digest;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Word other = (Word) obj;
		if (_customForm == null) {
			if (other._customForm != null)
				return false;
		} else if (!_customForm.equals(other._customForm))
			return false;
		if (_spokenForm == null) {
			if (other._spokenForm != null)
				return false;
		} else if (!_spokenForm.equals(other._spokenForm))
			return false;
		if (_surfaceForm == null) {
			if (other._surfaceForm != null)
				return false;
		} else if (!_surfaceForm.equals(other._surfaceForm))
			return false;
		if (_userid != other._userid)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// An empty custom form hashes to 0 like a null one; equals still tells them apart, which
		// is allowed because only equal objects need equal hashes.
		result = prime * result + ((_customForm == null || _customForm.getEntries().isEmpty()) ? 0 : _customForm.hashCode());
		result = prime * result + ((_spokenForm == null) ? 0 : _spokenForm.hashCode());
		result = prime * result + ((_surfaceForm == null) ? 0 : _surfaceForm.hashCode());
		result = prime * result + _userid;
		return result;
	}

	@Override
	public String toString() {
		return "Word [_surfaceForm=" + _surfaceForm + ", _spokenForm=" + _spokenForm + ", _customForm=" + _customForm
				+ ", _userid=" + _userid + "]";
	}

	@Override
	public JSONObject toJSON() {
		com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

		// For custom words this boolean is overwritten below with the dictionary's JSON, so
		// "customform" stays a boolean only for plain words.
		o.tryPut("customform", _customForm != null);
		o.tryPut("userid", _userid);

		if (_customForm != null) {
			o.tryPut("customform", _customForm.toJSON());
		} else {
			o.tryPut("surface", _surfaceForm);
			o.tryPut("spoken", _spokenForm);
		}

		return o;
	}

	public static Word createFromJSON(final JSONObject json) throws JSONException {
		// "customform" holds an object for a custom-form word and a boolean for a plain word.
		boolean isUsingCustomForm = json.optJSONObject("customform") != null;
		int userid = json.getInt("userid");

		// A plain word needs "userid" and "surface". A missing "spoken" gives null, and the
		// strings are trimmed again by the constructor.
		return (isUsingCustomForm) ? (new Word(userid, Data.Dictionary.createFromJSON(json.getJSONObject("customform"))))
				: (new Word(userid, json.getString("surface"), json.optString("spoken", null)));
	}

	/**
	 * The field order must match the stream constructor; the spoken-present flag lets a null
	 * spoken form survive, since writeUTF cannot write null.
	 */
	void writeTo(ObjectOutputStream out) throws IOException {
		out.writeBoolean(_customForm != null);
		out.writeInt(_userid);
		if (_customForm != null) {
			out.writeObject(_customForm);
		} else {
			out.writeUTF(_surfaceForm);
			out.writeBoolean(_spokenForm != null);
			if (_spokenForm != null) {
				out.writeUTF(_spokenForm);
			}
		}
	}

	private static String getSanitizedFieldForm(String field) {
		String fieldStr = null;
		if (field != null) {
			fieldStr = new String(field);
			if (fieldStr.length() > FIELD_MAX) {
				Logger.warn(Word.class, "Trimming current field because it is too long: " + fieldStr);
				// Keeps FIELD_MAX - 1 characters, so a 450-character field comes out 399 long. The
				// warning logs the untrimmed text.
				fieldStr = fieldStr.substring(0, FIELD_MAX - 1);
			}
		}
		return fieldStr;
	}

	private static Data.Dictionary getSanitizedCustomForm(Data.Dictionary main, Data.Dictionary additionnalInfo) {
		Data.Dictionary dict = new Data.Dictionary();

		if (main != null) {
			for (Map.Entry<String, Data> entry : main.getEntries()) {
				dict.put(entry.getKey(), entry.getValue());
			}
		}

		if (additionnalInfo != null) {
			boolean addWord = true;
			// The size check measures the JSON text, so nesting and quoting count toward the
			// limit.
			String additionnalInfoStr = additionnalInfo.toJSON().toString();
			if (additionnalInfoStr != null && additionnalInfoStr.length() > ADDITIONNAL_INFO_MAX) {
				Logger.warn(Word.class, "Trimming current \"additional_info\" because it is too long.");
				// Too long additional info is left out entirely
				addWord = false;
			}
			if (addWord) {
				dict.put("additional_info", additionnalInfo);
			}
		}

		return dict;
	}

	public int getUserId() {
		return _userid;
	}
}
