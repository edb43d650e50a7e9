/*
 * Maps each recognition language to a four-letter code and a display name, and builds and parses
 * model binary file names. getBinfileName fills BINFILE_FORMAT with the type lvr, a language, a
 * quality and a rate in kHz. BINFILE_REGEX parses such names, and the getMatched accessors read
 * its groups from a Matcher the caller has already run.
 */
package com.ixnotec.dragon.toolkit.elvis;

import java.util.regex.Matcher;

class LangSpecs
{
    /**
     * Each constant pairs a code, the first argument, with a display name. All codes are four
     * lowercase letters, so they fit the [a-z]+ language group of BINFILE_REGEX.
     */
    public static final ElvisLanguage UNITED_STATES_ENGLISH = new ElvisLanguage(
            "enus", "United States English");

    public static final ElvisLanguage BRITISH_ENGLISH = new ElvisLanguage(
            "engb", "British English");

    public static final ElvisLanguage GERMAN = new ElvisLanguage(
            "dede", "German");

    public static final ElvisLanguage CANTONESE_TRADITIONAL = new ElvisLanguage(
            "zhhk", "Cantonese Traditional");

    public static final ElvisLanguage EUROPEAN_FRENCH = new ElvisLanguage(
            "frfr", "European French");

    public static final ElvisLanguage MANDARIN_TRADITIONAL = new ElvisLanguage(
            "zhtw", "Mandarin Traditional");

    public static final ElvisLanguage FINNISH = new ElvisLanguage(
            "fifi", "Finnish");

    public static final ElvisLanguage TURKISH = new ElvisLanguage(
            "trtr", "Turkish");

    /**
     * Shares the code esus with US_SPANISH, so the two differ only in display name. ALL_LANGUAGES
     * lists this one first, so a scan of that array by code meets it before US_SPANISH.
     */
    public static final ElvisLanguage LATIN_AMERICAN_SPANISH = new ElvisLanguage(
            "esus", "Latin American Spanish");

    public static final ElvisLanguage CANADIAN_FRENCH = new ElvisLanguage(
            "frca", "Canadian French");

    public static final ElvisLanguage JAPANESE = new ElvisLanguage(
            "jajp", "Japanese");

    public static final ElvisLanguage US_SPANISH = new ElvisLanguage(
            "esus", "US Spanish");

    public static final ElvisLanguage MANDARIN_ENGLISH_TRADITIONAL = new ElvisLanguage(
            "zetw", "Mandarin/English Traditional");

    public static final ElvisLanguage AUSTRALIAN_ENGLISH = new ElvisLanguage(
            "enau", "Australian English");

    public static final ElvisLanguage POLISH = new ElvisLanguage(
            "plpl", "Polish");

    public static final ElvisLanguage SWEDISH = new ElvisLanguage(
            "svse", "Swedish");

    public static final ElvisLanguage UKRAINIAN = new ElvisLanguage(
            "ukua", "Ukrainian");

    /**
     * The code xxxx is still an entry in ALL_LANGUAGES, so anything iterating that array sees it.
     */
    public static final ElvisLanguage UNSPECIFIED = new ElvisLanguage(
            "xxxx", "Unspecified");

    public static final ElvisLanguage RUSSIAN = new ElvisLanguage(
            "ruru", "Russian");

    public static final ElvisLanguage CANTONESE_SIMPLIFIED = new ElvisLanguage(
            "zhct", "Cantonese Simplified");

    public static final ElvisLanguage EUROPEAN_SPANISH = new ElvisLanguage(
            "eses", "European Spanish");

    public static final ElvisLanguage DANISH = new ElvisLanguage(
            "dadk", "Danish");

    public static final ElvisLanguage DUTCH = new ElvisLanguage(
            "nlnl", "Dutch");

    public static final ElvisLanguage NORWEGIAN = new ElvisLanguage(
            "nono", "Norwegian");

    public static final ElvisLanguage ITALIAN = new ElvisLanguage(
            "itit", "Italian");

    public static final ElvisLanguage MANDARIN_ENGLISH_SIMPLIFIED = new ElvisLanguage(
            "zecn", "Mandarin/English Simplified");

    public static final ElvisLanguage CANTONESE_ENGLISH_TRADITIONAL = new ElvisLanguage(
            "zehk", "Cantonese/English Traditional");

    public static final ElvisLanguage CANTONESE_ENGLISH_SIMPLIFIED = new ElvisLanguage(
            "zect", "Cantonese/English Simplified");

    public static final ElvisLanguage EUROPEAN_PORTUGUESE = new ElvisLanguage(
            "ptpt", "European Portuguese");

    public static final ElvisLanguage BRAZILIAN_PORTUGUESE = new ElvisLanguage(
            "ptbr", "Brazilian Portuguese");

    public static final ElvisLanguage GREEK = new ElvisLanguage(
            "elgr", "Greek");

    public static final ElvisLanguage KOREAN = new ElvisLanguage(
            "kokr", "Korean");

    /**
     * Lists each of the 32 constants above exactly once, in an order that differs from declaration
     * order.
     */
    public static final ElvisLanguage[] ALL_LANGUAGES = new ElvisLanguage[] {
        CANTONESE_TRADITIONAL,
        EUROPEAN_FRENCH,
        MANDARIN_TRADITIONAL,
        FINNISH,
        TURKISH,
        BRITISH_ENGLISH,
        LATIN_AMERICAN_SPANISH,
        CANADIAN_FRENCH,
        JAPANESE,
        US_SPANISH,
        UNITED_STATES_ENGLISH,
        MANDARIN_ENGLISH_TRADITIONAL,
        AUSTRALIAN_ENGLISH,
        POLISH,
        SWEDISH,
        GERMAN,
        UKRAINIAN,
        UNSPECIFIED,
        RUSSIAN,
        CANTONESE_SIMPLIFIED,
        EUROPEAN_SPANISH,
        DANISH,
        DUTCH,
        NORWEGIAN,
        ITALIAN,
        MANDARIN_ENGLISH_SIMPLIFIED,
        CANTONESE_ENGLISH_TRADITIONAL,
        CANTONESE_ENGLISH_SIMPLIFIED,
        EUROPEAN_PORTUGUESE,
        BRAZILIAN_PORTUGUESE,
        GREEK,
        KOREAN,
    };

    /**
     * getBinfileName replaces each ~name~ token. The fixed text between tokens (the underscores,
     * and the k before .bin) is what BINFILE_REGEX expects.
     */
    private static final String BINFILE_FORMAT = "~type~_~language~_~quality~_~rate_khz~k.bin";
    /**
     * Group 1 is the type, 2 the language, 3 the quality (lowercase letters or digits) and 4 the
     * rate as digits. For lvr_enus_med_16k.bin the groups are lvr, enus, med and 16.
     */
    static final String BINFILE_REGEX = "([a-z]+)_([a-z]+)_([a-z0-9]+)_(\\d+)k\\.bin";

    /**
     * Always uses lvr as the type. For example, (enus, med, 16) gives lvr_enus_med_16k.bin. A
     * negative rate puts a minus sign in the name, which group 4 of BINFILE_REGEX does not accept.
     */
    static String getBinfileName(String language, String quality, int samplingRateKhz) {
        return BINFILE_FORMAT.replace("~type~", "lvr").replace("~language~", language).replace("~quality~", quality).replace("~rate_khz~", String.valueOf(samplingRateKhz));
    }

    /**
     * The Matcher must already have matched through matches or find; otherwise group throws
     * IllegalStateException. Group 1, the type, has no accessor.
     */
    static String getMatchedBinfileLanguage(Matcher matcher) {
        return matcher.group(2);
    }

    static String getMatchedBinfileQuality(Matcher matcher) {
        return matcher.group(3);
    }

    /**
     * Returns the digits as a String, such as 16, so numeric use needs a parse such as
     * Integer.parseInt.
     */
    static String getMatchedBinfileRateKhz(Matcher matcher) {
        return matcher.group(4);
    }
}
