/*
 * Runs text-to-speech requests through the cloud service and hands the audio back as a pipe that
 * the caller gets before the request has even started. generateTts creates the pipe at once, then
 * posts work to the main-thread looper. That work cancels any earlier request, builds a
 * Transaction with one TTS parameter, connects the parameter's audio source to the pipe and queues
 * the transaction. The shared state is _audioPipe and _currentVocalization. Each transaction
 * callback clears _currentVocalization only when its own request is still the current one, so a
 * late callback from a replaced request leaves the newer one alone.
 */
package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.pipes.SimplePipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TTSParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

public class CloudVocalizer {
	private final CloudServices		_cloud;
	private SimplePipe<AudioChunk>	_audioPipe;

	private CloudVocalization		_currentVocalization;

	private final NMTHandler	_mainThreadHandler;

	public CloudVocalizer(CloudServices cloudServices) {
		Checker.checkArgForNull("cloudServices", cloudServices);
		_cloud = cloudServices;
		_mainThreadHandler = _cloud.getMainThreadHandler();
	}

	/**
	 * Returns the pipe immediately, but audio can only flow after the posted runnable has
	 * connected it. The listener may be null, in which case callbacks are dropped.
	 */
	public AudioSource<AudioChunk> generateTts(final TtsSpec ttsSpec, final Listener listener) {
		Checker.checkArgForNull("ttsSpec", ttsSpec);

		final SimplePipe<AudioChunk> audioPipe = new SimplePipe<AudioChunk>(_mainThreadHandler);

		_mainThreadHandler.postToLooper(new Runnable() {
			@Override
			public void run() {
				// On the looper, postToLooper runs the cancel at once, so the earlier pipe and
				// transaction are torn down before the new ones are set up below.
				cancel();

				// Captured by the listener below so each callback can compare itself with the
				// current request before clearing it.
				final CloudVocalization vocalization = new CloudVocalization();
				_currentVocalization = vocalization;

				vocalization._transaction = new Transaction(ttsSpec.getCommand(), ttsSpec.getSettings(),
						new Transaction.Listener() {

							@Override
							public void onTransactionStarted(Transaction transaction) {
							}

							@Override
							public void onTransactionProcessingStarted(Transaction transaction) {
								if (listener != null) {
									listener.onProcessingStarted();
								}
							}

							@Override
							public void onTransactionResult(Transaction transaction, TransactionResult result,
									boolean isFinal) {
								// Only a result whose isFinal() is true ends the request, yet
								// onSuccess is forwarded for every result, intermediate ones
								// included.
								if(vocalization == _currentVocalization && result.isFinal()) {
									_currentVocalization = null;
								}
								if (listener != null) {
									listener.onSuccess();
								}
							}

							@Override
							public void onTransactionError(Transaction transaction, TransactionError error) {
								// Any error ends the request, but only if no newer request has
								// replaced it in the meantime.
								if(vocalization == _currentVocalization) {
									_currentVocalization = null;
								}
								if (listener != null) {
									listener.onError(error);
								}
							}

							@Override
							public void onTransactionIdGenerated(String transactionId) {
								//Not supported yet
							}
						}, ttsSpec.getTimeout());

				TTSParam param = new TTSParam(ttsSpec.getTtsParamName(), ttsSpec.getTtsParamData(), ttsSpec
						.getAudioType());
				vocalization._transaction.addParam(param);
				// The transaction carries exactly one parameter and is finished before it is
				// queued.
				vocalization._transaction.finish();

				// Set on the looper after cancel() has dropped the previous pipe, so at most one
				// pipe is connected through this field.
				_audioPipe = audioPipe;
				_audioPipe.connectAudioSource(param.getAudioSource());

				_cloud.addTransaction(vocalization._transaction, 5);
			}
		});

		return audioPipe;
	}

	/**
	 * Posted to the looper so the teardown runs in order with generateTts work. It disconnects the
	 * pipe first so no more audio reaches the caller. It clears _currentVocalization before
	 * t.cancel(), so any callback the cancel may raise finds the request no longer current.
	 */
	public void cancel() {
		_mainThreadHandler.postToLooper(new Runnable() {

			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				if (_audioPipe != null) {
					_audioPipe.disconnectAudioSource();
					_audioPipe = null;
				}

				if (_currentVocalization != null) {
					Transaction t = _currentVocalization._transaction;
					_currentVocalization = null;
					t.cancel();
				}
			}
		});
	}

	private final static class CloudVocalization {
		private Transaction	_transaction;
	}

	/**
	 * onSuccess can fire more than once per request, once for each result.
	 */
	public interface Listener {
		public void onProcessingStarted();

		public void onSuccess();

		public void onError(TransactionError error);
	}
}
