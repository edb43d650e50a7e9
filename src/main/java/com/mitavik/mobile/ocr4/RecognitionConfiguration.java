package com.mitavik.mobile.ocr4;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Represents parameters of recognition such as recognition profile, etc;
 * Used by RecognitionManager
 * @see RecognitionManager
 */
public final class RecognitionConfiguration
{

    private int _imageResolution;
    private int _imageProcessingOptions;
    private RecognitionMode _recognitionMode;
    private int _barcodeTypes;
    private CodePage _defaultCodePage;
    private char _unknownLetter;
    private RecognitionConfidenceLevel _confidenceLevel;
    private Set<RecognitionLanguage> _recognitionLanguages;
    private String _userPatternsDataFileName;
    private UserRecognitionLangaugesSet _userLanguages;
    private boolean _isMicrModeEnabled;
    private UserRecognitionLanguage _micrLanguage;
    private String _micrPatternsDataFileName;

    /**
     * Defaults: resolution 0 (auto-detect), no extra processing flags, full mode, every barcode
     * type, UTF-8, '^' for unknown letters, level 3 confidence, English only, no user languages
     * and MICR off.
     */
    public RecognitionConfiguration()
    {
        this._imageResolution = 0;
        this._imageProcessingOptions = ImageProcessingOptions.DEFAULT;
        this._recognitionMode = RecognitionMode.FULL;
        // 0xFFFFF sets the low 20 bits, which covers every BarcodeType flag here, including
        // MAXICODE (0x80000) and UPCA (0x40000).
        this._barcodeTypes = 0xFFFFF;
        this._defaultCodePage = CodePage.UTF8;
        this._unknownLetter = '^';
        this._confidenceLevel = RecognitionConfidenceLevel.LEVEL3;
        this._recognitionLanguages = EnumSet.of(RecognitionLanguage.English);
        this._userPatternsDataFileName = null;
        this._userLanguages = new UserRecognitionLangaugesSet();
        this._isMicrModeEnabled = false;
        this._micrLanguage = null;
        this._micrPatternsDataFileName = null;
    }

    /**
     * Creates a copy of specified recognition configuration
     * @param sourceConfig
     *            source configuration
     */
    public RecognitionConfiguration(RecognitionConfiguration sourceConfig)
    {
        this._imageResolution = sourceConfig._imageResolution;
        this._imageProcessingOptions = sourceConfig._imageProcessingOptions;
        this._recognitionMode = sourceConfig._recognitionMode;
        this._barcodeTypes = sourceConfig._barcodeTypes;
        this._defaultCodePage = sourceConfig._defaultCodePage;
        this._unknownLetter = sourceConfig._unknownLetter;
        this._confidenceLevel = sourceConfig._confidenceLevel;
        // EnumSet.copyOf accepts an empty EnumSet, so a source with no standard languages copies
        // without error.
        this._recognitionLanguages = EnumSet.copyOf(sourceConfig._recognitionLanguages);
        this._userPatternsDataFileName = sourceConfig._userPatternsDataFileName;
        this._userLanguages = (UserRecognitionLangaugesSet) sourceConfig._userLanguages.clone();
        this._isMicrModeEnabled = sourceConfig._isMicrModeEnabled;
        this._micrLanguage = sourceConfig._micrLanguage;
        this._micrPatternsDataFileName = sourceConfig._micrPatternsDataFileName;
    }

    /**
     * Represents a list of recognizable barcode types.
     * Used by getBarcodeTypes/setBarcodeTypes methods.
     * @see #setBarcodeTypes(int)
     * @see #getBarcodeTypes()
     */
    public final static class BarcodeType
    {
        /**
         * ANY1D is every 1D flag combined. It excludes PDF417 (0x20), AZTEC, DATAMATRIX and QRCODE
         * (0x38000 between them), and it includes MAXICODE.
         */
        public final static int ANY1D              = 0x47FDF;
        /**
         * ANY1D_WITH_SUPPLEMENT is UPCA | EAN13 | EAN8 | UPCE = 0x40000 | 0x4 | 0x10 | 0x80.
         */
        public final static int ANY1D_WITH_SUPPLEMENT = 0x40094;
        public final static int UPCA = 0x40000;
        public final static int EAN13 = 0x00004;
        public final static int EAN8 = 0x00010;
        public final static int UPCE = 0x00080;
        public final static int INDUSTRIAL25 = 0x00100;
        public final static int CODE39 = 0x00001;
        public final static int CODE128 = 0x00008;
        public final static int CODE93 = 0x00800;
        public final static int CODABAR = 0x00040;
        public final static int INTERLEAVED25 = 0x00002;
        public final static int PDF417 = 0x00020;
        public final static int IATA25 = 0x00200;
        public final static int MATRIX25 = 0x00400;
        public final static int POSTNET = 0x01000;
        public final static int UCC128 = 0x02000;
        public final static int PATCH = 0x04000;
        public final static int AZTEC = 0x08000;
        public final static int DATAMATRIX = 0x10000;
        public final static int QRCODE              = 0x20000;
        public final static int MAXICODE = 0x80000;
        public final static int SQUARE2D = (AZTEC | DATAMATRIX | QRCODE | MAXICODE);
        /**
         * Zero matches no type, so passing it to setBarcodeTypes turns barcode search off.
         */
        public final static int UNRECOGNIZED        = 0x0;
    }
    
    /**
     * Represents a list of recognition confidence level values
     * @see #setRecognitionConfidenceLevel(RecognitionConfidenceLevel)
     * @see #getRecognitionConfidenceLevel()
     */
    public enum RecognitionConfidenceLevel
    {
        LEVEL0, 
        LEVEL1,
        LEVEL2,
        LEVEL3,
        LEVEL4};

    /**
     * Represents a list of available recognition modes.
     * Used by RecognitionConfiguration.setRecognitionMode, which is a recognition mode which will be used
     * for recognition.
     * @see #setRecognitionMode(RecognitionMode)
     * @see #getRecognitionMode()
     */
    public enum RecognitionMode { 
        /// Disables some kinds of analyze and enables only fast text recognition
        FAST, 
        /// Enables maximal quality of text recognition
        FULL };

    /**
     * Defines the list of code pages that may be used as default code page.
     * @see #setDefaultCodePage(CodePage)
     * @see #getDefaultCodePage()
     */
    public static enum CodePage {
        ARABIC(1256),
        ARABIC_ISO(28596),
        BALTIC_ISO(28594),
        CYRILLIC(1251),
        CYRILLIC_ISO(28595),
        EASTERN_EUROPEAN(1250),
        EASTERN_EUROPEAN_ISO(28592),
        GREEK_ISO(28597),
        HEBREW_ISO(28598),
        JAPAN_SJIS(932),
        LATIN(1252),
        LATIN5_ISO(28599),
        LATIN_ISO(28591),
        TURKISH_ISO(28593),
        US_MSDOS(437),
        UTF8(65001);

        /**
         * This numeric code page identifier is what is passed inward; the enum name is only for
         * the caller.
         */
        private final int _codePage;

        private CodePage(int codePage)
        {
            this._codePage = codePage;
        }
        
        /**
         * Package-private, so callers outside the package see only the enum constant.
         */
        final int getCodePage()
        {
            return this._codePage;
        }
    }

    /**
     * Represents image processing flags.
     * Used by setImageProcessingOptions/getImageProcessingOptions methods.
     * @see #setImageProcessingOptions(int)
     * @see #getImageProcessingOptions()
     */
    public final static class ImageProcessingOptions
    {
        ///    Default function behavior
        public final static int DEFAULT                     = 0x0000;
        ///   [Enable] Disable skew leveling
        public final static int DISABLE_DESKEW              = 0x0001;
        ///   [Enable] detect automatically the page orientation
        public final static int DETECT_PAGE_ORIENTATION     = 0x0002;
        ///   [Enable] detect and prohibit vertical CJK text
        public final static int PROHIBIT_VERTICAL_CJK_TEXT  = 0x0080;
        ///   [Enable] find all text on the page BUT only text
        public final static int FIND_ALL_TEXT               = 0x0020;
        ///   [Enable] image contains CJK text
        public final static int HAS_CJK                     = 0x0010;
        ///   [Enable] image is supposed to be a mix of European and CJK text
        public final static int IS_EUROPEAN_WITH_SOME_CJK   = 0x0040;
        ///   [Enable] find words and their properties at a result of the recognition to optimize further words accessing
        public final static int BUILD_WORDS_INFO            = 0x0200;
        ///   [Enable] find words and their properties at a result of the layout analysis to optimize further words accessing
        public final static int PREBUILD_WORDS_INFO         = 0x0400;
        ///   [Enable] use very old binarization algorithm
        public final static int USE_OLD_BINARIZATION        = 0x0800;
        
        /**
         * These are the only bits a caller may set. MICR_MODE (0x0100) is left out on purpose, so
         * it can be switched on only through enableMicrMode.
         */
        private final static int USER_FLAGS_MASK            = ImageProcessingOptions.DISABLE_DESKEW |
                                                              ImageProcessingOptions.DETECT_PAGE_ORIENTATION |
                                                              ImageProcessingOptions.PROHIBIT_VERTICAL_CJK_TEXT |
                                                              ImageProcessingOptions.FIND_ALL_TEXT |
                                                              ImageProcessingOptions.HAS_CJK |
                                                              ImageProcessingOptions.IS_EUROPEAN_WITH_SOME_CJK |
                                                              ImageProcessingOptions.BUILD_WORDS_INFO |
                                                              ImageProcessingOptions.PREBUILD_WORDS_INFO |
                                                              ImageProcessingOptions.USE_OLD_BINARIZATION;

        /**
         * Package-private and absent from USER_FLAGS_MASK. getImageProcessingOptionsInternal adds
         * it while MICR mode is enabled.
         */
        final static int MICR_MODE                          = 0x0100;         
    }

    
    /**
     * Sets resolution of source images. Use 0 if the resolution is unknown
     * and should be detected automatically. Negative values are treated as 0.
     * @param resolution
     *            resolution of source image, dpi.
     */
    public void setImageResolution(int resolution)
    {
        // Negative values are clamped to 0, the auto-detect value. For example, -300 is stored as
        // 0.
        this._imageResolution = resolution < 0 ? 0 : resolution;
    }
    
    /**
     * Gets the resolution of source images, dpi. 0 means that resolution
     * should be detected automatically. @see setImageResolution
     */
    public int getImageResolution()
    {
        return this._imageResolution;
    }
    
    /**
     * Sets the image processing options
     * @param imageProcessingOptions
     *          bit combination of ImageProcessingOptions values
     */
    public void setImageProcessingOptions(int imageProcessingOptions)
    {
        // Bits outside the mask are dropped silently. For example, 0x0101 is stored as 0x0001,
        // because MICR_MODE cannot be set here.
        this._imageProcessingOptions = imageProcessingOptions & ImageProcessingOptions.USER_FLAGS_MASK;
    }
    
    /**
     * Gets the image processing options
     * @return
     *        bit combination of ImageProcessingOptions values
     */
    public int getImageProcessingOptions()
    {
        return this._imageProcessingOptions;
    }
    
    /**
     * This is the value actually used for recognition. It is the user flags plus MICR_MODE while
     * MICR is enabled, so the public getter never shows 0x0100.
     */
    int getImageProcessingOptionsInternal()
    {
        int imageProcessingOptions = this._imageProcessingOptions;
        if (this._isMicrModeEnabled)
        {
            imageProcessingOptions |= ImageProcessingOptions.MICR_MODE;
        }
        return imageProcessingOptions;
    }

    /**
     * Sets recognition mode which should be used. Default is RecognitionMode.FULL
     * @param recognitionMode
     *            recognition mode
     */
    public void setRecognitionMode(RecognitionMode recognitionMode)
    {
        // A null value is stored as given; nothing here checks it.
        this._recognitionMode = recognitionMode;
    }

    /**
     * Gets current recognition mode. @see setRecognitionMode
     */
    public RecognitionMode getRecognitionMode()
    {
        return this._recognitionMode;
    }

    /**
     * Sets the types of barcodes to be searched
     * @param supportedBarcodeTypes
     * bit combination of RecognitionConfiguration.BarcodeType
     * @see RecognitionConfiguration.BarcodeType
     */
    public void setBarcodeTypes(int supportedBarcodeTypes)
    {
        this._barcodeTypes = supportedBarcodeTypes;
    }

    /**
     * Gets the types of barcodes to be searched
     * @return
     * bit combination of RecognitionConfiguration.BarcodeType
     * @see RecognitionConfiguration.BarcodeType
     */
    public int getBarcodeTypes()
    {
        return this._barcodeTypes;
    }

    /**
     * Sets the code page that is used to recognize
     * plain texts (i.e. according to CodePage)
     * @param defaultCodePage The code page which is used for recognition
     */
    public void setDefaultCodePage(CodePage defaultCodePage)
    {
        if (defaultCodePage == null)
        {
            throw new NullPointerException("defaultCodePage is null."); //$NON-NLS-1$
        }
        this._defaultCodePage = defaultCodePage;
    }

    /**
     * Gets the code page that is used to recognize
     * plain texts (i.e. according to CodePage)
     */
    public CodePage getDefaultCodePage()
    {
        return this._defaultCodePage;
    }

    /**
     * Sets the symbol to be assigned in result when recognition cannot detect the letter.
     * @param unknownLetter
     *            the letter to be assigned
     */
    public void setUnknownLetter(char unknownLetter)
    {
        this._unknownLetter = unknownLetter;
    }

    /**
     * Gets the symbol to be assigned in result when recognition cannot detect the letter.
     */
    public char getUnknownLetter()
    {
        return this._unknownLetter;
    }

    /*
     * Sets recognition parameters level.
     * @param confidenceLevel
     *            recognition parameters level
     */
    public void setRecognitionConfidenceLevel(RecognitionConfidenceLevel confidenceLevel)
    {
        // A null value is stored as given, unlike setDefaultCodePage.
        this._confidenceLevel = confidenceLevel;
    }

    /**
     * Gets recognition parameters level. @see setRecognitionConfidenceLevel
     */
    public RecognitionConfidenceLevel getRecognitionConfidenceLevel()
    {
        return this._confidenceLevel;
    }

    /**
     * Set languages for recognition.
     * @param recognitionLanguages
     *            collection of languages for recognition
     */
    public void setRecognitionLanguages(Set<RecognitionLanguage> recognitionLanguages)
    {
        if (recognitionLanguages == null)
        {
            throw new NullPointerException("recognitionLanguages is null."); //$NON-NLS-1$
        }
        // The set is copied so later changes to the caller's set do not leak in. An empty
        // non-EnumSet collection makes EnumSet.copyOf throw IllegalArgumentException, while an
        // empty EnumSet is accepted.
        this._recognitionLanguages = EnumSet.copyOf(recognitionLanguages);
    }

    /**
     * Gets collection of languages chosen for recognition
     */
    public Set<RecognitionLanguage> getRecognitionLanguages()
    {
        // Returns a copy, so changing the result does not alter this configuration.
        return EnumSet.copyOf(this._recognitionLanguages);
    }

    /**
     * Returns the stored set itself, not a copy, so callers must not modify it. In MICR mode it is
     * an empty set, because only the MICR user language is recognized.
     */
    Set<RecognitionLanguage> getRecognitionLanguagesInternal()
    {
        return this._isMicrModeEnabled ? EnumSet.noneOf(RecognitionLanguage.class) : this._recognitionLanguages;
    }

    // User-defined languages
    /**
     * Set user-defined languages for recognition.
     * @param userPatternsDataFileName
     *            path to file with data for creation of user-defined languages
     * @param userLanguages
     *            collection of user-defined languages for recognition
     * @exception NullPointerException
     *            userLanguages is null, or userPatternsDataFileName is null while userLanguages is not empty
     */
    public void setUserRecognitionLanguages(String userPatternsDataFileName,
            Collection<UserRecognitionLanguage> userLanguages)
        throws NullPointerException
    {
        if (userLanguages == null)
        {
            throw new NullPointerException("userLanguages is null."); //$NON-NLS-1$
        }
        // A file name is needed only when at least one user language is given. An empty collection
        // with a null name is accepted and clears the user languages.
        if (userPatternsDataFileName == null && !userLanguages.isEmpty())
        {
            throw new NullPointerException(
                "userPatternsDataFileName is null while userLanguages is not null."); //$NON-NLS-1$
        }

        // The new set is built in full before any field is assigned. If getLanguageId throws (for
        // example, on a null element), the previous file name and languages stay unchanged.
        UserRecognitionLangaugesSet userLanguagesSet = new UserRecognitionLangaugesSet();
        for (UserRecognitionLanguage language : userLanguages)
        {
            userLanguagesSet.add(language.getLanguageId());
        }

        this._userPatternsDataFileName = userPatternsDataFileName;
        this._userLanguages = userLanguagesSet;
    }

    /**
     * Gets path to file with data for creation of user-defined languages
     */
    public String getUserPatternsDataFileName()
    {
        return this._userPatternsDataFileName;
    }

    /**
     * Gets collection of user-defined languages chosen for recognition
     */
    public Collection<UserRecognitionLanguage> getUserRecognitionLanguages()
    {
        return this._userLanguages.getUserRecognitionLanguageCollection();
    }

    //MICR
    public void enableMicrMode(String micrPatternsDataFileName, UserRecognitionLanguage micrLanguage)
        throws NullPointerException
    {
        if (micrLanguage == null)
        {
            throw new NullPointerException("micrLanguage is null."); //$NON-NLS-1$
        }
        if (micrPatternsDataFileName == null)
        {
            throw new NullPointerException("micrPatternsDataFileName is null."); //$NON-NLS-1$
        }

        // The fields are assigned only after both null checks pass, so a failed call leaves the
        // earlier MICR state intact.
        this._isMicrModeEnabled = true;
        this._micrLanguage = micrLanguage;
        this._micrPatternsDataFileName = micrPatternsDataFileName;
    }

    /**
     * The MICR patterns file name is kept after disabling, so getMicrPatternsDataFileName can
     * still return it. It is ignored internally while MICR is off.
     */
    public void disableMicrMode()
    {
        this._isMicrModeEnabled = false;
        this._micrLanguage = null;
    }

    public boolean isMicrModeEnabled()
    {
        return this._isMicrModeEnabled;
    }

    public UserRecognitionLanguage getMicrLanguage()
    {
        return this._micrLanguage;
    }

    public String getMicrPatternsDataFileName()
    {
        return this._micrPatternsDataFileName;
    }

    /**
     * In MICR mode this returns the MICR patterns file. Otherwise it returns the user patterns
     * file, which may be null when there are no user languages.
     */
    String getUserPatternsDataFileNameInternal()
    {
        return this._isMicrModeEnabled ? this._micrPatternsDataFileName : this._userPatternsDataFileName;
    }

    /**
     * In MICR mode this returns a fresh set holding only the MICR language; enableMicrMode
     * guarantees that language is non-null. Otherwise it returns the stored set itself, not a
     * copy.
     */
    UserRecognitionLangaugesSet getUserRecognitionLanguagesInternal()
    {
        UserRecognitionLangaugesSet userLanguages;
        if (this._isMicrModeEnabled)
        {
            userLanguages = new UserRecognitionLangaugesSet();
            userLanguages.add(this._micrLanguage.getLanguageId());
        }
        else
        {
            userLanguages = this._userLanguages;
        }
        return userLanguages;
    }
}
