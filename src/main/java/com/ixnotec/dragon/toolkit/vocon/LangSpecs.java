/*
 * Builds and reads the file-name patterns for acoustic-module and CLC data files, and defines the
 * fixed set of recognizer languages. Each pattern is a template string whose ~placeholders~ are
 * filled with literal text by String.replace, not by regex substitution. The getMatched helpers
 * read capture groups from a Matcher, so they only work with a Matcher built from the matching
 * *_REGEX constant. ALL_LANGUAGES is the table that VoconLanguage.createFromJSON searches to turn
 * a name back into a constant.
 */
package com.ixnotec.dragon.toolkit.vocon;

import java.util.regex.Matcher;

/**
 *   Recognizer language specifications. This class lists available language for
 *   Recognizer configuration. 
 *   Make sure that the language is used with Recognizer's compatible version.
 */
class LangSpecs {	
	
	/**
	 * Acoustic module filename template
	 * 
	 * In the matching regex:
	 * 2: size
	 * 3: language identifier
	 */
	private static final String ACMODFILE_FORMAT = "acmod(\\d+)_~size_kb~_~language~_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat";
	
	/**
	 * Captures every field: group 1 the acmod number, 2 the size in kB, 3 the three-letter
	 * language, 4 and 5 two lowercase words, 6 the digits after "f", and 7 any suffix before
	 * ".dat".
	 */
	static final  String ACMODFILE_REGEX = "acmod(\\d+)_(\\d+)_([a-z]{3})_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat"; 
	
	/**
	 * For language "enu" and sizeKb 400, this returns
	 * "acmod(\\d+)_400_enu_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat". Size and language become literal
	 * text here, so this pattern has no groups for them.
	 */
	static String getAcmodFileNameRegEx(String language, int sizeKb) {
		return ACMODFILE_FORMAT
				.replace("~language~", language)
				.replace("~size_kb~", String.valueOf(sizeKb));
	}

	/**
	 * Group 3 and group 2 (below) follow ACMODFILE_REGEX numbering, so the Matcher must come from
	 * that pattern.
	 */
	static String getMatchedAcmodFileLanguage(Matcher matcher) {
		return matcher.group(3);
	}

	static String getMatchedAcmodFileSizeKb(Matcher matcher) {
		return matcher.group(2);
	}
	
	//-- clcfile.
	
	/**
	 * Clc file filename template
	 * 
	 * 1: language identifier
	 * 2: domain
	 */
	private static final String CLCFILE_FORMAT = "clc_~language~_~domain~(.*)\\.dat";
	
	/**
	 * Expands to "clc_([a-z]{3})_([a-z0-9]+)(.*)\\.dat", where group 1 is the language, group 2
	 * the domain and group 3 the suffix.
	 */
	static final String CLCFILE_REGEX = CLCFILE_FORMAT
			.replace("~language~", "([a-z]{3})")
			.replace("~domain~", "([a-z0-9]+)"); 
	
	/**
	 * For "enu" and "normal", this returns "clc_enu_normal(.*)\\.dat", whose only group is the
	 * suffix.
	 */
	static String getClcFileNameRegEx(String language, String domain) {
		return CLCFILE_FORMAT
				.replace("~language~", language)
				.replace("~domain~", domain);
	}
	
	/**
	 * This and the domain getter expect a Matcher from CLCFILE_REGEX.
	 */
	static String getMatchedClcFileLanguage(Matcher matcher) {
		return matcher.group(1);
	}
	
	static String getMatchedClcFileDomain(Matcher matcher) {
		return matcher.group(2);
	}
	

	/**
	 * Each code is three lowercase letters, so it fits the [a-z]{3} language group. These
	 * constants must stay declared above ALL_LANGUAGES, which refers to them in its initializer.
	 */
	public static final VoconLanguage EUROPEAN_FRENCH = new VoconLanguage ("frf", "European French");
	public static final VoconLanguage CANADIAN_FRENCH = new VoconLanguage ("frc", "Canadian French");
	public static final VoconLanguage FINNISH = new VoconLanguage ("fif", "Finnish");
	public static final VoconLanguage BRITISH_ENGLISH = new VoconLanguage ("eng", "British English");
	public static final VoconLanguage AUSTRALIAN_ENGLISH = new VoconLanguage ("ena", "Australian English");
	public static final VoconLanguage UNITED_STATES_ENGLISH = new VoconLanguage ("enu", "United States English");
	public static final VoconLanguage JAPANESE = new VoconLanguage ("jpj", "Japanese");
	public static final VoconLanguage KOREAN = new VoconLanguage ("kok", "Korean");
	public static final VoconLanguage EUROPEAN_SPANISH = new VoconLanguage ("spe", "European Spanish");
	public static final VoconLanguage MEXICAN_SPANISH = new VoconLanguage ("spm", "Spanish Mexico");
	public static final VoconLanguage US_SPANISH = new VoconLanguage ("spu", "US Spanish");
	public static final VoconLanguage SWEDISH = new VoconLanguage ("sws", "Swedish");
	public static final VoconLanguage RUSSIAN = new VoconLanguage ("rur", "Russian");
	public static final VoconLanguage EUROPEAN_PORTUGUESE = new VoconLanguage ("ptp", "European Portuguese");
	public static final VoconLanguage BRAZILIAN_PORTUGUESE = new VoconLanguage ("ptb", "Brazilian Portuguese");
	public static final VoconLanguage POLISH = new VoconLanguage ("plp", "Polish");
	public static final VoconLanguage GERMAN = new VoconLanguage ("ged", "German");
	public static final VoconLanguage DUTCH = new VoconLanguage ("dun", "Dutch");
	public static final VoconLanguage CANTONESE_SIMPLIFIED = new VoconLanguage ("cac", "Cantonese Simplified");
	public static final VoconLanguage CANTONESE_TRADITIONAL = new VoconLanguage ("cah", "Cantonese Traditional");
	public static final VoconLanguage MANDARIN_TRADITIONAL = new VoconLanguage ("mnt", "Mandarin Traditional");
	public static final VoconLanguage MANDARIN_SIMPLIFIED = new VoconLanguage ("mnc", "Mandarin Simplified");
	public static final VoconLanguage UKRAINIAN = new VoconLanguage ("uku", "Ukrainian");
	public static final VoconLanguage DANISH = new VoconLanguage ("dad", "Danish");
	public static final VoconLanguage NORWEGIAN = new VoconLanguage ("non", "Norwegian");
	public static final VoconLanguage ITALIAN = new VoconLanguage ("iti", "Italian");
	public static final VoconLanguage GREEK = new VoconLanguage ("grg", "Greek");
	public static final VoconLanguage TURKISH = new VoconLanguage ("trt", "Turkish");
	public static final VoconLanguage UNSPECIFIED = new VoconLanguage ("xxx", "Unspecified");
	
	/**
	 * Language specifications array.
	 */
	public static final VoconLanguage[] ALL_LANGUAGES = {
		CANTONESE_TRADITIONAL,
		EUROPEAN_FRENCH,
		FINNISH,
		BRITISH_ENGLISH, AUSTRALIAN_ENGLISH,
		JAPANESE,
		SWEDISH,
		RUSSIAN, 
		EUROPEAN_PORTUGUESE,
		POLISH,
		GERMAN,
		DUTCH,
		MANDARIN_TRADITIONAL,
		CANADIAN_FRENCH,
		US_SPANISH,
		UNITED_STATES_ENGLISH, 
		EUROPEAN_SPANISH, MEXICAN_SPANISH,
		BRAZILIAN_PORTUGUESE,
		UKRAINIAN,
		CANTONESE_SIMPLIFIED,
		DANISH, NORWEGIAN,
		ITALIAN,
		MANDARIN_SIMPLIFIED, 
		GREEK, KOREAN, TURKISH,
		UNSPECIFIED,
	};
}
