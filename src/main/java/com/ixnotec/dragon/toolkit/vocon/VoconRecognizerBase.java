/*
 * Adapts a native speech engine, held in _nativeVocon, to an asynchronous recognizer API. Public
 * methods check state and arguments on the calling thread, post the native work to
 * _workerThreadHandler, and report back to listeners through tasks posted to _mainThreadHandler.
 * Three inner classes run the long jobs as chains of worker tasks that re-post themselves: Rebuild
 * loads grammar contexts and dynamic word slots in batches, Compilation fills a fuzzy-match table
 * one row at a time, and Recognition feeds queued audio chunks to the engine and turns its
 * callbacks into listener events. The fields _currentRebuild, _currentRecognition and
 * _currentCompilation each hold at most one active job; starting a new job cancels the old one,
 * and late callbacks compare themselves with these fields so that work from a replaced job is
 * dropped. initialize has to be called before most operations, and release ends the instance for
 * good, with _isInitialized and _isReleased enforcing that order.
 */
package com.ixnotec.dragon.toolkit.vocon;

import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.Build;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base implementation of VoconRecognizer.
 *
 */
/* package */abstract class VoconRecognizerBase extends VoconRecognizer {

    /**
     * Upper limit on word actions that one run of Rebuild's words job consumes before it re-posts
     * itself; a slot with 1,200 added words is handled in three runs of 500, 500 and 200, and
     * other posted work can run between them.
     */
    private static final int WORDCLASS_BATCH_SIZE = 500;

    /**
     * Base confidence a wake-up result has to reach; the wake-up listener subtracts the caller's
     * penalty, so a penalty of 700 lowers the bar to 4000 and a negative penalty raises it.
     */
    private static final int WAKEUP_CONFIDENCE_THRESHOLD = 4700;

    /**
     * Native engine wrapper. Most calls to it run inside tasks posted to _workerThreadHandler;
     * resetCancelAsr, cancelAsr, stopRecognitionResults, enableVoconVerboseLogging and
     * listAvailableModels (through getAvailableModels) are called directly on the calling thread.
     */
    private final NativeVocon _nativeVocon;
    /**
     * Handler through which worker tasks hand their outcome back; nearly every listener callback
     * here is posted to it, the exception being release before initialize, which calls its
     * listener directly.
     */
    private final NMTHandler _mainThreadHandler;
    /**
     * Handler for native work and for the re-posting task chains of Rebuild, Compilation and
     * Recognition; either supplied by the caller or obtained from the subclass.
     */
    private final NMTHandler _workerThreadHandler;

    /**
     * Grammar this object believes the engine holds: Rebuild merges into it on success,
     * clearGrammar replaces it with an empty grammar, and loadStateAndGrammar may swap in the
     * grammar read from the state file; every assignment in this class gives it a non-null value.
     */
    private Grammar _grammar;
    /**
     * Active job of each kind, or null when none runs. Jobs clear these only when the field still
     * points at themselves, so a job that has been replaced never erases its successor.
     */
    private Rebuild _currentRebuild;
    private Recognition _currentRecognition;
    private Compilation _currentCompilation;

    /**
     * Set synchronously by initialize, before the engine exists, so it only tells whether
     * initialize was called; worker tasks test _isVoconCreated to know whether the engine was
     * really created.
     */
    private boolean _isInitialized;
    /**
     * Written only on the worker: true after createVocon succeeds, false again once release
     * destroys the engine.
     */
    private boolean _isVoconCreated;
    /**
     * Terminal flag; almost every public entry point checks it and throws once it is set.
     */
    private boolean _isReleased;

    /**
     * State file path, assigned inside the initialize worker task; saveState, loadStateAndGrammar
     * and the final step of a rebuild read it on the worker.
     */
    private String _stateFileName;

    /**
     * Defaults used only by the startRecognition overload that takes no explicit parameters; the
     * setters store the caller's maps by reference.
     */
    private Map<VoconParam, Integer> _fxParams;
    private Map<VoconParam, Integer> _ctxParams;

    /* package */VoconRecognizerBase(NativeVocon nativeVocon, NMTHandler externalWorkerThreadHandler) {
        _nativeVocon = nativeVocon;
        _grammar = new Grammar();
        _mainThreadHandler = Factory.createNMTHandler();
        // getWorkerThreadHandler runs during construction, before subclass field initializers, so
        // an override must not rely on the subclass's own instance fields.
        if (externalWorkerThreadHandler == null) {
            _workerThreadHandler = getWorkerThreadHandler();
        } else {
            _workerThreadHandler = externalWorkerThreadHandler;
        }
    }

    @Override
    public void enableVerboseAndroidLogging(boolean value) {
        _nativeVocon.enableVoconVerboseLogging(value);
    }

    /**
     * @return the list of all available VoCon ACMODs
     */
    @Override
    public List<VoconModelInfo> getAvailableModels() {
        // listAvailableModels fills nativeModels as an out-parameter; each native entry then
        // becomes one VoconModelInfo per language in LangSpecs.ALL_LANGUAGES whose name equals its
        // language string, and entries matching no language are dropped.
        ArrayList<NativeModelInfo> nativeModels = new ArrayList<NativeModelInfo>();
        boolean success = _nativeVocon.listAvailableModels(nativeModels);
        ArrayList<VoconModelInfo> list;
        if (success) {
            list = new ArrayList<VoconModelInfo>(nativeModels.size());
            for (NativeModelInfo nativeModel : nativeModels) {
                int sizeKb = nativeModel.sizeKb;
                for (VoconLanguage lang : LangSpecs.ALL_LANGUAGES) {
                    if (lang.name.equals(nativeModel.language)) {
                        list.add(new VoconModelInfo(lang, sizeKb));
                    }
                }
            }
        } else {
            Logger.error(this, "Unable to detect supported VoCon models");
            // A failed listing gives an empty list rather than null, so getSize and the filtering
            // overload can iterate without checks.
            list = new ArrayList<VoconModelInfo>(0);
        }
        return list;
    }

    /**
     * Returns a list of ACMODs for the given language.
     *
     * @return if no acmods are found for the given language then the list
     *         returned will be empty.
     */
    @Override
    public List<VoconModelInfo> getAvailableModels(VoconLanguage language) {
        // Filters a freshly built list in place, so the caller owns the returned list.
        List<VoconModelInfo> models = getAvailableModels();
        for (int i = 0; i < models.size(); i++) {
            VoconModelInfo info = models.get(i);
            if (!info.language.equals(language)) {
                // Stepping i back after a removal makes the element that shifted into slot i get
                // checked too; filtering [en, fr, fr, en] for en removes both fr entries in turn
                // and returns [en, en].
                models.remove(i);
                i--;
            }
        }
        return models;
    }

    // On the worker thread, it creates a vocon engine instance with the
    // appropriate acmod and clc files, resolved from the configuration.
    @Override
    public void initialize(final VoconConfig config, final String stateFileName, final InitializeListener listener) {
        // State checks throw on the calling thread; any failure of engine creation is reported
        // later through the listener only.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, !_isInitialized, "Already initialized");
        Checker.checkArgForNull("config", config);
        // Set before the worker task runs, so a second initialize fails at once even while the
        // first is still creating the engine.
        _isInitialized = true;

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stored on the worker, ahead of any later worker task that reads it.
                _stateFileName = stateFileName;
                String language = config.language;
                String acModFile = config.acmodfile;
                String clcFile = config.clcfile;
                int size;
                // A size of -1 selects the largest model size found for the language through
                // getSize.
                if (config.size == -1) {
                    size = getSize(language);
                } else {
                    size = config.size;
                }
                // An explicit acmod file in the config is used as is; otherwise a regex built from
                // language and size is matched against available files. With no file and no
                // language, null is passed to createVocon.
                if (acModFile == null && language != null) {
                    String regex = LangSpecs.getAcmodFileNameRegEx(language, size);
                    acModFile = _nativeVocon.getMatchedFileName(regex);
                }
                // The domain "unspecified" is replaced by the highest-priority domain found by
                // getDomain; any other value is used directly for the clc file regex.
                String domain = "unspecified".equals(config.domain) ? getDomain(language) : config.domain;
                if (clcFile == null && language != null) {
                    String regex = LangSpecs.getClcFileNameRegEx(language, domain);
                    clcFile = _nativeVocon.getMatchedFileName(regex);
                }
                // Only success sets _isVoconCreated; after a failure the instance stays
                // initialized but engine-less, so later worker tasks report NOT_INITIALIZED or
                // skip native calls.
                final boolean success = _nativeVocon.createVocon(acModFile, clcFile);
                if (success) {
                    _isVoconCreated = true;
                }
                // The listener may be null, as with the two-argument overload; success is false
                // when engine creation failed.
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoaded(VoconRecognizerBase.this, success);
                        }
                    }
                });
            }
        });
    }


    @Override
    public void initialize(VoconConfig config, String stateFileName) {
        initialize(config, stateFileName, null);
    }

    @Override
    public void release(final ReleaseListener listener) {
        // Releasing twice throws.
        Checker.checkState(this, !_isReleased);
        // Before initialize no engine exists and no worker work was queued, so the flag is set and
        // the listener runs synchronously on the calling thread.
        if (!_isInitialized) {
            _isReleased = true;
            if (listener != null) {
                listener.onReleased(this);
            }
        } else {

            // It disables the current recognition and any ongoing grammar
            // rebuild; it also removes the grammar if any are loaded.
            // The listener is only triggered when we have completed the
            // _workerThreadHandler tasks in which the vocon instance is destroyed.
            terminateCurrentRecognition();
            // clearGrammar runs its own state checks, so it has to be called while _isReleased is
            // still false; its worker task is queued ahead of the destroy task below.
            clearGrammar(null);
            // The released flag is set on the main thread before the destroy task is queued, so
            // later calls fail their state checks instead of queuing work behind the destroy task.
            _isReleased = true;

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The guard skips destroyVocon when engine creation had failed; the flag is
                    // reset either way.
                    if (_isVoconCreated) {
                        _nativeVocon.destroyVocon();
                    }
                    _isVoconCreated = false;
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReleased(VoconRecognizerBase.this);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Computes a quality measure for each given wakeup phrase. The purpose is for the custom wakeup support.
     *
     * @param wakeupPhrases
     *            wakeup phrase(s)
     */
    @Override
    public void checkWakeupPhrases(final List<String> wakeupPhrases, final WakeupCheckListener wakeupCheckListener) {
        Checker.checkArgForNull("wakeupPhrases", wakeupPhrases);
        Checker.checkArgForNull("wakeupCheckListener", wakeupCheckListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // For each phrase a temporary wakeup context is created, its quality read and the context
        // destroyed before the next phrase, so only one such context exists at a time.
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reported as an error when initialize ran but engine creation failed or has not
                // finished.
                if (!_isVoconCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wakeupCheckListener.onError(new VoconError(VoconError.Reason.NOT_INITIALIZED));
                        }
                    });
                } else {
                    final WakeupCheckResult wakeupCheckResult = new WakeupCheckResult();
                    // Single-element out-parameter that createWuwContext writes the phrase quality
                    // into; it is reused for every phrase.
                    long[] qualityArray = new long[1];
                    for (String wakeupPhrase : wakeupPhrases) {
                        // All temporary contexts share the id "wakeupcheck", which works because
                        // each is destroyed before the next one is created; mode 0 matches the
                        // default wake-up contexts built in startWakeupModeInternal.
                        VoconContext context = new VoconContext("wakeupcheck", wakeupPhrase, 0);
                        _nativeVocon.createWuwContext(context, qualityArray);
                        // The long quality is narrowed to int when recorded against the phrase.
                        wakeupCheckResult.AddPhraseQuality(wakeupPhrase, (int) qualityArray[0]);
                        _nativeVocon.destroyContext(context);
                    }

                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wakeupCheckListener.onComplete(wakeupCheckResult);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void release() {
        release(null);
    }

    @Override
    public void setFxParams(Map<VoconParam, Integer> fxParams) {
        _fxParams = fxParams;
    }

    @Override
    public void setCtxParams(Map<VoconParam, Integer> ctxParams) {
        _ctxParams = ctxParams;
    }

    // ***********************************************************************************
    // ** Speech Detection
    // ***********************************************************************************

    /**
     * It starts an audio session which detects speech. It
     * is stopped either when user stops uttering or silence has been detected.
     *
     * @param audioSource
     *            streams audio data which the engine analyzes (this can be
     *            either an AudioPlayer or MicrophoneRecorder object).
     * @param speechDetectionListener
     *            listens for speech detection events to notify client of start
     *            and end of speech
     */
    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, SpeechDetectionListener speechDetectionListener) {
        // Shortest overload: 1500 ms of trailing silence ends detection and an audio channel is
        // requested.
        startSpeechDetection(audioSource, 1500, true, speechDetectionListener, null);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, boolean longerSilenceThresh, SpeechDetectionListener speechDetectionListener) {
        // Maps the flag to a silence threshold: true gives 1500 ms, false 900 ms.
        startSpeechDetection(audioSource, longerSilenceThresh ? 1500 : 900, true, speechDetectionListener, null);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs, SpeechDetectionListener speechDetectionListener) {
        startSpeechDetection(audioSource, silenceDurationMs, true, speechDetectionListener, null);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs, SpeechDetectionListener speechDetectionListener,
            SignalListener signalListener) {
        startSpeechDetection(audioSource, silenceDurationMs, true, speechDetectionListener, signalListener);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs, boolean requestAudioChannel,
            SpeechDetectionListener speechDetectionListener, SignalListener signalListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        // A zero or negative silence duration throws before any state is touched.
        Checker.checkArgForCondition("silenceDurationMs", "> 0", silenceDurationMs > 0);
        Checker.checkArgForNull("speechDetectionListener", speechDetectionListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        // Speech detection cannot start while a grammar rebuild is in progress.
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        // Fixed endpointing parameters; only the trailing-silence value, TSILENCE, comes from the
        // caller. TIMEOUT_LSILENCE is 0 here while the recognition modes use 10000.
        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 60);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 0);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 10000);
        fxParams.put(ParamSpecs.Fx.TSILENCE, silenceDurationMs);
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 1);
        fxParams.put(ParamSpecs.Fx.SPEAKER_ADAPTATION, 3);

        // Any previous recognition is cancelled first; a recognition with a result listener
        // receives CANCELED before the new one replaces it.
        cancelRecognition();

        // No result listener: endpointing only yields speech start/end and signal events.
        _currentRecognition = new Recognition(null, speechDetectionListener, signalListener);
        _currentRecognition.startEndpointing(audioSource, fxParams, requestAudioChannel);
    }

    // ***********************************************************************************
    // ** Recognition UTTERANCE MODE
    // ***********************************************************************************

    @Override
    public void startTimedRecognitionMode(AudioSource<AudioChunk> audioSource, VoconContext voiceActionContext,
            SpeechDetectionListener speechDetectionListener, SignalListener signalListener, ResultListener resultListener) {
        // The argument is reported under the name "activeContext".
        Checker.checkArgForNull("activeContext", voiceActionContext);
        // fx parameters
        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        // Same fixed parameters as the fuzzy-match mode except for the context silence values
        // below.
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 60);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 10000);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 10000);
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 0);

        // Set context specific parameters
        Map<VoconParam, Integer> ctxParams = new HashMap<VoconParam, Integer>();

        // Silence parameters
        ctxParams.put(ParamSpecs.Ctx.TSILENCE, 600);
        ctxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 300);

        List<VoconContext> activeContexts = new ArrayList<VoconContext>(1);
        // The silence parameters are applied to the caller's context object itself, so it carries
        // them after the call.
        voiceActionContext.setParams(ctxParams);
        activeContexts.add(voiceActionContext);

        startRecognition(audioSource, fxParams, activeContexts, speechDetectionListener, signalListener, resultListener);
    }

    @Override
    public void startFuzzyMatchRecognition(AudioSource<AudioChunk> audioSource, VoconContext activeContext, SpeechDetectionListener speechDetectionListener,
            SignalListener signalListener, ResultListener resultListener) {
        // Differs from the timed mode in its context parameters: TSILENCE 0, TSILENCE_FX 600, plus
        // the fuzzy-matching accuracy and list-size limits.
        Checker.checkArgForNull("activeContext", activeContext);
        // fx parameters
        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 60);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 10000);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 10000);
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 0);

        // Set context specific parameters
        Map<VoconParam, Integer> ctxParams = new HashMap<VoconParam, Integer>();

        // Silence parameters
        ctxParams.put(ParamSpecs.Ctx.TSILENCE, 0);
        ctxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 600);

        // Fuzzy matching parameters
        ctxParams.put(ParamSpecs.Ctx.ACCURACY, 5000);
        ctxParams.put(ParamSpecs.Ctx.MAX_COLLAPSED_LISTSIZE, 10);
        ctxParams.put(ParamSpecs.Ctx.MAX_NBR_UNCOLLAPSED_ENTRIES, 10);

        List<VoconContext> activeContexts = new ArrayList<VoconContext>(1);
        // As in the timed mode, the caller's context object receives these parameters.
        activeContext.setParams(ctxParams);
        activeContexts.add(activeContext);

        startRecognition(audioSource, fxParams, activeContexts, speechDetectionListener, signalListener, resultListener);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, List<VoconContext> activeContexts,
            SpeechDetectionListener speechDetectionListener, SignalListener signalListener, ResultListener resultListener) {
        Checker.checkArgForNull("activeContexts", activeContexts);

        // Default context parameters are applied to every context only when set and non-empty; the
        // stored default Fx map is then passed along, whatever it holds.
        if (_ctxParams != null && _ctxParams.size() > 0) {
            for (VoconContext ctx : activeContexts) {
                ctx.setParams(_ctxParams);
            }
        }

        // Start recognition with the derived fx parameters
        startRecognition(audioSource, _fxParams, activeContexts, speechDetectionListener, signalListener, resultListener);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Map<VoconParam, Integer> fxParams, List<VoconContext> activeContexts,
            SpeechDetectionListener speechDetectionListener, SignalListener signalListener, ResultListener resultListener) {
        // Wraps a bare Fx map into a RecognitionParam with the builder's other defaults.
        startRecognition(audioSource, activeContexts, new RecognitionParam.Builder(fxParams).build(), speechDetectionListener, signalListener, resultListener);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, List<VoconContext> activeContexts, final RecognitionParam recogParam,
            SpeechDetectionListener speechDetectionListener, SignalListener signalListener, ResultListener resultListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("activeContexts", activeContexts);
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        // Rejected during a rebuild, since the rebuild changes the word classes the contexts
        // depend on.
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        // Terminate any previous recognitions
        cancelRecognition();

        // Create a new recognition and start it.
        _currentRecognition = new Recognition(resultListener, speechDetectionListener, signalListener);
        // The previous recognition was cancelled above, so this one becomes the only current
        // recognition.
        _currentRecognition.startRecognizing(audioSource, activeContexts, recogParam);
    }


    // ***********************************************************************************
    // ** Recognition WAKE_UP MODE
    // ***********************************************************************************

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int penalty, ResultListener resultListener) {
        // A pause duration of 0 selects default mode, one wake-up context per phrase.
        startWakeupMode(audioSource, wakeupPhrases, penalty, 0, resultListener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, Map<VoconParam, Integer> fxParams, List<String> wakeupPhrases, int penalty,
            ResultListener resultListener) {
        startWakeupMode(audioSource, fxParams, wakeupPhrases, penalty, 0, resultListener);
    }

    @Override
    public void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int penalty, ResultListener resultListener) {
        // Seamless mode with a 1000 ms pause, giving two contexts per phrase.
        startWakeupMode(audioSource, wakeupPhrases, penalty, 1000, resultListener);
    }

    @Override
    public void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, Map<VoconParam, Integer> fxParams, List<String> wakeupPhrases, int penalty,
            ResultListener resultListener) {
        startWakeupMode(audioSource, fxParams, wakeupPhrases, penalty, 1000, resultListener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int penalty, int pauseDurationMs,
            ResultListener resultListener) {
        // Wake-up parameters: 150 ms of minimum speech, a 3000 ms speech timeout and no
        // leading-silence timeout.
        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 150);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 0);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 3000);
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 1);
        fxParams.put(ParamSpecs.Fx.SPEAKER_ADAPTATION, 3);

        startWakeupMode(audioSource, fxParams, wakeupPhrases, penalty, pauseDurationMs, resultListener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, Map<VoconParam, Integer> fxParams, List<String> wakeupPhrases, int penalty,
            int pauseDurationMs, ResultListener resultListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("fxParams", fxParams);
        // An empty Fx map or an empty phrase list throws.
        Checker.checkArgForCondition("fxParams", "not empty", fxParams.size() > 0);
        Checker.checkArgForNull("wakeupPhrases", wakeupPhrases);
        Checker.checkArgForCondition("wakeupPhrases", "not empty", wakeupPhrases.size() > 0);
        Checker.checkArgForCondition("pauseDurationMs", "greater than 0", pauseDurationMs >= 0);
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        // These keys are written into the map that was passed in, so a caller-supplied map still
        // holds them afterwards.
        fxParams.put(ParamSpecs.Fx.AUTOMATIC_RESTART, 1);
        fxParams.put(ParamSpecs.Fx.THREAD_AUTOMATIC_RESTART, 1);

        // Terminate any previous recognitions
        cancelRecognition();

        // Create a new recognition and start it.
        _currentRecognition = new Recognition(resultListener, null, null);
        // The recognition gets no speech or signal listeners; it reports results and errors only.
        _currentRecognition.startWakeupMode(audioSource, fxParams, wakeupPhrases, penalty, pauseDurationMs);
    }

    /**
     * It stops speech capture and processing. Note that it may not actually stop immediately.
     */
    @Override
    public void stopListening() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        if (_currentRecognition != null) {
            // stop(false) only sets _audioDone: chunksAvailable stops queuing, poll returns false
            // once the buffered audio is drained, and the engine finishes on its own, so results
            // can still arrive.
            _currentRecognition.stop(false);
        }
    }

    /**
     * Cancels any ongoing recognition activity.
     */
    @Override
    public void cancelRecognition() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        // Throws when released or not initialized, unlike cancelRebuild and cancelCompilation,
        // which never check state.
        terminateCurrentRecognition();
    }

    // ***********************************************************************************
    // ** Grammar Management
    // ***********************************************************************************

    @Override
    public void loadGrammar(final Grammar grammar, RebuildListener listener) {
        // Uses the builder's default load parameters.
        loadGrammar(grammar, new GrammarLoadParam.Builder().build(), listener);
    }

    @Override
    public void loadGrammar(Grammar grammar, boolean onlineCompile, RebuildListener listener) {
        loadGrammar(grammar, new GrammarLoadParam.Builder().setOnlineCompile(onlineCompile).build(), listener);
    }

    @Override
    public void loadGrammar(final Grammar grammar, GrammarLoadParam loadingParam, RebuildListener listener) {
        Checker.checkArgForNull("grammar", grammar);
        Checker.checkArgForNull("loadingParam", loadingParam);
        Checker.checkArgForNull("listener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Rebuild and recognition are both cancelled before the new rebuild is created.
        cancelRebuild();
        cancelRecognition();
        // The rebuild copies the current grammar as its baseline, so slots already loaded can be
        // updated instead of rebuilt.
        _currentRebuild = new Rebuild(grammar, _grammar, loadingParam, listener);
        // false means no forced full rebuild; slots present in the engine are handled by their own
        // rebuild type.
        _currentRebuild.start(false);
    }

    @Override
    public void clearGrammar(final RebuildListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Cancelling first keeps a queued rebuild step from recreating word classes after they are
        // destroyed.
        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean success = false;

                // Every slot id of every context in the tracked grammar has its word class
                // destroyed when present and its dynamic word context destroyed.
                if (_grammar != null && _isVoconCreated) {
                    for (VoconContext context : _grammar.getContexts()) {
                        for (String wordClass : context.getSlotIds()) {
                            if (_nativeVocon.hasWordClass(wordClass)) {
                                _nativeVocon.destroyWordClass(wordClass);
                            }
                            _nativeVocon.destroyDynamicWordContext(wordClass);
                        }
                    }
                    // success stays false only when the engine was never created.
                    success = true;
                }
                final boolean tempSuccess = success;

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (tempSuccess) {
                                listener.onComplete(_grammar, null);
                            } else {
                                listener.onError(new VoconError(VoconError.Reason.CLEAR_GRAMMAR_ERROR));
                            }
                        }
                        // Runs after the listener has received the old grammar and happens whether
                        // or not the clear succeeded, so the tracked grammar is empty afterwards
                        // either way.
                        _grammar = new Grammar();
                    }
                });
            }
        });
    }

    @Override
    public void cancelRebuild() {
        // cancel only clears the job's _started flag; queued tasks see it and return, and because
        // both completion and handleError also check it, a cancelled rebuild never calls its
        // listener.
        if (_currentRebuild != null) {
            _currentRebuild.cancel();
            _currentRebuild = null;
        }
    }

    // ***********************************************************************************
    // ** State Management
    // ***********************************************************************************

    @Override
    public void saveState(final SaveListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        // The grammar is captured on the calling thread, before any later main-side change, and
        // that captured object is what gets saved.
        final Grammar grammar = _grammar;
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_grammar == null) {
                    Logger.error(this, "Error: grammar is not loaded.");
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSaved(VoconRecognizerBase.this, false);
                            }
                        }
                    });
                } else {
                    // Writes to the path stored by initialize.
                    final boolean success = _nativeVocon.saveVocon(_stateFileName, grammar);
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSaved(VoconRecognizerBase.this, success);
                            }
                        }
                    });
                }
            }
        });
    }


    @Override
    public void saveState() {
        saveState(null);
    }

    @Override
    public void loadState(final RebuildListener rebuildListener) {
        // With no grammar only the saved state is loaded, and it becomes the tracked grammar.
        loadStateAndGrammar(null, rebuildListener);
    }

    @Override
    public void loadStateAndGrammar(Grammar grammar, RebuildListener rebuildListener) {
        loadStateAndGrammar(grammar, new GrammarLoadParam.Builder().build(), rebuildListener);
    }

    @Override
    public void loadStateAndGrammar(Grammar grammar, boolean onlineCompile, RebuildListener rebuildListener) {
        loadStateAndGrammar(grammar, new GrammarLoadParam.Builder().setOnlineCompile(onlineCompile).build(), rebuildListener);
    }

    @Override
    public void loadStateAndGrammar(final Grammar grammar, final GrammarLoadParam loadingParam, final RebuildListener rebuildListener) {
        Checker.checkArgForNull("loadingParam", loadingParam);
        Checker.checkArgForNull("rebuildListener", rebuildListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        // The tracked grammar is emptied in place before loading, so a later rebuild starts from
        // the loaded state, not from what was tracked.
        _grammar.clearContexts();
        _grammar.clearDynamicSlots();

        // Replaced once the state is loaded if a grammar is given
        final Rebuild rebuild = grammar != null ? new Rebuild(grammar, _grammar, loadingParam, rebuildListener) : null;
        // The unstarted placeholder makes a rebuild visible to startRecognition and loadResource
        // checks while the state loads; with no grammar the field becomes null.
        _currentRebuild = rebuild;

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_isVoconCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Make sure the rebuild request hasn't been canceled (by issuing a new rebuild request)
                            if (rebuild == _currentRebuild) {
                                Logger.error(VoconRecognizerBase.this, "Cannot load VoCon State or Grammar.  VoCon is not initialized. ");
                                rebuildListener.onError(new VoconError(VoconError.Reason.NOT_INITIALIZED));
                            }
                        }
                    });
                } else {
                    final String stateFileName = _stateFileName;
                    // loadVocon returns the grammar stored in the state file, or null when it
                    // cannot be read.
                    final Grammar loadedGrammar = _nativeVocon.loadVocon(stateFileName);
                    _mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // A loadGrammar or cancelRebuild issued meanwhile has replaced
                            // _currentRebuild, so this outcome is dropped and the listener stays
                            // silent.
                            if (rebuild == _currentRebuild) {
                                // Three cases: no state and no grammar ends in FILE_ERROR; a given
                                // grammar is rebuilt on top of whatever was loaded; state alone
                                // becomes the tracked grammar.
                                if (loadedGrammar == null && grammar == null) {
                                    Logger.error(VoconRecognizerBase.this, "VoCon loading VoCon state from: " + stateFileName);
                                    rebuildListener.onError(new VoconError(VoconError.Reason.FILE_ERROR));
                                } else if (grammar != null) {
                                    // Replaces the placeholder with a rebuild whose baseline is
                                    // the loaded grammar; a null baseline gives an empty one, so
                                    // every slot counts as new.
                                    _currentRebuild = new Rebuild(grammar, loadedGrammar, loadingParam, rebuildListener);
                                    if (loadedGrammar == null) {
                                        Logger.warn(VoconRecognizerBase.this, "Unable to load VoCon state from: " + stateFileName + ", doing a full grammar rebuild");
                                        // true forces every existing word class to be refilled
                                        // with all its words, because without state the engine
                                        // contents are unknown.
                                        _currentRebuild.start(true);
                                    } else {
                                        Logger.debug(VoconRecognizerBase.this, "VoCon state loaded, now building grammar");
                                        _currentRebuild.start(false);
                                    }
                                } else {
                                    Logger.debug(VoconRecognizerBase.this, "VoCon grammar loaded, now building grammar");
                                    // Reached only when no grammar was given, so loadedGrammar is
                                    // non-null here.
                                    _grammar = loadedGrammar;
                                    rebuildListener.onComplete(loadedGrammar, null);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void loadResource(final String fileName, final ResourceLoadListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        // Refused while a rebuild runs; unlike most operations it does not check _isInitialized.
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The outcome is only reported, not tracked; a null listener is allowed.
                final boolean success = _nativeVocon.loadResource(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoaded(VoconRecognizerBase.this, success);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void releaseResource(final String fileName, final ResourceReleaseListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                _nativeVocon.releaseResource(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onReleased(VoconRecognizerBase.this);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void preloadContext(final VoconContext context, final PreloadContextListener listener) {
        Checker.checkArgForNull("context", context);
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean success;
                // A context already preloaded reports success without a native call.
                if (context.getPreloaded()) {
                    success = true;
                } else if (NativeVocon.ContextError.FATAL == _nativeVocon.createAsrContext(context)) {
                    Logger.error(this, "Unable to create context: " + context.getId());
                    // The partly created context is destroyed and left marked as not preloaded.
                    _nativeVocon.destroyContext(context);
                    context.setPreloaded(false);
                    success = false;
                } else {
                    // Pushes computed parameters to every leaf subcontext that has slot ids; see
                    // updateComputedParam.
                    updateComputedParam(context, ParamSpecs.Ctx.ACCURACY.id.intValue());
                    context.setPreloaded(true);
                    success = true;
                }

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Called without a null check, so a listener has to be supplied.
                        listener.onPreloaded(context, success);
                    }
                });
            }
        });
    }

    @Override
    public void unloadContext(final VoconContext context) {
        Checker.checkArgForNull("context", context);
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Contexts never preloaded are left alone, so repeated unloads do nothing.
                if (context.getPreloaded()) {
                    _nativeVocon.destroyContext(context);
                    context.setPreloaded(false);
                }
            }
        });
    }

    @Override
    public void compileContext(final List<FuzzyMatchData> entries, final String filename, final CompileListener listener) {
        Checker.checkArgForNull("entries", entries);
        Checker.checkArgForCondition("entries", "not empty", entries.size() > 0);
        Checker.checkStringArgForEmpty("fileName", filename);
        Checker.checkArgForNull("listener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Rebuild, compilation and recognition are all cancelled; a cancelled compilation still
        // reports CONTEXT_COMPILATION_ERROR to its own listener.
        cancelRebuild();
        cancelCompilation();
        cancelRecognition();

        // The new compilation replaces any earlier one and starts its first worker task
        // immediately.
        _currentCompilation = new Compilation(listener);
        _currentCompilation.start(entries, filename);
    }

    @Override
    public void compileFuzzyMatchContext(List<FuzzyMatchData> entries, final String filename, final CompileListener listener) {
        Checker.checkArgForNull("entries", entries);
        Checker.checkArgForCondition("entries", "not empty", entries.size() > 0);
        Checker.checkStringArgForEmpty("fileName", filename);
        Checker.checkArgForNull("listener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Same checks and cancellation order as compileContext.
        cancelRebuild();
        cancelCompilation();
        cancelRecognition();

        _currentCompilation = new Compilation(listener);
        _currentCompilation.start(entries, filename);
    }


    @Override
    public void clean(String fileName, CleanListener listener) {
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        final String cfileName = fileName;
        // The single name is wrapped in a one-element list via an anonymous ArrayList subclass;
        // serialVersionUID is declared because ArrayList is Serializable.
        clean(new ArrayList<String>() {
            private static final long serialVersionUID = 1L;
            {
                add(cfileName);
            }
        }, listener);
    }

    @Override
    public void clean(final List<String> fileNames, final CleanListener listener) {
        Checker.checkArgForNull("fileNames", fileNames);
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // onCleaned is posted once per file name, so a list of three names calls the
                // listener three times and an empty list never calls it.
                for (String fileName : fileNames) {
                    _nativeVocon.deleteCompiledContext(fileName);
                    _mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onCleaned();
                            }

                        }
                    });
                }
            }
        });
    }

    @Override
    public void cancelCompilation() {
        // Clears only the flag and the field; the job's queued tasks then run through completion
        // and report an error.
        if (_currentCompilation != null) {
            _currentCompilation.cancel();
            _currentCompilation = null;
        }
    }

    @Override
    public void cancelFuzzyMatchCompilation() {
        // Identical to cancelCompilation, acting on the same field.
        if (_currentCompilation != null) {
            _currentCompilation.cancel();
            _currentCompilation = null;
        }
    }

    @Override
    public void compileBnfContext(final String fileName, final CompileListener listener) {
        // Needs no initialize or release checks and cancels no other job.
        Checker.checkArgForNull("fileName", fileName);
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean result = _nativeVocon.compileFileToContext(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (result) {
                                listener.onComplete(fileName);
                            } else {
                                // On failure the partial compiled output is deleted first, and the
                                // error reaches the listener only after cleanup reports back.
                                clean(fileName, new CleanListener() {

                                    @Override
                                    public void onCleaned() {
                                        listener.onError(new VoconError(VoconError.Reason.CONTEXT_COMPILATION_ERROR));
                                    }

                                });
                            }
                        }
                    }
                });
            }
        });
    }
    // ***********************************************************************************

    @Override
    public void onApplicationLanguageChange(Object newLanguage, final LanguageEvent.Listener listener) {
        // clear the loaded grammar on language change
        clearGrammar(new RebuildListener() {

            // Maps the outcome of clearing the grammar to a boolean for the language listener.
            @Override
            public void onComplete(Grammar grammar, List<SkippedWord> skippedWords) {
                if (listener != null) {
                    listener.onComplete(true);
                }
            }

            @Override
            public void onError(VoconError error) {
                if (listener != null) {
                    listener.onComplete(false);
                }
            }
        });
    }

    // ***********************************************************************************
    // ** Result Management
    // ***********************************************************************************

    @Override
    public void stopRecognitionResults() {
        if (_currentRecognition != null) {
            // Writes the flag directly on the current recognition, so the next delivered result
            // ends it even if fewer results than contexts have arrived.
            _currentRecognition._isNoMoreResults = true;
            _nativeVocon.stopRecognitionResults();
        }
    }

    // ***********************************************************************************
    // ***********************************************************************************

    protected abstract NMTHandler getWorkerThreadHandler();

    /**
     * Walks the context tree recursively: a context without subcontexts gets the native update
     * only when it has slot ids, and a context with subcontexts is never updated itself but passes
     * the value to each child.
     */
    private void updateComputedParam(VoconContext context, long accuracy) {
        Map<String, VoconContext> subContexts = context.getSubContexts();
        // A root with two leaf subcontexts, one with slot ids and one without, leads to exactly
        // one native call.
        if (subContexts.size() == 0) {
            if (context.getSlotIds().size() != 0) {
                _nativeVocon.updateComputedParam(context, accuracy);
            }
        } else {
            for (String key : subContexts.keySet()) {
                VoconContext tempContext = subContexts.get(key);
                updateComputedParam(tempContext, accuracy);
            }
        }
    }

    /**
     * Builds a compiled fuzzy-match file as a chain of worker tasks: createRunnable creates the
     * table and one column per distinct column name, addRunnable adds one row per run and re-posts
     * itself, and completionRunnable destroys the table and reports. Each task checks _started
     * under this object's lock, so a cancel takes effect at the next task boundary.
     */
    private class Compilation {

        /**
         * True from start until the outcome is delivered or the job is cancelled.
         */
        private boolean _started;

        private final CompileListener _listener;

        Compilation(CompileListener listener) {
            _listener = listener;
        }

        /**
         * Only clears the flag; the next worker task sees it and jumps to completionRunnable,
         * which deletes the file and reports CONTEXT_COMPILATION_ERROR.
         */
        void cancel() {
            if (_started) {
                synchronized (this) {
                    _started = false;
                }
            }
        }

        void start(final List<FuzzyMatchData> entries, final String fileName) {
            // A Compilation can be started only once.
            Checker.checkState(this, !_started);
            synchronized (this) {
                _started = true;
            }

            // A fresh random id names this job's native table, so tables of different compilations
            // cannot collide.
            final String tableUid = UUID.randomUUID().toString();
            // Column name to the native column id returned by createFuzzyMatchColumn.
            final HashMap<String, Integer> columns = new HashMap<String, Integer>();
            // Private copy of the rows, so addRunnable can remove them from the front without
            // touching the caller's list.
            final List<FuzzyMatchData> allEntries = new ArrayList<FuzzyMatchData>(entries.size());
            allEntries.addAll(entries);

            final Runnable completionRunnable = new Runnable() {

                @Override
                public void run() {
                    // The table is destroyed on every path, and that call's success is part of the
                    // outcome.
                    final boolean success = _nativeVocon.destroyFuzzyMatchTable(tableUid);
                    _mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Completion needs the job to still be running and the table to be
                            // destroyed; otherwise the compiled file is deleted first and the
                            // error reported afterwards.
                            if (_started && success) {
                                _started = false;
                                _currentCompilation = null;
                                _listener.onComplete(fileName);
                            } else {
                                // The field is cleared only if it still points at this job, since
                                // a cancel may already have replaced or cleared it.
                                clean(fileName, new CleanListener() {

                                    @Override
                                    public void onCleaned() {
                                        _started = false;
                                        if (_currentCompilation == Compilation.this) {
                                            _currentCompilation = null;
                                        }
                                        _listener.onError(new VoconError(VoconError.Reason.CONTEXT_COMPILATION_ERROR));
                                    }

                                });
                            }
                        }
                    });
                }
            };

            final Runnable addRunnable = new Runnable() {

                @Override
                public void run() {
                    // A cancel between runs diverts straight to completion, which reports the
                    // error.
                    synchronized (Compilation.this) {
                        if (!_started) {
                            _workerThreadHandler.post(completionRunnable);
                            return;
                        }
                    }
                    boolean success = true;

                    // Takes the first remaining row; rows are therefore committed in the caller's
                    // order.
                    FuzzyMatchData row = allEntries.remove(0);
                    for (Map.Entry<String, FuzzyMatchData.Value> e : row.data.entrySet()) {
                        String columnName = e.getKey();
                        FuzzyMatchData.Value fuzzyMatchValue = e.getValue();
                        // createRunnable created a column for every name seen in any row, so the
                        // column lookup finds an id for each value.
                        if (fuzzyMatchValue.type == FuzzyMatchData.Type.INTEGER) {
                            // Handle integer matching
                            success = _nativeVocon.addIntegerToColumn(tableUid, columns.get(columnName), (Integer) fuzzyMatchValue.object);
                        } else if (fuzzyMatchValue.type == FuzzyMatchData.Type.STRING) {
                            // Handle string matching
                            success = _nativeVocon.addStringToColumn(tableUid, columns.get(columnName), (String) fuzzyMatchValue.object);
                        } else if (fuzzyMatchValue.type == FuzzyMatchData.Type.SPEAKABLE) {
                            // Handle speakable matching
                            success = _nativeVocon.addSpeakableToColumn(tableUid, columns.get(columnName), (String) fuzzyMatchValue.object);
                        } else {
                            // Any other value type fails the junit assertion, which throws
                            // AssertionFailedError on the worker thread.
                            Assert.assertTrue("Invalid FuzzyMatchData type.", false);
                        }
                        if (!success) {
                            break;
                        }
                    }
                    if (success) {
                        success = _nativeVocon.commitFuzzyMatchRow(tableUid);
                        // Re-posts itself while rows remain, so three rows take three add runs
                        // followed by completion.
                        if (allEntries.size() > 0 && success) {
                            _workerThreadHandler.post(this);
                        } else {
                            _workerThreadHandler.post(completionRunnable);
                        }
                    } else {
                        _workerThreadHandler.post(completionRunnable);
                    }
                }
            };

            final Runnable createRunnable = new Runnable() {

                @Override
                public void run() {
                    synchronized (Compilation.this) {
                        if (!_started) {
                            // Catch cancellation
                            _workerThreadHandler.post(completionRunnable);
                            return;
                        }
                    }
                    // Creates the native table bound to the output file name and this job's id.
                    boolean success = _nativeVocon.createFuzzyMatchTable(fileName, tableUid);
                    if (success) {
                        for (FuzzyMatchData row : allEntries) {
                            for (Map.Entry<String, FuzzyMatchData.Value> e : row.data.entrySet()) {
                                String columnName = e.getKey();
                                FuzzyMatchData.Value fuzzyMatchValue = e.getValue();
                                // The first row containing a column name fixes that column's
                                // flags; flags given for the same name in later rows are ignored.
                                if (!columns.containsKey(columnName)) {
                                    int id = _nativeVocon.createFuzzyMatchColumn(tableUid, columnName, fuzzyMatchValue.flags);
                                    // -1 from the native call means the column could not be
                                    // created and stops the scan.
                                    if (id == -1) {
                                        success = false;
                                        break;
                                    } else {
                                        columns.put(columnName, id);
                                    }
                                }
                            }
                            if (!success) {
                                break;
                            }
                        }
                    }
                    if (success) {
                        // commitFuzzyMatchRow runs once here, after all columns exist and before
                        // any row data is added.
                        success = _nativeVocon.commitFuzzyMatchRow(tableUid);
                    }
                    // Success moves on to adding rows, failure straight to completion.
                    _workerThreadHandler.post(success ? addRunnable : completionRunnable);
                }
            };

            _workerThreadHandler.post(createRunnable);
        }

    }

    /**
     * Applies a requested grammar to the engine against a baseline: contextJob merges contexts
     * into _oldGrammar once, then wordsJob walks the dynamic slots, creating, filling, updating
     * and committing word classes in batches, and finally saves the state file. Success merges
     * _oldGrammar into the tracked grammar; the first error or a cancel stops the chain, and
     * _started decides which single outcome reaches the listener.
     */
    private class Rebuild {

        private boolean _started;

        /**
         * The grammar the caller asked to load; passed back to the listener on success.
         */
        private final Grammar _currentGrammar;
        /**
         * Working copy of the engine's grammar, seeded from the baseline and grown as contexts and
         * slots are applied; it is what gets saved and merged at the end.
         */
        private final Grammar _oldGrammar;
        private final boolean _onlineCompile;
        private final String _delimiters;
        private final RebuildListener _listener;
        /**
         * Every word iterator handed out; finished(true) is called on each of them only after a
         * successful rebuild.
         */
        private final ArrayList<DynamicSlot.WordIterator> _savedWordSlots;

        Rebuild(Grammar grammar, Grammar oldGrammar, GrammarLoadParam loadingParam, RebuildListener listener) {
            _currentGrammar = grammar;
            // Without a baseline the copy stays empty, so every slot is treated as new.
            _oldGrammar = new Grammar();
            if (oldGrammar != null) {
                // populate the values of the oldGrammar variable(given grammar)
                // to _oldGrammar grammar(pointer)
                _oldGrammar.addContexts(oldGrammar.getContexts(), true);
                _oldGrammar.addWordSlots(oldGrammar.getDynamicSlots(), true);
            }
            _onlineCompile = loadingParam.isOnlineCompile();
            _delimiters = loadingParam.getDelimiters();
            _listener = listener;
            _savedWordSlots = new ArrayList<DynamicSlot.WordIterator>();
        }

        /**
         * Same flag-only cancel as Compilation: queued tasks return at their next check and
         * neither completion nor handleError reaches the listener.
         */
        void cancel() {
            if (_started) {
                synchronized (this) {
                    _started = false;
                }
            }
        }

        /**
         * forceFullRebuild is true only when saved state could not be read, so existing word
         * classes get all their words again.
         */
        void start(final boolean forceFullRebuild) {
            Checker.checkState(this, !_started);
            synchronized (this) {
                _started = true;
            }
            // wordsJob is a state machine carried across re-posts: each run either applies up to
            // WORDCLASS_BATCH_SIZE word actions of the current slot, or finishes the current slot
            // and moves to the next, or, once no slot remains, saves state and reports success.
            Runnable wordsJob = new Runnable() {
                private DynamicSlot.WordIterator _words;
                private String _slotName;
                // Evaluated when the runnable is created inside start, so the list of slots is a
                // snapshot taken on the calling thread.
                private Iterator<DynamicSlot> _slots = initSlots();
                private boolean isUpdated = false;
                List<String> _addedWords = new ArrayList<String>();
                List<Integer> _userIDs = new ArrayList<Integer>();

                private Iterator<DynamicSlot> initSlots() {
                    ArrayList<DynamicSlot> slots = new ArrayList<DynamicSlot>(_currentGrammar.getDynamicSlots().size());
                    slots.addAll(_currentGrammar.getDynamicSlots());
                    return slots.iterator();
                }

                @Override
                public void run() {
                    synchronized (Rebuild.this) {
                        if (!_started) {
                            return;
                        }
                    }
                    // Checked on every run, so an engine that was never created fails the rebuild
                    // at its first step.
                    if (!_isVoconCreated) {
                        handleError(new VoconError(VoconError.Reason.NOT_INITIALIZED));
                    } else if (_currentGrammar == null) {
                        handleError(new VoconError(VoconError.Reason.LOAD_GRAMMAR_ERROR));
                    } else if (_words != null && _words.hasNext()) {
                        boolean stat = true;
                        int count = 0;
                        // Every slot reached here was either recorded in _oldGrammar when the job
                        // advanced to it or was already part of the baseline.
                        DynamicSlot slot = _oldGrammar.getDynamicSlotByName(_slotName);

                        // Both loop conditions matter: the batch ends after 500 actions or when
                        // the slot's iterator runs dry, whichever comes first.
                        for (int i = 0; i < WORDCLASS_BATCH_SIZE && _words.hasNext(); i++) {
                            WordAction wordAction = _words.getNext();
                            // Additions are queued for one batched native call; removals are
                            // applied at once, one native call per word.
                            if (wordAction.isAdded()) {
                                count++;
                                Word word = wordAction.getWord();
                                String wordString = word.getSurfaceForm();
                                if (wordString != null) {
                                    _addedWords.add(wordString);
                                }
                                _userIDs.add(word.getUserId());
                                isUpdated = true;
                            } else {
                                Word word = wordAction.getWord();
                                String wordString = word.getSurfaceForm();
                                if (wordString != null) {
                                    // A null surface form skips the native removal and leaves stat
                                    // true.
                                    stat = _nativeVocon.removeWordClassMemeberInUTF8(_slotName, word.getUserId(), wordString, 1, _delimiters);
                                }
                                if (!stat) {
                                    Logger.error(this, "Failed removing word class member: " + wordAction.getWord().getSurfaceForm());
                                    handleError(new VoconError(VoconError.Reason.REMOVE_WORD_ERROR));
                                    return;
                                }
                                isUpdated = true;
                            }
                        }

                        // Don't call native compile method with empty list.
                        if (_addedWords.isEmpty()) {
                            // do nothing
                        } else if (_onlineCompile && slot.getDomain().equals("name")) {
                            // do nothing, the words are compiled online when the slot is committed
                        } else {

                            // Arrays are sized by the number of additions in this batch; a batch
                            // of 320 additions and 180 removals sends 320 ids and words in one
                            // native call.
                            int[] userIDArray = new int[count];
                            String[] wordArr = new String[count];
                            for (int i = 0; i < _userIDs.size(); i++) {
                                userIDArray[i] = _userIDs.get(i);
                            }
                            if (!_nativeVocon.addWordClassBatchMembers(_slotName, userIDArray, _addedWords.toArray(wordArr), slot.getDomain(), _delimiters)) {
                                handleError(new VoconError(VoconError.Reason.ADD_WORD_ERROR));
                                return;
                            }
                            // Cleared only after a successful send, so the next batch starts
                            // empty.
                            _addedWords.clear();
                            _userIDs.clear();
                        }
                        // Re-posts even when the iterator is now exhausted; the next run then
                        // takes the slot-finishing branch.
                        _workerThreadHandler.post(this);
                    } else {
                        // A slot is committed only if it changed; a new, empty word class counts
                        // as changed so it still gets committed.
                        if (_slotName != null && isUpdated) {
                            DynamicSlot slot = _oldGrammar.getDynamicSlotByName(_slotName);
                            // For the "name" domain with online compile, the words gathered across
                            // all batches are compiled in one call here, before the commit.
                            if (_onlineCompile && slot.getDomain().equals("name")) {
                                if (!_nativeVocon.compileWordsToContext(_addedWords, _slotName)) {
                                    Logger.error(this, "Failed online compiling dynamic words: " + _slotName);
                                    handleError(new VoconError(VoconError.Reason.LOAD_GRAMMAR_ERROR));
                                    return;
                                }
                                _addedWords.clear();
                                _userIDs.clear();
                            }
                            // Committing makes the slot's changes take effect; a failure ends the
                            // rebuild with CREATE_WORDCLASS.
                            if (!_nativeVocon.commitWordClass(_slotName)) {
                                handleError(new VoconError(VoconError.Reason.CREATE_WORDCLASS));
                                return;
                            }
                        }
                        // isUpdated is reset so that the next slot's commit depends only on its
                        // own changes.
                        if (_slots.hasNext()) {
                            isUpdated = false;
                            DynamicSlot nextSlot = _slots.next();
                            _slotName = nextSlot.getId();

                            // slot seen before (i.e. loaded from vocon state)
                            DynamicSlot oldSlot = _oldGrammar.getDynamicSlotByName(_slotName);
                            // A slot without a word list ends the rebuild; no re-post follows, so
                            // the chain stops here.
                            if (!nextSlot.hasWordList()) {
                                Logger.error(VoconRecognizerBase.this, "DynamicSlot " + nextSlot.getId() + " requires an attached wordlist.");
                                handleError(new VoconError(VoconError.Reason.MISSING_WORDLIST));
                            } else {
                                int rebuildType = nextSlot.getRebuildType();
                                // If either slot did not previously exist or we are rebuilding the slot
                                if (oldSlot == null || rebuildType == DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_FULL) {
                                    // A copy of the requested slot is recorded in the baseline, so
                                    // later runs look up its domain there.
                                    _oldGrammar.addWordSlot(nextSlot.copy(), true);
                                }

                                String wordClassName = nextSlot.getId();
                                // A missing word class is created and filled with all words; an
                                // existing one gets all words when forced, fully rebuilt or
                                // compiled online, or only its changes in update mode; under any
                                // other rebuild type _words remains the exhausted iterator of the
                                // previous slot and this slot is skipped.
                                if (!_nativeVocon.hasWordClass(wordClassName)) {
                                    boolean isAdded = _nativeVocon.createWordClass(wordClassName);
                                    if (!isAdded) {
                                        handleError(new VoconError(VoconError.Reason.WORDSLOT_DEF_ERROR));
                                        return;
                                    }
                                    _words = nextSlot.getWords(true);
                                    _savedWordSlots.add(_words);
                                    isUpdated = true;

                                } else if (forceFullRebuild || rebuildType == DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_FULL || _onlineCompile) {
                                    // Force the reloading of all the words
                                    // forceFullRebuild - if true, then failed to read old vocon state from file
                                    // rebuildType == 0 - this slot was previously loaded, but needs to be fully rebuilt
                                    // _onlineCompile - if true, allows individual words to be added to slot
                                    _words = nextSlot.getWords(true);
                                    _savedWordSlots.add(_words);

                                } else if (rebuildType == DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_UPDATE) {
                                    // false asks the slot for its changes only, so added and
                                    // removed words come through as separate actions.
                                    _words = nextSlot.getWords(false);
                                    _savedWordSlots.add(_words);
                                }
                                // Continues with the first batch of the new slot on a fresh worker
                                // run.
                                _workerThreadHandler.post(this);
                            }
                        } else if (!_nativeVocon.saveVocon(_stateFileName, _oldGrammar)) {
                            Logger.error(VoconRecognizerBase.this, "Error saving Vocon state to: " + _stateFileName);
                            handleError(new VoconError(VoconError.Reason.FILE_ERROR));
                        } else {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A rebuild cancelled after its last worker step still
                                    // delivers nothing.
                                    if (_started) {
                                        _started = false;
                                        for (DynamicSlot.WordIterator it : _savedWordSlots) {
                                            it.finished(true);
                                        }
                                        _savedWordSlots.clear();
                                        // The applied contexts and slots are merged into the
                                        // tracked grammar on the main side, before the listener
                                        // runs.
                                        _grammar.addContexts(_oldGrammar.getContexts(), true);
                                        _grammar.addWordSlots(_oldGrammar.getDynamicSlots(), true);
                                        if (_currentRebuild == Rebuild.this) {
                                            _currentRebuild = null;
                                        }
                                        _listener.onComplete(_currentGrammar, null);
                                    }
                                }
                            });
                        }
                    }
                }
            };

            /*
             * This will be called just once from start() function
             */
            Runnable contextJob = new Runnable() {
                // Merges contexts only into _oldGrammar, creating no native contexts: a new
                // context is added whole, and an existing one gains the requested slot ids, with
                // ids it already has kept and logged.
                @Override
                public void run() {
                    synchronized (Rebuild.this) {
                        if (!_started) {
                            return;
                        }
                    }
                    // iterate the list of contexts and get their ids, search for the context in the _oldgrammar
                    // if not found add it to the _oldgrammar otherwise see if it needs any update.
                    ArrayList<VoconContext> contexts = new ArrayList<VoconContext>(_currentGrammar.getContexts().size());
                    contexts.addAll(_currentGrammar.getContexts());
                    for (VoconContext ctx : contexts) {
                        String ctxName = ctx.getId();
                        VoconContext oldCtx = _oldGrammar.getContextByName(ctxName);
                        if (oldCtx == null) {
                            _oldGrammar.addContext(ctx, true);
                        } else {
                            for (String id : ctx.getSlotIds()) {
                                // context already exists, only the slotIds of the context
                                // of _currentGrammar are added to the context of the _oldGrammar
                                boolean isAdded = oldCtx.addSlotId(id);
                                if (!isAdded) {
                                    Logger.debug(VoconRecognizerBase.this, "slot:" + id + " already exists in context: " + oldCtx.getId());
                                }

                            }
                        }
                    }
                    // Word classes are handled only after every context has been merged.
                    _workerThreadHandler.post(wordsJob);
                }
            };

            // Start the rebuilding process on the worker thread
            _workerThreadHandler.post(contextJob);
        }

        /**
         * Posted so the listener runs on the main side; only the first error is delivered, because
         * clearing _started mutes later errors and completion.
         */
        private void handleError(final VoconError error) {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The field is cleared only if it still points at this rebuild.
                    if (_started) {
                        _started = false;
                        _listener.onError(error);
                        if (_currentRebuild == Rebuild.this) {
                            _currentRebuild = null;
                        }
                    }
                }
            });
        }

    }

    /**
     * One audio session: the audio source pushes chunks through chunksAvailable into a queue, the
     * engine pulls them on its callback thread via onGetAudioChunk, poll and getNextAudioChunk,
     * and engine events are posted to _mainThreadHandler. startRecognizing, startEndpointing and
     * startWakeupMode are the three entry modes; handleResult and handleError end the session only
     * while it is still _currentRecognition, so each session reports at most one final outcome.
     */
    private class Recognition extends AudioSink<AudioChunk> {

        /**
         * LinkedBlockingQueue allows chunks to be added on the source side while the engine side
         * drains them.
         */
        private final LinkedBlockingQueue<AudioChunk> _audioQueue;
        /**
         * Monitor the engine thread waits on while a result is delivered in blocking mode.
         */
        private final Object _sync;

        private ResultListener _resultListener;
        /**
         * Both speech listeners start as the same object; each is nulled after its first event, so
         * start and end of speech each fire at most once.
         */
        private SpeechDetectionListener _speechStartListener;
        private SpeechDetectionListener _speechEndListener;
        private final SignalListener _signalListener;

        /**
         * Chunk being sliced for the engine, with the read offset into its samples; null when
         * nothing is partly consumed.
         */
        private AudioChunk _currentAudioChunk;
        private int _currentAudioChunkOffset;
        /**
         * audioTimestamp of the first chunk in wake-up mode, or -1 before any chunk; every wake-up
         * result carries it.
         */
        private long _refWakeupTimestamp;

        /**
         * _started ends polling and result handling; _audioDone stops queuing new audio while
         * buffered audio may still be drained.
         */
        private boolean _started;
        private boolean _audioDone;
        private boolean isResultsBlocked;
        /**
         * Set from stopRecognitionResults; ends the session at the next delivered result.
         */
        private boolean _isNoMoreResults;

        Recognition(ResultListener resultListener, SpeechDetectionListener speechDetectionListener, SignalListener signalListener) {
            super(null);
            _resultListener = resultListener;

            // The same listener is shared for start/end of speech
            _speechStartListener = speechDetectionListener;
            _speechEndListener = speechDetectionListener;

            _signalListener = signalListener;
            _audioQueue = new LinkedBlockingQueue<AudioChunk>();
            _sync = new Object();
            isResultsBlocked = false;
            _isNoMoreResults = false;
        }

        void startRecognizing(final AudioSource<AudioChunk> audioSource, final List<VoconContext> contexts, final RecognitionParam recogParam) {
            final AudioType audioType = audioSource.getAudioType();
            // Set before the worker task is posted, so the engine's first poll waits for audio
            // instead of returning at once.
            _started = true;

            // stop potential pending ASR cancel request
            _nativeVocon.resetCancelAsr();

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Contexts not preloaded are created here; a FATAL error destroys every
                    // context in the list and reports CANT_START.
                    for (int idx = 0; idx < contexts.size(); idx++) {
                        if (!contexts.get(idx).getPreloaded()) {
                            if (NativeVocon.ContextError.FATAL == _nativeVocon.createAsrContext(contexts.get(idx))) {
                                Logger.error(this, "Unable to create context: " + contexts.get(idx).getId());
                                for (VoconContext context : contexts) {
                                    _nativeVocon.destroyContext(context);
                                }
                                handleStartError();
                                return;
                            } else {
                                updateComputedParam(contexts.get(idx), ParamSpecs.Ctx.ACCURACY.id.intValue());
                            }
                        }
                    }
                    // Native recognition uses the Fx parameters from recogParam; the callbacks
                    // below run on the engine's side and hand listener work to _mainThreadHandler.
                    final boolean success = _nativeVocon.startRecognizing(recogParam.getFxParams(), contexts, audioType, false, new NativeVocon.RecognitionListener() {

                        // The session ends after one result per context; with two contexts the
                        // second result ends it.
                        private int _currentResultCount = 0;
                        private final int _totalResultCount = contexts.size();

                        @Override
                        public void onStartAudioPull() {

                        }

                        @Override
                        public void onStopAudioPull() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // In this mode the engine stopping its pull only detaches the
                                    // audio source; the session stays current until its results
                                    // arrive.
                                    disconnectAudioSource();
                                }
                            });
                        }

                        @Override
                        public void onSignalUpdate(final int snr, final int energy) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_signalListener != null) {
                                        // Raw values are hundredths of a decibel; snr 2350 becomes
                                        // 23.5 dB.
                                        VoconAudioInfo voconAudioInfo = new VoconAudioInfo();
                                        // SNR is reported with 1/100 resolution
                                        voconAudioInfo.snrDb = ((float) snr) * 0.01f;
                                        // ENERGY is reported with 1/100 resolution
                                        voconAudioInfo.energyDb = ((float) energy) * 0.01f;
                                        _signalListener.onUpdate(voconAudioInfo);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSignalWarning(final int code) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_signalListener != null) {
                                        _signalListener.onWarning(new VoconWarning(code));
                                    }
                                }
                            });
                        }

                        @Override
                        public boolean onHasAudioChunk() {
                            // Reports only a partly consumed chunk, not whether the queue holds
                            // more.
                            return _currentAudioChunk != null;
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(final int requiredChunkLen) {
                            // poll may wait in 10 ms steps until audio arrives, audio ends or the
                            // session stops; a false result gives the engine null.
                            return poll() ? getNextAudioChunk(requiredChunkLen) : null;
                        }

                        @Override
                        public void onCanceled() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                    // handleError acts only if this session is still current, so a
                                    // session already replaced stays silent.
                                    handleError(new VoconError(VoconError.Reason.CANCELED));
                                }
                            });
                        }

                        @Override
                        public void onStartOfSpeech() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_speechStartListener != null) {
                                        _speechStartListener.onStartOfSpeech();
                                        // Nulled after the first call so a second start-of-speech
                                        // event is ignored.
                                        _speechStartListener = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onEndOfSpeech() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_speechEndListener != null) {
                                        _speechEndListener.onEndOfSpeech();
                                        _speechEndListener = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onRecognitionResult(String jsonResult) {
                            // Set on the engine thread before the result is posted, so the wait
                            // loop below starts blocked.
                            isResultsBlocked = recogParam.isBlockingIssueResults();

                            // -1 as reference timestamp, because only wake-up mode records one.
                            final VoconResult result = new VoconResult(jsonResult, -1);
                            Runnable resultTask = new Runnable() {
                                @Override
                                public void run() {
                                    // Counted even when the session is no longer current.
                                    _currentResultCount++;
                                    if (_currentRecognition == Recognition.this) {
                                        ResultListener resultListener = _resultListener;
                                        if (resultListener != null) {
                                            resultListener.onResult(result);
                                        }
                                        // Ends the session after the last expected result or after
                                        // stopRecognitionResults; the listener has already
                                        // received this final result.
                                        if (_currentResultCount >= _totalResultCount || _isNoMoreResults) {
                                            _started = false;
                                            disconnectAudioSource();
                                            _currentRecognition = null;
                                            _resultListener = null;
                                        }
                                    }
                                    // Releases the engine thread waiting below once the main side
                                    // has handled the result.
                                    if (recogParam.isBlockingIssueResults()) {
                                        synchronized (_sync) {
                                            isResultsBlocked = false;
                                            _sync.notifyAll();
                                        }
                                    }
                                }
                            };
                            // Posting while holding _sync means resultTask can clear the flag only
                            // after wait() releases the lock, so its notification cannot be lost.
                            if (recogParam.isBlockingIssueResults()) {
                                synchronized (_sync) {
                                    // On main thread
                                    _mainThreadHandler.post(resultTask);

                                    // Block current thread until main thread has finished processing the result.
                                    while (isResultsBlocked) {
                                        try {
                                            // An interrupt is only logged; the loop keeps waiting
                                            // until the flag is cleared.
                                            _sync.wait();
                                        } catch (InterruptedException e) {
                                            Logger.error(Recognition.this, "Cannot block on workerthread: " + e);
                                        }
                                    }
                                }
                            } else {
                                // On main thread
                                _mainThreadHandler.post(resultTask);
                            }
                        }
                    });
                    // context was created above and used for recognition, clean up now and let recognition used its local copy
                    for (VoconContext context : contexts) {
                        // Contexts created for this run are destroyed after the native start
                        // returns, while preloaded ones stay until unloadContext.
                        if (!context.getPreloaded()) {
                            _nativeVocon.destroyContext(context);
                        }
                    }
                    // A failed start reaches the listener as CANT_START through handleStartError.
                    if (!success) {
                        Logger.error(this, "Unable to start recognizer.");
                        handleStartError();
                    }
                }
            });

            // Connected on the calling thread right after the task is posted, so chunks can queue
            // before the engine begins pulling.
            connectAudioSource(audioSource);
        }

        void startEndpointing(final AudioSource<AudioChunk> audioSource, final Map<VoconParam, Integer> fxParams, final boolean requestAudioChannel) {
            final AudioType audioType = audioSource.getAudioType();
            _started = true;

            // stop potential pending ASR cancel request
            _nativeVocon.resetCancelAsr();

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Endpointing needs no contexts and delivers no results, only speech, signal
                    // and stop events.
                    final boolean success = _nativeVocon.startEndpointing(fxParams, audioType, requestAudioChannel, new NativeVocon.RecognitionListener() {

                        @Override
                        public void onStartAudioPull() {

                        }

                        @Override
                        public void onStopAudioPull() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Here the end of audio pull ends the session itself: it is
                                    // marked stopped, detached and cleared as current.
                                    if (_currentRecognition == Recognition.this) {
                                        _started = false;
                                        disconnectAudioSource();
                                        _currentRecognition = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSignalUpdate(final int snr, final int energy) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_signalListener != null) {
                                        VoconAudioInfo voconAudioInfo = new VoconAudioInfo();
                                        // SNR is reported with 1/100 resolution
                                        voconAudioInfo.snrDb = ((float) snr) * 0.01f;
                                        // ENERGY is reported with 1/100 resolution
                                        voconAudioInfo.energyDb = ((float) energy) * 0.01f;
                                        _signalListener.onUpdate(voconAudioInfo);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSignalWarning(final int code) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_signalListener != null) {
                                        _signalListener.onWarning(new VoconWarning(code));
                                    }
                                }
                            });
                        }

                        @Override
                        public boolean onHasAudioChunk() {
                            return _currentAudioChunk != null;
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(final int requiredChunkLen) {
                            return poll() ? getNextAudioChunk(requiredChunkLen) : null;
                        }

                        @Override
                        public void onCanceled() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                    // With no result listener, handleError here only clears
                                    // _currentRecognition.
                                    handleError(new VoconError(VoconError.Reason.CANCELED));
                                }
                            });
                        }

                        @Override
                        public void onStartOfSpeech() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_speechStartListener != null) {
                                        _speechStartListener.onStartOfSpeech();
                                        _speechStartListener = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onEndOfSpeech() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_speechEndListener != null) {
                                        _speechEndListener.onEndOfSpeech();
                                        _speechEndListener = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onRecognitionResult(String jsonResult) {
                            // no recognition result, should not be called
                        }
                    });

                    if (!success) {
                        Logger.error(this, "Unable to start recognizer.");
                        handleStartError();
                    }
                }
            });

            // As in startRecognizing, the source is attached on the calling thread.
            connectAudioSource(audioSource);
        }

        void startWakeupMode(AudioSource<AudioChunk> audioSource, final Map<VoconParam, Integer> fxParams, final List<String> wakeupPhrases,
                final int penalty, final int pauseDurationMs) {
            // Seamless mode builds two contexts per phrase, default mode one.
            final int silenceMode = pauseDurationMs > 0 ? 2 : 1;
            // Results expected in one round; three phrases in seamless mode give 6.
            final int totalEventCount = silenceMode * wakeupPhrases.size();
            final List<VoconResult> results = new ArrayList<VoconResult>(totalEventCount);
            final AudioSource<AudioChunk> originalAudioSource = audioSource;
            _started = true;

            // stop potential pending ASR cancel request
            _nativeVocon.resetCancelAsr();

            // The inner listener gathers one round of raw results, picks the best and decides
            // whether to report a wake-up, report NO_RESULT, or wait for the next round.
            startWakeupModeInternal(originalAudioSource, fxParams, wakeupPhrases, pauseDurationMs, true, new ResultListener() {

                private VoconResult _intermediateBestResult = null;
                private VoconResult _finalBestResult = null;
                // Fixed for the session; with penalty 200 results need 4500.
                private final int _acceptConfidence = WAKEUP_CONFIDENCE_THRESHOLD - penalty;
                private boolean _matchFoundAndCommunicated = false;

                @Override
                public void onResult(VoconResult result) {
                    // ignore results of a recognition which is no longer current
                    if (Recognition.this != _currentRecognition) {
                        return;
                    }

                    // A result arriving after the session stopped turns into NO_RESULT, which
                    // handleError drops when the session is no longer current.
                    if (_started) {
                        results.add(result);
                        // Seamless mode reads the first half of a round's results as
                        // default-context results and the second half as garbage-collected ones.
                        if (pauseDurationMs > 0) {
                            // Seamless mode (pauseDurationMs > 0)
                            if (results.size() == totalEventCount / 2) {
                                // Make sure the default context result is not null, a valid result has been returned
                                VoconResult bestDefaultResult = null;
                                // Only speech results count; ties go to the later result because
                                // the comparison uses >=.
                                for (VoconResult r : results) {
                                    if (!r.isSpeech()) {
                                        continue;
                                    }

                                    int lastConfidence = bestDefaultResult != null ? bestDefaultResult.getConfidence() : 0;
                                    int confidence = r.getConfidence();
                                    Logger.debug(this, "Current partial confidence: " + confidence + ", last best confidence: " + lastConfidence);
                                    if (confidence >= lastConfidence) {
                                        bestDefaultResult = r;
                                        bestDefaultResult.setRecognizedWakeupPhrase(wakeupPhrases);
                                    }
                                }
                                // A default-context result at or above the bar is sent to the
                                // caller as a partial result while the session goes on, so the
                                // caller may get onResult twice: this one and later the final one.
                                if (bestDefaultResult != null && bestDefaultResult.getConfidence() >= _acceptConfidence) {
                                    // Set the intermediate best result
                                    _intermediateBestResult = bestDefaultResult;
                                    if (_resultListener != null) {
                                        // only communicate partial result (from default context)
                                        _resultListener.onResult(_intermediateBestResult);
                                    }
                                }
                            }
                            // The second half of the round is scanned by index; with 6 expected
                            // results that is indices 3 to 5, and only results that pass
                            // validateGCResult can win.
                            if (results.size() >= totalEventCount) {
                                // Make sure the garbage collector context result is not null, the best should have a valid result
                                VoconResult bestGCResult = null;
                                for (int i = totalEventCount / 2; i < totalEventCount; i++) {
                                    VoconResult r = results.get(i);
                                    int lastConfidence = bestGCResult != null ? bestGCResult.getConfidence() : 0;
                                    int confidence = r.getConfidence();
                                    Logger.debug(this, "Current GC confidence: " + confidence + ", last best GC confidence: " + lastConfidence);
                                    if (validateGCResult(r, pauseDurationMs) && confidence >= lastConfidence) {
                                        bestGCResult = r;
                                        bestGCResult.setRecognizedWakeupPhrase(wakeupPhrases);
                                        // Set the wake-up type for this result now that we know the target
                                        // in this case it is pause
                                        // note: we are keeping the highest confidence score here, in case multiple WuW results returned garbage collected result
                                        bestGCResult.setRecognizedWakeupType();
                                    }
                                }
                                // If the best GC result has a valid confidence score
                                if (bestGCResult != null && bestGCResult.getConfidence() > _acceptConfidence) {
                                    // Reset the best result
                                    _finalBestResult = bestGCResult;
                                }
                                Logger.debug(this, "seamless GC final result: " + (_finalBestResult == null ? null : _finalBestResult.toJSON()));
                                // With no qualifying garbage-collected result the intermediate
                                // default-context result becomes final; the garbage-collected
                                // check needs a confidence strictly above the bar, the
                                // intermediate one only equal to it.
                                if (_finalBestResult == null && _intermediateBestResult != null) {
                                    _finalBestResult = _intermediateBestResult;
                                    _finalBestResult.setRecognizedWakeupType();
                                }
                                // Clear all the results
                                results.clear();
                                // The buffer is emptied first, so the next round starts counting
                                // from zero.
                                handleFinalResult();
                            }
                        } else {
                            // Default mode (pauseDurationMs == 0)
                            if (results.size() >= totalEventCount) {
                                // Default mode picks the round's highest confidence, ties to the
                                // later result; with confidences 4200 and 5100 and penalty 0, 5100
                                // is chosen and passes 4700.
                                _finalBestResult = _intermediateBestResult;
                                for (VoconResult r : results) {
                                    int lastConfidence = _finalBestResult != null ? _finalBestResult.getConfidence() : 0;
                                    int confidence = r.getConfidence();
                                    Logger.debug(this, "Current confidence: " + confidence + ", last best confidence: " + lastConfidence);
                                    if (confidence >= lastConfidence) {
                                        _finalBestResult = r;
                                        _finalBestResult.setRecognizedWakeupPhrase(wakeupPhrases);
                                        _finalBestResult.setRecognizedWakeupType();
                                    }
                                }
                                results.clear();
                                handleFinalResult();
                            }
                        }
                    } else {
                        handleError(new VoconError(VoconError.Reason.NO_RESULT));
                    }
                }

                @Override
                public void onError(VoconError error) {
                    // ignore errors of a recognition which is no longer current
                    if (Recognition.this != _currentRecognition) {
                        return;
                    }

                    // A CANCELED caused by the stop(true) in handleFinalResult after a detected
                    // wake-up word is swallowed.
                    if (error.getReasonCode() == VoconError.Reason.CANCELED && _matchFoundAndCommunicated) {
                        // internally triggered when a valid WuW is already found
                        Logger.debug(this, "Internally triggered cancellation, since WuW is detected.");
                        return;
                    }

                    // A real error while running stops the session and passes the error on; once
                    // stopped, errors become NO_RESULT.
                    if (_started) {
                        _started = false;
                        disconnectAudioSource();
                        handleError(error);
                    } else {
                        handleError(new VoconError(VoconError.Reason.NO_RESULT));
                    }
                }

                // Three outcomes: a final result at or above the bar ends the session with that
                // result; below it, finished audio ends the session with NO_RESULT; otherwise the
                // session keeps listening.
                private void handleFinalResult() {
                    // Return the result with highest score
                    Logger.debug(this, "final final result: " + (_finalBestResult == null ? null : _finalBestResult.toJSON()));
                    if (_finalBestResult != null && _finalBestResult.getConfidence() >= _acceptConfidence) {
                        // stop(true) cancels the native run, which later fires onCanceled; the
                        // flag set below makes that callback a no-op.
                        stop(true);
                        disconnectAudioSource();
                        handleResult(_finalBestResult);
                        // this is to prevent the case when the onError() is called after onResult().
                        _matchFoundAndCommunicated = true;
                    } else if (_audioDone) {
                        // else stop the recording when audio is done
                        stop(true);
                        // Reached only after audio has ended with no acceptable result.
                        disconnectAudioSource();
                        handleError(new VoconError(VoconError.Reason.NO_RESULT));
                    } else {
                        // else do nothing in this case
                        Logger.debug(this, "Wake-up mode: low confidence, ignoring result.");
                        // Dropping the intermediate result keeps an earlier round's partial match
                        // from carrying into the next round.
                        _intermediateBestResult = null; // restart the result analysis
                    }
                }

                /*
                 * Garbage collected contexts should be terminated properly (by silence). If not, indicate invalid result.
                 */
                private boolean validateGCResult(VoconResult result, int silenceDurationMs) {
                    // Valid only when the last item of the first n-best choice is open speech
                    // "<...>" lasting more than 200 ms beyond the pause; items from 300 to 1700 ms
                    // give 1400 ms, valid for a 1000 ms pause (400) but not for 1300 ms (100).
                    boolean valid = false;

                    JSONArray nbest = result.getChoiceList();
                    // valid means more than 200ms of open speech beyond the silence duration
                    if (nbest != null && nbest.length() > 0) {
                        try {
                            JSONArray items = nbest.getJSONObject(0).getJSONArray("_items");
                            JSONObject lastItem = items.getJSONObject(items.length() - 1);
                            if (lastItem.getString("_orthography").equals("<...>")) {
                                int openSpeechDuration = lastItem.getInt("_endTimeMs") - lastItem.getInt("_beginTimeMs");
                                Logger.debug(this, "Open speech duration following wake-up word: " + openSpeechDuration + " ms.");
                                if (openSpeechDuration - silenceDurationMs > 200) {
                                    valid = true;
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON, including an empty items array, is logged and the
                            // result treated as invalid.
                            Logger.error(this, "Unable to compute wake-up result validity.", e);
                        }
                    }

                    return valid;
                }
            });

            // Connection can be established in calling thread.
            connectAudioSource(audioSource);
        }

        /**
         * Builds the wake-up contexts on the worker, starts native recognition over them and
         * forwards results, tagged with the reference timestamp, to innerResultListener on the
         * main side.
         */
        private void startWakeupModeInternal(final AudioSource<AudioChunk> audioSource, final Map<VoconParam, Integer> fxParams, final List<String> wakeupPhrases,
                final int pauseDurationMs, final boolean requestAudioChannel, final ResultListener innerResultListener) {
            final AudioType audioType = audioSource.getAudioType();
            final List<VoconContext> contexts = new ArrayList<VoconContext>(wakeupPhrases.size());

            // global WuW ctx parameters
            // default mode
            final Map<VoconParam, Integer> defaultCtxParams = new HashMap<VoconParam, Integer>();
            // Silence values for default-mode contexts.
            defaultCtxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 300);
            defaultCtxParams.put(ParamSpecs.Ctx.TSILENCE, 600);

            // seamless WuW ctx parameters
            final Map<VoconParam, Integer> seamlessCtxParams = new HashMap<VoconParam, Integer>();
            // Seamless silences are floored at 320/640 ms; above that the pause is used as is and
            // doubled, so 1000 gives 1000 and 2000. Pause 0 never uses this map, since then only
            // default contexts exist.
            if (pauseDurationMs <= 320) {
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 320);
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE, 640);
            } else {
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE_FX, pauseDurationMs);
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE, pauseDurationMs * 2);
            }

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    final long[] qualityArray = new long[1];

                    // Reset on the worker before the run starts, so the first pulled chunk sets
                    // it.
                    _refWakeupTimestamp = -1;

                    for (String wakeupPhrase : wakeupPhrases) {
                        for (int i = 0; i < (pauseDurationMs > 0 ? 2 : 1); i++) {
                            // create the Wakeup Contexts
                            String modeStr = "default"; // default mode (seamless silence mode is off)
                            int mode = 0;

                            Map<VoconParam, Integer> ctxVoconParams = defaultCtxParams;
                            if (i > 0) { // seamless mode (seamless silence mode is on)
                                modeStr = "seamless";
                                mode = 1;
                                ctxVoconParams = seamlessCtxParams;
                            }

                            // The id is the phrase's hash code joined with the mode name, and the
                            // mode number is 0 for default and 1 for seamless.
                            VoconContext wakeupContext = new VoconContext((wakeupPhrase.hashCode() + "#" + modeStr), wakeupPhrase, mode);
                            wakeupContext.setParams(ctxVoconParams);

                            // createWuwContext also writes a quality value into the array, which
                            // is not read here.
                            final NativeVocon.ContextError status = _nativeVocon.createWuwContext(wakeupContext, qualityArray);

                            // A FATAL status destroys the contexts already created and reports
                            // CANT_START.
                            if (NativeVocon.ContextError.FATAL == status) {
                                Logger.error(this, "Unable to create WuW context.");
                                for (VoconContext context : contexts) {
                                    _nativeVocon.destroyContext(context);
                                }
                                handleStartError();
                                return;
                            } else {
                                contexts.add(wakeupContext);
                            }
                        }
                    }

                    // start the recognition with wakeup contexts
                    final boolean success = _nativeVocon.startRecognizing(fxParams, contexts, audioType, requestAudioChannel, new NativeVocon.RecognitionListener() {

                        // number of results received so far
                        private int _currentResultCount = 0;

                        @Override
                        public void onStartAudioPull() {
                            logBufferedAudio("onStartAudioPull");
                        }

                        @Override
                        public void onStopAudioPull() {
                            logBufferedAudio("onStopAudioPull");
                        }

                        @Override
                        public void onSignalUpdate(int snr, int energy) {

                        }

                        @Override
                        public void onSignalWarning(int code) {

                        }

                        @Override
                        public void onCanceled() {

                            // Routed to the inner listener, which ignores the CANCELED that
                            // follows a detected wake-up word.
                            _mainThreadHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    innerResultListener.onError((new VoconError(VoconError.Reason.CANCELED)));
                                }
                            });
                        }

                        @Override
                        public void onStartOfSpeech() {
                            logBufferedAudio("onStartOfSpeech");
                        }

                        @Override
                        public void onEndOfSpeech() {
                            logBufferedAudio("onEndOfSpeech");
                        }

                        @Override
                        public boolean onHasAudioChunk() {
                            return _currentAudioChunk != null;
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int requiredChunkLen) {
                            AudioChunk chunk = null;
                            // If audio runs out or the session stops before any result arrived,
                            // stop(true) cancels the engine; the resulting CANCELED then reaches
                            // the inner listener after _started was cleared and ends the session
                            // with NO_RESULT.
                            if (poll()) {
                                chunk = getNextAudioChunk(requiredChunkLen);
                                // Set the wake-up timestamp from the first valid audio chunk
                                if (chunk != null && _refWakeupTimestamp == -1) {
                                    // Only the first non-null chunk sets the reference, since it
                                    // is -1 only until then.
                                    _refWakeupTimestamp = chunk.audioTimestamp;
                                }
                            } else if (this._currentResultCount == 0) {
                                stop(true);
                            }
                            return chunk;
                        }

                        @Override
                        public void onRecognitionResult(String jsonResult) {
                            logBufferedAudio("onRecognitionResult");
                            // Counted on the engine thread; onGetAudioChunk checks it to tell
                            // whether any result came in.
                            this._currentResultCount += 1;
                            // Each result carries the reference timestamp, from which handleResult
                            // measures wake-up latency.
                            final VoconResult result = new VoconResult(jsonResult, _refWakeupTimestamp);

                            _mainThreadHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    innerResultListener.onResult(result);
                                }
                            });
                        }
                    });

                    // Contexts are destroyed on both paths after the native start returns; only
                    // failure also reports CANT_START.
                    if (!success) {
                        Logger.error(this, "Unable to start recognizer.");
                        for (VoconContext context : contexts) {
                            _nativeVocon.destroyContext(context);
                        }
                        handleStartError();
                    } else {
                        for (VoconContext context : contexts) {
                            _nativeVocon.destroyContext(context);
                        }
                    }
                }
            });

        }

        /**
         * A forced stop drops both speech listeners, cancels the native run and clears _started,
         * so poll returns false at once; every stop sets _audioDone, which stops new audio from
         * being queued.
         */
        void stop(boolean force) {
            if (force) {
                _speechStartListener = null;
                _speechEndListener = null;
                _nativeVocon.cancelAsr();
                _started = false;
            }
            _audioDone = true;
        }

        /**
         * handleError reports CANCELED only if this session is still current, which clears
         * _currentRecognition.
         */
        void cancel() {
            // Stop
            this.stop(true);
            // Indicate termination
            handleError(new VoconError(VoconError.Reason.CANCELED));
        }

        private void handleNewAudio(AudioSource<AudioChunk> audioSource) {
            // Takes every chunk the source holds for this sink.
            _audioQueue.addAll(audioSource.getAllAudioChunksForSink(this));
            logBufferedAudio("handleNewAudio");
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> audioSource) {
            // Once audio is done, or this session is no longer current, new audio is ignored.
            if (this == _currentRecognition && !_audioDone) {
                this.handleNewAudio(audioSource);
            }
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> audioSource) {
            if (this == _currentRecognition) {
                // Dropped frames end the session with AUDIO_FRAMES_DROPPED; no stop is issued
                // here.
                this.handleError(new VoconError(VoconError.Reason.AUDIO_FRAMES_DROPPED));
            }
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> audioSource) {
            if (this == _currentRecognition) {
                // A closed source ends the audio gracefully: buffered chunks are still drained.
                this.stop(false);
            }
        }

        /**
         * Posted so the CANT_START error reaches the listener from the main side.
         */
        private void handleStartError() {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Recognition.this.stop(true);
                    Recognition.this.handleError(new VoconError(VoconError.Reason.CANT_START));
                }
            });
        }

        /**
         * The session is cleared before the listener runs, so a new recognition started inside the
         * callback remains current afterwards.
         */
        private void handleResult(VoconResult result) {
            if (_currentRecognition == this) {
                // only log when wake-up occurred
                if (result.getWakeupType() != 0) {
                    // Latency is SystemClock.uptimeMillis minus the result's wake-up end
                    // timestamp, logged only when a wake-up type is set.
                    long wakeupLatency = SystemClock.uptimeMillis() - result.getWakeupEndTimestamp();
                    Logger.verbose(this, "[LATCHK] Engine combo wake-up latency: " + wakeupLatency + " ms.");
                }
                _currentRecognition = null;
                if (_resultListener != null) {
                    _resultListener.onResult(result);
                    _resultListener = null;
                }
            }
        }

        /**
         * Same one-shot pattern as handleResult: only the current session reports, and only once.
         */
        private void handleError(VoconError error) {
            if (_currentRecognition == this) {
                _currentRecognition = null;
                if (_resultListener != null) {
                    _resultListener.onError(error);
                    _resultListener = null;
                }
            }
        }

        /**
         * Waits in 10 ms sleeps while the session runs, audio continues and nothing is buffered;
         * returns false when stopped, or when audio is done and nothing is left.
         */
        private boolean poll() {
            while (_started && !_audioDone && _currentAudioChunk == null && _audioQueue.isEmpty()) {
                ThreadUtils.sleep(10);
            }
            return _started && (_currentAudioChunk != null || _audioQueue.size() > 0);
        }

        /**
         * Slices chunks to the length the engine asks for: a 480-sample chunk read in 160-sample
         * requests yields 160 at offsets 0 and 160, then the remainder branch returns the last 160
         * and clears the chunk.
         */
        private AudioChunk getNextAudioChunk(int requiredChunkLen) {
            AudioChunk chunk;
            if (_currentAudioChunk != null) {
                // Strictly less: a slice that would end exactly at the chunk's end goes to the
                // remainder branch, which also clears the chunk.
                if (_currentAudioChunkOffset + requiredChunkLen < _currentAudioChunk.audioShorts.length) {
                    short[] frames = new short[requiredChunkLen];
                    System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, frames, 0, frames.length);
                    _currentAudioChunkOffset += frames.length;
                    return new AudioChunk(_currentAudioChunk.audioType, frames);
                } else if (_currentAudioChunkOffset < _currentAudioChunk.audioShorts.length) {
                    short[] frames = new short[_currentAudioChunk.audioShorts.length - _currentAudioChunkOffset];
                    System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, frames, 0, frames.length);
                    chunk = new AudioChunk(_currentAudioChunk.audioType, frames);
                    _currentAudioChunk = null;
                    _currentAudioChunkOffset = 0;
                    return chunk;
                }
            }

            // Reached when no chunk is in progress or it has no samples left; the next queued
            // chunk is taken and sliced by the recursive call.
            _currentAudioChunkOffset = 0;
            // peek then remove, so an empty queue gives null without throwing.
            _currentAudioChunk = _audioQueue.peek();
            if (_currentAudioChunk != null) {
                _audioQueue.remove();
                chunk = getNextAudioChunk(requiredChunkLen);
            } else {
                chunk = null;
            }
            return chunk;
        }

        /**
         * Debug builds only: sums the durations of queued chunks.
         */
        private void logBufferedAudio(String tag) {
            if (Build.DEBUG) {
                int duration = 0;
                for (AudioChunk c : _audioQueue) {
                    duration += c.audioDuration;
                }
                Logger.verbose(this, "Buffered audio [" + tag + "] : " + duration + " ms.");
            }
        }

    }

    /*
     * Helper method to get the highest-priority domain available for the given language
     */
    private String getDomain(String language) {
        // Domains in rising priority; the result is the highest-priority domain among clc files
        // for the language, and "vadvde" when none match or listing fails.
        String[] PRIORITIES = { "vadvde", "cfg1", "cfg3", "mpthree", "mpthreevad", "mpthreevadml" };
        int domainIndex = 0;
        ArrayList<NativeClcInfo> nativeClcs = new ArrayList<NativeClcInfo>();
        boolean success = _nativeVocon.listAvailableClcs(nativeClcs);
        if (success) {
            for (NativeClcInfo clc : nativeClcs) {
                if (language.equals(clc.language)) {
                    int availableDomainIndex = 0;
                    // A domain not in the list leaves the index at 0 and changes nothing.
                    for (int i = 0; i < PRIORITIES.length; i++) {
                        if (PRIORITIES[i].equals(clc.domain)) {
                            availableDomainIndex = i;
                        }
                    }
                    // Clc files with cfg1 and mpthree give indices 1 and 3, so "mpthree" is
                    // returned.
                    if (availableDomainIndex > domainIndex) {
                        domainIndex = availableDomainIndex;
                    }
                }
            }
        }
        return PRIORITIES[domainIndex];
    }

    /*
     * Helper method to get the size of the largest acmod for a given language.
     */
    private int getSize(String language) {
        // Largest model size in KB for the language, or 0 when none is listed; this value then
        // builds the acmod file regex.
        int bestSize = 0;
        List<VoconModelInfo> models = getAvailableModels();
        for (VoconModelInfo model : models) {
            if (language.equals(model.language.name)) {
                // choose language with model with max size
                if (model.sizeKb > bestSize) {
                    bestSize = model.sizeKb;
                }
            }
        }
        return bestSize;
    }

    /**
     * cancel normally clears _currentRecognition through handleError.
     */
    private void terminateCurrentRecognition() {
        if (_currentRecognition != null) {
            Recognition r = _currentRecognition;
            _currentRecognition.cancel();
            // If the listener's onError started a new recognition, the field now points at it and
            // is left alone.
            if (r == _currentRecognition) {
                _currentRecognition = null;
            }
        }
    }

    @Override
    public void saveAcousticModelAdaptation(final String fileName, final FileSaveListener saveListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Rebuild and recognition are cancelled first, so the save sees no running engine work.
        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The boolean outcome becomes SUCCESS or FAILURE in a FileOperationResult with the
                // file name; a null listener is allowed.
                final boolean result = _nativeVocon.saveAcModAdaptData(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (saveListener != null) {
                            saveListener.onFileSaved(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadAcousticModelAdaptation(final String fileName, final FileLoadListener loadListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Same preparation as the acoustic-model save.
        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Loading adaptation data runs on the worker; its outcome is reported like the
                // save.
                final boolean result = _nativeVocon.loadAcModAdaptData(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (loadListener != null) {
                            loadListener.onFileLoaded(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void saveFxAdaptation(final String fileName, final FileSaveListener saveListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Cancels rebuild and recognition before the save is posted.
        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Outcome reported as a FileOperationResult; the listener may be null.
                final boolean result = _nativeVocon.saveFxAdaptData(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (saveListener != null) {
                            saveListener.onFileSaved(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadFxAdaptation(final String fileName, final FileLoadListener loadListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Cancels rebuild and recognition before the load is posted.
        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loaded adaptation data stays in the engine; only success or failure is
                // reported.
                final boolean result = _nativeVocon.loadFxAdaptData(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (loadListener != null) {
                            loadListener.onFileLoaded(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void saveSpeakerProfile(final String fileName, final FileSaveListener saveListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Cancels rebuild and recognition before the profile is written.
        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The profile is written to the given file on the worker and reported as SUCCESS
                // or FAILURE.
                final boolean result = _nativeVocon.saveSpeakerProfile(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (saveListener != null) {
                            saveListener.onFileSaved(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadSpeakerProfile(final String fileName, final FileLoadListener loadListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Cancels rebuild and recognition before the profile is read.
        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The profile is loaded on the worker; a null listener just skips the report.
                final boolean result = _nativeVocon.loadSpeakerProfile(fileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileOperationResult.OperationResult operationResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (loadListener != null) {
                            loadListener.onFileLoaded(VoconRecognizerBase.this, new FileOperationResult(fileName, operationResult));
                        }
                    }
                });
            }
        });
    }
}
