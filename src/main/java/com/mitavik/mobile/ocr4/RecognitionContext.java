/*
 * Wraps one process-wide native recognition context, created and destroyed through static methods
 * under a lock, and runs text, business card and barcode recognition through it. Each public
 * recognition call moves the context from READY to BUSY and pushes the configuration, image and
 * callback to the native side. It then loads the pattern, dictionary and keyword data that the
 * call needs, runs one native recognizer, and returns to READY in a finally block. Loaded data
 * arrays are cached in maps between calls, and the languages of the next configuration decide
 * which are reused, freed or added. Native code returns either a result object or a String error
 * message, and can call back into the private progress, timer and rotation methods while it runs.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.mitavik.mobile.Keep;
import com.mitavik.mobile.ocr4.Engine.RecognitionPatterns;
import com.mitavik.mobile.ocr4.RecognitionManager.RecognitionCallback;
import com.mitavik.mobile.ocr4.RecognitionManager.RotationType;
import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class RecognitionContext
{
	/**
	 * Only READY lets trySetContextState move on. BUSY lasts for one recognition call, and
	 * DESTROYED is never left because resetContextState refuses to leave it.
	 */
	private enum ContextState { READY, BUSY, DESTROYED }
	
	/**
	 * Replaced on every recognition call, possibly with null; when it is null, hasTimersListener
	 * reports false and onTimerResult drops the report.
	 */
	private RecognitionManagerImpl.TimersListener _timersListener;

	/**
	 * Volatile so the unlocked null checks in createInstance and destroyInstance see a fully
	 * constructed instance that was published under _instanceLock.
	 */
	private static volatile RecognitionContext _instance;
	private static final Object _instanceLock = new Object();
	
	private ContextState _contextState = ContextState.READY;
	private final Object _contextStateLock = new Object();
	/**
	 * Cache of loaded pattern arrays, kept between calls so that a pattern set needed again is not
	 * reloaded; loadPatterns adds and frees entries, and destroy frees them all.
	 */
	private final Map<RecognitionPatterns, DataArray> _patternsData = new EnumMap<RecognitionPatterns, DataArray>(RecognitionPatterns.class);
	/**
	 * Dictionary and keyword caches keyed by language, each kept by its matching
	 * RecognitionDataLoader; an EnumMap yields values in enum order, which is the order their
	 * pointers reach native code.
	 */
	private final Map<RecognitionLanguage, DataArray> _dictionariesData = new EnumMap<RecognitionLanguage, DataArray>(RecognitionLanguage.class);
	private final Map<RecognitionLanguage, DataArray> _keywordsData = new EnumMap<RecognitionLanguage, DataArray>(RecognitionLanguage.class);
	/**
	 * Rebuilt on each loadPatterns call from the configuration's user patterns file, and null when
	 * no user languages are configured.
	 */
	private DataArray _userPatternsData = null;
	
	private RecognitionConfiguration _configuration;
	/**
	 * Receives progress, prebuilt-words and rotation callbacks; prepareRecognitionData sets it
	 * before any native recognizer starts.
	 */
	private RecognitionManager.RecognitionCallback _callbackObject;
	
	/**
	 * Upper bound in bytes for one batch of pixels sent to pushFineImageChunk; loadImage divides
	 * it by the byte size of one row to get rows per batch.
	 */
	private static final int MAX_FINE_IMAGE_CHUNK_SIZE = 1024 * 1024;

	// CONSTRUCTION AND DESTRUCTION
	private static abstract class RecognitionDataLoader
	{
		/**
		 * The default mapping returns the requested languages unchanged; the dictionaries loader
		 * overrides it to expand language groups.
		 */
		public Set<RecognitionLanguage> mapLanguagesSet(Set<RecognitionLanguage> languages)
		{
			return languages;
		}
		
		public abstract boolean hasData(RecognitionLanguage language);
		
		public abstract DataArray getDataArray(RecognitionLanguage language) throws IOException;

		public abstract boolean nativeSetDataArrays(long[] nativeDataArrays);

		/**
		 * Brings one cache map in line with the requested languages, then hands native code the
		 * pointers of every array left in the map. Arrays for languages no longer requested are
		 * freed and removed, and requested ones already cached are kept. Missing ones are loaded
		 * only when hasData says they exist. Example: the map holds A and B, the request is B and
		 * C, and C has data; A is freed, B is kept, C is loaded, and native code gets pointers for
		 * B and C.
		 */
		final void load(Map<RecognitionLanguage, DataArray> dataArrays, Set<RecognitionLanguage> recognitionLanguages) throws IOException
		{
			// EnumSet.copyOf of a plain Set throws IllegalArgumentException when that set is
			// empty, so a mapped set must be non-empty unless it is already an EnumSet. Languages
			// found in the cache are removed from this copy, leaving only those still to load.
			Set<RecognitionLanguage> languagesToLoadData = EnumSet.copyOf(mapLanguagesSet(recognitionLanguages));
			for (Iterator<RecognitionLanguage> it = dataArrays.keySet().iterator(); it.hasNext();)
			{
				RecognitionLanguage language = it.next();
				if (languagesToLoadData.contains(language))
				{
					languagesToLoadData.remove(language);
				}
				else
				{
					// Removing through the map while walking its key set works here because
					// EnumMap iterators are weakly consistent and do not throw
					// ConcurrentModificationException.
					DataArray dataArray = dataArrays.remove(language);
					dataArray.free();
				}
			}
			for (RecognitionLanguage language : languagesToLoadData)
			{
				if (hasData(language))
				{
					DataArray dataArray = getDataArray(language);
					dataArrays.put(language, dataArray);
				}
			}
	    	// Every cached array, whether kept or newly loaded, is passed in the enum order of its
	    	// language; an empty map gives an empty array.
	    	long[] nativeDataArrays = new long[dataArrays.size()];
	    	int i = 0;
	    	for (DataArray dataArray : dataArrays.values())
	    	{
	    		nativeDataArrays[i++] = dataArray.getPointerToNativeArray();
	    	}
	    	// A false result from the native setter is reported as OutOfMemoryError.
	    	if (!nativeSetDataArrays(nativeDataArrays))
	    	{
        		throw new OutOfMemoryError();
	    	}
		}
	}
	
	private final RecognitionDataLoader dictionariesDataLoader = new RecognitionDataLoader()
	{
		// Replaces each language group with that group's dictionary languages; for example, a
		// request for one group and one plain language becomes the group's dictionary languages
		// plus the plain language.
		public Set<RecognitionLanguage> mapLanguagesSet(Set<RecognitionLanguage> languages)
		{
			Set<RecognitionLanguage> mappedLanguages = EnumSet.copyOf(languages);
			// Walks the original set so that the copy can be changed inside the loop.
			for (RecognitionLanguage language : languages)
			{
				if (language.isLanguagesGroup())
				{
					mappedLanguages.remove(language);
					for (RecognitionLanguage dictionaryLanguage : RecognitionLanguage.getDictionaryLanguagesForGroup(language))
					{
						mappedLanguages.add(dictionaryLanguage);
					}
				}
			}
			return mappedLanguages;
		}

		@Override
		public boolean nativeSetDataArrays(long[] nativeDataArrays)
		{
			return RecognitionContext.this.nativeSetDictionaries(nativeDataArrays);
		}

		@Override
		public boolean hasData(RecognitionLanguage language)
		{
			return language.hasDictionary();
		}

		@Override
		public DataArray getDataArray(RecognitionLanguage language) throws IOException
		{
			return Engine.getInstance().getDictionaryData(language);
		}
	};
	
	/**
	 * No mapping override, so the default mapLanguagesSet applies and group languages are checked
	 * with hasKeywords as they stand.
	 */
	private final RecognitionDataLoader keywordsDataLoader = new RecognitionDataLoader()
	{
		@Override
		public boolean nativeSetDataArrays(long[] nativeDataArrays)
		{
			return RecognitionContext.this.nativeSetKeywords(nativeDataArrays);
		}

		@Override
		public boolean hasData(RecognitionLanguage language)
		{
			return language.hasKeywords();
		}

		@Override
		public DataArray getDataArray(RecognitionLanguage language) throws IOException
		{
			return Engine.getInstance().getKeywordsData(language);
		}
	};
	
	/**
	 * Double-checked locking. The native context is created first, and the Java wrapper is stored
	 * only on success. A native failure therefore leaves _instance null and this returns null, and
	 * a later call tries again.
	 */
	public static RecognitionContext createInstance()
	{
		if (_instance == null)
		{
			synchronized (_instanceLock)
			{
				if (_instance == null && tryToInstantiateNativeContext())
				{
					// Try to instantiate native context.
					_instance = new RecognitionContext();
				}
			}
		}
		
		return _instance;
	}
	
	/**
	 * Returns null before createInstance succeeds and after destroyInstance.
	 */
	public static RecognitionContext getInstance()
	{
		return _instance;
	}
	
	/**
	 * If destroy throws because a recognition is running, _instance is not cleared and the context
	 * stays usable.
	 */
	public static void destroyInstance() throws IllegalStateException
	{
		if (_instance != null)
		{
			synchronized (_instanceLock)
			{
				if (_instance != null)
				{
					_instance.destroy();
					_instance = null;
				}
			}
		}
	}
	
	/**
	 * Setting DESTROYED first makes destroy throw IllegalStateException before anything is freed
	 * when the context is busy or already destroyed. After that, every cached data array is freed
	 * before the native context itself is destroyed.
	 */
	private void destroy() throws IllegalStateException
	{
		trySetContextState(ContextState.DESTROYED);
		for (DataArray dataArray : _patternsData.values())
		{
			dataArray.free();
		}
		_patternsData.clear();
		if (_userPatternsData != null)
		{
			_userPatternsData.free();
		}
		for (DataArray dataArray : _dictionariesData.values())
		{
			dataArray.free();
		}
		_dictionariesData.clear();
		for (DataArray dataArray : _keywordsData.values())
		{
			dataArray.free();
		}
		_keywordsData.clear();
		destroyNativeContextInstance();
	};
	
	/**
	 * Only a READY context accepts a new state, so two recognitions cannot overlap and nothing
	 * starts after destruction; the check and the update happen under one lock.
	 */
	void trySetContextState(ContextState newContextState) throws IllegalStateException
	{
		synchronized (_contextStateLock)
		{
			switch (_contextState)
			{
			case DESTROYED:
				throw new IllegalStateException("Engine is destroyed.");
			case BUSY:
				throw new IllegalStateException("Recognition in progress.");
			default:
				_contextState = newContextState;
			}
		}
	}
	
	/**
	 * Called from the finally block of each recognition, so the context returns to READY whether
	 * the call returned or threw.
	 */
	void resetContextState()
	{
		synchronized (_contextStateLock)
		{
			if (_contextState == ContextState.DESTROYED)
			{
				throw new IllegalStateException("RecognitionContext is already destroyed.");
			}
			_contextState = ContextState.READY;
		}
	}
	
	private void setTimersListener(RecognitionManagerImpl.TimersListener timersListener)
	{
		_timersListener = timersListener;
	}
	
	/**
	 * Reports whether timer results have a listener to reach; no method of this class calls it.
	 */
	@Keep
	@SuppressWarnings("unused")
	private boolean hasTimersListener()
	{
		return _timersListener != null;
	}
	
	/**
	 * Forwards a timer's name and duration in milliseconds to the listener, or drops it when none
	 * is set.
	 */
	@Keep
	@SuppressWarnings("unused")
	private void onTimerResult(String timerName, int timeInMilliseconds)
	{
		if (_timersListener != null)
		{
			_timersListener.onTimerResult(timerName, timeInMilliseconds);
		}
	}
	
	// DATA LOADING
	private void prepareRecognitionData(RecognitionConfiguration recognitionConfiguration,
		Bitmap image,
		RecognitionManager.RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener)
	{
		// The configuration must be loaded before the image, because loadImage reads the image
		// resolution from _configuration.
		_callbackObject = callbackObject;
		loadConfiguration(recognitionConfiguration);
		loadImage(image);
		setTimersListener(timersListener);
	}
	
	private void prepareRecognitionData(RecognitionConfiguration recognitionConfiguration,
		InputStream imageStream,
		ImageLoadingOptions imageLoadingOptions,
		RecognitionManager.RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws ImageLoadingFailedException
	{
		// Same order as the Bitmap variant; if the stream cannot be loaded,
		// ImageLoadingFailedException is thrown before the timer listener is replaced.
		_callbackObject = callbackObject;
		loadConfiguration(recognitionConfiguration);
		loadImage(imageStream, imageLoadingOptions);
		setTimersListener(timersListener);
	}
	
	// RECOGNITION
	public void setRecognizerThreadsCount(int threadsCount)
	{
		// Passed straight to native code, with no context state check.
		nativeSetRecognizerThreadsCount(threadsCount);
	}

	/**
	 * Full-image text recognition: configuration and image first, then patterns and dictionaries,
	 * then the native recognizer. A String result is a native error message and becomes a
	 * RecognitionFailedException; any other result is cast to MocrLayout.
	 */
	public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration,
		Bitmap image,
		RecognitionManager.RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws RecognitionFailedException, IllegalStateException, IOException
	{
		// Called outside the try, so a busy or destroyed context throws here and the finally block
		// does not reset a state this call never set.
		trySetContextState(ContextState.BUSY);
		try
		{
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			loadPatterns();
			loadDictionaries();
			Object result = nativeRecognizeTextOnImage();
			if (result.getClass() == String.class)
			{
				throw new RecognitionFailedException(result.toString());
			}
			return (MocrLayout)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	/**
	 * Same steps as the Bitmap variant, but native code decodes the image from the stream using
	 * the given loading options.
	 */
	public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration,
		InputStream imageStream,
		ImageLoadingOptions imageLoadingOptions,
		RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(ContextState.BUSY);
		try
		{
			prepareRecognitionData(recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, timersListener);
			loadPatterns();
			loadDictionaries();
			Object result = nativeRecognizeTextOnImage();
			if (result.getClass() == String.class)
			{
				throw new RecognitionFailedException(result.toString());
			}
			return (MocrLayout)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	/**
	 * Recognizes text only inside the given rectangles; the region is sent after the image and
	 * before the recognition data.
	 */
	public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration,
		Bitmap image,
		MocrImageRegion imageRegion,
		RecognitionManager.RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(ContextState.BUSY);
		try
		{
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			setImageRegion(imageRegion);
			loadPatterns();
			loadDictionaries();
			Object result = nativeRecognizeTextOnImageRegion();
			if (result.getClass() == String.class)
			{
				throw new RecognitionFailedException(result.toString());
			}
			return (MocrLayout)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	/**
	 * Like the region overload, but the given block attributes go to native code before patterns
	 * and dictionaries load, and a different native recognizer runs.
	 */
	public MocrLayout recognizeTextRegion(RecognitionConfiguration recognitionConfiguration,
		Bitmap image,
		MocrImageRegion imageRegion,
		int blockAttributes,
		RecognitionManager.RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(ContextState.BUSY);
		try
		{
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			setImageRegion(imageRegion);
			nativeSetBlockAttributes(blockAttributes);
			loadPatterns();
			loadDictionaries();
			Object result = nativeRecognizeTextRegion();
			if (result.getClass() == String.class)
			{
				throw new RecognitionFailedException(result.toString());
			}
			return (MocrLayout)result;
		}
		finally
		{
			resetContextState();
		}
	}

	/**
	 * Business cards also need keyword data, loaded after the dictionaries for the same configured
	 * languages.
	 */
	public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration recognitionConfiguration,
		Bitmap image,
		RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(ContextState.BUSY);
		try
		{
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			loadPatterns();
			loadDictionaries();
			loadKeywords();
			Object result = nativeRecognizeBusinessCardOnImage();
			if (result.getClass() == String.class)
			{
				throw new RecognitionFailedException(result.toString());
			}
			return (MocrBusinessCard)result;
		}
		finally
		{
			resetContextState();
		}
	}

	public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration recognitionConfiguration,
		InputStream imageStream,
		ImageLoadingOptions imageLoadingOptions,
		RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(ContextState.BUSY);
		try
		{
			prepareRecognitionData(recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, timersListener);
			loadPatterns();
			loadDictionaries();
			loadKeywords();
			Object result = nativeRecognizeBusinessCardOnImage();
			if (result.getClass() == String.class)
			{
				throw new RecognitionFailedException(result.toString());
			}
			return (MocrBusinessCard)result;
		}
		finally
		{
			resetContextState();
		}
	}

	/**
	 * Barcode recognition loads no patterns, dictionaries or keywords; arrays cached by earlier
	 * calls stay in memory untouched.
	 */
	public MocrBarcode recognizeBarcode(RecognitionConfiguration recognitionConfiguration,
		Bitmap image,
		RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(ContextState.BUSY);
		try
		{
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			Object result = nativeRecognizeBarcodeOnImage();
			if (result.getClass() == String.class)
			{
				throw new RecognitionFailedException(result.toString());
			}
			return (MocrBarcode)result;
		}
		finally
		{
			resetContextState();
		}
	}

	public MocrBarcode recognizeBarcode(RecognitionConfiguration recognitionConfiguration,
		InputStream imageStream,
		ImageLoadingOptions imageLoadingOptions,
		RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(ContextState.BUSY);
		try
		{
			prepareRecognitionData(recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, timersListener);
			Object result = nativeRecognizeBarcodeOnImage();
			if (result.getClass() == String.class)
			{
				throw new RecognitionFailedException(result.toString());
			}
			return (MocrBarcode)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	/**
	 * Same data path as recognizeBarcode, but the found barcodes come back as a MocrLayout.
	 */
	public MocrLayout extractBarcodes(RecognitionConfiguration recognitionConfiguration,
		Bitmap image,
		RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(ContextState.BUSY);
		try
		{
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			Object result = nativeExtractBarcodesOnImage();
			if (result.getClass() == String.class)
			{
				throw new RecognitionFailedException(result.toString());
			}
			return (MocrLayout)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	public MocrLayout extractBarcodes(RecognitionConfiguration recognitionConfiguration,
		InputStream imageStream,
		ImageLoadingOptions imageLoadingOptions,
		RecognitionCallback callbackObject,
		RecognitionManagerImpl.TimersListener timersListener) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(ContextState.BUSY);
		try
		{
			prepareRecognitionData(recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, timersListener);
			Object result = nativeExtractBarcodesOnImage();
			if (result.getClass() == String.class)
			{
				throw new RecognitionFailedException(result.toString());
			}
			return (MocrLayout)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	/**
	 * Maps the callback's answer to an int for native code: true gives 0 and false gives 1. For
	 * example, a callback returning false at 40 percent makes this return 1.
	 */
	@Keep
	@SuppressWarnings("unused")
	private int onRecognitionProgress(int percentage, int warningCode)
	{
		return _callbackObject.onRecognitionProgress(percentage, warningCode) ? 
			0 : 1;
	}

	/**
	 * Passes prebuilt layout information from native code to the callback unchanged.
	 */
	@Keep
	@SuppressWarnings("unused")
	private void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo layoutInfo)
	{
		_callbackObject.onPrebuiltWordsInfoReady(layoutInfo);
	}
	
	/**
	 * Converts the native ordinal to a RotationType by indexing values(), so the value must be a
	 * valid ordinal of that enum.
	 */
	@Keep
	void onRotationTypeDetected(int rotationTypeOrdinal)
	{
		_callbackObject.onRotationTypeDetected(RotationType.values()[rotationTypeOrdinal]);
	}
	
	// NATIVE HELPER FUNCTIONS
	private static int[] getRecognitionLanguagesIds(Set<RecognitionLanguage> recognitionLanguages, 
													UserRecognitionLangaugesSet userRecognitionLanguages)
	{
        // Built-in language ids come first, followed by the user language ids in the set's
        // iteration order; for example, two built-in languages and one user language give an array
        // of three.
        int languagesIds[] = new int[recognitionLanguages.size() + userRecognitionLanguages.size()];
        int index = 0;
        for (RecognitionLanguage language : recognitionLanguages)
        {
            languagesIds[index++] = language.getLanguageId();
        }
        for (Integer language : userRecognitionLanguages)
        {
            languagesIds[index++] = language;
        }
        return languagesIds;
	}
	
	// BUILD UP CONTEXT
	private void loadConfiguration(RecognitionConfiguration recognitionConfiguration)
	{
		_configuration = recognitionConfiguration;
		
		// Each option reaches native code as a plain int or char; enum options go by ordinal, so
		// their declaration order matters to native code.
		nativeSetImageProcessingOptions(_configuration.getImageProcessingOptionsInternal());
    	nativeSetRecognitionMode(_configuration.getRecognitionMode().ordinal());
		nativeSetBarcodeTypes(_configuration.getBarcodeTypes());
		nativeSetDefaultCodePage(_configuration.getDefaultCodePage().getCodePage());
		nativeSetUnknownLetter(_configuration.getUnknownLetter());
		nativeSetConfidenceLevel(_configuration.getRecognitionConfidenceLevel().ordinal());
		
        // Reads getRecognitionLanguages here, while loadPatterns reads
        // getRecognitionLanguagesInternal.
        int[] recognitionLanguagesIds = getRecognitionLanguagesIds(_configuration.getRecognitionLanguages(), _configuration.getUserRecognitionLanguagesInternal());
        // A false result from nativeSetLanguages is reported as OutOfMemoryError.
        if (!nativeSetLanguages(recognitionLanguagesIds))
        {
            throw new OutOfMemoryError("Memory allocation failed in nativeSetLanguages() method.");
        }
	}

	private void setImageRegion(MocrImageRegion imageRegion)
	{
		// Flattens the rectangles into four ints each (left, top, right, bottom) in the
		// collection's iteration order; for example, two rectangles give eight ints.
		Collection<Rect> rects = imageRegion.getRects();
        int rectCoords[] = new int[rects.size() * 4];
        int index = 0;
        for (Rect rect : rects)
        {
            rectCoords[index++] = rect.left;
            rectCoords[index++] = rect.top;
            rectCoords[index++] = rect.right;
            rectCoords[index++] = rect.bottom;
        }
        nativeSetImageRegion(rectCoords);
	}
	
	/**
	 * Works out which pattern sets the configured languages need, loads missing ones into
	 * _patternsData and frees ones no longer needed. It then passes one native pointer per kind,
	 * with 0 for kinds not used.
	 */
	private void loadPatterns() throws IOException
	{
		boolean needEuropeanPatterns = false;
		boolean needCjkPatterns = false;
		boolean needKoreanSpecificPatterns = false;
		boolean needKoreanHanjaPatterns = false;
		
		// A pattern kind is needed as soon as any configured language needs it.
		for (RecognitionLanguage language : _configuration.getRecognitionLanguagesInternal())
		{
			needEuropeanPatterns |= language.needEuropeanPatterns();
			needCjkPatterns |= language.needCjkPatterns();
			needKoreanSpecificPatterns |= language.needKoreanSpecificPatterns();
			needKoreanHanjaPatterns |= language.needKoreanHanjaPatterns();
		}
		
		boolean needUserPatterns = !_configuration.getUserRecognitionLanguagesInternal().isEmpty();
		// User patterns are not cached across calls: the old array is freed and, when user
		// languages exist, loaded again from the configuration's file.
		if (_userPatternsData != null)
		{
			_userPatternsData.free();
			_userPatternsData = null;
		}
		if (needUserPatterns)
		{
			_userPatternsData = Engine.getInstance().getPatternsData(_configuration.getUserPatternsDataFileNameInternal());
		}
		
		// User patterns has priority over European patterns.
		needEuropeanPatterns &= !needUserPatterns;
		// At least one of European or user patterns must be present. This IllegalStateException is
		// thrown inside the recognition try block, so the state still returns to READY.
		if (!needEuropeanPatterns && !needUserPatterns)
		{
			throw new IllegalStateException("European or user patterns should be loaded.");
		}

		// Map of the patterns require to be loaded.
		EnumMap<RecognitionPatterns, Boolean> needPatterns = new EnumMap<RecognitionPatterns, Boolean>(RecognitionPatterns.class);
		needPatterns.put(RecognitionPatterns.EUROPEAN, needEuropeanPatterns);
		needPatterns.put(RecognitionPatterns.CJK, needCjkPatterns);
		needPatterns.put(RecognitionPatterns.KOREAN_SPECIFIC, needKoreanSpecificPatterns);
		needKoreanHanjaPatterns = !needCjkPatterns && needKoreanHanjaPatterns;	// do not load Korean Hanja if CJK patterns are loaded.
		needPatterns.put(RecognitionPatterns.KOREAN_HANJA, needKoreanHanjaPatterns);
		
		// Load/free patterns if it is necessary.
		for (RecognitionPatterns patterns : RecognitionPatterns.values())
		{
			// Each kind is compared with the cache: needed and missing is loaded, unneeded and
			// present is freed and removed, and anything else keeps its cached array.
			Boolean need = needPatterns.get(patterns);
			DataArray data = _patternsData.get(patterns);
			if (need && (data == null))
			{
				_patternsData.put(patterns, Engine.getInstance().getPatternsData(patterns));
			}
			else if (!need && (data != null))
			{
				data.free();
				_patternsData.remove(patterns);
			}
		}
		// Pointers are read after the loop has filled the cache, so each needed kind is present.
		// For example, a configuration with user languages whose languages need no CJK or Korean
		// patterns passes 0 for the four built-in kinds and the user array's pointer.
		long nativeEuropeanPatternsDataArray = needEuropeanPatterns ?
			_patternsData.get(RecognitionPatterns.EUROPEAN).getPointerToNativeArray() : 
			0;
		long nativeCjkPatternsDataArray = needCjkPatterns ?
			_patternsData.get(RecognitionPatterns.CJK).getPointerToNativeArray() : 
			0;
		long nativeKoreanSpecificPatternsDataArray = needKoreanSpecificPatterns ?
			_patternsData.get(RecognitionPatterns.KOREAN_SPECIFIC).getPointerToNativeArray() : 
			0;
		long nativeKoreanHanjaPatternsDataArray = needKoreanHanjaPatterns ?
			_patternsData.get(RecognitionPatterns.KOREAN_HANJA).getPointerToNativeArray() : 
			0;
		long nativeUserPatternsDataArray = needUserPatterns ?
			_userPatternsData.getPointerToNativeArray() : 
			0;
		// A false result from nativeSetPatterns is reported as OutOfMemoryError.
		if (!nativeSetPatterns(nativeEuropeanPatternsDataArray, 
			nativeCjkPatternsDataArray, 
			nativeKoreanSpecificPatternsDataArray,
			nativeKoreanHanjaPatternsDataArray,
			nativeUserPatternsDataArray))
		{
			throw new OutOfMemoryError();
		}
	}
	
	private void loadDictionaries() throws IOException
	{
		// The dictionaries loader expands language groups before it checks the cache.
		dictionariesDataLoader.load(_dictionariesData, _configuration.getRecognitionLanguages());
	}
	
	private void loadKeywords() throws IOException
	{
		keywordsDataLoader.load(_keywordsData, _configuration.getRecognitionLanguages());
	}
	
	private void loadImage(Bitmap image)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		int imageResolution = _configuration.getImageResolution();
		// A false result from initFineImage is reported as OutOfMemoryError, before any pixels are
		// read.
		if (!initFineImage(width, height, imageResolution))
		{
			throw new OutOfMemoryError("Memory allocation failed in initFineImage() method.");
		}
		int pixelSize = 4;
		// Rows per chunk so that a chunk holds at most MAX_FINE_IMAGE_CHUNK_SIZE bytes at 4 bytes
		// per pixel. For example, width 1000 gives 1048576 / 4000 = 262 rows, so a 1000-row image
		// goes out as chunks of 262, 262, 262 and 214 rows.
		int chunkHeight = MAX_FINE_IMAGE_CHUNK_SIZE / (width * pixelSize);	
		// One buffer is reused for every chunk; the last chunk may fill only part of it, and
		// height2 tells native code how many rows it carries.
		int[] chunk = new int[width * chunkHeight];
		for (int i = 0; i < height; i += chunkHeight)
		{
			int height2 = Math.min(height - i, chunkHeight);
			// getPixels writes ARGB ints row by row with stride width, starting at row i of the
			// bitmap.
			image.getPixels(chunk, 0, width, 0, i, width, height2);
			if (!pushFineImageChunk(height2, chunk))
			{
				throw new IllegalArgumentException("Illegal argument was passed to pushFineImageChunk() method.");
			}
		}
	}
	
	private void loadImage(InputStream imageStream, ImageLoadingOptions options) throws ImageLoadingFailedException
	{
		// A missing crop rectangle is sent as an empty Rect with all four coordinates zero.
		Rect cropRect = options.getCropRect();
		if (cropRect == null)
		{
			cropRect = new Rect();
		}
		try
		{
			nativeLoadImage(imageStream, 
				cropRect.left, 
				cropRect.top, 
				cropRect.right, 
				cropRect.bottom, 
				options.getFlags(), 
				_configuration.getImageResolution(),
				options.shouldUseOriginalImageResolution());
		}
		catch (OutOfNativeMemoryException exception)
		{
			// A native memory shortage while loading is reported as ImageLoadingFailedException
			// with the same message.
			throw new ImageLoadingFailedException(exception.getMessage());
		}
	}
	
	// NATIVE FUNCTIONS
    private static native boolean tryToInstantiateNativeContext();
    
    /**
     * destroy calls this only after every cached data array has been freed.
     */
    private static native void destroyNativeContextInstance();

    // Engine functions.
    private native void nativeSetRecognizerThreadsCount(int threadsCount);

    // RecognitionContext functions.
    private native void nativeSetImageProcessingOptions(int options);
    private native void nativeSetRecognitionMode(int mode);
    private native void nativeSetBarcodeTypes(int barcodeTypes);
    private native void nativeSetDefaultCodePage(int codePage);
    private native void nativeSetUnknownLetter(char unknownLetter);
    private native void nativeSetConfidenceLevel(int confidenceLevel);
    /**
     * loadConfiguration treats a false result as a memory allocation failure.
     */
    private native boolean nativeSetLanguages(int[] languagesIds);
    
    // RecognitionContext cached data functions.
    private native boolean nativeSetPatterns(long recognitionPatternsDataArray, 
    	long cjkPatternsDataArray, 
    	long koreanSpecificPatternsDataArray, 
    	long koreanHanjaPatternsDataArray,
    	long userPatternsDataArray);
    /**
     * Receive the pointer arrays built by RecognitionDataLoader.load, which turns a false result
     * into OutOfMemoryError.
     */
    private native boolean nativeSetDictionaries(long[] dictionaryDataArrays);
    private native boolean nativeSetKeywords(long[] dictionaryDataArrays);

    // Image functions.
    private native boolean initFineImage(int width, int height, int imageResolution);

    /**
     * Receives height rows of width ints each, as filled by loadImage.
     */
    private native boolean pushFineImageChunk(int height, int[] rgb);

    /**
     * Crop coordinates are sent as four ints; loadImage substitutes zeros when no crop is set.
     */
    private native void nativeLoadImage(InputStream imageStream, 
    									int cropLeft, 
    									int cropTop,
    									int cropRight, 
    									int cropBottom, 
    									int flags, 
    									int imageResolution, 
    									boolean useOriginalImageResolution) throws OutOfNativeMemoryException;

    // Recognition functions.
    private native void nativeSetBlockAttributes(int blockAttributes);
    /**
     * Coordinates arrive in groups of four from setImageRegion.
     */
    private native void nativeSetImageRegion(int[] rectCoords);
	/**
	 * Each recognizer returns either a result object or a String error message, which the callers
	 * turn into RecognitionFailedException.
	 */
	private native Object nativeRecognizeTextOnImage();
	private native Object nativeRecognizeTextOnImageRegion();
	private native Object nativeRecognizeTextRegion();
	private native Object nativeRecognizeBusinessCardOnImage();
	private native Object nativeRecognizeBarcodeOnImage();
	private native Object nativeExtractBarcodesOnImage();
}
