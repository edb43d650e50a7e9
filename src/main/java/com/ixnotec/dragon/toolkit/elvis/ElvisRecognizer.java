package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A framework for performing recognition with the Elvis recognition engine.
 */
public abstract class ElvisRecognizer extends LanguageEvent {

    /**
     * This tag holds string NVC session id value - a unique id for this session.
     */
    public static final String TAG_NVC_SESSION_ID = "NVCSessionId";

    /**
     * Whether the native Elvis library was loaded successfully.
     */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = NativeElvisImpl.LOAD_LIBRARY_SUCCESS;

    /**
     * Initialize Elvis module with a FileManager.
     *
     * @param fm A {@link FileManager} instance
     * @return A new instance of {@link ElvisRecognizer}.
     */
    public static ElvisRecognizer createElvisRecognizer(FileManager fm) {
        // Wraps a new native engine bound to this FileManager; no NMTHandler is given, so the
        // recognizer uses the shared worker thread.
        return new ElvisRecognizerImpl(fm);
    }

    /**
     * Initialize Elvis module with a FileManager and a WorkerThread.
     *
     * @param fm     A {@link FileManager} instance
     * @param worker A {@link NMTHandler} instance
     * @return A new instance of {@link ElvisRecognizer}.
     */
    public static ElvisRecognizer createElvisRecognizer(FileManager fm, NMTHandler worker) {
        // When worker is non-null, operations run on the caller's handler and the shared worker
        // thread is not counted for this instance.
        return new ElvisRecognizerImpl(fm, worker);
    }

    /**
     * Create an impersonator of the Elvis module.
     *
     * @return A new instance of {@link ElvisRecognizer}.
     */
    public static ElvisRecognizer createElvisImpersonator() {
        // Returns an instance that does not use the native engine.
        return new ElvisRecognizerImpersonator();
    }

    /**
     * Wake-up modes of the engine.
     */
    public static final class EngineWakeupMode {
        /** regular wake-up */
        public static final int REGULAR = 0;
        /** seamless wake-up, where a command may follow the wake-up phrase */
        public static final int SEAMLESS = 1;
    }

    /**
     * Frequencies that can be used in initialize
     */
    public static final class Frequencies {
        /**
         * Sample rates in Hz for initialize; only these two are defined here.
         */
        public static final int FREQ_16KHZ = 16000;
        public static final int FREQ_8KHZ = 8000;
    }

    /**
     * Basic language constants
     */
    public static final class Languages extends LangSpecs {
    }


    /**
     * Callback for notification of recognition result(s), or error
     */
    public static interface ResultListener {
        /**
         * Called on recognition success
         *
         * @param res recognition results
         * @see ElvisResult
         */
        void onResult(ElvisResult res);

        /**
         * Called on recognition failure
         *
         * @param error the occurred error
         * @see ElvisError
         */
        void onError(ElvisError error);
    }

    /**
     * Callback for notification of grammar compile success/fail or error
     */
    public static interface RebuildListener {
        /**
         * Class to identify a word from an input grammar that was skipped.
         */
        public class SkippedWord {

            /**
             * Package-private so that only the recognizer builds these; callers only read them
             * through the getters.
             */
            SkippedWord(Word word, String slotId) {
                this._word = word;
                this._slotId = slotId;
            }

            private Word _word;
            private String _slotId;

            /**
             * @return the slot id for the skipped word
             */
            public String getSlotId() {
                return _slotId;
            }

            /**
             * @return the word that was skipped in grammar build
             */
            public Word getWord() {
                return _word;
            }
        }

        /**
         * Called when grammar rebuild is done
         *
         * @param grammar built grammar
         * @param skippedWords list of words that were skipped for an otherwise complete grammar.
         * @see Grammar
         */
        void onComplete(Grammar grammar, List<SkippedWord> skippedWords);

        /**
         * Called when error occurred during grammar compilation
         *
         * @param error the occurred error
         * @see ElvisError
         */
        void onError(ElvisError error);
    }

    /**
     * Callback for notification of adaptation step success/error
     *
     */
    @Deprecated
    public static interface AdaptationStepListener {
        /**
         * Called when async step operation is complete.
         *
         * @param success true if step finished successfully, false otherwise
         */
        void onComplete(boolean success);
    }

    /**
     * Callback for notification of the result of adaptation steps.
     *
     */
    public static interface AdaptationProgressListener extends AdaptationStepListener {
        /**
         * Called when an adaptation operation is complete.
         *
         * @param result information about adapted words/phrases
         */
        void onComplete(ElvisAdaptationResult result);
    }

    /**
     * Callback for notification of adaptation check success/error
     */
    public static interface AdaptationCheckListener {
        /**
         * Called when adaptation check operation is complete.
         *
         * @param success true if check finished successfully, false otherwise
         */
        void onComplete(boolean success);
    }

    /**
     * Callback for notification of wakeup phrase check success/errors
     */
    public static interface WakeupCheckListener {
        /**
         * Called when wake-up check operation is complete.
         *
         * @param limitedPronPhrases list of input phrases that are limited pron words
         */
        void onComplete(List<String> limitedPronPhrases);

        /**
         * failure callback. Contains ElvisError
         *
         * @param error generated error description
         */
        void onError(ElvisError error);
    }

    /**
     * Recognition logging status values.
     */
    public static final class Logging {

        /**
         * Constant value to signify that logging is disabled.
         */
        public static final int LOGGING_DISABLED = 0;

        /**
         * Constant value to signify that logging was enabled but not started yet.
         */
        public static final int LOGGING_NOT_STARTED = 1;

        /**
         * Constant value to signify that logging has started and does not have enough audio yet.
         */
        public static final int LOGGING_IN_PROGRESS = 2;

        /**
         * Constant value to signify that we have all the audio we need for logging.
         */
        public static final int LOGGING_COMPLETE = 3;


        /**
         * Constant value to signify that there has been an error in logging.
         */
        public static final int LOGGING_ERROR = 4;
    }

    /**
     * Listener for evaluateWakeupPhrase; fail is the outcome flag, and numberSyllables is the
     * syllable count of the evaluated phrase.
     */
    public static interface EvaluatePhraseListener {
        /**
         * Called when the wake-up phrase quality has been evaluated.
         *
         * @param fail outcome flag of the wake-up phrase evaluation
         * @param numberSyllables number of syllables per wake-up phrase.
         *
         */
        void onPhraseEvaluation(boolean fail, int numberSyllables);
    }

    /**
     * Callback for notification of blob create or forget success/error
     */
    public static interface BlobActionListener {
        /**
         * Called when blob create operation is complete.
         *
         * @param success true if operation finished successfully, false otherwise
         * @param blobData - blob data in int[]
         */
        void onBlobCreate(boolean success, int[] blobData);

        /**
         * Called when blob forget operation is complete.
         *
         * @param success true if operation finished successfully, false otherwise
         */
        void onBlobForget(boolean success);
    }

    /**
     * Releasing operation callback.
     */
    public interface ReleaseListener {
        /**
         * Callback at the end of asynchronous releasing operation.
         *
         * @param decoder the released recognizer
         */
        void onReleased(ElvisRecognizer decoder);
    }

    /**
     * Initialize operation callback.
     */
    public interface InitializeListener {
        /**
         * Callback at the end of asynchronous initialize operation.
         *
         * @param decoder current object instance (
         *        e.g. {@link ElvisRecognizer}
         * @param result true if initialization succeeded, false otherwise
         */
        void onLoaded(ElvisRecognizer decoder, boolean result);
    }

    /**
    * Save operation callback.
    */
    public interface SaveListener {
        /**
         * Callback at the end of asynchronous save operation.
         *
         * @param decoder current object instance (
         *        e.g. {@link ElvisRecognizer}
         * @param isSaved success state
         */
        void onSaved(ElvisRecognizer decoder, boolean isSaved);
    }



    /**
     * Initialize Elvis module, with no callback. Make sure to release the decoder whenever its
     * not used any more to avoid memory leaks.
     *
     * @param config
     *            a ElvisConfig instance
     * @param dataDir
     *            resource directory used to store resources (acoustic
     *            models, grammars, etc.) and the conversion state
     */
    public abstract void initialize(ElvisConfig config, String dataDir);

    /**
     * Initialize Elvis module, and register a callback. Make sure to release the decoder whenever its
     * not used any more to avoid memory leaks.
     *
     * @param config
     *            a ElvisConfig instance
     * @param dataDir
     *            resource directory used to store resources (acoustic
     *            models, grammars, etc.) and the conversion state
     * @param callback
     *            the initialization callback.
     */
    public abstract void initialize(ElvisConfig config, String dataDir, InitializeListener callback);



    /**
     * Asynchronously releases the recognizer.
     *
     * @param callback
     *            called upon completion
     */
    public abstract void release(ReleaseListener callback);

    /**
     * Releases the recognizer.
     */
    public abstract void release();


    /**
     * Asynchronously starts wakeup mode.
     *
     * @param audioSource
     *            the source of audio to recognize
     * @param wakeupParam
     *            wake-up parameters
     * @param energyListener receives value of energy of the signal
     * @param resultListener
     *            callback called upon wakeup mode exit by wakeup phrase, or aborting
     */
    public abstract void startWakeupMode(AudioSource<AudioChunk> audioSource,
                                         WakeupParam wakeupParam, AudioEnergyListener energyListener, ResultListener resultListener);

    /**
     * Asynchronously starts wakeup mode.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param phrases
     *            the list of wake-up phrases
     * @param wakeUpPenalty
     *            a penalty value to tune false alarm and miss rates.
     * @param mode
     *            wake-up mode, see {@link EngineWakeupMode}
     * @param resultListener
     *            callback called upon wakeup mode exit by wakeup phrase, or aborting
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> audioChannel, List<String> phrases,
            int wakeUpPenalty, int mode, ResultListener resultListener);

    /**
     * Asynchronously starts wakeup mode.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param phrases
     *            the list of wake-up phrases
     * @param wakeUpPenalty
     *            a penalty value to tune false alarm and miss rates.
     * @param mode
     *            wake-up mode, see {@link EngineWakeupMode}
     * @param ignoreDurationMs
     *            how many milliseconds at the beginning of the
     *            stream to ignore.
     * @param resultListener
     *            callback called upon wakeup mode exit by wakeup phrase, or aborting
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> audioChannel, List<String> phrases,
            int wakeUpPenalty, int mode, int ignoreDurationMs, ResultListener resultListener);

    /**
     * Asynchronously starts wakeup mode.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param phrases
     *            the list of wake-up phrases
     * @param wakeUpPenalty
     *            a penalty value to tune false alarm and miss rates.
     * @param resultListener
     *            callback called upon wakeup mode exit by wakeup phrase, or aborting
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> audioChannel, List<String> phrases,
            int wakeUpPenalty, ResultListener resultListener);

    /**
     * Asynchronously starts wakeup mode.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param phrases
     *            wake up phrase list
     * @param resultListener
     *            callback called upon wakeup mode exit by wakeup phrase, or aborting
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> audioChannel, List<String> phrases,
            ResultListener resultListener);

    /**
     * Asynchronously starts wakeup mode with the currently set wake-up phrases.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param resultListener
     *            callback called upon wakeup mode exit by wakeup phrase, or aborting
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> audioChannel, ResultListener resultListener);

    /**
     * Asynchronously starts speech detection using the given endpointing parameters.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param endpointingParam
     *            speech detection parameters
     * @param speechDetectionListener
     *            listener to receive callbacks on start and end of speech detection
     * @param energyListener receives value of energy of the signal
     */
    public abstract void startSpeechDetection(
            AudioSource<AudioChunk> audioChannel,
            EndpointingParam endpointingParam,
            SpeechDetectionListener speechDetectionListener,
            AudioEnergyListener energyListener);

    /**
     * Asynchronously starts speech detection, and decides when speech is stopped.
     * No default parameters for speech detection. Current values stored by
     * decoder are used instead.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param speechDetectionListener
     *            listener to receive callbacks on start and end of speech detection
     */
    public abstract void startSpeechDetection(
            AudioSource<AudioChunk> audioChannel,
            SpeechDetectionListener speechDetectionListener);

    /**
     * Asynchronously starts speech detection, and decides when speech is stopped. No default settings
     * for speech detection. Current values stored by decoder are used instead.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param resetChannel
     *            if the audio channel should be reset
     * @param speechDetectionListener
     *            listener to receive callbacks on start and end of speech detection
     */
    public abstract void startSpeechDetection(
            AudioSource<AudioChunk> audioChannel,
            boolean resetChannel,
            SpeechDetectionListener speechDetectionListener);

    /**
     * Asynchronously starts speech detection, and decides when speech is stopped.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param ignoreDurationMs
     *            initial audio may contain seconds of silence, so this value
     *            tells the decoder the duration of silence at which point it
     *            can begin looking for speech
     * @param silenceDurationMs
     *            silence duration in milliseconds after speech
     * @param resetChannel
     *            if the audio channel should be reset
     * @param speechDetectionListener
     *            listener to receive callbacks on start and end of speech detection
     * @param energyListener receives value of energy of the signal
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioChannel,
            int ignoreDurationMs,
            int silenceDurationMs,
            boolean resetChannel,
            SpeechDetectionListener speechDetectionListener,
            AudioEnergyListener energyListener);

    /**
     * Asynchronously starts speech detection, and decides when speech is stopped.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param ignoreDurationMs
     *            initial audio may contain seconds of silence, so this value
     *            tells the decoder the duration of silence at which point it
     *            can begin looking for speech
     * @param speechDetectionListener
     *            listener to receive callbacks on start and end of speech detection
     * @param energyListener receives value of energy of the signal
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioChannel,
            int ignoreDurationMs,
            SpeechDetectionListener speechDetectionListener,
            AudioEnergyListener energyListener);

    /**
     * Asynchronously starts speech detection, and decides when speech is stopped.
     *
     * @param audioChannel
     *            the source of audio to recognize
     * @param ignoreDurationMs
     *            initial audio may contain seconds of silence, so this value
     *            tells the decoder the duration of silence at which point it
     *            can begin looking for speech
     * @param speechDetectionListener
     *            listener to receive callbacks on start and end of speech detection
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioChannel,
            int ignoreDurationMs,
            SpeechDetectionListener speechDetectionListener);

    /**
     * This function clears userdata that was collected for current user.
     *
     * @param clearAllForAllUsers
     *            if set to true, erase data for all users. If false, keep the speaker
     *            adaptation for the current user
     * @param callback
     *            called upon completion
     */
    public abstract void clearAdaptation(boolean clearAllForAllUsers, AdaptationStepListener callback);

    /**
     * This function clears userdata that was collected for current user.
     *
     * @param callback
     *            called upon completion
     * @see #clearAdaptation(boolean, AdaptationStepListener)
     */
    public abstract void clearAdaptation(AdaptationStepListener callback);

    /**
     * This function clears all user data obtained and stored in WuW context.
     *
     * @param clearAllForAllUsers
     *            if set to true, erase data for all users. If false, keep the speaker
     *            adaptation for the current user
     * @param callback
     *            called upon completion
     */
    public abstract void clearWuWAdaptation(boolean clearAllForAllUsers, AdaptationProgressListener callback);

    /**
     * This function clears all user data obtained and stored in WuW context.
     *
     * @param callback
     *            called upon completion
     * @see #clearWuWAdaptation(boolean, AdaptationProgressListener)
     */
    public abstract void clearWuWAdaptation(AdaptationProgressListener callback);


    /**
     * Tell the recognizer to abort all adaptation processing.
     */
    public abstract void abortAdaptation();

    /**
     * Tell the recognizer to stop audio collecting. Processing continues and an
     * appropriate result listener is called (error or proper result).
     */
    public abstract void stopListening();

    /**
     * Cancel recognition and stop any current processing.
     */
    public abstract void cancelRecognition();

    /**
     * Asynchronously compiles the given grammar into the recognizer.
     *
     * @param grammar
     *            the grammar to load
     * @param rebuildListener
     *            called upon completion or error
     */
    public abstract void loadGrammar(Grammar grammar, RebuildListener rebuildListener);

    /**
     * Loads the saved recognizer state.
     *
     * @param callback
     *            called upon completion or error
     */
    public abstract void loadState(RebuildListener callback);

    /**
     * Loads the saved recognizer state and the given grammar.
     *
     * @param grammar
     *            the grammar to load
     * @param callback
     *            called upon completion or error
     */
    public abstract void loadStateAndGrammar(Grammar grammar, RebuildListener callback);

    /**
     * Clears the loaded grammar.
     *
     * @param callback
     *            called upon completion or error
     */
    public abstract void clearGrammar(RebuildListener callback);


    /**
     * Sets the constraints active for recognition.
     *
     * @param constraints
     *            the constraints to activate
     */
    @Deprecated
    public abstract void setActiveConstraints(List<Constraint> constraints);

    /**
     * Sets the constraints active for recognition by name.
     *
     * @param constraintNames
     *            names of the constraints to activate
     */
    @Deprecated
    public abstract void setActiveConstraintNames(List<String> constraintNames);

    /**
     * Checks whether an array of wakeup phrases are considered good. Returns list of limited pron
     * phrases
     *
     * @param wakeupPhrases
     *            List of strings we are testing.
     * @param callback
     *            called with the result
     */
    public abstract void checkWakeupPhrases(List<String> wakeupPhrases, WakeupCheckListener callback);

    /**
     * Evaluate wake-up phrase quality.
     *
     * @param callback
     *            called with the evaluation
     * @param wakeupPhrase
     *            the phrase to evaluate
     */
    public abstract void evaluateWakeupPhrase(EvaluatePhraseListener callback, String wakeupPhrase);

    /**
     * Replaces the wake-up phrases used by the startWakeupMode overloads that take no phrase list.
     */
    @Deprecated
    public abstract void setWakeupPhrases(List<String> phrases);

    /**
     * Convenience API for setting phrases in an array rather than a list.
     *
     * @param phrases
     */
    @Deprecated
    public final void setWakeupPhrases(final String... phrases) {
        // Copies the varargs into a list presized to the argument count, then delegates to the
        // list overload. A null array throws here, but null elements are passed through unchanged.
        final ArrayList<String> list = new ArrayList<String>(phrases.length);
        for (final String s : phrases) {
            list.add(s);
        }
        this.setWakeupPhrases(list);
    }

    /**
     * @param penalty
     */
    @Deprecated
    public abstract void setWakeupPenalty(int penalty);

    /**
     * Asynchronously starts seamless wakeup mode.
     *
     * @param audioSource
     *            the source of audio to recognize
     * @param phrases
     *            the list of wake-up phrases to use.
     * @param penalty
     *            a penalty value to tune false alarm and miss rates.
     * @param resultListener
     *            called upon wakeup mode exit by wakeup phrase, or aborting
     */
    @Deprecated
    public abstract void startSeamlessWakeupMode(
            AudioSource<AudioChunk> audioSource,
            List<String> phrases,
            int penalty,
            ResultListener resultListener);


    /**
     * Asynchronously starts recognition.
     * <p>
     * Also sends energy values to listener
     *
     * @param audioSource
     *            the source of audio to recognize
     * @param constraintNames
     *            names of the constraints to use.
     * @param speechDetectionListener
     *            call back to be notified for resulting action to speech boundaries
     * @param energyListener
     *            receives value of energy of the signal
     * @param resultListener
     *            listener expecting result
     */
    public abstract void startRecognition(
            AudioSource<AudioChunk> audioSource,
            List<String> constraintNames,
            SpeechDetectionListener speechDetectionListener,
            AudioEnergyListener energyListener,
            ResultListener resultListener);

    /**
     * Asynchronously starts recognition, without an energy listener.
     *
     * @param audioSource
     *            the source of audio to recognize
     * @param constraintNames
     *            names of the constraints to use.
     * @param speechDetectionListener
     *            call back to be notified for resulting action to speech boundaries
     * @param resultListener
     *            listener expecting result
     */
    public abstract void startRecognition(
            AudioSource<AudioChunk> audioSource,
            List<String> constraintNames,
            SpeechDetectionListener speechDetectionListener,
            ResultListener resultListener);

    /**
     * Asynchronously starts recognition.
     *
     * @param audioSource
     *            the source of audio to recognize
     * @param speechDetectionListener
     *            call back to be notified for resulting action to speech boundaries
     * @param resultListener
     *            listener expecting result
     */
    @Deprecated
    public abstract void startRecognition(
            AudioSource<AudioChunk> audioSource,
            SpeechDetectionListener speechDetectionListener,
            ResultListener resultListener);

    /**
     * This call stores custom word pronunciations, so they are available against any constraint.
     *
     * @param wordArr
     */
    public abstract void setCustomPronunciations(List<Word> wordArr);


    /**
     * Checks adaptation status for the current user.
     *
     * @param callback
     *            called with the result
     */
    public abstract void checkAdaptationStatus(AdaptationCheckListener callback);

    /**
     * Asynchronously starts adaptation.
     *
     * @param audioSource
     *            the source of audio
     * @param text
     *            the adaptation text
     * @param flag
     *            adaptation flag
     * @param speechDetectionListener
     *            listener to receive callbacks on start and end of speech detection
     * @param energyListener
     *            receives value of energy of the signal
     * @param callback
     *            called upon completion
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> audioSource, String text, boolean flag,
            SpeechDetectionListener speechDetectionListener, AudioEnergyListener energyListener,
            AdaptationStepListener callback);

    /**
     * Asynchronously starts adaptation, without an energy listener.
     *
     * @param audioSource
     *            the source of audio
     * @param text
     *            the adaptation text
     * @param flag
     *            adaptation flag
     * @param speechDetectionListener
     *            listener to receive callbacks on start and end of speech detection
     * @param callback
     *            called upon completion
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> audioSource, String text, boolean flag,
            SpeechDetectionListener speechDetectionListener, AdaptationStepListener callback);

    /**
     * get the information, current models available. This function is blocking and must
     * not be called from UI thread!
     *
     * @return list of models
     */
    public abstract List<ElvisModelInfo> getAvailableModels();

    /**
     * get the information, current models available for a specific frequency. This function
     * is blocking and must not be called from UI thread!
     */
    public abstract List<ElvisModelInfo> getAvailableModels(int modelType);

    /**
     * get the information, current models available for passed language This function
     * is blocking and must not be called from UI thread!
     *
     * @param language
     *            the language
     */
    public abstract List<ElvisModelInfo> getAvailableModels(ElvisLanguage language);

    /**
     * Writes to disk the gathered recognizer state.
     */
    public abstract void saveState();


    /**
     * Writes to disk the gathered recognizer state.
     *
     * @param callback
     */
    public abstract void saveState(SaveListener callback);

    /**
     * Creates serialized blob for set of words.
     *
     * @param listener
     *            called with the created blob
     * @param words
     *            a set of words to build into blob
     * @param blobIdentifier
     *            a string identifying the component.
     * @param minPathFrequency
     *            a prior word frequency
     * @param bounds
     *            bounds value for the blob
     * @param throwOnLegalNameFail
     *            legal name failure flag
     * @param errorRetCount
     *            retry count
     */
    public abstract void createBlob(BlobActionListener listener, List<String> words,
            String blobIdentifier, int minPathFrequency, int bounds, boolean throwOnLegalNameFail, int errorRetCount);

    /**
     * Forgets the serialized blob for this user.
     *
     * @param callback blob forget callback
     */
    public abstract void forgetBlob(BlobActionListener callback);

    /**
     * Enables logging of speech and metadata to the provided directory.
     *
     * @param outputDirectory
     *            the directory to write logs to
     * @param filePrefix
     *            A unique filePrefix that can be used. NOTE: keep it short.
     * @param postLogLevel
     *            Quantity of information and audio to log. As higher this
     *            value, the more space will be needed.
     * @param suffix
     *            a string, such as app name, that can be used to categorize generated logs.
     */
    public abstract void enableRecognitionLogging(String outputDirectory, String filePrefix, int postLogLevel, String suffix);

    /**
     * Enables logging of speech and metadata to the provided directory.
     *
     * @param outputDirectory
     *            the directory to write logs to
     * @param filePrefix
     *            A unique filePrefix that can be used. NOTE: keep it short.
     * @param postLogLevel
     *            Quantity of information and audio to log. As higher this
     *            value, the more space will be needed.
     */
    public abstract void enableRecognitionLogging(String outputDirectory, String filePrefix, int postLogLevel);

    /**
     * Returns the current recognition logging status.
     *
     * @return one of the {@link Logging} constants
     */
    public abstract int getRecognitionLoggingStatus();

    /**
     * Logs a miscellaneous tag/value pair.
     *
     * @param tag tag for the key of value to be logged
     * @param msg the value to be logged.
     */
    public abstract boolean logMiscInfo(java.lang.String tag, java.lang.String msg);


    /**
     * Enables logging to the Android logcat.
     *
     * @param enableVerbose
     */
    public abstract void enableVerboseAndroidLogging(boolean enableVerbose);

    /**
     * Cancel pending rebuild.
     */
    public abstract void cancelRebuild();


    /**
     * Find Grammar Constraint by name
     * @param name Grammar Constraint name.
     * @return Grammar Constraint found or null otherwise
     */
    public abstract Constraint findConstraint(String name);

    /**
     * Find WordSlot by name
     * @param name WordSlot name.
     * @return WordSlot found or null otherwise.
     */
    public abstract WordSlot findWordSlot(String name);
}
