/*
 * Runs a local Elvis recognizer and a cloud recognizer on the same audio and merges their outcomes
 * into one listener callback. Each start splits the audio source through a duplicator: raw chunks
 * go to Elvis, and a Speex-encoded copy goes to the cloud. Per-run state lives in a
 * HybridRecognition, and _currentRecognition marks the live run; engine callbacks for any other
 * run are dropped. Each side's output is interpreted as it arrives. Once both sides are done, or
 * the cloud is done and Elvis only does end-pointing, the combiner runs on a worker thread and the
 * listener gets onResult or onError.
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
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.elvis.EndpointingParam;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the HybridRecognizer interface. It uses Elvis as the local ASR engine and Nuance's
 * CloudServices as the remote ASR engine.
 */
final class ElvisHybridRecognizerImpl extends HybridRecognizer
{
    private final ElvisRecognizer _elvisRecognizer;
    private final CloudServices _cloudServices;
    private final AsyncTaskHandler _workerThreadHandler;

    /**
     * The run whose callbacks may still report, or null when idle. reportResult, reportError and
     * onPostRun compare their own HybridRecognition against this field, so events from a cancelled
     * or superseded run are dropped.
     */
    private HybridRecognition _currentRecognition;

    /**
     * Both are replaced on every start by setupAudioChain: the local source is the duplicator, and
     * the remote source is the encoder fed by it.
     */
    private AudioSource<AudioChunk> _localAudioSource;
    private AudioSource<AudioChunk> _remoteAudioSource;

    /**
     * These pipes are owned here; cleanupAudioChain disconnects them and sets them to null.
     */
    private DuplicatorPipe<AudioChunk> _duplicator;
    private SpeexEncoderPipe _speexEncoderPipe;

    /**
     * These are set only by the deprecated constructor and stay null with the two-argument one, so
     * the three-argument startRecognition then forwards nulls into the full overload's argument
     * checks.
     */
    private RecognitionInterpreter<LocalRecognitionResult> _elvisInterpreter;
    private RecognitionInterpreter<CloudRecognitionResult> _cloudInterpreter;
    private InterpretedRecognitionCombiner _combiner;

    /**
     * Creates an instance of the hybrid recognizer based on Elvis and Cloud recognizers.
     * 
     * @param elvisRecognizer The local recognizer
     * @param cloudServices The remote recognizer
     * @param elvisInterpreter The default interpreter for Elvis results
     * @param cloudInterpreter The default interpreter for Cloud results
     * @param hybridCombiner The default combiner for interpretation results
     * 
     * @deprecated
     */
    @Deprecated
    public ElvisHybridRecognizerImpl(ElvisRecognizer elvisRecognizer, CloudServices cloudServices,
            RecognitionInterpreter<LocalRecognitionResult> elvisInterpreter,
            RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter,
            InterpretedRecognitionCombiner hybridCombiner)
    {
        Checker.checkArgForNull("elvisRecognizer", elvisRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForNull("elvisInterpreter", elvisInterpreter);
        Checker.checkArgForNull("cloudInterpreter", cloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", hybridCombiner);

        _elvisRecognizer = elvisRecognizer;
        _cloudServices = cloudServices;

        _elvisInterpreter = elvisInterpreter;
        _cloudInterpreter = cloudInterpreter;
        _combiner = hybridCombiner;

        // A single worker handler per recognizer runs the combiner step that reportResult posts.
        _workerThreadHandler = new AsyncTaskHandler();
    }

    /**
     * Creates an instance of the hybrid recognizer based on Elvis and Cloud recognizers.
     * 
     * This constructor initializes the hybrid recognizer without default interpreters and combiner, so these compon-
     * ents will be set at recognition start.
     * 
     * @param elvisRecognizer The local recognizer
     * @param cloudServices The remote recognizer
     */
    public ElvisHybridRecognizerImpl(ElvisRecognizer elvisRecognizer, CloudServices cloudServices)
    {
        Checker.checkArgForNull("elvisRecognizer", elvisRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);

        _elvisRecognizer = elvisRecognizer;
        _cloudServices = cloudServices;

        _workerThreadHandler = new AsyncTaskHandler();
    }

    /**
     * Holds the state of one startRecognition call. The engine callbacks close over the instance,
     * so each run's flags stay separate from the next run's.
     */
    private static final class HybridRecognition
    {
        /**
         * True when the scenario gives no Elvis constraints (null or empty). Elvis then only
         * detects speech boundaries and never produces a result.
         */
        private boolean _localFxOnly;
        /**
         * True while the Elvis side has not finished. A cloud callback reports only when this is
         * false or when _localFxOnly is set.
         */
        private boolean _elvisRecognizerActive;
        /**
         * Non-null while a cloud outcome is still awaited. It is set to null once the cloud result
         * or error is consumed, or when Elvis decides not to wait, so later cloud callbacks log
         * and return.
         */
        private CloudRecognizer _cloudRecognizer;
        private InterpretedRecognition _elvisResult;
        private InterpretedRecognition _cloudRecognitionResult;
        /**
         * Kept only when Elvis fails while the cloud is pending, so the cloud error path can
         * include it in the combined error.
         */
        private ElvisError _elvisError;
        private AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>> _reportingTask;
        /**
         * Filled from the cloud interpreter and passed to the result that reportResult builds.
         */
        private List<String> _slotsToUpdate;
    }

    private void reportError(final HybridRecognition recognition, final HybridRecognitionError error,
            final Listener listener)
    {
        // Only the current recognition is cleared and reported, so a newer recognition started in
        // the meantime stays current and a cancelled one reports nothing.
        if (recognition == _currentRecognition)
        {
            _currentRecognition = null;
            // _currentRecognition is cleared first, so if the listener calls startRecognition from
            // inside onError, cancel() finds no run to tear down.
            listener.onError(error);
        }
    }

    /**
     * Builds the HybridRecognitionResult off the calling thread and delivers it in onPostRun.
     * Nothing is posted unless this run is still current.
     */
    private void reportResult(final HybridRecognition recognition, final InterpretedRecognition elvisResult,
            final InterpretedRecognition cloudResult, final InterpretedRecognitionCombiner combiner,
            final Listener listener)
    {
        if (recognition == _currentRecognition)
        {
            // Run the expensive combiner-based result generation in worker thread
            recognition._reportingTask = new AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>>()
            {
                @Override
                public Pair<HybridRecognitionResult, HybridRecognitionError> run()
                {
                    try
                    {
                        // The combiner work happens in this constructor; an InterpretException
                        // from it is wrapped into one error that carries the exception on both the
                        // Elvis and the cloud side.
                        HybridRecognitionResult result = new HybridRecognitionResult(elvisResult, cloudResult,
                                combiner, recognition._slotsToUpdate);
                        return new Pair<HybridRecognitionResult, HybridRecognitionError>(result, null);
                    }
                    catch (InterpretException e)
                    {
                        HybridRecognitionError error = new HybridRecognitionError();
                        error.setCloudError(e);
                        error.setElvisError(e);

                        return new Pair<HybridRecognitionResult, HybridRecognitionError>(null, error);
                    }
                }

                @Override
                public void onPostRun(Pair<HybridRecognitionResult, HybridRecognitionError> result)
                {
                    // A second identity check is needed because cancel() or a new start may run
                    // while the worker is busy; in that case the computed result is discarded.
                    if (recognition == _currentRecognition)
                    {
                        _currentRecognition = null;

                        // run() always returns exactly one non-null half of the pair, so checking
                        // first is enough to choose between onResult and onError.
                        if (result.first != null)
                        {
                            listener.onResult(result.first);
                        }
                        else
                        {
                            listener.onError(result.second);
                        }
                    }
                }
            };
            _workerThreadHandler.post(_currentRecognition._reportingTask);
        }
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, Listener listener)
    {
        // These are the constructor defaults, which are null when the two-argument constructor was
        // used.
        startRecognition(audioSource, scenario, _elvisInterpreter, _cloudInterpreter, _combiner, listener);
    }

    /**
     * Not supported in the current implementation.
     */
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            RecognitionInterpreter<LocalRecognitionResult> localArbitrationInterpreter, Listener listener)
    {
        // The local-arbitration variant always fails here, whatever the arguments.
        Logger.error(this, "Method is not supported. Use VoconHybridRecognizer instead.");
        throw new UnsupportedOperationException("Method is not supported. Use VoconHybridRecognizer instead.");
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            RecognitionInterpreter<LocalRecognitionResult> localInterpreter,
            RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter,
            InterpretedRecognitionCombiner hybridCombiner, final Listener listener)
    {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("scenario", scenario);
        Checker.checkArgForNull("localInterpreter", localInterpreter);
        Checker.checkArgForNull("cloudInterpreter", cloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", hybridCombiner);
        Checker.checkArgForNull("listener", listener);

        RecogSpec cloudRecogSpec = scenario.getCloudRecogSpec();
        List<String> elvisConstraints = scenario.getElvisConstraints();

        Checker.checkArgsForNull("Cloud recognition spec and Elvis constraints ", cloudRecogSpec, elvisConstraints);

        // Any previous run is torn down first; afterwards _currentRecognition no longer points at
        // it, so its pending callbacks are ignored.
        cancel();

        final HybridRecognition recog = new HybridRecognition();

        // For example, an empty constraint list sets this flag to true, so Elvis only end-points
        // and the reported result holds just the cloud side, with a null Elvis result.
        recog._localFxOnly = elvisConstraints == null || elvisConstraints.isEmpty();

        // This must be set before either engine starts, because their callbacks compare against
        // it.
        _currentRecognition = recog;

        setupAudioChain(audioSource);

        // Without a cloud spec, _cloudRecognizer stays null, so an Elvis result is reported as
        // soon as it arrives.
        if (cloudRecogSpec != null)
        {
            recog._cloudRecognizer = new CloudRecognizer(_cloudServices);
            recog._cloudRecognizer.startRecognition(cloudRecogSpec, _remoteAudioSource,
                    new CloudRecognizer.Listener()
            {
                public void onResult(CloudRecognitionResult result)
                {
                    Logger.debug(ElvisHybridRecognizerImpl.this, "Cloud result received");

                    if (recog._cloudRecognizer == null)
                    {
                        Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Cloud result");
                    }
                    else
                    {
                        try
                        {
                            // An interpretation failure goes to the private onError with a null
                            // cloud error, so the InterpretException travels on the cloud-error
                            // path.
                            recog._cloudRecognitionResult = cloudInterpreter.getInterpretedResult(result);
                            recog._slotsToUpdate = cloudInterpreter.getUpdateRequiredList(result);
                        }
                        catch (InterpretException ex)
                        {
                            onError(null, ex);
                            return;
                        }

                        // The cloud is marked done before the completion check, so that an Elvis
                        // result arriving later sees null and reports by itself.
                        recog._cloudRecognizer = null;

                        // Reports now only if Elvis has finished, or if Elvis only end-points and
                        // will never report. Otherwise the Elvis result handler reports later and
                        // picks up the stored cloud result.
                        if (!recog._elvisRecognizerActive || recog._localFxOnly)
                        {
                            cleanupAudioChain();
                            reportResult(recog, recog._elvisResult, recog._cloudRecognitionResult, hybridCombiner,
                                    listener);
                        }
                    }
                }

                public void onError(CloudRecognitionError error)
                {
                    Logger.debug(ElvisHybridRecognizerImpl.this, "Cloud error received");
                    onError(error, null);
                }

                // This is shared by the cloud error callback and interpretation failures; exactly
                // one of cloudError and otherError is non-null, depending on the caller.
                private void onError(CloudRecognitionError cloudError, InterpretException otherError)
                {
                    if (recog._cloudRecognizer == null)
                    {
                        Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Cloud error");
                    }
                    else
                    {
                        recog._cloudRecognizer = null;

                        // Same completion rule as for a cloud result: wait while a full Elvis
                        // recognition is still running.
                        if (!recog._elvisRecognizerActive || recog._localFxOnly)
                        {
                            cleanupAudioChain();
                            // An Elvis result alone is still reported as a result, with a null
                            // cloud side, instead of as an error.
                            if (recog._elvisResult != null)
                            {
                                reportResult(recog, recog._elvisResult, null, hybridCombiner, listener);
                            }
                            else
                            {
                                HybridRecognitionError error = new HybridRecognitionError();
                                error.setElvisError(recog._elvisError);
                                error.setCloudError(cloudError);
                                error.setCloudError(otherError);
                                reportError(recog, error, listener);
                            }
                        }
                    }
                }

                @Override
                public void onTransactionIdGenerated(String transactionId)
                {
                    // The cloud transaction id is logged in Elvis only when Elvis performs a full
                    // recognition.
                    if (!recog._localFxOnly)
                    {
                        _elvisRecognizer.logMiscInfo("NVCSessionId", transactionId);
                    }
                }
            });
        }

        //
        // The recognition context may become invalid during cloudRecognizer.startRecognition()
        // thus bail out of Elvis recognition here if so.
        //
        if (recog == _currentRecognition)
        {
            if (recog._localFxOnly)
            {
                Logger.warn(this, "Elvis is only used for end-pointing in this recognition.");

                // The flag is set before detection starts, so the end-of-speech handler accepts
                // the event; the handler is also the only place that clears it in this mode, apart
                // from stopRecognition.
                recog._elvisRecognizerActive = true;
                EndpointingParam.Builder builder = new EndpointingParam.Builder();
                // Default end-pointing parameters are used; the speech events are relayed to the
                // listener.
                _elvisRecognizer.startSpeechDetection(_localAudioSource, builder.build(),
                        new SpeechDetectionListener()
                {
                    @Override
                    public void onStartOfSpeech()
                    {
                        listener.onStartOfSpeech();
                    }

                    @Override
                    public void onEndOfSpeech()
                    {
                        if (!recog._elvisRecognizerActive)
                        {
                            Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Elvis end-of-speech");
                        }
                        else
                        {
                            // The flag is cleared before the cloud is asked to finish, so that if
                            // the cloud callback fires it sees Elvis as done and reports.
                            recog._elvisRecognizerActive = false;

                            _elvisRecognizer.stopListening();
                            cleanupAudioChain();

                            listener.onEndOfSpeech();

                            // This is null when the cloud already finished or no cloud spec was
                            // given.
                            if (recog._cloudRecognizer != null)
                            {
                                recog._cloudRecognizer.processResult();
                            }
                        }
                    }
                }, null);
            }
            else
            {
                // In full-recognition mode the flag stays set through end-of-speech; it is cleared
                // only by the Elvis result or error handlers below.
                recog._elvisRecognizerActive = true;

                _elvisRecognizer.startRecognition(_localAudioSource, elvisConstraints,
                        new SpeechDetectionListener()
                {
                    @Override
                    public void onStartOfSpeech()
                    {
                        listener.onStartOfSpeech();
                    }

                    @Override
                    public void onEndOfSpeech()
                    {
                        // End of speech stops audio capture without clearing
                        // _elvisRecognizerActive, because in this mode completion is signalled
                        // through onResult or onError.
                        _elvisRecognizer.stopListening();
                        cleanupAudioChain();

                        listener.onEndOfSpeech();
                    }
                }, null, new ElvisRecognizer.ResultListener()
                {
                    @Override
                    public void onResult(ElvisResult result)
                    {
                        Logger.debug(ElvisHybridRecognizerImpl.this, "Elvis result received");

                        if (!recog._elvisRecognizerActive)
                        {
                            Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Elvis result");
                        }
                        else
                        {
                            try
                            {
                                // An interpretation failure is routed to the private onError with
                                // a null ElvisError, which ends the Elvis side as a failure.
                                recog._elvisResult = localInterpreter.getInterpretedResult(result);
                            }
                            catch (InterpretException e)
                            {
                                onError(null, e);
                                return;
                            }

                            // While the cloud is pending, the Elvis interpreter may add data
                            // parameters for the cloud, which are sent before processResult asks
                            // the cloud to finish.
                            if (recog._cloudRecognizer != null)
                            {
                                List<DataParam> params = new ArrayList<DataParam>(3);
                                boolean keepWaiting = localInterpreter.processForCloud(result, params);

                                for (DataParam p : params)
                                {
                                    recog._cloudRecognizer.sendParam(p);
                                }

                                recog._cloudRecognizer.processResult();

                                // A false keepWaiting abandons the cloud outcome: setting
                                // _cloudRecognizer to null makes later cloud callbacks log and
                                // return, and the result is reported right away with whatever
                                // cloud result was stored, possibly null.
                                if (!keepWaiting)
                                {
                                    recog._cloudRecognizer = null;
                                }
                            }

                            // This is cleared before the check below, so that a cloud callback
                            // arriving later, while the cloud is still pending, reports using the
                            // stored _elvisResult.
                            recog._elvisRecognizerActive = false;

                            // If the cloud is still pending, its callback does the reporting
                            // instead.
                            if (recog._cloudRecognizer == null)
                            {
                                cleanupAudioChain();

                                reportResult(recog, recog._elvisResult, recog._cloudRecognitionResult, hybridCombiner,
                                        listener);
                            }
                        }
                    }

                    @Override
                    public void onError(ElvisError error)
                    {
                        Logger.debug(ElvisHybridRecognizerImpl.this, "Elvis error received");
                        onError(error, null);
                    }

                    // This is shared by the Elvis error callback and interpretation failures;
                    // exactly one of error and otherError is non-null, depending on the caller.
                    private void onError(ElvisError error, InterpretException otherError)
                    {
                        if (!recog._elvisRecognizerActive)
                        {
                            Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Elvis error");
                        }
                        else
                        {
                            recog._elvisRecognizerActive = false;

                            cleanupAudioChain();

                            // With no cloud outcome awaited, the Elvis failure is reported at
                            // once. Otherwise the error is stored and the cloud is asked to
                            // finish, so its callback reports either an Elvis-free result or a
                            // combined error.
                            if (recog._cloudRecognizer == null)
                            {
                                HybridRecognitionError hybridError = new HybridRecognitionError();
                                hybridError.setElvisError(error);
                                hybridError.setElvisError(otherError);

                                reportError(recog, hybridError, listener);
                            }
                            else
                            {
                                recog._elvisError = error;
                                recog._cloudRecognizer.processResult();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void stopRecognition()
    {
        // Stops audio capture for the current run. In full-recognition mode the Elvis result or
        // error is still expected through its listener.
        if (_currentRecognition != null)
        {
            _elvisRecognizer.stopListening();
            cleanupAudioChain();

            // In end-pointing mode no Elvis result will ever come, so Elvis is marked done here
            // and the cloud is asked to produce its result; the cloud callback then reports.
            if (_currentRecognition._localFxOnly)
            {
                _currentRecognition._elvisRecognizerActive = false;

                CloudRecognizer cloudRecognizer = _currentRecognition._cloudRecognizer;
                if (cloudRecognizer != null)
                {
                    cloudRecognizer.processResult();
                }
            }
        }
    }

    @Override
    public void cancel()
    {
        if (_currentRecognition != null)
        {
            // The run's partial results are dropped, and _currentRecognition is cleared before the
            // engines are cancelled, so any callback triggered by the cancellation fails the
            // identity checks in reportResult and reportError.
            _currentRecognition._elvisResult = null;
            _currentRecognition._cloudRecognitionResult = null;

            CloudRecognizer cloudRecognizer = _currentRecognition._cloudRecognizer;
            _currentRecognition = null;

            _elvisRecognizer.cancelRecognition();

            if (cloudRecognizer != null)
            {
                cloudRecognizer.cancel();
            }

            cleanupAudioChain();
        }
    }

    /**
     * The chain is: source feeds the duplicator (raw audio for Elvis), and the duplicator feeds
     * the Speex encoder (encoded audio for the cloud).
     */
    private void setupAudioChain(AudioSource<AudioChunk> audioSource)
    {
        // Pipes left from an earlier run are disconnected before new ones replace the fields.
        cleanupAudioChain(); // Just in case

        // Duplicator for original data, used by Elvis only
        _duplicator = new DuplicatorPipe<AudioChunk>();
        _duplicator.connectAudioSource(audioSource);
        _localAudioSource = _duplicator;

        // Encoder pipe for Cloud data
        _speexEncoderPipe = new SpeexEncoderPipe();
        _speexEncoderPipe.connectAudioSource(_duplicator);
        _remoteAudioSource = _speexEncoderPipe;
    }

    /**
     * The null checks make repeated calls harmless, which matters because end-of-speech, results,
     * errors, stop and cancel may all call this for the same run.
     */
    private void cleanupAudioChain()
    {
        if (_duplicator != null)
        {
            _duplicator.disconnectAudioSource();
            _duplicator = null;
        }

        if (_speexEncoderPipe != null)
        {
            _speexEncoderPipe.disconnectAudioSource();
            _speexEncoderPipe.release();
            _speexEncoderPipe = null;
        }
    }
}
