package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VoconConfig is passed when creating Recognizer objects. It specifies the data used for speech recognition including
 * language, domain and language size.
 */
public class VoconConfig implements JSONCompliant {
	/**
	 * The fields are set in one of two ways: file mode sets acmodfile and clcfile with language
	 * null, and language mode does the reverse. toJSON picks between them by testing language.
	 */
	final String acmodfile;

	final String clcfile;

	final String language;
	final int size;
	final String domain;

	/**
	 * <strong>Obsolete.</strong> Specify a language, language size and domain when the Vocon instance is created.
	 * 
	 * This method is retained for legacy purposes, but is not recommended for current use.
	 * 
	 * @param language
	 *            Language
	 * @param size
	 *            Size of the data file to load or -1 to specify default.
	 * @param domain
	 *            Domain of the data file to load.
	 */
	@Deprecated
	public VoconConfig(VoconLanguage language, int size, String domain) {
		Checker.checkArgForNull("language", language);
		Checker.checkStringArgForNullOrEmpty("domain", domain);
		this.acmodfile = null;
		this.clcfile = null;
		// Only the language code is stored, not the VoconLanguage object.
		this.language = language.name;
		this.size = size;
		this.domain = domain;
	}

	/**
	 * Specify a language when the Vocon instance is created. The default size is used and the domain is left unspecified.
	 * 
	 * @param language
	 *            Language.
	 */
	public VoconConfig(VoconLanguage language) {
		// Size -1 means the default size, and the domain is the literal "unspecified".
		this(language, -1, "unspecified");
	}

	/**
	 * Specify the wordspec filenames when the Vocon instance is created.
	 * 
	 * @param acmodfile
	 *            Name of the acoustic model binary data file.
	 * @param clcfile
	 *            Name of the compiled CLC data file.
	 */
	public VoconConfig(String acmodfile, String clcfile) {
		Checker.checkStringArgForNullOrEmpty("acmodfile", acmodfile);
		Checker.checkStringArgForNullOrEmpty("clcfile", clcfile);
		this.acmodfile = acmodfile;
		this.clcfile = clcfile;
		this.language = null;
		// Size and domain carry no meaning in file mode.
		this.size = 0;
		this.domain = null;
	}

	/**
	 * <strong>Obsolete.</strong> Specify a language, language size and domain when the Vocon instance is created.
	 * 
	 * This method is retained for legacy purposes, but is not recommended for current use.
	 * 
	 * @param language
	 *            Object describing the language.
	 * @param size
	 *            Size of the data file to load or -1 to specify default.
	 * @param domain
	 *            Domain of the data file to load.
	 */
	@Deprecated
	public VoconConfig(Language language, int size, String domain) {
		Checker.checkArgForNull("language", language);
		Checker.checkStringArgForNullOrEmpty("domain", domain);
		this.acmodfile = null;
		this.clcfile = null;
		this.language = language.getVoconLanguage().name;
		this.size = size;
		this.domain = domain;
	}

	/**
	 * Specify the language when a Recognizer object is created. The default size is used and the domain is left
	 * unspecified.
	 * 
	 * @param language
	 *            Object describing the language.
	 */
	public VoconConfig(Language language) {
		this(language, -1, "unspecified");
	}

	/**
	 * This constructor skips the argument checks. It takes the raw language code read back from
	 * JSON.
	 */
	private VoconConfig(String language, int size, String domain) {
		this.acmodfile = null;
		this.clcfile = null;
		this.language = language;
		this.size = size;
		this.domain = domain;
	}

	@Override
	public JSONObject toJSON() {
		com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
		if (language != null) {
			o.tryPut(KEY_LANGUAGE, language);
			o.tryPut(KEY_SIZE, size);
			o.tryPut(KEY_DOMAIN, domain);
		} else {
			o.tryPut(KEY_ACMODFILE, acmodfile);
			o.tryPut(KEY_CLCFILE, clcfile);
		}
		return o;
	}

	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_SIZE = "size";
	private static final String KEY_DOMAIN = "domain";
	private static final String KEY_ACMODFILE = "acmodfile";
	private static final String KEY_CLCFILE = "clcfile";

	public static VoconConfig createFromJSON(JSONObject json) throws JSONException {
		// The file form is chosen only when both file keys are present. Otherwise language, size
		// and domain are all required, or getString/getInt throws JSONException.
		String acmodfile = json.optString(KEY_ACMODFILE, null);
		String clcfile = json.optString(KEY_CLCFILE, null);
		if (acmodfile != null && clcfile != null) {
			return new VoconConfig(acmodfile, clcfile);
		} else {
			return new VoconConfig(json.getString(KEY_LANGUAGE), json.getInt(KEY_SIZE), json.getString(KEY_DOMAIN));
		}
	}
}
