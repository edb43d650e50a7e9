/*
 * Drives a native speech engine: it lists and filters the installed models, loads one
 * configuration, and runs text-to-speech jobs one at a time. Native calls (init, speak, destroy,
 * resource load and release) are posted to a worker handler, and their results are posted back to
 * a main-thread handler before listeners or job state are touched. generateTts appends a
 * TtsAudioSource to a FIFO queue, and startNextJob promotes the head of that queue to
 * _currentTtsSource. Each job's completion listener, or cancelTts, clears the current job so the
 * queue can move on. load must come before generateTts, and after release the state-changing calls
 * fail their state check while the model queries and getters still run.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

abstract class VocalizerBase extends Vocalizer {

    // config
    private int _ttsSpeed, _ttsPitch, _ttsVolume, _ttsBufferCount, _ttsChunkSizeMs;
    /**
     * Starts as UNKNOWN; load sets a PCM 16-bit type from the configured frequency, which the type
     * reported by native init later replaces.
     */
    private AudioType _audioType;

    // state
    private boolean _isLoaded;
    private boolean _isReleased;

    // misc fields
    private final NativeVocalizer _nativeVocalizer;
    /**
     * Job whose audio is being generated, or null when idle; startNextJob removes a job from the
     * queue before making it current.
     */
    private TtsAudioSource _currentTtsSource;
    /**
     * Jobs waiting their turn in submission order; startNextJob takes from the head.
     */
    private final LinkedList<TtsAudioSource> _ttsSourcesToGenerate;
    /**
     * Runs every native call; it is supplied by the caller or by the subclass hook.
     */
    private final NMTHandler _workerThreadHandler;
    /**
     * Created on the constructing thread; results and listener callbacks are posted here.
     */
    private final NMTHandler _mainThreadHandler;

    VocalizerBase(NativeVocalizer nativeVocalizer, NMTHandler externalWorkerThreadHandler) {
        _nativeVocalizer = nativeVocalizer;
        _isReleased = false;
        // Defaults sit inside the ranges the setters enforce; five chunks of 200 ms let about 1000
        // ms of audio wait unread before throttling starts.
        _ttsSpeed = 100;
        _ttsPitch = 100;
        _ttsVolume = 80;
        _ttsBufferCount = 5;
        _ttsChunkSizeMs = 200;
        _audioType = AudioType.UNKNOWN;
        _ttsSourcesToGenerate = new LinkedList<TtsAudioSource>();
        _mainThreadHandler = Factory.createNMTHandler();
        // The subclass hook runs only when no handler is passed in, and it runs inside this
        // constructor, before the subclass constructor body.
        if (externalWorkerThreadHandler == null) {
            _workerThreadHandler = getWorkerThreadHandler();
        } else {
            _workerThreadHandler = externalWorkerThreadHandler;
        }
    }

    @Override
    public List<VocalizerModelInfo> getAvailableModels() {
        // A frequency of 0 turns off the frequency filter, so every model is considered.
        return getAvailableModels(0);
    }

    @Override
    public final List<VocalizerModelInfo> getAvailableModels(int freqKhz) {

        ArrayList<VocalizerModelJni> nativeList = new ArrayList<VocalizerModelJni>();
        // nativeList is filled in place; the boolean only reports whether listing worked.
        boolean success = _nativeVocalizer.listAvailableModels(nativeList);

        ArrayList<VocalizerModelInfo> list;
        if (success) {
                list = new ArrayList<VocalizerModelInfo>(nativeList.size());
                for (VocalizerModelJni model: nativeList) {
                    // A model is kept only when its frequency matches (or no filter is set), its
                    // voice name is known, and that voice's language equals the model's language
                    // ignoring case; otherwise it is skipped with a warning, or silently if only
                    // the frequency differs.
                    if (freqKhz == 0 || freqKhz == model.freqKhz) {
                        VocalizerVoice v = VocalizerVoice.findByName(model.voice);
                        if (v != null) {
                            if (v.language.name.equalsIgnoreCase(model.language)) {
                                list.add(new VocalizerModelInfo(v, model.freqKhz, model.model));
                            } else {
                                Logger.warn(this, "Language name " + model.language + " doesn't match " + v.name + "'s language " + v.language.name);
                            }
                        }
                        else {
                            Logger.warn(this, "Unable to find Vocalizer voice " + model.voice);
                        }
                    }
                }
        }
        else {
            Logger.error(this, "Unable to detect supported Vocalizer models");
            // Failure yields an empty, modifiable list rather than null.
            list = new ArrayList<VocalizerModelInfo>();
        }

        return list;
    }

    @Override
    public final List<VocalizerVoice> getAvailableVoices(int freqKhz) {
        return getAvailableVoices(freqKhz, null);
    }

    @Override
    public final List<VocalizerVoice> getAvailableVoices(int freqKhz, VocalizerLanguage lang) {
        // A null language means no voice filter, and a language whose voices array is null also
        // lets every voice through.
        VocalizerVoice[] languageVoices = null;
        if (lang != null) {
            languageVoices = lang.voices;
        }
        final List<VocalizerModelInfo> models = getAvailableModels(freqKhz);
        final ArrayList<VocalizerVoice> voices = new ArrayList<VocalizerVoice>(models.size());
        boolean addVoiceToOutput;
        for (VocalizerModelInfo model : models) {
            final VocalizerVoice thisVoice = model.voice;
            // Several models, such as 16 and 22 kHz ones, can share a voice, so each voice is
            // added once, in the order its first model appears.
            if (!voices.contains(thisVoice)) {
                addVoiceToOutput = false;
                if (languageVoices != null) {
                    for (VocalizerVoice languageVoice : languageVoices) {
                        if (languageVoice != null && languageVoice.equals(thisVoice)) {
                            addVoiceToOutput = true;
                            break;
                        }
                    }
                } else {
                    addVoiceToOutput = true;
                }
                if (addVoiceToOutput) {
                    voices.add(thisVoice);
                }
            }
        }
        return voices;
    }

    @Override
    public final List<VocalizerLanguage> getAvailableLanguages(int freqKhz) {
        List<VocalizerModelInfo> models = getAvailableModels(freqKhz);
        ArrayList<VocalizerLanguage> languages = new ArrayList<VocalizerLanguage>(models.size());
        for (VocalizerModelInfo model: models) {
            // Languages are de-duplicated the same way; the first appearance fixes the order.
            if (!languages.contains(model.voice.language)) {
                languages.add(model.voice.language);
            }
        }
        return languages;
    }

    @Override
    public void release(final ReleaseListener listener) {
        // A second release fails here, including release() after release(listener).
        Checker.checkState(this, !_isReleased);

        // Cancel any TTS jobs
        cancelTts();

        _isReleased = true;

        // Native teardown runs on the worker handler, and the optional listener is told afterwards
        // on the main-thread handler.
        _workerThreadHandler.post(new Runnable() {
            public void run() {
                _nativeVocalizer.destroy();
                if (listener != null) {
                    _mainThreadHandler.post(new Runnable() {
                        public void run() {
                            listener.onReleased(VocalizerBase.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void release() {
        // The same check runs again in release(listener), so both paths fail alike on a repeated
        // release.
        Checker.checkState(this, !_isReleased);

        release(null);
    }

    @Override
    public void load(final VocalizerConfig config, final LoadListener listener) {
        Checker.checkArgForNull("config", config);
        // A null config is rejected here, but a null listener is allowed.
        loadInternal(config, listener);
    }

    @Override
    public void load(final VocalizerConfig config) {
        load(config, (LoadListener)null);
    }
    
    private void loadInternal(final VocalizerConfig config, final LoadListener listener) {
        Checker.checkState(this, !_isReleased);

        // The vocalizer is marked loaded at once, so generateTts can queue jobs before native init
        // has completed.
        _isLoaded = true;

        // Provisional type from the requested rate, e.g. 16 kHz gives PCM_16 at 16000 Hz, so chunk
        // sample counts can be worked out for jobs queued before init reports back.
        _audioType = new AudioType(AudioType.Encoding.PCM_16, getFrequencyInHz(config.freqKhz));

        _workerThreadHandler.post(new Runnable() {
            public void run() {
                final AudioType audioType = _nativeVocalizer.init(config.language, config.voice, config.freqKhz, config.gender);
                _mainThreadHandler.post(new Runnable() {
                    public void run() {
                        // A failed init returns null, keeps the provisional type and reports false
                        // to the listener.
                        if (audioType != null) {
                            _audioType = audioType;
                        }
                        if (listener != null) {
                            listener.onLoaded(VocalizerBase.this, audioType != null);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setTtsSpeed(int speed) {
        Checker.checkState(this, !_isReleased);

        // Out-of-range values are clamped, not rejected: 30 becomes 50 and 500 becomes 400.
        if (speed < 50) {
            speed = 50;
        }
        else if (speed > 400) {
            speed = 400;
        }

        _ttsSpeed = speed;
    }

    @Override
    public void setTtsPitch(int pitch) {
        Checker.checkState(this, !_isReleased);

        // Clamped like speed but with an upper bound of 200, e.g. 250 is stored as 200.
        if (pitch < 50) {
            pitch = 50;
        }
        else if (pitch > 200) {
            pitch = 200;
        }

        _ttsPitch = pitch;
    }

    @Override
    public void setTtsVolume(int volume) {
        Checker.checkState(this, !_isReleased);

        // Clamped to 0–100, e.g. -5 is stored as 0.
        if (volume < 0) {
            volume = 0;
        }
        else if (volume > 100) {
            volume = 100;
        }

        _ttsVolume = volume;
    }

    @Override
    public void setAudioChunkSize(int sizeInMs) {
        Checker.checkState(this, !_isReleased);

        // There is only a lower bound: anything under 20 ms becomes 20 ms, and large values are
        // stored unchanged.
        if (sizeInMs < 20) {
            sizeInMs = 20;
        }

        _ttsChunkSizeMs = sizeInMs;
    }

    @Override
    public void setAudioChunkBufferCount(int numChunks) {
        Checker.checkState(this, !_isReleased);

        // 0 is raised to 1 and any value below -1 becomes -1; -1 disables throttling in
        // commenceGenerating, while other counts limit how many chunks may wait unread.
        if (numChunks == 0) {
            numChunks = 1;
        }

        if (numChunks < -1) {
            numChunks = -1;
        }

        _ttsBufferCount = numChunks;
    }

    @Override
    public TtsAudioSource generateTts(String text, TtsListener listener, Object context) {
        Checker.checkArgForNull("text", text);

        // Plain text is wrapped in the dictionary form with type "text", so it is never treated as
        // SSML.
        Data.Dictionary param = new Data.Dictionary();
        param.put("tts_input", text);
        param.put("tts_type", "text");
        return generateTts(param, listener, context);
    }

    @Override
    public TtsAudioSource generateTts(Data.Dictionary param, TtsListener listener, Object context) {
        Checker.checkArgForNull("param", param);
        Checker.checkState(this, !_isReleased);
        // load must have been called first; this check does not wait for native init to finish.
        Checker.checkState(this, _isLoaded);
        Assert.assertNotNull(_audioType);

        // Settings are copied now, so later setter calls affect only jobs created afterwards; only
        // a tts_type of exactly "ssml" marks the input as SSML.
        final TtsAudioSource job = new TtsAudioSource(
                this,
                param.getString("tts_input").value,
                param.getString("tts_type").value.equals("ssml"),
                _ttsSpeed,
                _ttsPitch,
                _ttsVolume,
                _ttsChunkSizeMs,
                _audioType.getSampleCount(_ttsChunkSizeMs),
                _ttsBufferCount,
                new TtsAudioSource.JobCompleteListener() {
                    @Override
                    public void onComplete(final TtsAudioSource job) {
                        // For the running job, stop the native engine and start the next queued
                        // job; a job that completes while still queued is just dropped from the
                        // queue.
                        if (_currentTtsSource == job) {
                            _currentTtsSource = null;
                            _nativeVocalizer.cancel();
                            startNextJob();
                        }
                        else {
                            _ttsSourcesToGenerate.remove(job);
                        }
                    }
                },
                listener,
                context);

        // Jobs run strictly in submission order; a new job starts at once only when none is
        // running.
        _ttsSourcesToGenerate.add(job);

        if (_currentTtsSource == null) {
            startNextJob();
        }

        return job;
    }

    @Override
    public void cancelTts() {
        Checker.checkState(this, !_isReleased);

        Logger.debug(this, "Canceling " + (_ttsSourcesToGenerate.size() + (_currentTtsSource != null ? 1 : 0)) + " TTS jobs");

        // Current and queued jobs are detached before any is cancelled, so the completion
        // listener's running-job branch cannot match and no next job starts during cancellation.
        ArrayList<TtsAudioSource> toCancel = new ArrayList<TtsAudioSource>(_ttsSourcesToGenerate.size() + 1);
        if (_currentTtsSource != null) {
            toCancel.add(_currentTtsSource);
            _currentTtsSource = null;

            // Stops native generation; chunks still posted for this job are dropped on the main
            // thread because it is no longer current.
            _nativeVocalizer.cancel();
        }

        toCancel.addAll(_ttsSourcesToGenerate);
        _ttsSourcesToGenerate.clear();

        for (TtsAudioSource job: toCancel) {
            job.cancel();
        }
    }

    @Override
    public void loadResource(final String fileName, final String mimeType, final ResourceLoadListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        Checker.checkStringArgForNullOrEmpty("mimeType", mimeType);

        // Runs on the worker; the success flag is delivered on the main thread, and a null
        // listener just discards it.
        _workerThreadHandler.post(new Runnable() {
            public void run() {
                final boolean success = _nativeVocalizer.loadResource(fileName, mimeType);
                _mainThreadHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onLoaded(VocalizerBase.this, success);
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

        // Same worker-to-main-thread handoff as loadResource, but the listener gets no success
        // flag.
        _workerThreadHandler.post(new Runnable() {
            public void run() {
                _nativeVocalizer.releaseResource(fileName);
                _mainThreadHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onReleased(VocalizerBase.this);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void enableVerboseAndroidLogging(boolean verbose) {
        // Passed straight to the native engine, with no released check.
        _nativeVocalizer.enableVocalizerVerboseLogging(verbose);
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    private void startNextJob() {
        // With an empty queue this does nothing, and the vocalizer stays idle until the next
        // generateTts.
        if (!_ttsSourcesToGenerate.isEmpty()) {
            final TtsAudioSource job = _ttsSourcesToGenerate.removeFirst();
            // The job becomes current before commenceGenerating runs, because that method asserts
            // its job is the current one.
            _currentTtsSource = job;

            Logger.debug(this, "Generating TTS for '" + job._text + "'");

            job.start();

            commenceGenerating(job);
        }
    }

    private void commenceGenerating(final TtsAudioSource ttsSource) {
        Assert.assertEquals(ttsSource, _currentTtsSource);

        _workerThreadHandler.post(new Runnable() {
            public void run() {
                final boolean success = _nativeVocalizer.speak(ttsSource._text, ttsSource._ssml, ttsSource._speed, ttsSource._pitch, ttsSource._volume, ttsSource._msPerChunk, new NativeVocalizer.SpeakListener() {
                    public void onNewChunk(final AudioChunk chunk, final boolean done) {
                        // Pause if buffer is full
                        if (ttsSource._bufferCount >= 0) {
                            // Throttle: when more chunks wait unread than the buffer count allows,
                            // sleep for the excess audio, e.g. 7 available, count 5 and 200 ms
                            // chunks give (7-5)*200 = 400 ms.
                            int deltaBufferedDuration = ((ttsSource.getChunksAvailable() - ttsSource._bufferCount) * ttsSource._msPerChunk);
                            if (deltaBufferedDuration > 0) {
                                Logger.debug(this, "Wait " + deltaBufferedDuration + "ms before generating more audio...");
                                ThreadUtils.sleep(deltaBufferedDuration);
                            }
                        }

                        // Job state changes only on the main thread; chunks that arrive after the
                        // job stopped being current, because it was cancelled or finished, are
                        // dropped.
                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (ttsSource == _currentTtsSource) {
                                    if (ttsSource.isComplete()) {
                                        // Got chunk and generation is already complete
                                        Logger.error(VocalizerBase.this, "TTS job was completed, but still in queue!");
                                        Assert.assertTrue(false);
                                        _currentTtsSource = null;
                                    }
                                    else {
                                        // A final callback may carry no chunk and only the done
                                        // flag.
                                        if (chunk != null) {
                                            ttsSource.addChunk(chunk);
                                        }

                                        // done is the only end-of-job signal here; without it the
                                        // job stays current and the queue does not advance.
                                        if (done) {
                                            Logger.debug(VocalizerBase.this, "Finished generating TTS for '" + ttsSource._text + "'");
                                            ttsSource.complete(true);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });

                // A failed speak cancels the job on the main thread rather than completing it.
                if (!success) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ttsSource.cancel();
                        }
                    });
                }
            }
        });
    }

    private int getFrequencyInHz(int freqKHz) {
        int freqHz;
        // Maps the nominal kHz values to exact rates: 11 gives 11025 Hz and 22 gives 22050 Hz; 0
        // and any unlisted value fall to the default, so they also give 22050 Hz.
        switch (freqKHz) {
            case 8:
                freqHz = 8000;
                break;
            case 11:
                freqHz = 11025;
                break;
            case 16:
                freqHz = 16000;
                break;
            case 22:
            default:
                freqHz = 22050;
                break;
        }
        return freqHz;
    }

    /**
     * Supplies the worker handler when the constructor receives null; the handler it returns is
     * used for the rest of the object's life.
     */
    protected abstract NMTHandler getWorkerThreadHandler();
}
