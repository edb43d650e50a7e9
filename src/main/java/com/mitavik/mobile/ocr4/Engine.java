/*
 * Process-wide engine singleton that loads the license, keeps an ordered list of data sources and
 * builds data file paths as directory + name + extension. It reports which recognition languages
 * have their pattern, dictionary and keyword files present. createInstance must succeed before
 * getInstance returns an engine; it checks the license and creates the RecognitionContext, and
 * destroyInstance tears that context down again. A data read resolves a path, takes the stream
 * from the first source that opens it, and copies the bytes into a native DataArray.
 */
package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.CollectionsAlgorithms;
import com.mitavik.mobile.Predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class Engine {
	public enum RecognitionPatterns {
		EUROPEAN, CJK, KOREAN_SPECIFIC, KOREAN_HANJA
	}

	public final static class DataFilesExtensions {
		public DataFilesExtensions(
				String patternsFileExtension,
				String dictionariesFileExtension,
				String keywordsFileExtension) {
			// A null extension throws NullPointerException and an empty one throws
			// StringIndexOutOfBoundsException from charAt before this check completes.
			if ((patternsFileExtension.charAt(0) != '.')
					|| (dictionariesFileExtension.charAt(0) != '.')
					|| (keywordsFileExtension.charAt(0) != '.'))
				throw new IllegalArgumentException("Extension should begin with '.'");
			_patternsFileExtension = patternsFileExtension;
			_dictionariesFileExtension = dictionariesFileExtension;
			_keywordsFileExtension = keywordsFileExtension;
		}

		public String getPatternsFileExtension() {
			return _patternsFileExtension;
		}
		
		public String getDictionariesFileExtension() {
			return _dictionariesFileExtension;
		}
		
		public String getKeywordsFileExtension() {
			return _keywordsFileExtension;
		}
		private final String _patternsFileExtension;
		private final String _dictionariesFileExtension;
		private final String _keywordsFileExtension;
	}

	public static Engine createInstance(
			List<DataSource> dataSources,
			License license,
			DataFilesExtensions dataFilesExtensions) throws License.BadLicenseException {
		// Double-checked locking on the volatile _instance: once an engine exists, later calls
		// return it and ignore their arguments, even if those differ.
		if (_instance == null) {
			synchronized (_instanceLock) {
				if (_instance == null) {

					// If the constructor throws, _instance stays null, so a later call can try
					// again with another license.
					_instance = new Engine(dataSources, license, dataFilesExtensions);
				}
			}
		}
		return _instance;
	}
	
	public static Engine createInstance(List<DataSource> dataSources, License license) throws License.BadLicenseException {
		// All three file kinds share the default extension here.
		DataFilesExtensions dataFilesExtensions = new DataFilesExtensions(DEFAULT_DATA_FILE_EXTENSION,
				DEFAULT_DATA_FILE_EXTENSION, DEFAULT_DATA_FILE_EXTENSION);
		return createInstance(dataSources, license, dataFilesExtensions);
	}
	
	/**
	 * Does nothing when no engine exists. Afterwards getInstance returns null, and createInstance
	 * builds a new engine and loads the license again.
	 */
	public static void destroyInstance() throws IllegalStateException {
		if (_instance != null) {
			synchronized (_instanceLock) {
				if (_instance != null) {
					_instance.destroy();
					_instance = null;
				}
			}
		}
	}
	
	private void destroy() throws IllegalStateException {
		RecognitionContext.destroyInstance();
	}
	
	/**
	 * Returns null before createInstance or after destroyInstance.
	 */
	public static Engine getInstance() {
		return _instance;
	}

	/**
	 * Must run before createInstance, because loading the license calls native methods and would
	 * otherwise fail with UnsatisfiedLinkError.
	 */
	public static void loadNativeLibrary() {
		System.loadLibrary(SHARED_LIBRARY_NAME);
	}
	
	public static void loadNativeLibrary(String fullPathToSharedLibraryFile) {
		System.load(fullPathToSharedLibraryFile);
	}
	
	public RecognitionManager getRecognitionManager(RecognitionConfiguration recognitionConfiguration) {
		return new RecognitionManagerImpl(new RecognitionConfiguration(recognitionConfiguration));
	}
	
	/**
	 * Sources are tried in list order, and any exception from one is swallowed so the next source
	 * is tried. The first non-null stream wins. When every source fails, an IOException with no
	 * message is thrown.
	 */
	SizedInputStream openDataFile(String dataFileName) throws IOException {
		for (DataSource dataSource: _dataSources) {
			SizedInputStream inputStream = null;
			try {
				inputStream = dataSource.getSizedInputStream(dataFileName);
			} catch (Exception exception) {
				// Do nothing
			}

			if (inputStream != null)
				return inputStream;
		}
		
		throw new IOException();
	}
	
	/**
	 * Opens the file only to test that it is present, and closes the stream whether or not the
	 * open succeeded.
	 */
	boolean dataFileExists(String dataFileName) {
		SizedInputStream inputStream = null;
		try {
			inputStream = openDataFile(dataFileName);
			return inputStream != null;
		} catch (IOException exception) {
			return false;
		}
		finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException exception) {
				// Do nothing
			}
		}
	}
	
	public Set<RecognitionLanguage> getLanguagesAvailableForOcr() {
		// Starts from every RecognitionLanguage constant, including Undefined, and passes the set
		// to CollectionsAlgorithms.filter with the OCR predicate. Each call builds a new EnumSet
		// and probes the data sources again, so the result follows whatever files are present at
		// that moment.
		final Set<RecognitionLanguage> availableLanguages = EnumSet.allOf(RecognitionLanguage.class);
		CollectionsAlgorithms.filter(_languageAvailabilityForOcrPredicate, availableLanguages);	
		return availableLanguages;
	}

	public Set<RecognitionLanguage> getLanguagesAvailableForBcr() {
		final Set<RecognitionLanguage> availableLanguages = EnumSet.allOf(RecognitionLanguage.class);
		CollectionsAlgorithms.filter(_languageAvailabilityForBcrPredicate, availableLanguages);	
		return availableLanguages;
	}
	
	/**
	 * Probes the data sources on every call, opening and closing each file that the language
	 * needs.
	 */
	public boolean isLanguageAvailableForOcr(RecognitionLanguage recognitionLanguage) {
		return _languageAvailabilityForOcrPredicate.apply(recognitionLanguage);
	}

	public boolean isLanguageAvailableForBcr(RecognitionLanguage recognitionLanguage) {
		return _languageAvailabilityForBcrPredicate.apply(recognitionLanguage);
	}
	
    private Engine(List<DataSource> dataSources, License license, DataFilesExtensions dataFilesExtensions)
			throws License.BadLicenseException, NullPointerException {
		if (dataSources == null)
			throw new NullPointerException("dataSources is null.");
		
		if (license == null)
			throw new NullPointerException("license is null.");

		if (dataFilesExtensions == null)
			throw new NullPointerException("dataFilesExtensions is null.");

		// The license is loaded first. If it is rejected, the constructor throws before any field
		// is set and before RecognitionContext is created.
		license.loadLicense();
		_dataFilesExtensions = dataFilesExtensions;
		// The list is copied, so changes the caller makes later do not alter the lookup order.
		_dataSources = new ArrayList<DataSource>(dataSources);
		RecognitionContext.createInstance();
	}
	
	/**
	 * A pattern family is checked only if the language needs it, and && stops at the first missing
	 * family. For example, a language needing only European patterns with default extensions costs
	 * one probe of "patterns/European.mp3".
	 */
	private boolean arePatternsAvailableForLanguage(RecognitionLanguage recognitionLanguage) {
		return
				(!recognitionLanguage.needEuropeanPatterns() || dataFileExists(getPatternsFilePath(RecognitionPatterns.EUROPEAN)))
				&& (!recognitionLanguage.needCjkPatterns() || dataFileExists(getPatternsFilePath(RecognitionPatterns.CJK)))
				&& (!recognitionLanguage.needKoreanSpecificPatterns() || dataFileExists(getPatternsFilePath(RecognitionPatterns.KOREAN_SPECIFIC)))
				&& (!recognitionLanguage.needKoreanHanjaPatterns() || dataFileExists(getPatternsFilePath(RecognitionPatterns.KOREAN_HANJA)));
	}
	
	private String getPatternsFilePath(RecognitionPatterns patterns) {
		String patternsFileName = null;
		switch (patterns) {
		case EUROPEAN:
			patternsFileName = EUROPEAN_PATTERNS_FILE_NAME;
			break;
		case CJK:
			patternsFileName = CHINESE_JAPANESE_PATTERNS_FILE_NAME;
			break;
		case KOREAN_SPECIFIC:
			patternsFileName = KOREAN_SPECIFIC_PATTERNS_FILE_NAME;
			break;
		case KOREAN_HANJA:
			patternsFileName = KOREAN_HANJA_PATTERNS_FILE_NAME;
			break;
		default:
			break;
		}
		
		// Reached only for an enum constant that has no case above.
		if (patternsFileName == null)
			throw new IllegalArgumentException();
		
		// For example, KOREAN_HANJA with the default extension gives "patterns/KoreanHanja.mp3".
		return PATTERNS_DIRECTORY + patternsFileName + _dataFilesExtensions.getPatternsFileExtension();
	}
	
	/**
	 * Yields null for a language without a dictionary. The availability predicates call this only
	 * after checking hasDictionary.
	 */
	private String getDictionaryFilePath(RecognitionLanguage recognitionLanguage) {
		return
				recognitionLanguage.hasDictionary() ?
				DICTIONARIES_DIRECTORY +
						recognitionLanguage.getFileName() +
						_dataFilesExtensions.getDictionariesFileExtension() :
				null;
	}
	
	private String getKeywordsFilePath(RecognitionLanguage recognitionLanguage) {
		return
				recognitionLanguage.hasKeywords() ?
				KEYWORDS_DIRECTORY +
						recognitionLanguage.getFileName() +
						_dataFilesExtensions.getKeywordsFileExtension() :
				null;
	}
	
	DataArray getPatternsData(RecognitionPatterns patterns) throws IOException {
		return getData(getPatternsFilePath(patterns));
	}
	
	/**
	 * The name is given without directory or extension; both are added here.
	 */
	DataArray getPatternsData(String filename) throws IOException {
		return getData(PATTERNS_DIRECTORY + filename + _dataFilesExtensions.getPatternsFileExtension());
	}
	
	DataArray getDictionaryData(RecognitionLanguage recognitionLanguage) throws IOException {
		return getData(getDictionaryFilePath(recognitionLanguage));
	}
	
	DataArray getKeywordsData(RecognitionLanguage recognitionLanguage) throws IOException {
		return getData(getKeywordsFilePath(recognitionLanguage));
	}
	
	/**
	 * Any IOException is replaced by one naming the path, including an early end of stream inside
	 * DataArray. An OutOfMemoryError from DataArray is not caught and propagates. The stream is
	 * closed on every path, since DataArray has already copied the bytes into native memory.
	 */
	private DataArray getData(String filepath) throws IOException {
		SizedInputStream inputStream = null;
		try {
			inputStream = openDataFile(filepath);
			return new DataArray(inputStream);
		} catch (IOException exception) {
			throw new IOException("Failed to read file <" + filepath + ">.");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioException) {
					// Do nothing.
				}
			}
		}
	}
	
	// Data
	private static final String SHARED_LIBRARY_NAME = "MobileOcrEngine";
	
	private static final String DEFAULT_DATA_FILE_EXTENSION = ".mp3";

	private static final String PATTERNS_DIRECTORY = "patterns/";
	private static final String DICTIONARIES_DIRECTORY = "dictionaries/";
	private static final String KEYWORDS_DIRECTORY = "keywords/";
	
	private static final String EUROPEAN_PATTERNS_FILE_NAME = "European";
	private static final String CHINESE_JAPANESE_PATTERNS_FILE_NAME = "ChineseJapanese";
	private static final String KOREAN_SPECIFIC_PATTERNS_FILE_NAME = "KoreanSpecific";
	private static final String KOREAN_HANJA_PATTERNS_FILE_NAME = "KoreanHanja";
	
	private final DataFilesExtensions _dataFilesExtensions;
	private final List<DataSource> _dataSources;
	
	// Instance
	private static volatile Engine _instance;
	private static final Object _instanceLock = new Object();
	
	/**
	 * OCR availability: Undefined is never available, and the required pattern files must exist.
	 * For a group, each member language that has a dictionary must have its dictionary file, while
	 * members without a dictionary pass. A single language passes when it has no dictionary or its
	 * dictionary file exists.
	 */
	private final Predicate<RecognitionLanguage> _languageAvailabilityForOcrPredicate = new Predicate<RecognitionLanguage>() {

			@Override
			public boolean apply(RecognitionLanguage recognitionLanguage) {
				boolean result = false;
				
				if (recognitionLanguage != RecognitionLanguage.Undefined) {
					if (arePatternsAvailableForLanguage(recognitionLanguage))
						if (recognitionLanguage.isLanguagesGroup()) {
							final RecognitionLanguage[] dictionaryLanguages
								= RecognitionLanguage.getDictionaryLanguagesForGroup(recognitionLanguage);
							for (final RecognitionLanguage dictionaryLanguage: dictionaryLanguages) {
								if (dictionaryLanguage.hasDictionary()
										&& !dataFileExists(getDictionaryFilePath(dictionaryLanguage)))
									return false;
							}
							result = true;
						} else
							result =
									!(recognitionLanguage.hasDictionary()
											&& !dataFileExists(getDictionaryFilePath(recognitionLanguage)));
				}
					
				return result;
			}
		};

	/**
	 * BCR availability is stricter than OCR. Every non-CJK language, or non-CJK group member, must
	 * have a dictionary and its file, while CJK languages need no dictionary. The language itself
	 * must also have a keywords file.
	 */
	private final Predicate<RecognitionLanguage> _languageAvailabilityForBcrPredicate = new Predicate<RecognitionLanguage>() {

			@Override
			public boolean apply(RecognitionLanguage recognitionLanguage) {
				boolean result = false;
				
				if (recognitionLanguage != RecognitionLanguage.Undefined) {
					if (arePatternsAvailableForLanguage(recognitionLanguage)) {
						// Non-CJK languages require their dictionaries for BCR
						if (recognitionLanguage.isLanguagesGroup()) {
							final RecognitionLanguage[] dictionaryLanguages
								= RecognitionLanguage.getDictionaryLanguagesForGroup(recognitionLanguage);
							for (final RecognitionLanguage dictionaryLanguage: dictionaryLanguages) {
								if (!dictionaryLanguage.isCjk()
										&& (!dictionaryLanguage.hasDictionary()
												|| !dataFileExists(getDictionaryFilePath(dictionaryLanguage))))
									return false;
							}
						} else
							if (!recognitionLanguage.isCjk()
									&& (!recognitionLanguage.hasDictionary()
											|| !dataFileExists(getDictionaryFilePath(recognitionLanguage))))
								return false;
						// Keywords are checked on the language or group itself, not on its
						// members. For example, a non-CJK language whose dictionary file exists
						// but which has no keywords file is unavailable.
						result =
								recognitionLanguage.hasKeywords()
										&& dataFileExists(getKeywordsFilePath(recognitionLanguage));
					}
				}
					
				return result;
			}
		};
}
