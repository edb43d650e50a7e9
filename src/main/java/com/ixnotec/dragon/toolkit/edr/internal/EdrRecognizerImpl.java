/*
 * Bridges a Java dictation API to a native EDR dictation recognizer through JNI, running native
 * calls as runnables on a worker thread and handing listener callbacks to a main-thread handler.
 * Most public methods only post a runnable. startRecognition, stopListening and cancelRecognition
 * instead block in waitEDRRequest until the worker signals the return code of that exact runnable.
 * A static slot lets one instance at a time hold the native recognizer: initialize claims it, and
 * a failed native init or a release frees it. Each recognition gets a RecognitionInstance, which
 * is both the audio sink feeding chunks to the worker and the native listener whose events become
 * results; _currentRecognitionInstance marks the live one so audio for older ones is dropped.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.edr.EdrConfig;
import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.EdrResult;
import com.ixnotec.dragon.toolkit.edr.UserVocabulary;
import com.ixnotec.dragon.toolkit.edr.WordSet;
import com.ixnotec.dragon.toolkit.edr.internal.jni.DictationRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRMutableRecognizerEvent;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRRecognizerEvent;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;
import com.ixnotec.dragon.toolkit.edr.internal.jni.Event;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EventResults;
import com.ixnotec.dragon.toolkit.edr.internal.jni.IDictationRecognizerListener;
import com.ixnotec.dragon.toolkit.edr.internal.jni.MutableInteger;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringArray;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringMap;
import com.ixnotec.dragon.toolkit.edr.internal.jni.edr;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * EDR implementation of speech recognition.
 */

public class EdrRecognizerImpl extends com.ixnotec.dragon.toolkit.edr.EdrRecognizer
{

    /**
     * Handler that receives every runnable calling a user listener, so listener callbacks never
     * run on the worker thread; created in both constructors.
     */
    private final NMTHandler _mainThreadHandler;

    /**
     * Shared by all instances; its native callback is registered by the init runnable and
     * unregistered by the release runnable.
     */
    private static EdrLogger _edrLogger = new EdrLogger();

    /**
     * Set to true by the static block only when all four native libraries loaded; the init
     * runnable reports onLoaded(false) without touching native code when it stays false.
     */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = false;

    /**
     * The recognition currently allowed to push audio and receive results, or null when none is
     * active. Reads and writes synchronize on this recognizer; it is replaced by the start
     * runnable and cleared by a failed start, by cancel, by release or by the END_OF_RECOGNITION
     * event.
     */
    private RecognitionInstance _currentRecognitionInstance = null;

    /**
     * Native recognizer handle, created by the init runnable and finished, deleted and nulled by
     * the release runnable; the recognition runnables check it for null and report FAILED when it
     * is missing.
     */
    private DictationRecognizer _dictationRecognizer = null;

    /**
     * Guards the hand-off between a caller blocked in waitEDRRequest and the worker runnable that
     * signals it.
     */
    private final Lock _lock = new ReentrantLock();
    /**
     * Signalled once the awaited runnable has stored its return code.
     */
    private final Condition _requestFinishedCond = _lock.newCondition();

    /**
     * Return code passed from signalEDRRequest to waitEDRRequest; only meaningful while
     * _requestFinished is true.
     */
    private EDRReturnCode _lastEDRRequestReturnCode = EDRReturnCode.EDRRETURNCODE_FAILED;

    /**
     * Set by signalEDRRequest and reset by waitEDRRequest both before posting and after reading,
     * so a stale true cannot end a later wait early.
     */
    private boolean _requestFinished = false;
    /**
     * Identity of the runnable the caller is blocked on; signals from any other runnable are
     * ignored.
     */
    private Runnable _waitingRunnable = null;
    /**
     * Null when the caller supplied a handler, so release only stops a thread this object created
     * itself.
     */
    private final WorkerThread _workerThread;
    /**
     * Handler of the thread on which all native recognizer calls are posted.
     */
    private final NMTHandler _workerThreadHandler;

    /**
     * Loads the native libraries once per class load; failure is logged rather than thrown, so the
     * class stays usable and initialize reports the failure through its listener.
     */
    static
    {

        // Libraries load in this order and one failure skips the rest, leaving the success flag
        // false.
        try
        {
            System.loadLibrary("mrec");
            System.loadLibrary("textproc");
            System.loadLibrary("server");

            System.loadLibrary("dmt_edr");

            // Reached only if no load threw.
            LOAD_NATIVE_LIBRARY_SUCCESS = true;
        }
        catch(UnsatisfiedLinkError ule)
        {
            // Only UnsatisfiedLinkError is caught; other errors from loading propagate out of
            // class initialization.
            Logger.error(EdrRecognizerImpl.class, "Failed to load native library.", ule);
        }
    }

    /**
     * Instantiate a {@link EdrRecognizerImpl} instance.
     *
     * @param fileManager    FileManager instance
     */
    public EdrRecognizerImpl(FileManager fileManager)
    {
        // The main-thread handler is created before the worker thread so callbacks have a target
        // once the worker runs anything.
        _mainThreadHandler = Factory.createNMTHandler();
        // The worker thread is owned by this object: started here and stopped in release.
        _workerThread = Factory.createWorkerThread(EdrRecognizerImpl.class.getName());
        _workerThread.start();
        _workerThreadHandler = _workerThread.getHandler();
    }

      /**
     * Instantiate a {@link EdrRecognizerImpl} instance.
     *
     * @param fileManager    FileManager instance
     * @param workerThread worker thread on which the speech recognition runs.
     */
    public EdrRecognizerImpl(FileManager fileManager, NMTHandler workerThread)
    {
        // The supplied handler is used as-is; the caller owns its thread and its lifetime.
        Checker.checkArgForNull("workerThread", workerThread);

        // Null marks that there is no owned thread for release to stop.
        _workerThread = null;
        _workerThreadHandler = workerThread;
        _mainThreadHandler = Factory.createNMTHandler();
    }

    //Only one recognizer instance at a time may use the native dictation recognizer
    private static Lock _instanceUsingDictationRecognizerlock = new ReentrantLock();
    /**
     * The instance currently holding the native recognizer, or null; read and written only while
     * holding the static lock above.
     */
    private static EdrRecognizerImpl _instanceUsingDictationRecognizer = null ;

    /**
     * Initialize must be called before starting to use the EdrRecognizer.
     *
     * @param config configuration to be passed when creating recognizer.
     * @param listener Specifies the listener of this method. onLoaded is called when the initialization is
     *   completes.
     */
    public void initialize(EdrConfig config, InitializeListener listener)
    {

        // config must be an EdrConfigImpl, because it is cast below.
        Checker.checkArgForNull("config", config);

         // Only the snapshot of the slot is taken under the lock; the decision below uses that
         // snapshot.
         _instanceUsingDictationRecognizerlock.lock();
        EdrRecognizerImpl usedInstance = _instanceUsingDictationRecognizer;
        _instanceUsingDictationRecognizerlock.unlock();
        // A registered instance, including this very object if initialize runs twice without
        // release, makes the call report onInstanceAlreadyLoaded instead of initializing.
        if(null != usedInstance)
        {
            Logger.error(EdrRecognizerImpl.class, "A previous instance of the recognizer hasn't been released.");
             // Posted instead of called directly, so the listener runs on the main-thread handler
             // like the success path.
             _mainThreadHandler.post(getOnInstanceAlreadyLoadedRunnable(this, usedInstance, listener));
        }
        else
        {
            _instanceUsingDictationRecognizerlock.lock();
            // The slot is claimed now, before the native init runs, and the init runnable frees it
            // again if native init fails.
            _instanceUsingDictationRecognizer = this;
            _instanceUsingDictationRecognizerlock.unlock();

            //Default the native log level unless the config already sets one
            EdrConfigImpl configBase = (EdrConfigImpl)config;
            // A log level the caller already set is kept; otherwise level "5" is written into the
            // caller's config object before its settings map is built.
            if( ! configBase.isParamDefined("log.level"))
            {
                configBase.setParam("log.level", "5");
            }

            // Native init runs later on the worker thread, and the result reaches the listener
            // through onLoaded.
            _workerThreadHandler.post(getInitRunnable(config, listener));
        }
    }

    /**
     * Release frees resources allocated by the EdrRecognizer.It's called in the worker thread.
     *
     * @param listener specify the the listener for Release method. onRelease is called when the release is completed.
     */
    public void release(ReleaseListener listener)
    {
        // The release runnable is queued behind any work already posted to the worker.
        _workerThreadHandler.post(getReleaseRunnable(listener));

        // An externally supplied handler is left running.
        if( _workerThread != null )
        {
            _workerThread.stop();
        }
    }

    /**
     * Start speech recognition on with this audio source.
     *
     * @param audioSource the source of audio to recognize.
     * @param listener listener for the recognition.
     */
    public void startRecognition(AudioSource<AudioChunk> audioSource, EdrConfig params, RecognitionListener listener)
    {
        // listener may be null; every path checks it before calling back.
        Checker.checkArgForNull("audioSource", audioSource);

        final RecognitionListener list = listener;

        String errorMessage = null;
        AudioType audioType = audioSource.getAudioType();
        // Only 16-bit PCM at 16000 Hz is accepted; for example a PCM_16 source at 8000 Hz reports
        // onError with FAILED and starts nothing.
        if( (audioType.encoding != AudioType.Encoding.PCM_16) ||
            (audioType.frequency != 16000))
        {
            errorMessage = "Supports only PCM 16 kHz with 16 bits per samples format.";
            Logger.error(this, errorMessage);

            // The error is posted rather than called inline, so the caller sees it asynchronously
            // as on the normal path.
            if( list != null )
            {
                //post this later, to be sure that it's asynchrone as previous method
                _mainThreadHandler.post(new Runnable()
                {
                    public void run()
                    {
                        list.onError(new EdrErrorImpl(EDRReturnCode.EDRRETURNCODE_FAILED));
                    }
                });
            }
        }
        else
        {
            // With no params the native start is called without settings; with params a native
            // settings map is built here, and the start runnable deletes it after use.
            StringMap recogSettings = null;
            if( params != null ) {
                EdrConfigImpl configBase = (EdrConfigImpl)params;
                recogSettings = configBase.getEDRSettingsMap();
            }
            // Blocks until the worker has created the new RecognitionInstance and tried the native
            // start, so the check below sees its outcome; this must not be called from the worker
            // thread, which has to run the posted runnable.
            waitEDRRequest(getStartRecognitionRunnable(audioSource, recogSettings, listener));
            //if startRecognition failed recognitionInstance auto-deleted itself
            //do not have to force the recognition on error here ...
            synchronized(this)
            {
                // Still null if the start failed, because the start runnable clears it then; audio
                // is connected only after a successful native start.
                if(_currentRecognitionInstance != null)
                {
                    _currentRecognitionInstance.connectAudioSource(audioSource);
                }
            }
        }
    }

    /**
     * Stop listening for audio. Audio already delivered to the recognition will finish recognition, after which the
     * listener's {@link RecognitionListener#onResult(EdrResult)} method will be invoked.
     */
    public void stopListening()
    {
        // Audio is disconnected first so no more chunks are queued behind the stop request.
        synchronized(this)
        {
            if(_currentRecognitionInstance!=null)
            {
                _currentRecognitionInstance.disconnectAudioSource();
                // Do not send EOS, recognition is deleted in onResult
            }
        }
        // Blocks until the native stop returns; with feedback on, a failing stop reaches the
        // listener as onError while the instance is kept for the final result event.
        waitEDRRequest(getStopListeningRunnable(true ));
    }

    /**
     * Cancel recognition.
     *
     * The listener's {@link RecognitionListener#onResult(EdrResult)} method will not be invoked.
     */
    public void cancelRecognition()
    {
        // Audio is disconnected before the cancel is queued, as in stopListening.
        synchronized (this)
        {
            if(_currentRecognitionInstance!=null)
            {
                _currentRecognitionInstance.disconnectAudioSource();
            }
        }
        // Blocks until the cancel runs; the cancel runnable always clears the current instance, so
        // no END_OF_RECOGNITION result follows for it.
        waitEDRRequest(getCancelRecognitionRunnable(true ));
    }

    /**
     * Load the provided user vocabulary.
     *
     * @param userVocab the user vocabulary to be loaded.
     */
    public void loadUserVocabulary(UserVocabulary userVocab, RebuildListener listener)
    {
         Checker.checkArgForNull("userVocab", userVocab);
        // The vocabulary is cast to UserVocabularyImpl on the worker thread, and its word sets
        // replace whatever is registered.
        _workerThreadHandler.post(getOnloadUserVocabularyRunnable(userVocab, listener));
    }

    /**
     * Clear the currently loaded user vocabulary.
     */
    public void clearUserVocabulary(RebuildListener listener)
    {
        // Unregisters all word sets and unbuilds them; success reports onComplete with a null
        // vocabulary.
        _workerThreadHandler.post(getClearUserVocabularyRunnable(listener));
    }

    /**
     * Put the recognizer to sleep in preparation for closing.
     * {@link AwakeStateListener} is called when the recognizer is put to sleep.
     *
     * @param listener the listener for the sleep method.
     */
    public void sleep(AwakeStateListener listener)
    {
        _workerThreadHandler.post(getSleepRunnable(listener));
    }

    /**
     * Wake the recognizer before using it again.
     * {@link AwakeStateListener} is called when the recognizer is Awaken.
     *
     * @param listener the listener for the wake method.
     */
    public void wake(AwakeStateListener listener)
    {
        _workerThreadHandler.post(getWakeRunnable(listener));
    }

    /**
     * Reset the speaker profile.
     *
     * @param listener the listener for the reset method.
     */
    public void resetSpeakerProfile(com.ixnotec.dragon.toolkit.edr.EdrRecognizer.ProfileListener listener)

    {
        _workerThreadHandler.post(getResetSpeakerProfileRunnable(listener));
    }


    /**
     * Called when start of speech is detected. Nothing to do.
     */
    public void onStartOfSpeech()
    {
        // nothing...
    }

    /**
     * Called when end of speech is detected. Stops listening for audio.
     */
    public void onEndOfSpeech()
    {
        // Not awaited and with feedback off, so a failing stop is not reported, and its signal is
        // ignored unless this very runnable is the awaited one.
        _workerThreadHandler.post(getStopListeningRunnable(false));
    }

    //Wait for end of execution of myRequest runnable
    private EDRReturnCode waitEDRRequest(Runnable myRequest)
    {
        // Returned unchanged if the wait is interrupted, so an interrupted caller sees FAILED.
        EDRReturnCode returnCode = EDRReturnCode.EDRRETURNCODE_FAILED;
        _lock.lock();
        try
        {
            // Cleared before posting so a finish flag from an earlier request cannot satisfy this
            // wait.
            _requestFinished = false;
            // Recorded before posting, while the lock is held, so the worker's signalEDRRequest
            // can only match after this assignment.
            _waitingRunnable = myRequest;
            // Posted while holding _lock; the worker cannot signal until await below releases it.
            _workerThreadHandler.post(myRequest);
            // Looping on the flag covers spurious wakeups of the condition.
            while(!_requestFinished)
            {
                _requestFinishedCond.await();
            }
            // Read before releasing the lock so a later request cannot overwrite it first.
            returnCode = _lastEDRRequestReturnCode;
            _requestFinished = false;
            _waitingRunnable = null;
        }
        catch(InterruptedException e)
        {
            //empty returnCode (see above)
        }
        finally
        {
            _lock.unlock();
        }
        return returnCode;
    }

    //Signal the end of execution of myRequest runnable
    private void signalEDRRequest(EDRReturnCode returnCode, Runnable myRequest)
    {
        _lock.lock();
        try
        {
            // Compared by identity: a stop runnable posted by onEndOfSpeech or framesDropped also
            // signals, but while stopListening waits on its own runnable that signal returns here
            // without effect.
            if(_waitingRunnable != myRequest)
            {
                return;
            }
            // The flag is set under the same lock the waiter checks, so the wakeup cannot be lost
            // between the check and await.
            _requestFinished = true;
            _lastEDRRequestReturnCode = returnCode;
            _requestFinishedCond.signal();
        }
        finally
        {
            _lock.unlock();
        }
    }

    /**
     * Builds the main-thread callback for initialize; a null listener makes it a no-op.
     */
    private Runnable getOnLoadedRunnable(final EdrRecognizer recognizer, final boolean success, final InitializeListener listener)
    {
        return new Runnable()
        {
            public void run()
            {
                if( listener != null )
                {
                    listener.onLoaded(recognizer, success);
                }
            }
        };
    }

    /**
     * Builds the callback telling a new instance which other instance still holds the native
     * recognizer.
     */
    private Runnable getOnInstanceAlreadyLoadedRunnable(final EdrRecognizer recognizer, final EdrRecognizer usedInstance, final InitializeListener listener)
    {
        return new Runnable()
        {
            public void run()
            {
                if( listener != null )
                {
                    listener.onInstanceAlreadyLoaded(recognizer, usedInstance);
                }
            }
        };
    }

    //   initialize
    private Runnable getInitRunnable( final EdrConfig config, final InitializeListener listener)
    {
        // Captured so the runnable can pass the outer recognizer to listeners.
        final EdrRecognizerImpl impl = this;
        return new Runnable()
        {
            public void run()
            {
                // With no native libraries loaded, init reports failure without touching native
                // code.
                if( ! EdrRecognizerImpl.LOAD_NATIVE_LIBRARY_SUCCESS )
                {
                    _mainThreadHandler.post(getOnLoadedRunnable(impl, false, listener));
                }
                else
                {
                    // The shared logger callback is registered before the native recognizer is
                    // created.
                    _edrLogger.registerCallback();
                    // A new native recognizer is created on every init, replacing any previous
                    // reference without finishing it.
                    _dictationRecognizer = new DictationRecognizer();

                    EdrConfigImpl configBase = (EdrConfigImpl)config;
                    // Native init receives the config's settings map.
                    EDRReturnCode ret = _dictationRecognizer.init(configBase.getEDRSettingsMap());
                    boolean success = false;
                    if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS)
                    {
                        success = true;
                    }
                    // A failed init frees the static slot so a later initialize, from this or
                    // another instance, can proceed.
                    if( ! success )
                    {
                        _instanceUsingDictationRecognizerlock.lock();
                        _instanceUsingDictationRecognizer = null;
                        _instanceUsingDictationRecognizerlock.unlock();
                    }
                    // Success or failure is reported through onLoaded on the main-thread handler.
                    if( listener != null )
                    {
                        _mainThreadHandler.post(getOnLoadedRunnable(impl, success, listener));
                    }
                }
            }
        };
    }

    // release
       private Runnable getOnReleaseRunnable( final ReleaseListener listener)
    {
        final EdrRecognizerImpl impl = this;
        return new Runnable()
        {
            public void run()
            {
                if( listener != null )
                {
                    listener.onRelease(impl);
                }
            }
        };
    }

    /**
     * Builds the release runnable, which ends native work, frees the static slot and posts
     * onRelease.
     */
    private Runnable getReleaseRunnable( final ReleaseListener listener)
    {
        return new Runnable()
        {
            public void run()
            {
                // finish is called before delete, and the reference is nulled so later runnables
                // see no recognizer and report FAILED.
                if( _dictationRecognizer != null )
                {
                    _dictationRecognizer.finish();
                    _dictationRecognizer.delete();
                    _dictationRecognizer = null;
                }
                // Here this is the anonymous runnable, not the recognizer, unlike the
                // synchronized(impl) blocks elsewhere.
                synchronized(this)
                {
                    if(_currentRecognitionInstance != null)
                    {
                        _currentRecognitionInstance = null;
                    }
                }

                // The slot is freed unconditionally, even if another instance held it.
                _instanceUsingDictationRecognizerlock.lock();
                _instanceUsingDictationRecognizer = null;
                _instanceUsingDictationRecognizerlock.unlock();

                // Unregistered after the native recognizer is gone.
                _edrLogger.unregisterCallback();

                if( listener != null )
                {
                    _mainThreadHandler.post(getOnReleaseRunnable(listener));
                }
            }
        };
    }

    // Recognition -----------------------------------------------------------

    // onError recognition
    private Runnable getRecognitionOnError(final EDRReturnCode code,
                                           final RecognitionListener listener)
    {
        return new Runnable()
        {
            public void run()
            {
                if( listener != null )
                {
                    listener.onError(new EdrErrorImpl(code));
                }
            }
        };
    }

    /**
     * Builds the start runnable; the caller blocks on it in waitEDRRequest until it signals.
     */
    private synchronized Runnable getStartRecognitionRunnable(final AudioSource<AudioChunk> audioSource,
                                  final StringMap settings, final RecognitionListener listener)
    {
        final EdrRecognizerImpl impl = this;

        return new Runnable()
        {
            public void run()
            {
                // The new instance replaces any previous one, so chunks or calls still bound to
                // the old one are rejected by its identity check.
                synchronized(impl)
                {
                    _currentRecognitionInstance = new RecognitionInstance(impl, listener);
                }

                EDRReturnCode ret = EDRReturnCode.EDRRETURNCODE_FAILED;

                // A settings map is passed to native start only when the caller gave params, and
                // it is deleted after use even when no recognizer exists.
                if (settings != null)
                {
                    if (_dictationRecognizer != null)
                    {
                        ret = _dictationRecognizer.startRecognition(settings,_currentRecognitionInstance);
                    }
                    // Frees the native map built by getEDRSettingsMap.
                    settings.delete();
                }
                else if (_dictationRecognizer != null)
                {
                    ret = _dictationRecognizer.startRecognition(_currentRecognitionInstance);
                }

                synchronized(impl)
                {
                    // On failure the listener gets onError through the instance, and clearing the
                    // field tells startRecognition not to connect audio.
                    if((_currentRecognitionInstance != null) && (ret != EDRReturnCode.EDRRETURNCODE_SUCCESS))
                    {
                        _currentRecognitionInstance.onError(ret);
                        _currentRecognitionInstance = null;
                    }
                }

                // Passing this, the exact posted runnable, lets signalEDRRequest match it against
                // the awaited one.
                signalEDRRequest(ret,this);
            }
        };
    }

    /**
     * giveFeedback is true only for the blocking stopListening call; end-of-speech, dropped frames
     * and a closed source pass false.
     */
    private Runnable getStopListeningRunnable(final boolean giveFeedback)
    {
        final EdrRecognizerImpl impl = this;

        return new Runnable()
        {
            public void run()
            {
                EDRReturnCode ret = EDRReturnCode.EDRRETURNCODE_FAILED;
                if (_dictationRecognizer != null)
                {
                    ret = _dictationRecognizer.stopRecognition();
                }
                synchronized(impl)
                {
                    // The instance is left in place on failure because the END_OF_RECOGNITION
                    // event clears it.
                    if(giveFeedback && _currentRecognitionInstance!=null && (ret != EDRReturnCode.EDRRETURNCODE_SUCCESS))
                    {
                       _currentRecognitionInstance.onError(ret);
                      // Do no set _currentRecognitionInstance to null here, the recognition will be deleted in result callback
                    }
                }

                // Signals even when nobody waits; signalEDRRequest drops the signal unless this
                // runnable is awaited.
                signalEDRRequest(ret,this);
            }
        };
    }

    /**
     * Builds the cancel runnable used by cancelRecognition.
     */
    private Runnable getCancelRecognitionRunnable(final boolean giveFeedback)
    {
        final EdrRecognizerImpl impl = this;
        return new Runnable()
        {
            public void run()
            {
                EDRReturnCode ret = EDRReturnCode.EDRRETURNCODE_FAILED;
                if (_dictationRecognizer != null)
                {
                    ret = _dictationRecognizer.cancelRecognition();
                }
                synchronized(impl)
                {
                    // A failed cancel is reported before the instance is dropped; a successful one
                    // reports nothing.
                    if(giveFeedback && _currentRecognitionInstance != null && (ret != EDRReturnCode.EDRRETURNCODE_SUCCESS))
                    {
                        _currentRecognitionInstance.onError(ret);
                    }
                    //Delete the recognition
                    _currentRecognitionInstance = null;
                }

                // Wakes cancelRecognition with the native return code.
                signalEDRRequest(ret,this);
            }
        };
    }

      // audio

    private Runnable getPushAudioRunnable(final short[] bytes)
    {
        // Each non-empty chunk gets its own runnable, so audio reaches native code only on the
        // worker thread.
        return new Runnable()
        {
            public void run()
            {
                // Uses whatever _dictationRecognizer holds when the runnable runs, not when it was
                // posted.
                edr.JNIPushShortAudio(_dictationRecognizer,  bytes);
            }
        };
    }

      // result
    private Runnable getOnResultRunnable(final EdrResult result, final RecognitionListener listener)
    {
        // Builds the main-thread callback that hands a result to the recognition's listener.
        return new Runnable()
        {
            public void run()
            {
                if( listener != null )
                {
                    listener.onResult(result);
                }
            }
        };
    }

    // UserVocabulary -----------------------------------------------------------
    private Runnable getUserVocabularyOnError(final EDRReturnCode code, final RebuildListener listener)
    {
        return new Runnable()
        {
            public void run()
            {
                if( listener != null )
                {
                    listener.onError(new EdrErrorImpl(code));
                }
            }
        };
    }

    /**
     * Builds the success callback for load and clear; clear passes a null vocabulary.
     */
    private Runnable getUserVocabularyOnCompleteRunnable(final UserVocabulary userVocab, final RebuildListener listener)
    {
        return new Runnable()
        {
            public void run()
            {
                if( listener != null )
                {
                    listener.onComplete(userVocab);
                }
            }
        };
    }

    // onload UserVocabulary
    private Runnable getOnloadUserVocabularyRunnable(final UserVocabulary userVocab, final RebuildListener listener)
    {
        // Load replaces the vocabulary: unregister everything, register each new word set, then
        // build them all in one call.
        return new Runnable()
        {
            public void run()
            {
                // Failure to unregister existing sets aborts the load before anything new is
                // registered.
                EDRReturnCode ret = unregisterEdrWordSets();
                if (ret != EDRReturnCode.EDRRETURNCODE_SUCCESS)
                {
                    _mainThreadHandler.post(getUserVocabularyOnError(ret, listener));
                }
                else
                {
                    // Cast to the implementation type; the list of word sets comes from it.
                    UserVocabularyImpl userVocabImpl = ( UserVocabularyImpl ) userVocab;

                    List<WordSet> wordSetlist = userVocabImpl.getWordSetList();
                    // Collects the ids passed to buildWordSets after registration.
                    StringArray registeredWordSets = new StringArray();
                    registeredWordSets.clear();
                    for (WordSet ws : wordSetlist)
                    {
                         WordSetBase wsBase = (WordSetBase)ws;

                        com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet edrWs =  wsBase.getEDRWordSet();
                        // Each native word set is registered and then deleted right away, since
                        // only its id is needed afterwards.
                        EDRReturnCode currentRet = _dictationRecognizer.registerWordSet(edrWs);
                        edrWs.delete();
                        // A failure does not stop the loop: later sets still register, and ret
                        // ends as the last failing code; for example with three sets where only
                        // the second fails, ret holds the second's code.
                        if (currentRet != EDRReturnCode.EDRRETURNCODE_SUCCESS) // is this error fatal? will it hurt at recognition?
                        {
                            ret = currentRet;
                        }
                        // Ids are collected even for sets whose registration failed.
                        registeredWordSets.push(wsBase.getId());
                    }
                    // Any registration failure skips the build and reports onError.
                    if (ret != EDRReturnCode.EDRRETURNCODE_SUCCESS)
                    {
                        _mainThreadHandler.post(getUserVocabularyOnError(ret, listener));
                    }
                    else
                    {
                        // One build over all collected ids, for example three ids give a single
                        // call building all three.
                        ret = _dictationRecognizer.buildWordSets(registeredWordSets);
                        registeredWordSets.delete();
                        if (ret != EDRReturnCode.EDRRETURNCODE_SUCCESS)
                        {
                            _mainThreadHandler.post(getUserVocabularyOnError(ret, listener));
                        }
                        else if( listener != null )
                        {
                            _mainThreadHandler.post(getUserVocabularyOnCompleteRunnable(userVocab, listener));
                        }
                    }
                }
            }
        };
    }

    // clearUserVocabulary
     private Runnable getClearUserVocabularyRunnable(final RebuildListener listener)
    {
        // Builds the runnable that removes all registered word sets and then unbuilds them.
        return new Runnable()
        {
            public void run()
            {
                // Uses the same unregister helper as load; failure skips the unbuild.
                EDRReturnCode ret = unregisterEdrWordSets();

                if (ret != EDRReturnCode.EDRRETURNCODE_SUCCESS)
                {
                    _mainThreadHandler.post(getUserVocabularyOnError(ret, listener));
                }
                else
                {
                    // Unbuild runs only after every unregister has succeeded.
                    ret = _dictationRecognizer.unbuildWordSets();
                    if (ret != EDRReturnCode.EDRRETURNCODE_SUCCESS)
                    {
                        _mainThreadHandler.post(getUserVocabularyOnError(ret, listener));
                    }
                    else if( listener != null )
                    {
                        // onComplete gets null because no vocabulary remains loaded.
                        _mainThreadHandler.post(getUserVocabularyOnCompleteRunnable(null, listener));
                    }
                }
            }
        };
    }

    // Awake state
      private Runnable getSleepRunnable(final AwakeStateListener listener)
    {
        // Builds the sleep runnable; the native result is captured so the main-thread callback can
        // choose between onError and onSleeping.
        return new Runnable()
        {
            public void run()
            {
                // Native sleep runs even when no listener is given.
                final EDRReturnCode ret = _dictationRecognizer.sleep();
                // The outcome is dropped when no listener is given.
                if( listener != null )
                {
                    _mainThreadHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            if(ret != EDRReturnCode.EDRRETURNCODE_SUCCESS)
                            {
                                listener.onError(new EdrErrorImpl(ret));
                            }
                            else
                            {
                                listener.onSleeping();
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Builds the wake runnable; it mirrors sleep, reporting onAwaken on success.
     */
    private Runnable getWakeRunnable(final AwakeStateListener listener)
    {
        return new Runnable()
        {
            public void run()
            {
                final EDRReturnCode ret = _dictationRecognizer.wake();
                if( listener != null )
                {
                    _mainThreadHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            if(ret != EDRReturnCode.EDRRETURNCODE_SUCCESS)
                            {
                                listener.onError(new EdrErrorImpl(ret));
                            }
                            else
                            {
                                listener.onAwaken();
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Builds the speaker-profile reset runnable; success reports onSpeakerProfileReset and failure
     * onError.
     */
    private Runnable getResetSpeakerProfileRunnable(final com.ixnotec.dragon.toolkit.edr.EdrRecognizer.ProfileListener listener)
    {
        return new Runnable()
        {
            public void run()
            {
                final EDRReturnCode ret = _dictationRecognizer.resetSpeakerProfile();
                if( listener != null )
                {
                    _mainThreadHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            if(ret == EDRReturnCode.EDRRETURNCODE_SUCCESS)
                            {
                                listener.onSpeakerProfileReset();
                            }
                            else
                            {
                                listener.onError(new EdrErrorImpl(ret));
                            }
                        }
                    });
                }
            }
        };
    }


    /**
     * One recognition session: as an audio sink it forwards chunks to the worker, and as the
     * native listener it turns events into results for its own listener.
     */
    private static class RecognitionInstance extends AudioSink<AudioChunk> implements IDictationRecognizerListener
    {
        private final EdrRecognizerImpl     _recognizer;
        private final RecognitionListener   _listener;

        public RecognitionInstance(final EdrRecognizerImpl recognizer, final RecognitionListener listener)
        {
            // super is given null; the source is attached later through connectAudioSource.
            super(null);
            _recognizer = recognizer;
            _listener = listener;
        }

        /**
         * Called when the connected source has chunks for this sink.
         */
        public void chunksAvailable(AudioSource<AudioChunk> source)
        {
              synchronized(_recognizer)
              {
                // Checked under the recognizer's lock; after a cancel, a new start or the end of
                // recognition, this instance is no longer current and its audio is dropped.
                if( _recognizer._currentRecognitionInstance != this)
                {
                    Logger.warn(this, "Got audio for old recognition");
                    return;
                }
              }
            // Takes every pending chunk for this sink at once.
            List<AudioChunk> chunks = source.getAllAudioChunksForSink(this);
            for(int i = 0; i < chunks.size(); ++i)
            {
                AudioChunk chunk = chunks.get(i);
                short[] audioData = chunk.audioShorts;
                // Null or empty sample arrays are skipped, so no empty push reaches native code.
                if( audioData != null && audioData.length > 0 )
                {
                    // The array is handed to the worker without copying it here.
                    _recognizer._workerThreadHandler.post(_recognizer.getPushAudioRunnable(audioData));
                }
            }
        }

        /**
         * A gap in the audio is treated as end of stream: recognition is stopped without error
         * feedback.
         */
        public void framesDropped(AudioSource<AudioChunk> source)
        {
            // Frames dropped send end of stream
            _recognizer._workerThreadHandler.post(_recognizer.getStopListeningRunnable(false));
        }

        /**
         * A closed source ends the stream the same way, and the final result then arrives through
         * END_OF_RECOGNITION.
         */
        @Override
        public void sourceClosed(AudioSource<AudioChunk> source)
        {
            // AudioSouce closed, no more audio will be recorded. Send end of stream.
            _recognizer._workerThreadHandler.post(_recognizer.getStopListeningRunnable(false));
        }

        public void eventCallback(Event event)
        {

            // The native type is read into a mutable holder and then converted to the enum used in
            // the switch.
            EDRMutableRecognizerEvent type = new EDRMutableRecognizerEvent();
            event.getType(type);
            // Only RESULTS and END_OF_RECOGNITION are handled; all other event types are ignored.
            EDRRecognizerEvent eventType = type.toEDRRecognizerEvent();
            switch(eventType)
            {
                case EDRRECOGNIZEREVENT_RESULTS:
                {
                    // The RESULTS type is taken to mean the event is an EventResults, so the cast
                    // relies on that pairing.
                    EventResults resultsEvent = (EventResults)event;

                    StringArray resultsArr = new StringArray();
                    resultsEvent.getResults(resultsArr);

                    // The result is built from the native array before the array is deleted.
                    EdrResultImpl edrResult = new EdrResultImpl(resultsArr);
                    // Frees the native array once its strings are copied into the result.
                    resultsArr.delete();
                    _recognizer._mainThreadHandler.post(_recognizer.getOnResultRunnable(edrResult, _listener));

                    break;
                }
                case EDRRECOGNIZEREVENT_END_OF_RECOGNITION:
                {
                    // Clearing and posting happen under the recognizer's lock, so a concurrent
                    // chunksAvailable sees either the old state or none.
                    synchronized(_recognizer)
                    {
                         // Ends this session: later audio for this instance is dropped by the
                         // identity check.
                         _recognizer._currentRecognitionInstance = null;

                         // A result built with true is posted as the final one, after any earlier
                         // partial results.
                         EdrResultImpl edrResult =  new EdrResultImpl( true );
                         _recognizer._mainThreadHandler.post(_recognizer.getOnResultRunnable(edrResult, _listener));
                    }
                    break;
                }
                default:
                {
                    //Ignored events
                    break;
                }
            }
        }

        /**
         * Reports a native failure to this recognition's listener on the main-thread handler.
         */
        public void onError( final EDRReturnCode code )
        {
            // A success code or a missing listener makes this a no-op.
            if ((_listener != null) && (code != EDRReturnCode.EDRRETURNCODE_SUCCESS))
            {
                _recognizer._mainThreadHandler.post(_recognizer.getRecognitionOnError(code, _listener));
            }
        }
    }

    /**
     * Unregisters every word set the native recognizer reports, returning success when none are
     * registered and otherwise the last failing code.
     */
    private EDRReturnCode unregisterEdrWordSets()
    {
        // The native array receives the registered ids, and its size comes back through a
        // MutableInteger.
        StringArray registeredWordSets = new StringArray();
        _dictationRecognizer.getRegisteredWordSets(registeredWordSets);
        MutableInteger size = new MutableInteger();
        registeredWordSets.getSize(size);
        EDRReturnCode ret = EDRReturnCode.EDRRETURNCODE_SUCCESS;
        // Loops by index over the size read once before the loop.
        for(int i=0; i< size.getValue(); i++)
        {
            StringBuffer id = new StringBuffer();
            registeredWordSets.getStringAtIndex(i, id);
            EDRReturnCode currentRet = _dictationRecognizer.unregisterWordSet(id.toString());
            // A failure does not stop the loop, so later ids are still unregistered, and the last
            // failure is what is returned.
            if (currentRet != EDRReturnCode.EDRRETURNCODE_SUCCESS) // is this error fatal? will it hurt if we do not unregister all word sets?
            {
                ret = currentRet;
            }
        }
        // Frees the native id array before returning.
        registeredWordSets.delete();
        return ret;
    }
}
