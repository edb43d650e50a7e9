/*
 * Lists the languages recognition can use and, for each one, whether it has a dictionary, whether
 * it has keywords, and the file name to load. Three static sets drive the query methods.
 * Membership in the CJK and Korean sets decides which pattern kinds a language needs. The group
 * set marks entries that stand for several dictionaries, which getDictionaryLanguagesForGroup
 * expands.
 */
package com.mitavik.mobile.ocr4;

import java.util.EnumSet;
import java.util.Set;

public enum RecognitionLanguage {
    Undefined, 
    Afrikaans, 
    Albanian, 
    Basque, 
    Breton, 
    Bulgarian("Bulgar", false), //$NON-NLS-1$
    Byelorussian, 
    Catalan,
    Chechen,
    CrimeanTatar, 
    Croatian, 
    Czech("Czech", true), //$NON-NLS-1$
    Danish("Danish", true), //$NON-NLS-1$
    Dutch("Dutch", true), //$NON-NLS-1$ 
    DutchBelgian("Flemmish", false), //$NON-NLS-1$
    English("English", true), //$NON-NLS-1$
    Estonian("Eston", true), //$NON-NLS-1$
    Fijian,
    Finnish("Finnish", true), //$NON-NLS-1$
    French("French", true), //$NON-NLS-1$
    German("German", true), //$NON-NLS-1$
    GermanNewSpelling("GermanNS", false), //$NON-NLS-1$
    Greek("Greek", true), //$NON-NLS-1$
    Hawaiian, 
    Hungarian, 
    Icelandic, 
    Indonesian("Indones", true), //$NON-NLS-1$
    Irish, 
    Italian("Italian", true), //$NON-NLS-1$
    Kabardian, 
    Latin, 
    Latvian, 
    Lithuanian, 
    Macedonian, 
    Malay,
    Maori, 
    Mixed, 
    Moldavian,
    Mongol, 
    Norwegian, 
    NorwegianBokmal("NorwBok", true), //$NON-NLS-1$
    NorwegianNynorsk("NorwNyn", true), //$NON-NLS-1$
    Ossetic, 
    Polish("Polish", true), //$NON-NLS-1$
    Portuguese("Portug", true), //$NON-NLS-1$
    PortugueseBrazilian("Brazil", true), //$NON-NLS-1$
    Provencal, 
    RhaetoRomanic,
    Romanian, 
    Russian("Russian", true), //$NON-NLS-1$
    Samoan, 
    Serbian, 
    Slovak, 
    Slovenian, 
    Spanish("Spanish", true), //$NON-NLS-1$
    Swahili, 
    Swedish("Swedish", true), //$NON-NLS-1$
    Tagalog, 
    Tatar, 
    Turkish("Turkish", true), //$NON-NLS-1$
    Ukrainian("Ukrain", true), //$NON-NLS-1$
    Welsh, 
    Digits,
    WestEuropean("WestEuropean", true), //$NON-NLS-1$
    ChineseSimplified(true), 
    ChineseTraditional(true), 
    Japanese(true), 
    Korean(true), 
    KoreanHangul(false), 
    KoreanHanja(false); 
    
    private static final Set<RecognitionLanguage> CjkLanguages = EnumSet.of(
        ChineseSimplified, ChineseTraditional, Japanese, Korean, KoreanHanja, KoreanHangul);
    private static final Set<RecognitionLanguage> KoreanLanguages = EnumSet.of(Korean, KoreanHanja, KoreanHangul);
    /**
     * Only these three answer true to isLanguagesGroup; WestEuropean is a group yet has its own
     * dictionary file, so getDictionaryLanguagesForGroup returns it unchanged.
     */
    private static final Set<RecognitionLanguage> LanguagesGroups = EnumSet.of(Mixed, Norwegian, WestEuropean);
    
    private boolean hasDictionary;
    private boolean hasKeywords;
    private String fileName;

    /**
     * Used by bare constants such as Afrikaans: no dictionary, no keywords, and the file name is
     * the constant's own name, e.g. "Afrikaans".
     */
    RecognitionLanguage() {
        this.hasDictionary = false;
        this.hasKeywords = false;
        this.fileName = this.name();
    }

    /**
     * Used by the CJK constants: no dictionary, keywords as given, so Japanese has keywords while
     * KoreanHangul and KoreanHanja do not.
     */
    RecognitionLanguage(boolean hasKeywords) {
        this.hasDictionary = false;
        this.hasKeywords = hasKeywords;
        this.fileName = this.name();
    }

    /**
     * Only constants that give an explicit file name have a dictionary; the name may differ from
     * the constant, e.g. Bulgarian loads "Bulgar" and has no keywords.
     */
    RecognitionLanguage(String fileName, boolean hasKeywords) {
        this.hasDictionary = true;
        this.hasKeywords = hasKeywords;
        this.fileName = fileName;
    }
    
    public boolean isLanguagesGroup() {
        return LanguagesGroups.contains(this);
    }
    
    /**
     * Mixed expands to English and Russian, Norwegian to Bokmal and Nynorsk; any other value,
     * group or not, comes back as a one-element array of itself. A null argument throws
     * NullPointerException from the switch.
     */
    public static RecognitionLanguage[] getDictionaryLanguagesForGroup(RecognitionLanguage languagesGroup) {
        RecognitionLanguage[] languages;
        switch (languagesGroup) {
        case Mixed:
            languages = new RecognitionLanguage[] { English, Russian };
            break;
        case Norwegian:
            languages = new RecognitionLanguage[] { NorwegianBokmal, NorwegianNynorsk };
            break;
        default:
            languages = new RecognitionLanguage[] { languagesGroup };
            break;
        }
        return languages;
    }

    public boolean isCjk() {
        return CjkLanguages.contains(this);
    }
    
    public boolean isKorean() {
        return KoreanLanguages.contains(this);
    }
    
    /**
     * True for every language except Undefined, CJK ones included.
     */
    public boolean needEuropeanPatterns() {
        return this != Undefined;
    }

    public boolean needKoreanSpecificPatterns() {
        return this.isKorean();
    }
    
    public boolean needCjkPatterns() {
        // KoreanHangul counts as CJK here, but KoreanHanja does not. So Korean needs European,
        // Korean-specific and CJK patterns, while KoreanHanja needs European, Korean-specific and
        // Hanja patterns.
        return this.isCjk() && this != KoreanHanja;
    }
    
    public boolean needKoreanHanjaPatterns() {
        return this == KoreanHanja;
    }
    
    /**
     * The id is the declaration position, so Undefined is 0 and English is 15; inserting or
     * reordering constants shifts the id of every later one.
     */
    public int getLanguageId() {
        return this.ordinal();
    }
    
    public boolean hasDictionary() {
        return this.hasDictionary;
    }
    
    public boolean hasKeywords() {
        return this.hasKeywords;
    }

    public String getFileName() {
        return this.fileName;
    }
}
