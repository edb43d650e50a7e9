package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingFileRecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * 
 * @PublicAPI
 * 
 *            A class encapsulating the functionality of the recognition service.
 * 
 */
public final class SKCloudRecognizer {
	/**
	 * @PublicAPI
	 *            <p>
	 *            The prompt type used for specifying the audio prompt being played on a {@link #start} event,
	 *            {@link #stopListening()}, receiving a result, or on error events.
	 */
	public static final class PromptTypes {
		/**
		 * Specifies the prompt being played on the {@link #start} event.
		 */
		public static final int START_LISTENING = 0;
		/**
		 * Specifies the prompt being played on the {@link #stopListening()} event.
		 */
		public static final int STOP_LISTENING = 1;
		/**
		 * Specifies the prompt being played on result events.
		 */
		public static final int RESULT = 2;
		/**
		 * Specifies the prompt being played on error events.
		 */
		public static final int ERROR = 3;
	}

	/**
	 * @PublicAPI
	 *            This functions as a listener for the events a {@link SKCloudRecognizer} may generate.
	 */
	public interface Listener {
		/**
		 * Called when the recognizer has started listening.
		 * 
		 * @param recognizer
		 *            The {@link SKCloudRecognizer} that generated the event.
		 */
		void onListeningStart(SKCloudRecognizer recognizer);

		/**
		 * Called when the recognizer has stopped listening.
		 * 
		 * @param recognizer
		 *            The {@link SKCloudRecognizer} that generated the event.
		 */
		void onListeningStop(SKCloudRecognizer recognizer);

		/**
		 * Receive an error result from the request.
		 * 
		 * @param recognizer
		 *            The {@link SKCloudRecognizer} that generated the error.
		 * 
		 * @param error
		 *            The error received.
		 */
		void onError(SKCloudRecognizer recognizer, CloudRecognitionError error);

		/**
		 * Receive a result from the request.
		 * 
		 * @param recognizer
		 *            The {@link SKCloudRecognizer} that generated the result.
		 * 
		 * @param result
		 *            The interpretation for the audio processed
		 */
		void onResult(SKCloudRecognizer recognizer, CloudRecognitionResult result);
	}

	/**
	 * @PublicAPI
	 *            <p>
	 *            The type of end-pointer used to determine when the user has not initiated any speech recently (the
	 *            user is not talking). Once a recognizer has started, one of the following end-pointers can be applied
	 *            to the recording. These end-pointers can be used to make the recognition process more automated or
	 *            handsfree.
	 */
	public static final class EndPointerTypes {
		/** No endpointing. Recording will end only when {@link #stopListening()} is called. */
		public static final int NONE = 0;

		/**
		 * Long end-pointer. Use this for applications with free-form, long, spoken input from the user.
		 */
		public static final int LONG = 1;
	}

	private final CloudServices _cloud;
	private final CloudRecognizer _recognizer;
	private final RecorderSource<AudioChunk> _recorder;
	private final AudioEnergyCalculatorPipe _energyCalculator;
	private final SpeexEncoderPipe _speexEncoder;
	private final RecogSpec _recogSpec;
	private final int _endPointerType;
	private final Listener _listener;

	/**
	 * _done is set once by cleanup and never cleared, so an instance runs one recognition only.
	 * _started and _stopped guard start and stopListening.
	 */
	private boolean _done;
	private boolean _started;
	private boolean _stopped;
	private SKPrompt _currentPrompt;
	private SKPrompt _startListeningPrompt;
	private SKPrompt _stopListeningPrompt;
	private SKPrompt _resultPrompt;
	private SKPrompt _errorPrompt;
	private float _audioEnergyLevel;
	private EndPointerPipe _endPointer;

	SKCloudRecognizer(CloudServices cloud, RecogSpec recogSpec, int endPointerType, String wavFile,
			boolean wavIsLittleEndian, Listener listener) {
		_cloud = cloud;
		_recognizer = new CloudRecognizer(_cloud);
		if (wavFile == null) {
			_recorder = new MicrophoneRecorderSource(AudioType.PCM_16k);
		} else {
			_recorder = new StreamingFileRecorderSource(AudioType.PCM_16k, wavFile, wavIsLittleEndian);
		}
		_energyCalculator = new AudioEnergyCalculatorPipe(new AudioEnergyListener() {
			@Override
			public void onEnergyLevelAvailable(float energyLevel, boolean isEnergyHigh) {
				_audioEnergyLevel = energyLevel;
			}
		});

		_speexEncoder = new SpeexEncoderPipe();

		_recogSpec = recogSpec;
		_endPointerType = endPointerType;
		_listener = listener;
	}

	public void setPrompt(int promptType, SKPrompt prompt) {
		switch (promptType) {
		case PromptTypes.START_LISTENING:
			_startListeningPrompt = prompt;
			break;
		case PromptTypes.STOP_LISTENING:
			_stopListeningPrompt = prompt;
			break;
		case PromptTypes.RESULT:
			_resultPrompt = prompt;
			break;
		case PromptTypes.ERROR:
			_errorPrompt = prompt;
			break;
		}
	}

	public float getAudioLevel() {
		return _audioEnergyLevel;
	}

	public void start() {
		// A second start, or a start after finishing or cancelling, fails the state check.
		Checker.checkState(this, !_started, "Already started");
		Checker.checkState(this, !_done, "Already finished");
		_started = true;
		_stopped = false;
		_recorder.startRecording(new RecorderSource.Listener<AudioChunk>() {

			@Override
			public void onStarted(RecorderSource<AudioChunk> source) {
				// Ignores a recorder start that arrives after cancel or after a result.
				if (!_done) {
					if (_startListeningPrompt != null) {
						Logger.debug(SKCloudRecognizer.this, "Recorder started, playing prompt");
						_currentPrompt = _startListeningPrompt;
						// Cleared so the start prompt plays at most once.
						_startListeningPrompt = null;
						_currentPrompt.start(new SKPrompt.Listener() {
							@Override
							public void onFinished(SKPrompt prompt) {
								if (!_done) {
									Logger.debug(SKCloudRecognizer.this, "Prompt finished, listening");
									_currentPrompt = null;
									// Audio is connected to the encoder only after the prompt
									// ends, so the prompt time is not recorded.
									startListening();
								}
							}
						});
					} else {
						Logger.debug(SKCloudRecognizer.this, "Recorder started, listening");
						startListening();
					}
				}
			}

			@Override
			public void onStopped(RecorderSource<AudioChunk> source) {
			}

			@Override
			public void onError(RecorderSource<AudioChunk> source) {
			}
		});
		// With end-pointing, the recognizer reads from the end-pointer, which sits after the
		// encoder. Without it, the recognizer reads the encoder directly.
		if (_endPointerType != EndPointerTypes.NONE) {
			_endPointer = new EndPointerPipe(new SpeechDetectionListener() {

				@Override
				public void onStartOfSpeech() {
					if (_done) {
						return;
					}
				}

				@Override
				public void onEndOfSpeech() {
					if (_done) {
						return;
					}
					Logger.debug(SKCloudRecognizer.this, "End of speech detected, stopping recorder");
					if (_endPointer != null) {
						// Detaches the whole chain before stopping, so no audio after end of
						// speech reaches the recognizer.
						_endPointer.disconnectAudioSource();
					}
					_speexEncoder.disconnectAudioSource();
					_energyCalculator.disconnectAudioSource();
					stopListening();
				}
			});
			_endPointer.connectAudioSource(_speexEncoder);
		}

		// The recognizer is attached before any audio flows. Audio is connected later, in
		// startListening.
		_recognizer.startRecognition(_recogSpec, _endPointer != null ? _endPointer : _speexEncoder,
				new CloudRecognizer.Listener() {
					@Override
					public void onError(CloudRecognitionError error) {
						Logger.debug(SKCloudRecognizer.this, "Error received");
						if (!_done) {
							if (_errorPrompt != null) {
								_errorPrompt.start(null);
								_errorPrompt = null;
							}
						}
						// cleanup is a no-op once _done is set, but the listener is still notified
						// of the error even after cancel.
						cleanup();
						_listener.onError(SKCloudRecognizer.this, error);
					}

					@Override
					public void onResult(CloudRecognitionResult result) {
						// A result arriving after cancel is dropped without notifying the
						// listener.
						if (!_done) {
							Logger.debug(SKCloudRecognizer.this, "Result received");
							if (_resultPrompt != null) {
								_resultPrompt.start(null);
								_resultPrompt = null;
							}
							cleanup();
							_listener.onResult(SKCloudRecognizer.this, result);
						}
					}

					@Override
					public void onTransactionIdGenerated(String id) {
					}
				});
	}

	private void startListening() {
		// Chain order is recorder, then energy calculator, then Speex encoder, so the audio level
		// is measured on raw PCM.
		_energyCalculator.connectAudioSource(_recorder);
		_speexEncoder.connectAudioSource(_energyCalculator);
		_listener.onListeningStart(this);
	}

	public void stopListening() {
		Checker.checkState(this, _started, "Not started yet");
		// Repeated calls do nothing, including the one made by the end-pointer after a manual
		// stop.
		if (!_stopped) {
			Logger.debug(this, "Stopping recorder");
			_stopped = true;
			if (!_done) {
				// Asks for the result before stopping the recorder. Once done, both steps are
				// skipped.
				_recognizer.processResult();
				_recorder.stopRecording();
			} else {
				Logger.warn(SKCloudRecognizer.this, "current recognition has been already processed");
			}
			_listener.onListeningStop(SKCloudRecognizer.this);
			if (_stopListeningPrompt != null) {
				// The stop prompt replaces any prompt still playing.
				if (_currentPrompt != null) {
					_currentPrompt.cancel();
				}
				_currentPrompt = _stopListeningPrompt;
				_stopListeningPrompt = null;
				_currentPrompt.start(new SKPrompt.Listener() {
					@Override
					public void onFinished(SKPrompt prompt) {
						if (!_done) {
							// Clears only if no other prompt has replaced this one since it
							// started.
							if (prompt == _currentPrompt) {
								_currentPrompt = null;
							}
						}
					}
				});
			}
		}
	}

	public void cancel() {
		if (!_done) {
			Logger.debug(this, "Canceling");
			cleanup();
		}
	}

	private void cleanup() {
		// Runs once. Dropping the pending prompts stops later events from playing them.
		if (!_done) {
			_done = true;
			if (_currentPrompt != null) {
				_currentPrompt.cancel();
				_currentPrompt = null;
			}
			_startListeningPrompt = null;
			_stopListeningPrompt = null;
			_resultPrompt = null;
			_errorPrompt = null;
			_recorder.stopRecording();
			_recognizer.cancel();
			_speexEncoder.release();
		}
	}
}
