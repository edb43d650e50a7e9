/*
 * Runs speaker identification, language detection, voiceprint enrollment and adaptation against a
 * native engine, and keeps group metadata files on disk. Public methods check arguments and state
 * on the caller's thread, cancel any running job, then create an Identification and store it in
 * _currentIdentification. That object buffers chunks pushed by an AudioSource and posts native
 * calls to the worker handler; the engine pulls audio back through listener callbacks. Results,
 * errors and signal updates are reposted through _mainThreadHandler, and the handlers drop
 * anything from an Identification that is no longer current. Enrollment and adaptation chain an
 * audio check, a consistency check in TD mode, then the native enroll or adapt step; initialize
 * must come before any start method.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.JSONUtils;
import com.ixnotec.dragon.toolkit.util.internal.Pair;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Subclasses must provide getWorkerThreadHandler, which the constructor uses when no external
 * worker handler is given.
 */
abstract class NVSLIdentifierBase extends NVSLIdentifier {
    /**
     * One job run, created fresh by each start method; as an AudioSink it receives chunks into
     * _audioQueue, and the engine drains them through poll and getNextAudioChunk. Comparing this
     * instance with _currentIdentification tells every callback whether the run is still live or
     * has been replaced or cancelled.
     */
    private class Identification extends AudioSink<AudioChunk> {
        /**
         * Filled by handleNewAudio and drained on the worker thread by poll and getNextAudioChunk,
         * so a thread-safe queue is used.
         */
        private final LinkedBlockingQueue<AudioChunk> _audioQueue;
        /**
         * Set to null after a final result or an error, so the listener hears the end of a run at
         * most once.
         */
        private ResultListener _resultListener;
        /**
         * Set to null after onComplete or onError, so enrollment and adaptation report their
         * outcome at most once.
         */
        private EnrollmentListener _enrollmentListener;
        private final SignalListener _signalListener;
        /**
         * While true, poll keeps waiting for audio; stop clears it, letting poll return with
         * whatever is still buffered and then report that no more audio will come.
         */
        private boolean _started;
        /**
         * Chooses which listener handleError notifies: true for enrollment and adaptation runs,
         * false for identification and language detection.
         */
        private boolean _isAdaptation = false;
        /**
         * Created when the engine asks to pull audio from a recorded file; it is stopped and
         * cleared again on stop pull or cancel.
         */
        private BurstFileRecorderSource _fileAudioSource;
        /**
         * Queued chunk currently being cut into engine-sized blocks, or null when the next block
         * must come from the queue.
         */
        private AudioChunk _currentAudioChunk;
        /**
         * Index of the first sample of _currentAudioChunk not yet handed to the engine.
         */
        private int _currentAudioChunkOffset;
        /**
         * Stays at -1 until the final signal update of an audio check fails a bound and stores a
         * positive code, which startAudioCheck later turns into an NVSLError.
         */
        private int _errCode = -1;

        /**
         * Identification passes a null enrollment listener and enrollment or adaptation a null
         * result listener; the signal listener may be null in any mode.
         */
        Identification(ResultListener resultListener, SignalListener signalListener,
                EnrollmentListener enrollmentListener) {
            super(null);
            this._resultListener = resultListener;
            this._signalListener = signalListener;
            this._enrollmentListener = enrollmentListener;
            this._audioQueue = new LinkedBlockingQueue<AudioChunk>();
        }

        /**
         * Called at the start of every phase and on each file pull, so a new phase never sees
         * samples or a partial chunk left by the previous one.
         */
        void resetToStart() {
            this._started = true;
            this._audioQueue.clear();
            this._currentAudioChunk = null;
            this._currentAudioChunkOffset = 0;
        }

        /**
         * Start the identification process by continuously reading audio chunk
         * and feeding them to the Vocon engine
         * @param audioSource the audio source to read from
         * @param voiceprints list of voiceprints to identify against
         * @param identifyParam contains parameters that are sent to the Vocon engine
         * @param isLangID if true, only language ID will be done here
         */
        void startIdentifying(final AudioSource<AudioChunk> audioSource, final List<NVSLVoiceprint> voiceprints,
                final IdentifyParam identifyParam, final boolean isLangID) {
            // Language detection is refused when the config did not enable it; the error is
            // reported before any audio source is connected.
            if (isLangID && !_isLangIDSupported) {
                handleError(new NVSLError(NVSLError.Reason.LANGID_NOT_SUPPORTED));
                return;
            }

            // Buffers are cleared before the source is connected so the first chunks from the new
            // source are not mixed with stale ones.
            this.resetToStart();
            this.connectAudioSource(audioSource);

            // The native engine object is used from the worker handler; every callback that
            // reaches user code is reposted to the main thread handler.
            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onSignalUpdate(final AudioInfoJni audioInfo) {
                            if (_signalListener != null) {
                                // The native info is converted before posting, so the posted
                                // runnable carries a ready user object.
                                final NVSLAudioInfo userAudioInfo = audioInfo.createAudioInfo();
                                _mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        _signalListener.onUpdate(userAudioInfo);
                                    }
                                });
                            }
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int maxLen) {
                            // The duration of one requested block becomes the sleep step in poll,
                            // so the wait granularity follows the block size the engine asks for.
                            long frameShiftMs = audioSource.getAudioType().getDuration(maxLen);
                            // poll returns false only after stop with nothing buffered; returning
                            // null then tells the engine the audio has ended.
                            if (poll(frameShiftMs)) {
                                return getNextAudioChunk(maxLen);
                            }
                            return null;
                        }

                        @Override
                        public void onCanceled() {
                            // Detaching happens on the main thread, where the audio source was
                            // connected.
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                }
                            });
                        }

                        @Override
                        public void onStartAudioPull(String audioFileName) {
                        }

                        @Override
                        public void onStopAudioPull(String audioFileName) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                }
                            });
                        }
                    };

                    NativeNVSL.NVSLResultListener resultListener = new NativeNVSL.NVSLResultListener() {
                        @Override
                        public void onIdentificationResult(ResultJni result) {
                            /* The id of the conf set in the result should be the same as the one used here */
                            final NVSLResult finalResult = result.createNVSLResult(_confSetName);
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(finalResult != null){
                                        handleResult(finalResult);
                                    }else{
                                        handleError(new NVSLError(NVSLError.Reason.NO_RESULT));
                                    }
                                }
                            });
                        }
                    };

                    // On the language path the voiceprints and identifyParam arguments are null
                    // when called from startLanguageDetection, so only the sample rate and
                    // listeners are used here.
                    if (isLangID) {
                        /* Start language ID process if indicated */
                        if (!_nativeNVSL.startDetectingLanguage(audioSource.getAudioType().frequency,
                                audioListener, resultListener)) {
                            Logger.error(this, "Unable to start Detection.");
                            // Posts stop and a CANT_START error to the main thread, where the
                            // listeners are called.
                            handleStartError();
                        }
                    } else {
                        /* Filter voiceprints based on their config set */
                        List<String> vpFilePaths = new ArrayList<String>();
                        // Voiceprints with no config set name are stamped with the current one
                        // before filtering, which changes the caller's objects. Example: with
                        // _confSetName "A", voiceprints named "", "A" and "B" give two file paths;
                        // the "B" one is skipped.
                        if (!voiceprints.isEmpty()) {
                            for (NVSLVoiceprint voiceprint : voiceprints) {
                                /* The vp may not specify a configset so we set to the one used on startup */
                                if (voiceprint.getConfigSetName() == null || voiceprint.getConfigSetName().equals(""))
                                    voiceprint.setConfigSetName(_confSetName);

                                /* Skip vp created under a different config set */
                                if (_confSetName.equals(voiceprint.getConfigSetName()))
                                    vpFilePaths.add(voiceprint.getVpFileName());
                            }
                        } else {
                            /* no voiceprint specified, attempt to get all vp's in the root dir */
                            String[] vpFileNames = _fileManager.findFiles(Pattern.compile("(.*).svm"));
                            // A null result from findFiles leaves the path list empty, and the
                            // engine is still started with it.
                            if (vpFileNames != null){
                                for (String fileName : vpFileNames)
                                    vpFilePaths.add(fileName);
                            }
                        }

                        // A false return means the engine did not start; success leads to results
                        // arriving later through resultListener.
                        if (!_nativeNVSL.startIdentifying(vpFilePaths,
                                audioSource.getAudioType().frequency,identifyParam.getMaxResults(),
                                identifyParam.isMultiIdentEnabled(), identifyParam.getPartialResultTimerMs(),
                                audioListener, resultListener)) {
                            Logger.error(this, "Unable to start Identifier.");
                            handleStartError();
                        }
                    }
                }
            });
        }

        /**
         * Start the enrollment process by first recording some audio and
         * performing audio check and audio consistency check tasks against
         * the recorded audio.
         * @param audioSource the audio source to read from
         * @param voiceprint the NVSLVoiceprint object to hold the enrolled audio and update
         * @param enrollParam contains parameters associated to the enrollment process
         */
        void startEnrolling(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint,
                                     final EnrollParam enrollParam) {
            // Set before the audio type check so even that first failure reaches the enrollment
            // listener rather than the result listener.
            this._isAdaptation = true;

            /* Check for audio types */
            if (!voiceprint.checkAudioConsistent(audioSource.getAudioType())) {
                this.handleError(new NVSLError(NVSLError.Reason.CANT_START));
                return;
            }

            /* Set Enrolling/not Adapting */
            voiceprint.setAdaptation(false);

            /* Get audio file dir, if any */
            String audioFileDir = "";
            // With a current group, segment files go into its directory. Example: group id "g1"
            // gives the prefix "g1" plus the platform separator.
            if (_currentGroup != null) {
                audioFileDir = _currentGroup.getGroupId() + File.separator;
            }

            /* Get name of the audio segment file we are going to create and use it for enrollment */
            Pair<String, String> audioDumpFilePair = voiceprint.generateVpAudioSegFileName();
            final String audioDumpFile = audioFileDir + audioDumpFilePair.first;

            /* Create a NoiseSumParam object if we are asked to add noise to the recorded audio */
            NoiseSumParam noiseSumParam = null;
            // Noise mixing is done only when the enroll parameters name at least one noisy file.
            if (!enrollParam.getNoisyFiles().isEmpty()){
                /* Randomly pick a noisy file */
                int numOfFiles = enrollParam.getNoisyFiles().size();
                // rand may be negative; rand % numOfFiles lies between -(n-1) and n-1, so the
                // absolute value is a valid index. Example: rand -7 with 3 files gives -7 % 3 =
                // -1, index 1. The same rand is also passed on to the native audio check.
                int rand = new Random().nextInt();
                String noiseInFile = enrollParam.getNoisyFiles().get(Math.abs(rand % numOfFiles));

                // The noise-added recording is written in the same directory as the clean one,
                // under the pair's second name.
                String audioNoiseDumpFile = audioFileDir + audioDumpFilePair.second;

                noiseSumParam = new NoiseSumParam(noiseInFile, rand,
                        enrollParam.getDegradationLevel(), audioNoiseDumpFile);
            }

            /* First start with audio check task. Record some audio and then give it to Vocon to do audio check */
            _currentIdentification.startAudioCheck(audioSource, voiceprint, audioDumpFile,
                    1, noiseSumParam, _innerListener);
        }

        /**
         * Start the adaptation process by first recording some audio and
         * performing audio check and audio consistency check tasks against
         * the recorded audio.
         * @param audioSource the audio source to read from
         * @param voiceprint the NVSLVoiceprint object to hold the enrolled audio and update
         */
        void startAdaptation(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint) {
            // Same flow as startEnrolling without noise mixing; the flag routes errors to the
            // enrollment listener.
            this._isAdaptation = true;

            /* Check for audio types */
            if (!voiceprint.checkAudioConsistent(audioSource.getAudioType())) {
                this.handleError(new NVSLError(NVSLError.Reason.CANT_START));
                return;
            }

            /* Set Adapting/not Enrolling */
            voiceprint.setAdaptation(true);

            /* Get audio file dir, if any */
            String audioFileDir = "";
            if (_currentGroup != null) {
                audioFileDir = _currentGroup.getGroupId() + File.separator;
            }

            /* Get name of the audio segment file we are going to create and use it for enrollment */
            Pair<String, String> audioDumpFilePair = voiceprint.generateVpAudioSegFileName();
            // The segment name comes from the voiceprint and gains the group directory prefix when
            // a group is current.
            final String audioDumpFile = audioFileDir + audioDumpFilePair.first;

            /* First start with audio check task. Record some audio and then give it to Vocon to do audio check */
            _currentIdentification.startAudioCheck(audioSource, voiceprint, audioDumpFile,
                    1, null, _innerListener);
        }

        /**
         * Final step of enrollment or adaptation, run after the audio checks passed; the engine
         * reads the stored segment files itself through file pulls rather than a live source.
         */
        private void startEnrollingInternal(final NVSLVoiceprint voiceprint, final boolean isAdaption) {
            // A voiceprint created under another config set is rejected. Example: with
            // _confSetName "A", a voiceprint set to "B" fails with CONFIG_NOT_COMPATIBLE, while
            // one with an empty name is accepted and stamped "A" below.
            if (voiceprint.getConfigSetName() != null && !voiceprint.getConfigSetName().equals("") &&
                    !_confSetName.equals(voiceprint.getConfigSetName())) {
                handleError(new NVSLError(NVSLError.Reason.CONFIG_NOT_COMPATIBLE));
                return;
            }

            // No source is connected here; audio arrives only after the engine calls
            // onStartAudioPull.
            this.resetToStart();
            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    /* Generate and set the vp file name */
                    if (voiceprint.getConfigSetName() == null || voiceprint.getConfigSetName().equals(""))
                        voiceprint.setConfigSetName(_confSetName);
                    // The generated name is prefixed with the group directory and stored back on
                    // the voiceprint, so later identification passes the same path to the engine.
                    String vpFileName = voiceprint.generateVpFileName();

                    /* Account for directory */
                    String audioFileDir = "";
                    if (_currentGroup != null) {
                        audioFileDir = _currentGroup.getGroupId() + File.separator;
                    }
                    final String vpFilePath = audioFileDir + vpFileName;

                    voiceprint.setVpFileName(vpFilePath);

                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        public void onSignalUpdate(AudioInfoJni audioInfo) {
                            /* Not needed */
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int maxLen) {
                            // The voiceprint's audio type is used because the pulled files were
                            // recorded in it.
                            long frameShiftMs = voiceprint.audioType.getDuration(maxLen);
                            if (poll(frameShiftMs)) {
                                return getNextAudioChunk(maxLen);
                            }
                            return null;
                        }

                        @Override
                        public void onCanceled() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onStartAudioPull(final String fileName) {
                            /* Reset the old audio source */
                            resetToStart();

                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The file source is built and connected on the main thread;
                                    // once recording starts its chunks flow into _audioQueue
                                    // through chunksAvailable.
                                    _fileAudioSource = new BurstFileRecorderSource(voiceprint.audioType,
                                            fileName, _fileManager, true);

                                    _fileAudioSource.startRecording();
                                    connectAudioSource(_fileAudioSource);
                                }
                            });
                        }

                        @Override
                        public void onStopAudioPull(String fileName) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }
                                }
                            });
                        }
                    };

                    boolean succed;
                    // Adaptation uses only the newest segment file, at index count minus one;
                    // enrollment uses every clean and every noise-added segment file.
                    if (isAdaption) {
                        succed = _nativeNVSL.startAdapting(vpFilePath,
                                voiceprint.getAudioSegFile(voiceprint.getNumOfAudioSegFiles() - 1).first,
                                voiceprint.audioType.frequency,
                                audioListener);
                    } else {
                        List<String> audioFilesToEnroll = new ArrayList<String>();
                        audioFilesToEnroll.addAll(voiceprint.getAudioSegFiles());
                        audioFilesToEnroll.addAll(voiceprint.getAudioNoiseFiles());
                        succed = _nativeNVSL.startEnrolling(vpFilePath,
                                audioFilesToEnroll, voiceprint.audioType.frequency,
                                audioListener);
                    }
                    // On failure the run is aborted and CANT_START goes to the enrollment
                    // listener; on success handleAdaptationStep reports completion.
                    if (!succed) {
                        Logger.error(this, "Unable to start enrollment/adaption.");
                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stop(true);
                                handleError(new NVSLError(NVSLError.Reason.CANT_START));
                            }
                        });
                    } else {
                        /* Once the Enroll/Adapt NVSL command is executed in Vocon, send  result back to main thread */
                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleAdaptationStep();
                            }
                        });
                    }
                }
            });
        }

        /* The listeners and parameters used while we wait for the audio check BG task to finish */
        NVSLInnerListener _innerListener = new NVSLInnerListener() {
            @Override
            public void onAudioCheckComplete(NVSLVoiceprint voiceprint, Pair<String, String> audioFilePair) {
                /* Check if current action is not cancelled/reset */
                if (Identification.this == _currentIdentification) {
                    // TI mode drops all earlier segments and enrolls on this recording alone; TD
                    // mode first compares it with the previous segment.
                    if (_eMode == EnrollmentMode.TI_MODE) {
                        /* enroll with the audio segment files of last operation */
                        voiceprint.clearAllAudioSegs(_fileManager);
                        voiceprint.addAudioSegFile(audioFilePair, voiceprint.audioType);
                        _currentIdentification.startEnrollingInternal(voiceprint, voiceprint.isAdaptation());
                    } else {
                        /* if in TD_MODE, do audio consistency check */
                        _currentIdentification.startConsistencyCheck(voiceprint, audioFilePair, _innerListener);
                    }
                } else if (_enrollmentListener != null) {
                    _enrollmentListener.onError(new NVSLError(NVSLError.Reason.AUDIO_CHECK_ERROR));
                }
            }

            @Override
            public void onConsistencyCheckComplete(NVSLVoiceprint voiceprint, Pair<String, String> audioFilePair) {
                /* If this point reached, it means both audio check and consistency check succeed */
                /* Add the recorded audio file to the voiceprint and proceed to enroll against the accumulated
                 * audio seg files */
                voiceprint.addAudioSegFile(audioFilePair, voiceprint.audioType);
                Logger.debug(this, "audio consistency check ok, file: [" + audioFilePair + "] added to voiceprint");

                if (Identification.this == _currentIdentification) {
                    _currentIdentification.startEnrollingInternal(voiceprint, voiceprint.isAdaptation());
                } else if (_enrollmentListener != null) {
                    _enrollmentListener.onError(new NVSLError(NVSLError.Reason.AUDIO_INCONSISTENT));
                }
            }
        };

        /**
         * Records from the live source into audioDumpFile through the engine, checks the final
         * audio statistics against _audioCheckBounds and the voiceprint's segment limit, and then
         * reports to innerListener or to handleError. Every failure path deletes the files it
         * wrote.
         */
        private void startAudioCheck(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint,
                final String audioDumpFile, final int taskType, final NoiseSumParam noiseSumParam,
                final NVSLInnerListener innerListener) {

            final boolean hasNoiseParam = noiseSumParam != null;
            this.resetToStart();
            this.connectAudioSource(audioSource);

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onSignalUpdate(final AudioInfoJni audioInfo) {
                            // The final update is handled even without a signal listener because
                            // the bound checks depend on it.
                            if (_signalListener != null || audioInfo.isAudioEnded) {
                                final NVSLAudioInfo userAudioInfo = audioInfo.createAudioInfo();
                                // Only the final update is checked against the bounds, in this
                                // order: audio length, speech length, SNR, softness, loudness. The
                                // first bound that fails sets the code. No final update is
                                // forwarded to the UI, and earlier updates are forwarded only when
                                // there is a signal listener.
                                if (audioInfo.isAudioEnded) {
                                    /* if audio processing ended, this is the last status, do audio check */
                                    if (userAudioInfo.processedAudio < _audioCheckBounds.minAudioLength) {
                                        _errCode = 11;
                                    } else if (userAudioInfo.processedAudio > _audioCheckBounds.maxAudioLength) {
                                        _errCode = 12;
                                    } else if (userAudioInfo.processedSpeech < _audioCheckBounds.minSpeechLength) {
                                        _errCode = 16;
                                    } else if (userAudioInfo.processedSpeech > _audioCheckBounds.maxSpeechLength) {
                                        _errCode = 17;
                                    } else if (userAudioInfo.snr < _audioCheckBounds.audioNoisyThreshold) {
                                        _errCode = 15;
                                    } else if (userAudioInfo.speechLevel < _audioCheckBounds.audioSoftThreshold) {
                                        _errCode = 13;
                                    } else if (userAudioInfo.saturationLevel > _audioCheckBounds.audioLoudThreshold) {
                                        _errCode = 14;
                                    }
                                } else {
                                    /* Send current status to UI layer */
                                    _mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            _signalListener.onUpdate(userAudioInfo);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int maxLen) {
                            long frameShiftMs = audioSource.getAudioType().getDuration(maxLen);
                            if (poll(frameShiftMs)) {
                                return getNextAudioChunk(maxLen);
                            }
                            return null;
                        }

                        @Override
                        public void onCanceled() {
                            /* Keep that in mind that the Audio Source might have already been cleaned up at this point*/
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                }
                            });
                        }

                        @Override
                        public void onStartAudioPull(String audioFileName) {
                        }

                        @Override
                        public void onStopAudioPull(String audioFileName) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                }
                            });
                        }
                    };

                    boolean isSuccesful;
                    /* Tell Vocon to do audio check task, which is to write the recorded audio to an audio
                     * segment file named by audioDumpFile and tell us about some audio properties (features) */
                    if (hasNoiseParam) {
                        // With noise, absolute paths are resolved for the clean output, the noise
                        // input and the noise-added output, along with the seed and degradation
                        // level.
                        isSuccesful = _nativeNVSL.startAudioCheck(audioSource.getAudioType().frequency,taskType,
                                _fileManager.getAbsFilePathForWriting(audioDumpFile),
                                _fileManager.getAbsFilePathForReading(noiseSumParam.noisyFilename),
                                noiseSumParam.rand, noiseSumParam.degradationLevel,
                                _fileManager.getAbsFilePathForWriting(noiseSumParam.audioNoiseDumpFile),
                                audioListener);
                    } else {
                        isSuccesful = _nativeNVSL.startAudioCheck(audioSource.getAudioType().frequency,
                                taskType,_fileManager.getAbsFilePathForWriting(audioDumpFile),audioListener);
                    }

                    // _errCode is read right after the native call returns, so a bound failure
                    // counts only if the final update was delivered before then; -1 means no bound
                    // failed.
                    if (isSuccesful && _errCode <= 0) {
                        // Example: with a limit of 3 and 3 segments already stored, the new
                        // recording and its noise copy are deleted and MAX_AUDIO_NUM is reported.
                        if (voiceprint.getNumOfAudioSegFiles() >= voiceprint.getMaxAudioSegNum()) {
                            Logger.error(this, "Registered audio files in voiceprint: " + voiceprint.getVoiceTag()
                                    + " are full");

                            _fileManager.delete(audioDumpFile);
                            if (hasNoiseParam)
                                _fileManager.delete(noiseSumParam.audioNoiseDumpFile);

                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleError(new NVSLError(NVSLError.Reason.MAX_AUDIO_NUM));
                                }
                            });
                            return;
                        } else {
                            /* Audio check success, notify parent */
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (innerListener != null) {
                                        // The pair's second element is null when no noise was
                                        // mixed, which later deletion and enrollment code has to
                                        // allow for.
                                        innerListener.onAudioCheckComplete(voiceprint, new Pair<String, String>(
                                                audioDumpFile, (hasNoiseParam ? noiseSumParam.audioNoiseDumpFile : null)));
                                    }
                                }
                            });
                        }
                    } else {
                        // The recordings are deleted before the error is posted, so a rejected
                        // attempt leaves no files behind.
                        _fileManager.delete(audioDumpFile);
                        if (hasNoiseParam)
                            _fileManager.delete(noiseSumParam.audioNoiseDumpFile);

                        /* Audio check result was not OK, reject/cancel the enrollment */
                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                /* The internal error code is NOT -1 when and only when there is audio check error */
                                if (_errCode > 0) {
                                    NVSLError audioErr = new NVSLError(_errCode);
                                    Logger.error(this, "audio check error: " + audioErr.getReason());
                                    handleError(audioErr);
                                } else {
                                    Logger.error(this, "Unable to start audio check.");
                                    handleError(new NVSLError(NVSLError.Reason.AUDIO_CHECK_ERROR));
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Has the engine compare the newest stored segment with the new recording by pulling both
         * files; a start failure deletes the new recording and reports AUDIO_INCONSISTENT, success
         * hands over to onConsistencyCheckComplete.
         */
        private void startConsistencyCheck(final NVSLVoiceprint voiceprint, final Pair<String, String> audioFilePair,
                final NVSLInnerListener innerListener) {
            this.resetToStart();

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onSignalUpdate(AudioInfoJni audioInfo) {
                            /* Not needed */
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int size) {
                            long frameShiftMs = voiceprint.audioType.getDuration(size);
                            if (poll(frameShiftMs)) {
                                return getNextAudioChunk(size);
                            }
                            return null;
                        }

                        @Override
                        public void onCanceled() {
                            /* Keep that in mind that the Audio Source might have already been cleaned up at this point*/
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The file source is stopped before the sink is detached; the
                                    // live source may already be gone at this point.
                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }

                                    disconnectAudioSource();
                                }
                            });
                        }

                        @Override
                        public void onStartAudioPull(final String fileName) {
                            /* Reset the old audio source */
                            resetToStart();

                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    _fileAudioSource = new BurstFileRecorderSource(voiceprint.audioType, fileName,
                                            _fileManager, true);
                                    _fileAudioSource.startRecording();
                                    connectAudioSource(_fileAudioSource);
                                }
                            });
                        }

                        @Override
                        public void onStopAudioPull(String fileName) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }

                                    disconnectAudioSource();
                                }
                            });
                        }
                    };

                    List<String> fileNames = new ArrayList<String>();
                    // For the first TD recording there is no stored segment, so only the new file
                    // is passed. Example: with 2 stored segments, the one at index 1 and the new
                    // file are compared.
                    int nCount = voiceprint.getNumOfAudioSegFiles();
                    if (nCount > 0) {
                        fileNames.add(voiceprint.getAudioSegFile(nCount - 1).first);
                    }
                    fileNames.add(audioFilePair.first);
                    if (!_nativeNVSL.startCheckConsistency(fileNames, voiceprint.audioType.frequency, audioListener)) {
                        Logger.error(this, "Unable to start audio consistency check.");
                        /* Delete the recorded audio file */
                        _fileManager.delete(audioFilePair.first);
                        if(audioFilePair.second != null)
                            _fileManager.delete(audioFilePair.second);

                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleError(new NVSLError(NVSLError.Reason.AUDIO_INCONSISTENT));
                            }
                        });
                    } else {
                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (innerListener != null) {
                                    innerListener.onConsistencyCheckComplete(voiceprint, audioFilePair);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Clearing _started ends waiting in poll; the engine then receives the buffered audio and
         * a null. Abort additionally cancels the native work.
         */
        void stop(boolean abort) {
            this._started = false;

            if (abort) {
                _nativeNVSL.cancel();
            }
        }

        /**
         * The CANCELED error reaches a listener only while this instance is still current.
         */
        void cancel() {
            this.stop(true);
            this.handleError(new NVSLError(NVSLError.Reason.CANCELED));
        }

        /**
         * Posted so that stop and the listener callback run on the main thread even when the
         * failure was found on the worker thread.
         */
        private void handleStartError() {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    stop(true);
                    handleError(new NVSLError(NVSLError.Reason.CANT_START));
                }
            });
        }

        /**
         * Partial results are forwarded while the run is current; a final result detaches the
         * listener and clears _currentIdentification, so later callbacks from this run are
         * ignored.
         */
        private void handleResult(NVSLResult result) {
            if (_currentIdentification == Identification.this) {
                if (_resultListener != null) {
                    _resultListener.onResult(result);
                }
                if (result.isFinal()) {
                    this._resultListener = null;
                    _currentIdentification = null;
                }
            }
        }

        /**
         * Clearing _currentIdentification first makes a second error from the same run a no-op.
         */
        private void handleError(NVSLError error) {
            if (_currentIdentification == Identification.this) {
                _currentIdentification = null;
                if (_isAdaptation) {
                    if (this._enrollmentListener != null) {
                        this._enrollmentListener.onError(error);
                        this._enrollmentListener = null;
                    }
                } else {
                    if (this._resultListener != null) {
                        this._resultListener.onError(error);
                        this._resultListener = null;
                    }
                }
            }
        }

        /**
         * Called after the native enroll or adapt call succeeded; completes the run with
         * onComplete.
         */
        private void handleAdaptationStep() {
            if (_currentIdentification == Identification.this) {
                _currentIdentification = null;
                if (this._enrollmentListener != null) {
                    this._enrollmentListener.onComplete();
                    this._enrollmentListener = null;
                }
            }
        }

        /**
         * Sleeps in steps of ms until audio is buffered or the run stops; it returns true whenever
         * data remains, even after stop, so buffered audio drains before the engine gets null.
         */
        private boolean poll(long ms) {
            while (_started && _currentAudioChunk == null && _audioQueue.isEmpty()) {
                ThreadUtils.sleep(ms);
            }
            return (_currentAudioChunk != null || _audioQueue.size() > 0);
        }

        /**
         * Cuts queued chunks into blocks of at most chunkSize samples. Example: with a 500-sample
         * chunk and chunkSize 160, blocks start at offsets 0, 160 and 320; at offset 480, 480 +
         * 160 reaches past the end, so the 20-sample tail is returned and the chunk is cleared.
         */
        private AudioChunk getNextAudioChunk(int chunkSize) {
            AudioChunk ac = null;

            /* get a new AudioChunk if needed */
            if ((_currentAudioChunk == null) ||
                    ((_currentAudioChunkOffset + chunkSize) >= _currentAudioChunk.audioShorts.length)) {
                if (_currentAudioChunk != null) {
                    if (_currentAudioChunkOffset < _currentAudioChunk.audioShorts.length) {
                        short[] newShorts = new short[_currentAudioChunk.audioShorts.length - _currentAudioChunkOffset];
                        System.arraycopy(_currentAudioChunk.audioShorts,_currentAudioChunkOffset,
                                newShorts,0,newShorts.length);
                        ac = new AudioChunk(_currentAudioChunk.audioType, newShorts);
                        _currentAudioChunk = null;
                        _currentAudioChunkOffset = 0;
                        return ac;
                    }
                }

                // The next queued chunk becomes current and the call recurses once to cut it; a
                // chunk no longer than chunkSize comes back whole through the tail path, and a
                // zero-length chunk is passed over.
                _currentAudioChunkOffset = 0;
                _currentAudioChunk = _audioQueue.peek();
                if (_currentAudioChunk != null) {
                    _audioQueue.remove();
                    return this.getNextAudioChunk(chunkSize);
                }
                // Null means the queue was empty; onGetAudioChunk passes that on to the engine.
                return null;
            }

            /* data exists already */
            if ((chunkSize + _currentAudioChunkOffset) < _currentAudioChunk.audioShorts.length) {
                short[] newShorts = new short[chunkSize];
                System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, newShorts, 0, newShorts.length);
                ac = new AudioChunk(_currentAudioChunk.audioType, newShorts);
                _currentAudioChunkOffset += newShorts.length;
                return ac;
            }

            return ac;
        }

        /**
         * Audio delivered to an Identification that is no longer current is dropped, so a replaced
         * run cannot feed the engine.
         */
        private void handleNewAudio(AudioSource<AudioChunk> source) {
            /* Check if this is old audio */
            if (this != _currentIdentification) {
                Logger.warn(this, "Got audio for old identification/enrollment/adaption");
                return;
            }

            // Takes every chunk the source holds for this sink and appends it to the queue read by
            // poll.
            _audioQueue.addAll(source.getAllAudioChunksForSink(this));
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> source) {
            this.handleNewAudio(source);
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source) {
            // Dropped frames abort a live run, and the error reaches its listener.
            if (this == _currentIdentification) {
                this.stop(true);
                this.handleError(new NVSLError(NVSLError.Reason.AUDIO_FRAMES_DROPPED));
            }
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source) {
            // Stops without aborting, so the engine still processes what is buffered and can
            // deliver a final result.
            if (this == _currentIdentification) {
                this.stop(false);
            }
        }
    }

    /**
     * Selected in initialize from isTIMode; TI skips the consistency check and enrolls on the
     * latest recording only.
     */
    private enum EnrollmentMode {
        TI_MODE,
        TD_MODE
    }

    /**
     * Implemented only by _innerListener; both methods are called on the main thread after a
     * background check has succeeded.
     */
    private interface NVSLInnerListener {
        void onAudioCheckComplete(NVSLVoiceprint voiceprint, Pair<String, String> audioFilePair);
        void onConsistencyCheckComplete(NVSLVoiceprint voiceprint,  Pair<String, String> audioFilePair);
    }

    /* This class represent parameters used by enrollment when we need
     * to add noise to the recorded audio
     * */
    private class NoiseSumParam {
        final int degradationLevel; /* The level of degradation */
        /**
         * The same value used to pick the noise file, passed on to the native audio check.
         */
        final int rand;
        final String noisyFilename;
        final String audioNoiseDumpFile;  /* The name of the audio file to which the noise-added audio will be written */

        NoiseSumParam(String noisyFilename, int rand, int dLevel, String audioDumpFile) {
            this.noisyFilename = noisyFilename;
            this.rand = rand;
            this.degradationLevel = dLevel;
            this.audioNoiseDumpFile = audioDumpFile;
        }
    }

    /* This class represent the bounds the recorded audio is checked against
     *  during enrollment/adaptation
     * */
    private class AudioBounds {
        final float minAudioLength;
        final float maxAudioLength;    /* Min and Max audio length recorded for enrollment */
        final float minSpeechLength;
        final float maxSpeechLength;  /* Min and Max speech length  recorded for enrollment */
        final float audioNoisyThreshold;
        final float audioSoftThreshold;
        final float audioLoudThreshold;  /* Noise, softness and loudness thresholds */

        AudioBounds(float minAudioLen, float maxAudioLen,
                             float minSpeechLen, float maxSpeechLen,
                             float audioNoisyThreshold, float audioSoftThreshold, float audioLoudThreshold) {
            this.minAudioLength = minAudioLen;
            this.maxAudioLength = maxAudioLen;
            this.minSpeechLength = minSpeechLen;
            this.maxSpeechLength = maxSpeechLen;
            this.audioNoisyThreshold = audioNoisyThreshold;
            this.audioSoftThreshold = audioSoftThreshold;
            this.audioLoudThreshold = audioLoudThreshold;
        }
    }

    /**
     * Carries listener callbacks and state changes that touch user code onto the application's
     * thread.
     */
    private final NMTHandler _mainThreadHandler;
    /**
     * Serial queue for native calls and file work; release relies on it to run destruction after
     * earlier queued tasks.
     */
    private final NMTHandler _workerThreadHandler;

    private final FileManager _fileManager;
    private final NativeNVSL _nativeNVSL;

    /**
     * Set as soon as initialize is called, before native creation finishes, so a second initialize
     * fails even if creation later fails.
     */
    private boolean _isInitialized;
    /**
     * Set on the worker thread only when native creation succeeded; release destroys the native
     * object only when it is true.
     */
    private boolean _isNVSLCreated;
    /**
     * Once set, the state checks in initialize, release and the start, stop and cancel methods
     * fail.
     */
    private boolean _isReleased;
    /**
     * The only live run; replaced by each start method and cleared when a run ends, so stale
     * callbacks can recognise themselves.
     */
    private Identification _currentIdentification;
    private boolean _isLangIDSupported;
    private AudioBounds _audioCheckBounds;
    private EnrollmentMode _eMode;
    private String _confSetName;

    /**
     * Set by createGroup and by group identification, it prefixes voiceprint and segment file
     * paths; deleteGroup clears it.
     */
    private NVSLGroup _currentGroup;	/* Represents the current live group */

    /* Constructor */
    NVSLIdentifierBase(FileManager fileManager, NMTHandler externalWorkerThreadHandler) {
        this._fileManager = fileManager;

        /* The following native NVSL object is used from within the Worker Thread Handler */
        this._nativeNVSL = new NativeNVSLImpl(_fileManager);

        /* The handler used to post NVSL listener callbacks onto the application's thread. */
        this._mainThreadHandler = Factory.createNMTHandler();

        /* Worker thread handler, which is the thread on which the NVSL object was created/will run */
        if(externalWorkerThreadHandler == null){
            this._workerThreadHandler = getWorkerThreadHandler();
        }else{
            this._workerThreadHandler = externalWorkerThreadHandler;
        }
    }

    /**
     * Forwards the flag straight to the native object, without a state check.
     */
    @Override
    public void enableVerboseAndroidLogging(boolean enable) {
        this._nativeNVSL.enableVoconVerboseLogging(enable);
    }


    /**
     * Flags and bounds are set synchronously; native creation runs on the worker thread and its
     * outcome reaches the listener as a boolean. A false result still leaves the object marked
     * initialized.
     */
    @Override
    public void initialize(final NVSLConfig nvslConfig, final InitializeListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, !_isInitialized, "Already initialized");
        Checker.checkArgForNull("config",nvslConfig);

        this._isInitialized = true;

        /* Extract language ID feature state and set it */
        this._isLangIDSupported = nvslConfig.isLangID();

        /* Extract enrollment mode */
        this._eMode = nvslConfig.isTIMode() ? EnrollmentMode.TI_MODE : EnrollmentMode.TD_MODE;

        /* Extract the config set name */
        this._confSetName = nvslConfig.getConfSetName();

        /* Audio check bounds */
        this._audioCheckBounds = new AudioBounds(nvslConfig.getMinAudioLength(), nvslConfig.getMaxAudioLength(),
                nvslConfig.getMinSpeechLength(), nvslConfig.getMaxSpeechLength(),
                nvslConfig.getAudioNoisyThreshold(), nvslConfig.getAudioSoftThreshold(),
                nvslConfig.getAudioLoudThreshold());

        // Creation is queued on the worker handler, so start calls made right after initialize
        // queue their native work behind it.
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean success = _nativeNVSL.createNVSL(nvslConfig);
                if (success) {
                    _isNVSLCreated = true;
                }
                if (listener != null) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(NVSLIdentifierBase.this, success);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void initialize(NVSLConfig nvslConfig) {
        this.initialize(nvslConfig, null);
    }

    /**
     * Without initialize the release completes at once on the caller's thread; otherwise
     * destruction is queued on the worker thread and the listener is called afterwards on the main
     * thread.
     */
    @Override
    public void release(final ReleaseListener listener) {
        Checker.checkState(this, !_isReleased);

        if (!_isInitialized) {
            this._isReleased = true;
            if (listener != null) {
                listener.onReleased(this);
            }
        } else {
            _isReleased = true;
            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Destruction is queued on the worker thread behind any pending tasks.
                    if (_isNVSLCreated) {
                        _nativeNVSL.destroyNVSL();
                    }
                    _isNVSLCreated = false;
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReleased(NVSLIdentifierBase.this);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        this.release(null);
    }

    /**
     * Ends audio input without cancelling, so the engine finishes on the buffered audio and may
     * still deliver a final result or completion.
     */
    @Override
    public void stopListening() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        if (_currentIdentification != null) {
            _currentIdentification.stop(false);
        }
    }

    /**
     * Cancels the running job, whose listener gets a CANCELED error.
     */
    @Override
    public void cancel() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        terminateCurrentIdentification();
    }

    @Override
    public void startEnrollment(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint,
                                final SignalListener signalListener,
                                final EnrollmentListener enrollmentListener) {
        // Uses default enroll parameters, which the no-noise path relies on when the noisy file
        // list is empty.
        this.startEnrollment(audioSource, voiceprint, new EnrollParam.Builder().build(), signalListener, enrollmentListener);
    }

    @Override
    public void startEnrollment(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint,
                                final EnrollParam enrollParam,
                                final SignalListener signalListener, final EnrollmentListener enrollmentListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        // Only 8 kHz and 16 kHz PCM sources are accepted.
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k)
                        || audioSource.getAudioType().equals(AudioType.PCM_16k));
        Checker.checkArgForNull("voiceprint", voiceprint);
        Checker.checkArgForNull("enrollParam", enrollParam);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        // The previous run is cancelled before the new one is created, so its listener gets
        // CANCELED and its later callbacks are ignored.
        this.cancel();

        // Must be set before startEnrolling, which continues through _currentIdentification.
        _currentIdentification = new Identification(null, signalListener, enrollmentListener);
        _currentIdentification.startEnrolling(audioSource, voiceprint, enrollParam);
    }

    @Override
    public void startAdaptation(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint,
                                final SignalListener signalListener,
                                final EnrollmentListener adaptationListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k)
                        || audioSource.getAudioType().equals(AudioType.PCM_16k));
        Checker.checkArgForNull("voiceprint", voiceprint);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        this.cancel();

        // Adaptation reports through the same enrollment listener type as enrollment.
        _currentIdentification = new Identification(null, signalListener, adaptationListener);
        _currentIdentification.startAdaptation(audioSource, voiceprint);
    }

    @Override
    public void startIdentification(final AudioSource<AudioChunk> audioSource, final List<NVSLVoiceprint> voiceprints,
                                    final SignalListener signalListener, final ResultListener resultListener) {
        // Uses default identify parameters for result count, multi-identification and partial
        // result timing.
        this.startIdentification(audioSource, voiceprints, new IdentifyParam.Builder().build(), signalListener, resultListener);
    }

    @Override
    public void startIdentification(final AudioSource<AudioChunk> audioSource, final NVSLGroup group,
                                    final SignalListener signalListener, final ResultListener resultListener) {
        this.startIdentification(audioSource, group, new IdentifyParam.Builder().build(), signalListener, resultListener);
    }

    @Override
    public void startIdentification(final AudioSource<AudioChunk> audioSource, final List<NVSLVoiceprint> voiceprints,
                                    final IdentifyParam identifyParam, final SignalListener signalListener,
                                    final ResultListener resultListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k)
                        || audioSource.getAudioType().equals(AudioType.PCM_16k));
        Checker.checkArgForNull("voiceprints", voiceprints);
        Checker.checkArgForNull("identifyParam", identifyParam);
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        // Cancels any earlier run so only one job uses the native engine's listeners at a time.
        this.cancel();

        _currentIdentification = new Identification(resultListener, signalListener, null);
        _currentIdentification.startIdentifying(audioSource, voiceprints, identifyParam, false);
    }

    @Override
    public void startIdentification(final AudioSource<AudioChunk> audioSource, final NVSLGroup group,
                                    final IdentifyParam identifyParam, final SignalListener signalListener,
                                    final ResultListener resultListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k)
                        || audioSource.getAudioType().equals(AudioType.PCM_16k));
        Checker.checkArgForNull("group", group);
        Checker.checkArgForNull("identifyParam", identifyParam);
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        this.cancel();

        _currentIdentification = new Identification(resultListener, signalListener, null);

        /* Extract  a list of the voiceprints belonging to the group */
        List<NVSLVoiceprint> voiceprints = new ArrayList<NVSLVoiceprint>();
        // Collects the voiceprints of every speaker in the group; if the result is empty,
        // startIdentifying falls back to searching files.
        for (NVSLSpeaker speaker : group.getSpeakers()) {
            for (NVSLVoiceprint voiceprint : speaker.getVoiceprints())
                voiceprints.add(voiceprint);
        }

        // The group becomes current, so enrollments started later write their files under its
        // directory.
        _currentGroup = group;
        _currentIdentification.startIdentifying(audioSource, voiceprints, identifyParam, false);
    }

    @Override
    public void startLanguageDetection(final AudioSource<AudioChunk> audioSource, final SignalListener signalListener,
                                       final ResultListener resultListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k)
                        || audioSource.getAudioType().equals(AudioType.PCM_16k));
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        this.cancel();

        _currentIdentification = new Identification(resultListener, signalListener, null);
        // The null voiceprints and parameters are not read on the language path.
        _currentIdentification.startIdentifying(audioSource, null, null,true);
    }


    /************************************/
    /***    Group management methods ***/
    /**********************************/
    @Override
    public void createGroup(final String groupId, final GroupListener listener) {
        Checker.checkStringArgForNullOrEmpty("groupId", groupId);

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                NVSLGroup group = null;
                /* Check if the group exists on disk, if possible to read create from disk */
                String groupFile = groupId + File.separator + groupId + ".json";
                // When the file exists but cannot be opened or parsed, group stays null and the
                // listener receives a fresh empty group with false.
                if (_fileManager.exists(groupFile)) {
                    FileInputStream openForReading = _fileManager.openFileForReading(groupFile);
                    if (openForReading != null) {
                        try {
                            JSONObject groupJsonDir = JSONUtils.readFromStream(openForReading);
                            openForReading.close();
                            group = NVSLGroup.createFromJSON(groupJsonDir);
                        } catch (Exception e) {
                            Logger.error(this, "Error reading NVSL group meta file", e);
                        }
                    }
                } else { /* Doesn't exist, create one */
                    group = new NVSLGroup(groupId);
                    // create the directory
                    _fileManager.createDir(group.getGroupId());
                }

                if (group != null) {
                    /* Set the current group to the one we created or got from file */
                    _currentGroup = group;
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onDone(_currentGroup, true);
                            }
                        });
                    }
                } else {
                    final NVSLGroup finalGroup = new NVSLGroup(groupId);
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onDone(finalGroup, false);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void deleteGroup(final NVSLGroup group, final GroupListener listener) {
        // Speakers and their voiceprints are removed on the caller's thread before the file
        // deletion is queued.
        Checker.checkArgForNull("group", group);
        /* Delete all speakers and their underlying voiceprints */
        group.removeAllSpeakers(_fileManager);

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                /* Delete the metafile holding the group from disk */
                String groupFile = group.getGroupId() + File.separator + group.getGroupId() + ".json";
                // The metafile is deleted first so the directory can then be removed.
                if(_fileManager.exists(groupFile))
                {
                    _fileManager.delete(groupFile);
                }

                // Success depends only on the directory deletion; the listener and the
                // _currentGroup reset both run in the posted task.
                if (_fileManager.deleteDir(group.getGroupId())) {
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                /* Reset current group, if needed */
                                if (_currentGroup == group)
                                    _currentGroup = null;
                                listener.onDone(group, true);
                            }
                        });
                    }

                } else {
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onDone(group, false);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Writes the group's JSON to groupId/groupId.json on the worker thread, replacing any earlier
     * file.
     */
    @Override
    public void saveGroup(final NVSLGroup group, final GroupListener listener) {
        Checker.checkArgForNull("group", group);
        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {

                String groupFile = group.getGroupId() + File.separator + group.getGroupId() + ".json";
                // Stays false when the file cannot be opened or writing throws, so the listener
                // then gets false.
                boolean proceed = false;

                FileOutputStream openForWriting = _fileManager.openFileForWriting(groupFile);
                if (openForWriting != null) {
                    try {
                        JSONUtils.saveToStream(group.toJSON(), openForWriting);
                        openForWriting.close();
                        proceed = true;
                    } catch (Exception e) {
                        Logger.error(this, "Error saving NVSL group", e);
                        proceed = false;
                    }
                }

                if (proceed) {
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDone(group, true);
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onDone(group, false);
                            }
                        });
                    }
                }
            }
        });
    }

    /* Sub classes implement to return the worker thread handler used when none is given */
    protected abstract NMTHandler getWorkerThreadHandler();

    /**
     * The reference is kept because cancel reaches handleError, which clears
     * _currentIdentification; it is cleared here only if it still points at the cancelled run.
     */
    private void terminateCurrentIdentification() {
        if (_currentIdentification != null) {
            final Identification ident = _currentIdentification;
            _currentIdentification.cancel();
            if (ident == _currentIdentification) {
                _currentIdentification = null;
            }
        }
    }
}
