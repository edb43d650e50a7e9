package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioPipe;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.BufferingPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.ResamplerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexDecoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

import junit.framework.Assert;

/**
 * A class for generating TTS audio with a cloud engine and an on-device engine.
 *
 * Requests are processed one at a time. If a request has a cloud spec, the cloud engine is tried first;
 * when it fails or there is no cloud spec, the on-device engine is used with the local spec, if any.
 *
 * @see HybridTtsSpec
 * @see CloudVocalizer
 */
public class HybridVocalizer {
    /**
     * A callback interface to be invoked for {@link HybridVocalizer#generateTts(HybridTtsSpec, com.ixnotec.dragon.toolkit.hybrid.HybridVocalizer.Listener)}
     *
     * @see HybridVocalizer#generateTts(HybridTtsSpec, com.ixnotec.dragon.toolkit.hybrid.HybridVocalizer.Listener)
     */
    public interface Listener {
        /**
         * Called when TTS generation successfully completed.
         *
         * @param fromCloud whether the utterance was generated in the cloud (true) or locally (false)
         */
        public void onSuccess(boolean fromCloud);

        /**
         * Called when generating TTS resulted in an error.
         *
         * @param error the {@link HybridTtsError} that occurred while generating TTS.
         */
        public void onError(HybridTtsError error);
    }

    private final static class TtsRequest {
        final HybridTtsSpec hybridTtsSpec;
        final AudioPipe<AudioChunk, AudioChunk> pipe;
        final Listener listener;

        public TtsRequest(HybridTtsSpec hybridTtsSpec, AudioPipe<AudioChunk, AudioChunk> pipe, Listener listener) {
            this.hybridTtsSpec = hybridTtsSpec;
            this.pipe = pipe;
            this.listener = listener;
        }
    }

    private final CloudVocalizer _cloudVocalizer;
    private final Vocalizer _localVocalizer;
    private final LinkedList<TtsRequest> _ttsQueue;
    private final AudioType _outAudioType;
    private TtsRequest _currentTtsRequest;
    private ResamplerPipe _resampler;
    private SpeexDecoderPipe _decoder;

    /**
     * Creates a new HybridVocalizer.
     *
     * @param localVocalizer the local Vocalizer to use.
     * @param cloudServices the cloud services module to use.
     */
    public HybridVocalizer(Vocalizer localVocalizer, CloudServices cloudServices) {
        Checker.checkArgForNull("localVocalizer", localVocalizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        _localVocalizer = localVocalizer;
        _cloudVocalizer = new CloudVocalizer(cloudServices);
        _ttsQueue = new LinkedList<TtsRequest>();
        // All returned audio is delivered as PCM 16k, whichever engine produced it.
        _outAudioType = AudioType.PCM_16k;
    }

    /**
     * Generates TTS audio using an on-device or a cloud engine.
     *
     * @param hybridTtsSpec the hybrid TTS audio specification to use.
     * @param listener a reference to a callback interface that will be called when an on-device or a cloud TTS utterance generation will complete or
     *            result in an error.
     * @return the generated audio, as an {@link AudioSource}.
     */
    public AudioSource<AudioChunk> generateTts(HybridTtsSpec hybridTtsSpec, Listener listener) {
        Checker.checkArgForNull("hybridTtsSpec", hybridTtsSpec);
        // Returned at once, before any engine runs; audio arrives once the request reaches the
        // front of the queue and an engine is connected to it.
        BufferingPipe<AudioChunk> pipe = new BufferingPipe<>(_outAudioType);
        _ttsQueue.add(new TtsRequest(hybridTtsSpec, pipe, listener));
        startNext();
        return pipe;
    }

    private void startNext() {
        // Only one request runs at a time; later ones wait in the queue until a completion, error
        // or fallback callback clears the current request and calls back here.
        if (_currentTtsRequest == null && !_ttsQueue.isEmpty()) {
            final TtsRequest ttsRequest = _ttsQueue.remove();
            final TtsSpec cloudSpec = ttsRequest.hybridTtsSpec.getCloudSpec();
            final Data.Dictionary localSpec = ttsRequest.hybridTtsSpec.getLocalSpec();
            // Both specs are passed to the check, so a spec with neither part is meant to be
            // rejected here, after the request has already left the queue.
            Checker.checkArgsForNull("Cloud and local TTS specs ", cloudSpec, localSpec);

            // Buffers engine output in the engine's own format: the cloud audio type when a cloud
            // spec exists, otherwise the local engine's type. Conversion to the caller's PCM 16k
            // happens downstream in the decoder or resampler.
            final BufferingPipe<AudioChunk> engineBufferingPipe = new BufferingPipe<AudioChunk>(
                    cloudSpec != null ? cloudSpec.getAudioType() : _localVocalizer.getAudioType());

            final Vocalizer.TtsListener localTtsListener = new Vocalizer.TtsListener() {
                @Override
                public void ttsGenerationStarted(String text, Object appContext, Vocalizer vocalizer) {
                }

                @Override
                public void ttsStreamingStarted(String text, Object appContext, Vocalizer vocalizer) {
                }

                @Override
                public void ttsStreamingFinished(String text, Object appContext, Vocalizer vocalizer) {
                }

                @Override
                public void ttsGenerationFinished(String text, Object appContext, Vocalizer vocalizer,
                        boolean success) {
                    // Skipped after cancelTts has cleared the current request, so a late local
                    // callback reports nothing twice.
                    if (_currentTtsRequest != null) {
                        final Listener listener = _currentTtsRequest.listener;
                        if (success) {
                            if (listener != null ) listener.onSuccess(false);
                        } else {
                            // On local failure the caller's pipe is cut off before the error is
                            // reported, so no more audio is delivered.
                            _currentTtsRequest.pipe.disconnectAudioSource();
                            if (listener != null) {
                                // The second argument is true here, marking a local-engine error;
                                // the cloud error path passes false along with its
                                // TransactionError.
                                listener.onError(new HybridTtsError(null, true));
                            }
                        }
                        _currentTtsRequest = null;
                        startNext();
                    }
                }
            };
            final CloudVocalizer.Listener cloudTtsListener = new CloudVocalizer.Listener() {
                @Override
                public void onProcessingStarted() {
                }

                @Override
                public void onSuccess() {
                    if (_currentTtsRequest != null) {
                        final Listener listener = _currentTtsRequest.listener;
                        // Releases the decoder or resampler of the previous request before
                        // building a new chain, since only one of each is kept.
                        cleanupAudioChain();
                        _decoder = new SpeexDecoderPipe();
                        _decoder.connectAudioSource(engineBufferingPipe);
                        // The caller's pipe is connected only after the cloud transaction has
                        // succeeded, so cloud audio reaches the caller only on success; on failure
                        // nothing from the cloud is ever played.
                        _currentTtsRequest.pipe.connectAudioSource(_decoder);
                        // Cleared before the listener is called, so a new request queued from
                        // inside onSuccess is not blocked by this one.
                        _currentTtsRequest = null;
                        if (listener != null) {
                            listener.onSuccess(true);
                        }
                        startNext();
                    }
                }

                @Override
                public void onError(TransactionError error) {
                    if (_currentTtsRequest != null) {
                        Listener listener = _currentTtsRequest.listener;
                        // Fall back to the on-device engine when a local spec is available
                        if (localSpec != null) {
                            cleanupAudioChain();
                            // Local output is resampled to the fixed output type, PCM 16k,
                            // whatever rate the local engine produces.
                            _resampler = new ResamplerPipe(_outAudioType);
                            _resampler.connectAudioSource(_localVocalizer.generateTts(localSpec, localTtsListener,
                                    null));
                            _currentTtsRequest.pipe.connectAudioSource(_resampler);
                        } else {
                            _currentTtsRequest.pipe.disconnectAudioSource();
                            _currentTtsRequest = null;
                            if (listener != null) {
                                listener.onError(new HybridTtsError(error, false));
                            }
                            startNext();
                        }
                    }
                }
            };

            // Must be set before the engine starts, because every listener callback ignores events
            // when no request is current.
            _currentTtsRequest = ttsRequest;
            if (cloudSpec != null) {
                // The cloud path feeds this buffer into a Speex decoder, so the cloud audio type
                // must be Speex-encoded.
                Assert.assertTrue(engineBufferingPipe.getAudioType().encoding == AudioType.Encoding.SPEEX);
                engineBufferingPipe.connectAudioSource(_cloudVocalizer.generateTts(cloudSpec, cloudTtsListener));
            } else {
                // With no cloud spec, the cloud error path is reused directly so the local
                // fallback (or the error report when there is no local spec) runs from one place;
                // the TransactionError passed on is null.
                cloudTtsListener.onError(null);
            }
        }
    }

    /**
     * Cancels the current TTS request and all queued ones, reporting an error to each listener.
     */
    public void cancelTts() {
        // Tears down the audio chain and stops both engines before notifying listeners, so no
        // further audio or engine callbacks reach the cancelled pipes.
        cleanupAudioChain();
        _localVocalizer.cancelTts();
        _cloudVocalizer.cancel();
        if (_currentTtsRequest != null) {
            _currentTtsRequest.pipe.disconnectAudioSource();
            if (_currentTtsRequest.listener != null) {
                _currentTtsRequest.listener.onError(new HybridTtsError(null, true));
            }
            _currentTtsRequest = null;
        }
        // Every queued request gets the same error as the current one; the queue is emptied
        // before they are notified, so requests added from a listener are kept.
        final LinkedList<TtsRequest> cancelledRequests = new LinkedList<TtsRequest>(_ttsQueue);
        _ttsQueue.clear();
        for (TtsRequest ttsRequest : cancelledRequests) {
            ttsRequest.pipe.disconnectAudioSource();
            if (ttsRequest.listener != null) {
                ttsRequest.listener.onError(new HybridTtsError(null, true));
            }
        }
    }

    private void cleanupAudioChain() {
        if (_decoder != null) {
            _decoder.disconnectAudioSource();
            _decoder.release();
            _decoder = null;
        }
        if (_resampler != null) {
            _resampler.disconnectAudioSource();
            _resampler.release();
            _resampler = null;
        }
    }
}
