/*
 * Runs one speech recognition at a time, feeding the same audio to an on-device Vocon recognizer
 * directly and to a cloud recognizer through a Speex encoder, then merging both outcomes into one
 * result or error for the caller's listener. Each start call cancels any running recognition,
 * creates a fresh HybridRecognition record and makes it _currentRecognition. Every callback
 * compares its record with that field, so a replaced recognition can no longer report. Whichever
 * side finishes last triggers reporting: result objects are built on a worker thread, and
 * onPostRun checks the record again before calling the listener. With no Vocon contexts, Vocon
 * only detects end of speech and the cloud alone supplies results.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.DuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is the lightweight hybrid Vocon-Cloud recognizer implementation.
 */
final class VoconHybridRecognizerImpl extends HybridRecognizer {

    /**
     * Per-recognition state shared by the Vocon and cloud callbacks of one start call; callbacks
     * hold their own instance, so comparing it with _currentRecognition tells whether they still
     * belong to the running recognition.
     */
    private static final class HybridRecognition {
        /**
         * Vocon error kept while the cloud side is still pending, so the cloud error path can put
         * both errors into one HybridRecognitionError.
         */
        private VoconError _voconError;

        /**
         * Vocon result with the highest confidence in the raw-result flow; it goes into
         * CompositeRecognitionResult together with the cloud results.
         */
        private LocalRecognitionResult _voconRawResult;

        /**
         * Non-null while cloud callbacks are still accepted; it is set to null once the cloud has
         * reported finally, has failed, or is no longer awaited. The callbacks test it to decide
         * which side reports.
         */
        private CloudRecognizer _cloudRecognizer;

        /**
         * Cloud results collect here across partial and final deliveries, and each report passes
         * the whole list so far; only the raw-result flow creates the list, so it stays null in
         * the interpreted flow.
         */
        private List<CloudRecognitionResult> _cloudRecognitionRawResults; // can be null

        /**
         * Cloud error from the raw-result flow; it is passed into CompositeRecognitionResult
         * instead of being reported as a separate error.
         */
        private CloudRecognitionError _cloudError;

        /**
         * Vocon result after the local interpreter ran in the interpreted flow; null until then
         * and cleared by cancel.
         */
        private InterpretedRecognition _voconResult;

        /**
         * Cloud result after the cloud interpreter ran in the interpreted flow; null until the
         * cloud side delivers and cleared by cancel.
         */
        private InterpretedRecognition _cloudRecognitionResult;

        /**
         * Slot names returned by the cloud interpreter, passed into the built result; only the
         * interpreted flow sets it, so it stays null in the raw-result flow.
         */
        private List<String> _slotsToUpdate;

        /**
         * True when the scenario has no Vocon contexts; Vocon then only end-points the audio, and
         * cloud callbacks may report even while it is still listening.
         */
        private boolean _localFxOnly;

        /**
         * True while Vocon output is still expected; Vocon callbacks arriving while it is false
         * are logged and ignored, and cloud callbacks report only after it turns false unless
         * _localFxOnly is set.
         */
        private boolean _voconRecognizerActive;

        /**
         * Last task posted to build the result for this recognition; it is replaced on every
         * report.
         */
        private AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>> _reportingTask;
    }

    /** The vocon recognizer to use. */
    private final VoconRecognizer _voconRecognizer;

    /** The cloud services config and connection manager */
    private final CloudServices _cloudServices;

    /** Runs result building on a worker thread */
    private final AsyncTaskHandler _workerThreadHandler;

    /**
     * Current hybrid recognition, or null if none is being performed
     */
    private HybridRecognition _currentRecognition;

    /*
     * Audio sources
     */
    private DuplicatorPipe<AudioChunk> _duplicator;

    /**
     * Duplicator output consumed by Vocon, so Vocon gets the unencoded chunks.
     */
    private AudioSource<AudioChunk> _localAudioSource;

    /**
     * Encoder fed by the duplicator; its output is the cloud's audio source.
     */
    private SpeexEncoderPipe _speexEncoderPipe;

    /**
     * Encoded audio consumed by the cloud recognizer.
     */
    private AudioSource<AudioChunk> _remoteAudioSource; // for cloud

    /**
     * Constructs a new hybrid recognizer using the given vocon recognizer and cloud services.
     * @param voconRecognizer The vocon recognizer.
     * @param cloudServices The cloud services.
     */
    public VoconHybridRecognizerImpl(VoconRecognizer voconRecognizer, CloudServices cloudServices) {
        // Both collaborators are required; Checker rejects a null argument before any field is
        // assigned.
        Checker.checkArgForNull("voconRecognizer", voconRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        _voconRecognizer = voconRecognizer;
        _cloudServices = cloudServices;
        // All result-building tasks of this recognizer are posted to this one handler.
        _workerThreadHandler = new AsyncTaskHandler();
    }

    /**
     * Ends the recognition and calls listener.onError, but only when recog is still current, as on
     * the result path; an error from a replaced or cancelled recognition is dropped. Clearing the
     * field before the callback lets the listener start a new recognition from inside onError.
     */
    private void reportError(final HybridRecognition recog, final HybridRecognitionError error, final Listener listener) {
        // Only the current recognition reports, as on the result path; a stale one is dropped.
        if (recog == _currentRecognition) {
            /* Reset the current recognition to indicate that recognition has ended and a new one can be started
             * from the callback. */
            _currentRecognition = null;
            listener.onError(error);
        }
    }

    /**
     * Report a result with given raw results from vocon/cloud.
     * The result is built on the worker thread.
     * @param recog currentRecognition
     * @param voconRawResult vocon result
     * @param cloudRawResult cloud result
     * @param cloudError cloud error
     * @param isFinal is the final cloud result
     * @param listener listener
     */
    private void reportResult(final HybridRecognition recog, final LocalRecognitionResult voconRawResult,
            final List<CloudRecognitionResult> cloudRawResult, final CloudRecognitionError cloudError,
            final boolean isFinal, final Listener listener) {
        // Nothing is built for a recognition that is no longer current, so late callbacks of a
        // cancelled one produce no task.
        if (recog == _currentRecognition) {
            // The task is kept on the record, and the handler runs run() first and then
            // onPostRun() with its return value.
            recog._reportingTask = new AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>>() {

                @Override
                public Pair<HybridRecognitionResult, HybridRecognitionError> run() {
                    // Building the composite result may throw InterpretException; the build
                    // happens in run(), away from the recognizer callbacks.
                    try {

                        return new Pair<HybridRecognitionResult, HybridRecognitionError>(new CompositeRecognitionResult(
                                voconRawResult, cloudRawResult, cloudError, recog._slotsToUpdate), null);
                    } catch (InterpretException e) {
                        // One build covers both sides, so the same exception is recorded as both
                        // the cloud and the Vocon cause.
                        HybridRecognitionError error = new HybridRecognitionError();
                        error.setCloudError(e);
                        error.setVoconError(e);
                        return new Pair<HybridRecognitionResult, HybridRecognitionError>(null, error);
                    }
                }

                @Override
                public void onPostRun(Pair<HybridRecognitionResult, HybridRecognitionError> result) {

                    // Re-check the _currentRecognition variable in case it changed while processing.
                    if (recog == _currentRecognition) {
                        // A partial cloud result keeps the recognition current so later results
                        // still report; a final result or a build failure ends it. Example: the
                        // cloud sends a partial and then a final result, and both reach the
                        // listener, but only the second clears _currentRecognition.
                        if (isFinal || result.first == null)
                            _currentRecognition = null; // Set to null to allow a new recognition in callback
                        if (result.first != null)
                            listener.onResult(result.first);
                        else
                            listener.onError(result.second);
                    }
                }
            };

            // The identity check above passed, so this posts the task just stored on recog.
            _workerThreadHandler.post(_currentRecognition._reportingTask);
        }

    }

    /**
     * Report a result with given interpreted results.
     * The result is built on the worker thread.
     * @param recog currentRecognition
     * @param voconResult interpreted vocon result
     * @param cloudResult interpreted cloud result
     * @param hybridCombiner combiner for both results
     * @param listener listener
     */
    private void reportResult(final HybridRecognition recog, final InterpretedRecognition voconResult,
            final InterpretedRecognition cloudResult, final InterpretedRecognitionCombiner hybridCombiner,
            final Listener listener) {

        // Same guard as the raw-result version: a stale recognition posts nothing.
        if (recog == _currentRecognition) {
            // The task builds a HybridRecognitionResult from the two interpreted results with the
            // caller's combiner.
            recog._reportingTask = new AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>>() {

                @Override
                public Pair<HybridRecognitionResult, HybridRecognitionError> run() {
                    try {
                        return new Pair<HybridRecognitionResult, HybridRecognitionError>(new HybridRecognitionResult(
                                voconResult, cloudResult, hybridCombiner, recog._slotsToUpdate), null);
                    } catch (InterpretException e) {
                        // The failure is recorded on both sides because the combined build covers
                        // both.
                        HybridRecognitionError error = new HybridRecognitionError();
                        error.setCloudError(e);
                        error.setVoconError(e);
                        return new Pair<HybridRecognitionResult, HybridRecognitionError>(null, error);
                    }
                }

                @Override
                public void onPostRun(Pair<HybridRecognitionResult, HybridRecognitionError> result) {
                    // Re-check the _currentRecognition variable in case it changed while processing.
                    if (recog == _currentRecognition) {
                        // The interpreted flow reports exactly once, so any outcome ends the
                        // recognition before the listener runs, which leaves it free to start
                        // another.
                        _currentRecognition = null; // Set to null to allow a new recognition in callback
                        if (result.first != null)
                            listener.onResult(result.first);
                        else
                            listener.onError(result.second);

                    }
                }
            };

            _workerThreadHandler.post(_currentRecognition._reportingTask);
        }

    }

    /**
     * This overload takes no interpreter; it always logs and throws UnsupportedOperationException,
     * so callers must use one that supplies interpreters.
     */
    @Override
    public void startRecognition(final AudioSource<AudioChunk> audioSource, final Scenario scenario,
            final Listener listener) {
        // We sugget developer using the startRecognition with local fx rec specs.
        String errorMsg = "Method is not supported. See other startRecognition() methods.";
        Logger.error(this, errorMsg);
        throw new UnsupportedOperationException(errorMsg);
    }

    /**
     * Raw-result flow: Vocon recognizes once per context, and the result with the highest
     * confidence wins. The local arbitration interpreter turns that result into parameters for the
     * cloud, and the cloud results are merged with it in a CompositeRecognitionResult. Partial
     * cloud results can reach the listener several times before the final one.
     */
    @Override
    public void startRecognition(final AudioSource<AudioChunk> audioSource, final Scenario scenario,
            final RecognitionInterpreter<LocalRecognitionResult> localArbitrationInterpreter,
            final Listener listener) {

        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("scenario", scenario);
        Checker.checkArgForNull("localArbitrationInterpreter", localArbitrationInterpreter);
        Checker.checkArgForNull("listener", listener);

        // obtain recognition parameters from scenario
        final RecogSpec cloudRecogSpec = scenario.getCloudRecogSpec();
        final List<VoconContext> voconContexts = scenario.getVoconContexts();

        Checker.checkArgsForNull("Cloud recognition spec and Vocon contexts", cloudRecogSpec, voconContexts);

        // Cancelling first clears _currentRecognition and tears down the old audio chain, so
        // callbacks of the previous recognition fail their identity checks.
        this.cancel();

        final HybridRecognition recog = new HybridRecognition();
        // Created before the cloud starts because its onResult appends to the list without a null
        // check.
        recog._cloudRecognitionRawResults = new ArrayList<CloudRecognitionResult>();
        recog._localFxOnly = voconContexts == null || voconContexts.isEmpty();
        // Made current before any start call, since every callback and report compares against
        // this field.
        _currentRecognition = recog;

        // Must come before both start calls because they read _remoteAudioSource and
        // _localAudioSource, which this assigns.
        setupAudioChain(audioSource);

        // send cloud recognition request
        if (cloudRecogSpec != null) {
            // A new CloudRecognizer per recognition, so clearing the reference on the record
            // detaches this recognition's cloud callbacks.
            recog._cloudRecognizer = new CloudRecognizer(_cloudServices);
            recog._cloudRecognizer.startRecognition(cloudRecogSpec, _remoteAudioSource,
                    new CloudRecognizer.Listener() {

                        @Override
                        public void onResult(final CloudRecognitionResult result) {
                            Logger.debug(VoconHybridRecognizerImpl.this, "Cloud result received");
                            // A null recognizer means the cloud already finished or Vocon stopped
                            // waiting for it, so a late delivery is only logged.
                            if (recog._cloudRecognizer == null)
                                Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud result");
                            else {
                                // got cloud result first
                                recog._cloudRecognitionRawResults.add(result);

                                // Only a final result ends the cloud side; after a partial the
                                // recognizer stays set so later results are still accepted.
                                if (result.isFinal()) {
                                    // we're done with Cloud recognition
                                    recog._cloudRecognizer = null;
                                }

                                // While Vocon is still recognizing, the result only waits in the
                                // list, and Vocon's onResult later reports with everything
                                // gathered. Otherwise each delivery reports the whole list, with
                                // isFinal taken from this result.
                                if (!recog._voconRecognizerActive || recog._localFxOnly) {
                                    // got Vocon result first
                                    cleanupAudioChain();
                                    // whenever a cloud result is ready, merge it with the local result and send it
                                    // out; isFinal follows result.isFinal()
                                    reportResult(recog, recog._voconRawResult, recog._cloudRecognitionRawResults,
                                            recog._cloudError, result.isFinal(), listener);
                                }
                            }
                        }

                        @Override
                        public void onError(final CloudRecognitionError error) {
                            Logger.debug(VoconHybridRecognizerImpl.this, "Cloud error received");
                            if (recog._cloudRecognizer == null)
                                Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud error");
                            else {
                                // got cloud error first
                                recog._cloudError = error;

                                // Any cloud error ends the cloud side, so later cloud callbacks
                                // are ignored.
                                recog._cloudRecognizer = null;

                                // While Vocon is still active the error only waits on the record;
                                // Vocon's onResult later passes it in with its own result.
                                if (!recog._voconRecognizerActive || recog._localFxOnly) {
                                    // got Vocon result first
                                    cleanupAudioChain();
                                    // If a Vocon result exists, the cloud error travels inside a
                                    // final composite result; if not, the listener gets an error
                                    // carrying both sides' errors, and the Vocon one may be null.
                                    if (recog._voconRawResult != null)
                                        reportResult(recog, recog._voconRawResult, recog._cloudRecognitionRawResults,
                                                recog._cloudError, true, listener);

                                    else {
                                        HybridRecognitionError hybridError = new HybridRecognitionError();
                                        hybridError.setVoconError(recog._voconError);
                                        hybridError.setCloudError(error);
                                        reportError(recog, hybridError, listener);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onTransactionIdGenerated(final String transactionId) {
                            // do nothing, because the hybrid recognizer doesn't currently expose the Cloud
                            // transaction ID
                        }
                    });
        }

        // Vocon starts only if recog is still current, because a report from the cloud callbacks
        // clears _currentRecognition.
        if (recog == _currentRecognition) {
            if (recog._localFxOnly) {
                // start speech detection only
                Logger.warn(this, "VoCon is only used for end-pointing in this recognition.");
                // Set before starting so the first end-of-speech is accepted; the guard in
                // onEndOfSpeech then ignores any repeat.
                recog._voconRecognizerActive = true;
                _voconRecognizer.startSpeechDetection(_localAudioSource, new SpeechDetectionListener() {

                    @Override
                    public void onStartOfSpeech() {
                        listener.onStartOfSpeech();
                    }

                    @Override
                    public void onEndOfSpeech() {
                        if (!recog._voconRecognizerActive) {
                            Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon end-of-speech");
                            return;
                        }

                        // Cleared before prompting the cloud so its callbacks report straight away
                        // instead of waiting on Vocon.
                        recog._voconRecognizerActive = false;
                        _voconRecognizer.stopListening();
                        cleanupAudioChain();
                        listener.onEndOfSpeech();

                        if (recog._cloudRecognizer != null) {
                            // In end-pointing mode, end of speech is what calls processResult on
                            // the cloud side; stopRecognition does the same when the caller stops
                            // first.
                            recog._cloudRecognizer.processResult();
                        }
                    }

                });
            } else {
                // start speech recognition as both Vocon and Cloud's recognizers are configed.
                // initialize to keep track of all results; we are only concerned with confidence scoring of
                // results.
                final int totalResultCount = voconContexts.size();
                // One VoconResult is expected per context, and they collect here until
                // totalResultCount have arrived; for example, with three contexts the third
                // onResult picks the winner.
                final List<VoconResult> results = new ArrayList<VoconResult>();

                recog._voconRecognizerActive = true;
                _voconRecognizer.startRecognition(_localAudioSource, voconContexts, new SpeechDetectionListener() {

                    @Override
                    public void onStartOfSpeech() {
                        listener.onStartOfSpeech();
                    }

                    @Override
                    public void onEndOfSpeech() {
                        // In full recognition, end of speech only stops audio; the active flag
                        // stays set because results still arrive through the result listener.
                        _voconRecognizer.stopListening();
                        cleanupAudioChain();
                        listener.onEndOfSpeech();
                    }

                }, null, new VoconRecognizer.ResultListener() {

                    @Override
                    public void onResult(final VoconResult result) {
                        Logger.debug(VoconHybridRecognizerImpl.this, "Vocon result received");
                        // Results after Vocon finished or failed are ignored, so the winner is
                        // picked only once.
                        if (!recog._voconRecognizerActive) {
                            Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon result");
                            return;
                        }

                        results.add(result);

                        // The first result seeds the search and each remaining one is compared
                        // with the current best.
                        if (results.size() >= totalResultCount) {
                            // All vocon recognitions are done. Get the max result.
                            VoconResult bestResult = results.remove(0);
                            VoconResult currentResult;
                            int lastBestConfidence;
                            int currentConfidence;

                            for (Iterator<VoconResult> iter = results.iterator(); iter.hasNext();) {
                                currentResult = iter.next();

                                lastBestConfidence = bestResult.getConfidence();
                                currentConfidence = currentResult.getConfidence();
                                Logger.debug(this, "Current confidence: " + currentConfidence + " ,last best confidence: " + lastBestConfidence);

                                // Using >= lets a later result win a tie: with confidences 40, 65,
                                // 65 the best moves to the second result and then to the third.
                                if (currentConfidence >= lastBestConfidence) {
                                    bestResult = currentResult;
                                }
                            }

                            recog._voconRawResult = bestResult;
                            // interpret local result for cloud and obtain transaction data
                            if (recog._cloudRecognizer != null) {
                                // processForCloud fills params, which are sent before
                                // processResult. If it returns false, the cloud reference is
                                // dropped, later cloud callbacks are ignored, and Vocon reports at
                                // once with whatever cloud results have arrived.
                                List<DataParam> params = new ArrayList<DataParam>(3);
                                boolean waitForUserOption = localArbitrationInterpreter.processForCloud(bestResult, params);

                                for (DataParam param : params) {
                                    recog._cloudRecognizer.sendParam(param);
                                }

                                recog._cloudRecognizer.processResult();
                                if (!waitForUserOption)
                                    recog._cloudRecognizer = null;
                            }
                            // Cleared before the check below so a cloud result arriving later
                            // reports directly.
                            recog._voconRecognizerActive = false;

                            // When the cloud is still awaited, its onResult or onError reports
                            // later, using _voconRawResult set above.
                            if (recog._cloudRecognizer == null) {
                                cleanupAudioChain();

                                reportResult(recog, recog._voconRawResult, recog._cloudRecognitionRawResults,
                                        recog._cloudError, true, listener);
                            }
                        }
                    }

                    @Override
                    public void onError(final VoconError error) {
                        Logger.debug(VoconHybridRecognizerImpl.this, "Vocon error received");
                        // Delegates to the two-argument form with no interpretation exception.
                        onError(error, null);
                    }

                    private void onError(final VoconError error, InterpretException e) {
                        if (!recog._voconRecognizerActive) {
                            Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon error");
                            return;
                        }

                        // Cleared first so later Vocon callbacks are ignored and the cloud
                        // callbacks are allowed to report.
                        recog._voconRecognizerActive = false;
                        cleanupAudioChain();
                        // With no cloud side pending, the Vocon error is reported at once;
                        // otherwise it is stored and the cloud is prompted, so its callback
                        // reports and can add this error if the cloud also fails.
                        if (recog._cloudRecognizer == null) {
                            // got Vocon error first
                            HybridRecognitionError hybridError = new HybridRecognitionError();
                            hybridError.setVoconError(error);
                            hybridError.setVoconError(e);
                            reportError(recog, hybridError, listener);
                        } else {
                            recog._voconError = error;

                            // end Cloud recognition
                            recog._cloudRecognizer.processResult();
                        }
                    }

                });
            }
        }

    }

    /**
     * Interpreted flow: each side's raw result goes through its own interpreter, only the first
     * cloud result is used, and the caller's combiner merges both interpreted results into one
     * HybridRecognitionResult. Setup order and cancellation follow the raw-result overload; this
     * flow needs no raw-results list.
     */
    @Override
    public void startRecognition(final AudioSource<AudioChunk> audioSource, final Scenario scenario,
            final RecognitionInterpreter<LocalRecognitionResult> localInterpreter,
            final RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter,
            final InterpretedRecognitionCombiner hybridCombiner, final Listener listener) {

        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("scenario", scenario);
        Checker.checkArgForNull("localInterpreter", localInterpreter);
        Checker.checkArgForNull("cloudInterpreter", cloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", hybridCombiner);
        Checker.checkArgForNull("listener", listener);

        // obtain recognition parameters from scenario
        final RecogSpec cloudRecogSpec = scenario.getCloudRecogSpec();
        final List<VoconContext> voconContexts = scenario.getVoconContexts();

        Checker.checkArgsForNull("Cloud recognition spec and Vocon contexts", cloudRecogSpec, voconContexts);

        // Ends any running recognition so its callbacks fail their identity checks.
        this.cancel();

        final HybridRecognition recog = new HybridRecognition();
        // No Vocon contexts means Vocon only end-points and the cloud result stands alone.
        recog._localFxOnly = voconContexts == null || voconContexts.isEmpty();
        _currentRecognition = recog;

        setupAudioChain(audioSource);

        // send cloud recognition request
        if (cloudRecogSpec != null) {
            recog._cloudRecognizer = new CloudRecognizer(_cloudServices);
            recog._cloudRecognizer.startRecognition(cloudRecogSpec, _remoteAudioSource,
                    new CloudRecognizer.Listener() {

                        @Override
                        public void onResult(CloudRecognitionResult result) {
                            Logger.debug(VoconHybridRecognizerImpl.this, "Cloud result received");
                            if (recog._cloudRecognizer == null)
                                Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud result");
                            else {
                                // got cloud result first
                                try {
                                    // An interpretation failure is sent to the private onError
                                    // below with a null cloud error, so it ends the cloud side
                                    // like a cloud error.
                                    recog._cloudRecognitionResult = cloudInterpreter.getInterpretedResult(result);
                                    recog._slotsToUpdate = cloudInterpreter.getUpdateRequiredList(result);
                                } catch (InterpretException e) {
                                    onError(null, e);
                                    return;
                                }

                                // Unlike the raw-result flow, any cloud result ends the cloud
                                // side, so later deliveries are logged and ignored.
                                recog._cloudRecognizer = null;
                                // While Vocon is active the interpreted cloud result waits on the
                                // record; Vocon's onResult then reports both.
                                if (!recog._voconRecognizerActive || recog._localFxOnly) {
                                    // got Vocon result first
                                    cleanupAudioChain();
                                    reportResult(recog, recog._voconResult, recog._cloudRecognitionResult,
                                            hybridCombiner, listener);
                                }
                            }
                        }

                        @Override
                        public void onError(CloudRecognitionError error) {
                            Logger.debug(VoconHybridRecognizerImpl.this, "Cloud error received");
                            onError(error, null);
                        }

                        // Shared by cloud errors and cloud interpretation failures; exactly one of
                        // the two arguments is non-null.
                        private void onError(CloudRecognitionError cloudError, InterpretException exception) {
                            if (recog._cloudRecognizer == null)
                                Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud error");
                            else {
                                // got cloud error first
                                recog._cloudRecognizer = null;

                                if (!recog._voconRecognizerActive || recog._localFxOnly) {
                                    // got Vocon result first
                                    cleanupAudioChain();

                                    // With an interpreted Vocon result the recognition still
                                    // succeeds: the combiner gets a null cloud result and the
                                    // cloud failure is not passed on.
                                    if (recog._voconResult != null)
                                        reportResult(recog, recog._voconResult, null, hybridCombiner, listener);
                                    else {
                                        HybridRecognitionError error = new HybridRecognitionError();
                                        error.setVoconError(recog._voconError);
                                        error.setCloudError(cloudError);
                                        error.setCloudError(exception);
                                        reportError(recog, error, listener);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onTransactionIdGenerated(String transactionId) {
                            // do nothing, because the hybrid recognizer doesn't currently expose the Cloud
                            // transaction ID
                        }
                    });
        }

        if (recog == _currentRecognition) {
            // Same end-pointing setup as the raw-result flow.
            if (recog._localFxOnly) {
                // start speech detection only
                Logger.warn(this, "VoCon is only used for end-pointing in this recognition.");
                recog._voconRecognizerActive = true;
                _voconRecognizer.startSpeechDetection(_localAudioSource, new SpeechDetectionListener() {

                    @Override
                    public void onStartOfSpeech() {
                        listener.onStartOfSpeech();
                    }

                    @Override
                    public void onEndOfSpeech() {
                        // Ignores a repeated end-of-speech once the flag has been cleared.
                        if (!recog._voconRecognizerActive) {
                            Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon end-of-speech");
                            return;
                        }

                        // Cleared before prompting the cloud so its callback reports immediately.
                        recog._voconRecognizerActive = false;
                        _voconRecognizer.stopListening();
                        cleanupAudioChain();
                        listener.onEndOfSpeech();

                        if (recog._cloudRecognizer != null) {
                            recog._cloudRecognizer.processResult();
                        }
                    }

                });
            } else {
                // start speech recognition
                recog._voconRecognizerActive = true;

                // Vocon delivers through the result listener below; the first result is
                // interpreted and reported without waiting for the other contexts.
                _voconRecognizer.startRecognition(_localAudioSource, voconContexts, new SpeechDetectionListener() {

                    @Override
                    public void onStartOfSpeech() {
                        listener.onStartOfSpeech();
                    }

                    @Override
                    public void onEndOfSpeech() {
                        // Only stops audio; the active flag stays set until the result or error
                        // arrives.
                        _voconRecognizer.stopListening();
                        cleanupAudioChain();
                        listener.onEndOfSpeech();
                    }

                }, null, new VoconRecognizer.ResultListener() {

                    @Override
                    public void onResult(VoconResult result) {
                        Logger.debug(VoconHybridRecognizerImpl.this, "Vocon result received");
                        // Ignored once Vocon has reported or failed, so only one Vocon result is
                        // interpreted.
                        if (!recog._voconRecognizerActive) {
                            Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon result");
                            return;
                        }

                        try {
                            // A local interpretation failure takes the Vocon error path with a
                            // null VoconError.
                            recog._voconResult = localInterpreter.getInterpretedResult(result);
                        } catch (InterpretException e) {
                            onError(null, e);
                            return;
                        }

                        // interpret local result for cloud and obtain transaction data
                        if (recog._cloudRecognizer != null) {
                            List<DataParam> params = new ArrayList<DataParam>(3);
                            // processForCloud receives the raw VoconResult, not the interpreted
                            // one; its false return stops waiting for the cloud.
                            boolean waitForUserOption = localInterpreter.processForCloud(result, params);

                            for (DataParam param : params) {
                                recog._cloudRecognizer.sendParam(param);
                            }

                            recog._cloudRecognizer.processResult();
                            if (!waitForUserOption)
                                recog._cloudRecognizer = null;
                        }
                        // Cleared before the check so a cloud result arriving later reports
                        // directly.
                        recog._voconRecognizerActive = false;
                        if (recog._cloudRecognizer == null) {
                            cleanupAudioChain();
                            // _cloudRecognitionResult already holds the interpreted cloud result
                            // if the cloud answered first, and is null otherwise.
                            reportResult(recog, recog._voconResult, recog._cloudRecognitionResult, hybridCombiner,
                                    listener);
                        }
                    }

                    @Override
                    public void onError(VoconError error) {
                        Logger.debug(VoconHybridRecognizerImpl.this, "Vocon error received");
                        onError(error, null);
                    }

                    // Shared by Vocon errors and local interpretation failures; exactly one
                    // argument is non-null.
                    private void onError(VoconError error, InterpretException e) {
                        if (!recog._voconRecognizerActive) {
                            Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon error");
                            return;
                        }

                        // Cleared first so the cloud callbacks may report from now on.
                        recog._voconRecognizerActive = false;
                        cleanupAudioChain();
                        // With no cloud side pending the error is reported now; otherwise the
                        // cloud is prompted and its callback reports, using the stored Vocon error
                        // if it fails too.
                        if (recog._cloudRecognizer == null) {
                            // got Vocon error first
                            HybridRecognitionError hybridError = new HybridRecognitionError();
                            hybridError.setVoconError(error);
                            hybridError.setVoconError(e);
                            reportError(recog, hybridError, listener);
                        } else {
                            recog._voconError = error;
                            recog._cloudRecognizer.processResult();
                        }
                    }

                });
            }
        }

    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.hybrid.HybridRecognizer#stopRecognition()
     */
    @Override
    public void stopRecognition() {
        // Stops audio but keeps the recognition current, so results already on their way still
        // report.
        if (_currentRecognition != null) {
            _voconRecognizer.stopListening();

            cleanupAudioChain();
            // Only end-pointing mode needs the cloud prompted here; in full mode Vocon still
            // delivers through its result listener, which prompts the cloud itself.
            if (_currentRecognition._localFxOnly) {
                // during vocon recognition, only speech detection was launched.
                // start cloud recognition (if any).
                _currentRecognition._voconRecognizerActive = false;

                CloudRecognizer cloudRecognizer = _currentRecognition._cloudRecognizer;
                if (cloudRecognizer != null) {
                    cloudRecognizer.processResult();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.hybrid.HybridRecognizer#cancel()
     */
    @Override
    public void cancel() {
        // Does nothing when no recognition is running.
        if (_currentRecognition != null) {
            // The interpreted results are cleared on the old record, which its callbacks still
            // hold.
            _currentRecognition._voconResult = null;
            _currentRecognition._cloudRecognitionResult = null;
            CloudRecognizer cloudRecognizer = _currentRecognition._cloudRecognizer;
            // Cleared before the cancel calls, so any callback fired during cancellation fails its
            // identity check and cannot report.
            _currentRecognition = null;
            _voconRecognizer.cancelRecognition();
            if (cloudRecognizer != null)
                cloudRecognizer.cancel();
            cleanupAudioChain();
        }
    }

    /**
     * Sets up all audio source chained pipes: duplicator -> encoder
     * @param source the original audio source
     */
    private void setupAudioChain(final AudioSource<AudioChunk> source) {
        // Any previous chain is disconnected first, so two duplicators never read the same source.
        cleanupAudioChain();
        _duplicator = new DuplicatorPipe<AudioChunk>();
        _duplicator.connectAudioSource(source);
        // Vocon reads the duplicator directly and the encoder is a second reader of it, so both
        // sides get the same audio.
        _localAudioSource = _duplicator;
        _speexEncoderPipe = new SpeexEncoderPipe();
        _speexEncoderPipe.connectAudioSource(_duplicator);
        _remoteAudioSource = _speexEncoderPipe;
    }

    /**
     * cleans up all audio source chained pipes.
     */
    private void cleanupAudioChain() {
        // Many callbacks call this, and the null checks make every call after the first do
        // nothing.
        if (_duplicator != null) {
            _duplicator.disconnectAudioSource();
            _duplicator = null;
        }
        if (_speexEncoderPipe != null) {
            _speexEncoderPipe.disconnectAudioSource();
            // The encoder is released as well as disconnected, and setupAudioChain builds a new
            // one for each recognition.
            _speexEncoderPipe.release();
            _speexEncoderPipe = null;
        }
    }
}
