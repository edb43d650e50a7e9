/*
 * Queues text-to-speech requests and plays them one at a time. Each request becomes a TtsSpec, a
 * CloudVocalizer fetches its audio, and a speaker sink plays it, through a Speex decoder when the
 * spec's encoding is Speex. _vocalizer marks the active request, and each callback compares the
 * vocalizer it captured against it so that events from a request that is no longer current are
 * ignored. When playback stops, the listener is told and the next request starts. An error on the
 * active request empties the queue and reports every dropped item as done with that error.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexDecoderPipe;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.LinkedList;

public class SKCloudVocalizer {
	public static final class Voice {
		/**
		 * Wrapped in its own type so that the public overloads can tell a voice name from a
		 * language name.
		 */
		private final String _voice;

		public Voice(String voice) {
			_voice = voice;
		}
	}

	public static final class Language {
		private final String _language;

		public Language(String language) {
			_language = language;
		}
	}

	private static final class TtsRequest {
		final TtsSpec spec;
		final Object context;

		public TtsRequest(TtsSpec spec, Object context) {
			this.spec = spec;
			this.context = context;
		}
	}

	public interface Listener {
		void onSpeakingBegin(SKCloudVocalizer vocalizer, Object context);

		void onSpeakingDone(SKCloudVocalizer vocalizer, boolean moreQueued, TransactionError error, Object context);
	}

	private final CloudServices _cloud;
	private final LinkedList<TtsRequest> _ttsQueue;
	private final CloudConfig _config;
	private final Listener _listener;

	private CloudVocalizer _vocalizer;
	private SpeexDecoderPipe _speexDecoder;
	private PlayerSink _player;

	SKCloudVocalizer(CloudServices cloud, CloudConfig config, Listener listener) {
		_cloud = cloud;
		_config = config;
		_listener = listener;
		_ttsQueue = new LinkedList<TtsRequest>();
	}

	public void speakString(String text, boolean ssml, Language language, Object context) {
		Checker.checkStringArgForNullOrEmpty("language", language._language);
		speakString(text, ssml, language._language, null, context);
	}

	public void speakString(String text, boolean ssml, Voice voice, Object context) {
		Checker.checkStringArgForNullOrEmpty("voice", voice._voice);
		speakString(text, ssml, null, voice._voice, context);
	}

	/**
	 * From the public overloads exactly one of language and voice is non-null, and the settings
	 * carry only that one.
	 */
	private void speakString(String text, boolean ssml, String language, String voice, Object context) {
		Checker.checkStringArgForNullOrEmpty("text", text);
		Data.Dictionary ttsParamData = new Data.Dictionary();
		ttsParamData.put("tts_input", text);
		ttsParamData.put("tts_type", ssml ? "ssml" : "text");
		Data.Dictionary settings = new Data.Dictionary();
		if (voice != null) {
			settings.put("tts_voice", voice);
		} else {
			settings.put("tts_language", language);
		}
		// The audio type here is fixed to SPEEX_WB, so this path passes the check in speakString
		// only when the configured player codec is SPEEX_WB.
		TtsSpec spec = new TtsSpec("NVC_TTS_CMD", settings, "TEXT_TO_READ", ttsParamData, AudioType.SPEEX_WB);
		speakString(spec, context);
	}

	public void speakString(TtsSpec ttsSpec, Object context) {
		Checker.checkArgForNull("ttsSpec", ttsSpec);
		Checker.checkArgForCondition("ttsSpec", "have the same audio output type of the SpeechKit object", ttsSpec
				.getAudioType().equals(_config.playerCodec));
		_ttsQueue.add(new TtsRequest(ttsSpec, context));
		// A request starts at once only when none is active; otherwise it waits until onStopped of
		// the current one calls startNext.
		if (_vocalizer == null) {
			startNext();
		}
	}

	public void cancel() {
		cleanup();
	}

	/**
	 * Tears down the current pipeline only; the queue and _vocalizer are left as they are.
	 */
	private void cleanup() {
		if (_vocalizer != null) {
			_vocalizer.cancel();
		}
		if (_player != null) {
			_player.disconnectAudioSource();
			_player.stopPlaying();
			_player = null;
		}
		if (_speexDecoder != null) {
			_speexDecoder.disconnectAudioSource();
			_speexDecoder.release();
			_speexDecoder = null;
		}
	}

	private void startNext() {
		if (!_ttsQueue.isEmpty()) {
			_vocalizer = new CloudVocalizer(_cloud);
			// This local copy is captured by the callbacks, so each one can check whether its
			// request is still the current one.
			final CloudVocalizer vocalizer = _vocalizer;
			final TtsRequest next = _ttsQueue.remove();
			AudioSource<AudioChunk> ttsAudioSource = _vocalizer.generateTts(next.spec, new CloudVocalizer.Listener() {

				@Override
				public void onSuccess() {
				}

				@Override
				public void onError(TransactionError error) {
					if (_vocalizer == vocalizer) {
						_vocalizer = null;
						// Example: with two items still queued, the failed item is reported with
						// moreQueued true, the first dropped item with --remaining at 1 (true),
						// and the last at 0 (false).
						int remainingTts = _ttsQueue.size();
						ArrayList<TtsRequest> canceledItems = new ArrayList<TtsRequest>(_ttsQueue);
						_ttsQueue.clear();
						// _vocalizer was nulled first, so cleanup does not cancel the vocalizer
						// that reported the error; it only stops the player and releases the
						// decoder.
						cleanup();
						if (_listener != null) {
							_listener.onSpeakingDone(SKCloudVocalizer.this, remainingTts > 0, error, next.context);
							for (TtsRequest canceledItem : canceledItems) {
								_listener.onSpeakingDone(SKCloudVocalizer.this, --remainingTts > 0, error,
										canceledItem.context);
							}
						}
					}
				}

				@Override
				public void onProcessingStarted() {
				}
			});
			// Speex audio is decoded before it reaches the speaker, so the player takes its audio
			// type from the decoder's output rather than from the TTS source.
			if (next.spec.getAudioType().encoding == AudioType.Encoding.SPEEX) {
				_speexDecoder = new SpeexDecoderPipe();
				_speexDecoder.connectAudioSource(ttsAudioSource);
				_player = new SpeakerPlayerSink(_speexDecoder.getAudioType());
				_player.connectAudioSource(_speexDecoder);
			} else {
				_player = new SpeakerPlayerSink(ttsAudioSource.getAudioType());
				_player.connectAudioSource(ttsAudioSource);
			}
			_player.startPlaying(new PlayerSink.Listener() {

				@Override
				public void onStarted(PlayerSink player) {
					// The start of speech is reported only for the request that is still current.
					if (vocalizer == _vocalizer && _listener != null) {
						_listener.onSpeakingBegin(SKCloudVocalizer.this, next.context);
					}
				}

				@Override
				public void onStopped(PlayerSink player) {
					if (vocalizer == _vocalizer) {
						_vocalizer = null;
						cleanup();
						if (_listener != null) {
							// moreQueued reflects the queue after this item was removed in
							// startNext, so it is false when this was the last request.
							_listener.onSpeakingDone(SKCloudVocalizer.this, !_ttsQueue.isEmpty(), null, next.context);
						}
						// When the queue is empty, _vocalizer stays null, so the next speakString
						// starts playback at once.
						startNext();
					}
				}
			});
		}
	}
}
